/*
 * Receives Android BLE scan callbacks and does no work on the callback thread itself. Each result,
 * batch or failure is wrapped in a task and posted elsewhere. Mode 0 sends it to a
 * PhoneKeyBleService through its worker; any other mode sends it to a BleBridge through the
 * bridge's active handler.
 */
package net.torvabex.bydauto.companion;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;

import java.util.List;

public final class BleScanCallback extends ScanCallback {

    public final int mode;

    public final Object owner;

    public BleScanCallback(Object owner, int mode) {
        super();
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult scanResult) {
        switch (this.mode) {
            case 0:
                // Results without a device are dropped here, before anything is queued.
                if (scanResult != null && scanResult.getDevice() != null) {
                    ((PhoneKeyBleService) this.owner).post(new ScanResultTask(this, scanResult, 0));
                    break;
                }
                break;
            default:
                if (scanResult != null) {
                    BluetoothDevice device = scanResult.getDevice();
                    // Bridge results are dropped once the bridge is closed or has no active
                    // handler.
                    if (device != null && !((BleBridge) this.owner).closed) {
                        Handler handler = ((BleBridge) this.owner).activeHandler();
                        if (handler != null) {
                            handler.post(new AckTimeoutTask(this, scanResult, 4));
                        }
                    }
                }
                break;
        }
    }

    @Override
    public final void onBatchScanResults(List<ScanResult> list) {
        switch (this.mode) {
            case 0:
                // Each batch entry becomes its own mode 1 task; entries are not null-checked
                // before posting.
                if (list != null) {
                    for (ScanResult result : list) {
                        ((PhoneKeyBleService) this.owner).post(new ScanResultTask(this, result, 1));
                    }
                    break;
                }
                break;
            default:
                // Empty batches are not posted to the bridge, and a non-empty batch goes over as a
                // single task.
                if (list != null && !list.isEmpty() && !((BleBridge) this.owner).closed) {
                    Handler handler = ((BleBridge) this.owner).activeHandler();
                    if (handler != null) {
                        handler.post(new AckTimeoutTask(this, list, 5));
                    }
                }
                break;
        }
    }

    @Override
    public final void onScanFailed(int errorCode) {
        switch (this.mode) {
            case 0:
                ((PhoneKeyBleService) this.owner).post(new ScanFailureTask(this, errorCode, 0));
                break;
            default:
                // Unlike results, failures are posted even when the bridge is closed, as long as
                // it has an active handler.
                Handler handler = ((BleBridge) this.owner).activeHandler();
                if (handler != null) {
                    handler.post(new ScanFailureTask(this, errorCode, 2));
                }
                break;
        }
    }
}
