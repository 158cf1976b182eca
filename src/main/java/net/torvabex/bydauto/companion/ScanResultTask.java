/*
 * Hands one BLE scan result to the phone-key service's handleScanResult. Both modes do the same
 * thing; the mode only records whether BleScanCallback got the result singly (0) or from a batch
 * (1).
 */
package net.torvabex.bydauto.companion;

import android.bluetooth.le.ScanResult;

public final class ScanResultTask implements Runnable {

    public final int mode;

    public final BleScanCallback callback;

    public final ScanResult result;

    public ScanResultTask(BleScanCallback callback, ScanResult result, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // The callback's owner is cast to PhoneKeyBleService, which holds for mode 0
                // callbacks.
                PhoneKeyBleService.handleScanResult((PhoneKeyBleService) this.callback.owner, this.result);
                return;
            default:
                PhoneKeyBleService.handleScanResult((PhoneKeyBleService) this.callback.owner, this.result);
                return;
        }
    }
}
