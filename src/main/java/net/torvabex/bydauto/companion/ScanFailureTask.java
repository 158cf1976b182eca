/*
 * Applies a scan failure or a Bluetooth adapter state change to the right owner, and target and
 * code mean different things in each mode. Mode 0 records a phone-key scan failure. Mode 1 reacts
 * to an adapter state reported by BluetoothStateReceiver. Any other mode reports a BleBridge scan
 * failure to the web page through a JavaScript callback.
 */
package net.torvabex.bydauto.companion;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ScanFailureTask implements Runnable {

    public final int mode;

    /**
     * Cast per mode to a BleScanCallback or a BluetoothStateReceiver; a mode that does not match
     * the object throws ClassCastException.
     */
    public final Object target;

    /**
     * A scan error code in modes 0 and 2, and an adapter state in mode 1.
     */
    public final int code;

    public ScanFailureTask(Object obj, int i, int i2) {
        this.mode = i2;
        this.target = obj;
        this.code = i;
    }

    @Override
    public final void run() {
        Object obj = this.target;
        int i = this.code;
        switch (this.mode) {
            case 0:
                BleScanCallback bleScanCallback = (BleScanCallback) obj;
                ((PhoneKeyBleService) bleScanCallback.owner).scanning = false;
                ((PhoneKeyBleService) bleScanCallback.owner).lastReason = "scan_failed_" + i;
                return;
            case 1:
                BluetoothStateReceiver bluetoothStateReceiver = (BluetoothStateReceiver) obj;
                // 12 is BluetoothAdapter.STATE_ON: scan bookkeeping is reset, the wake scan is
                // re-armed and a reconnect starts.
                if (i == 12) {
                    ((PhoneKeyBleService) bluetoothStateReceiver.target).scanning = false;
                    ((PhoneKeyBleService) bluetoothStateReceiver.target).scanner = null;
                    ((PhoneKeyBleService) bluetoothStateReceiver.target).scanStartedAt = 0L;
                    BleScanWakeReceiver.armScan((PhoneKeyBleService) bluetoothStateReceiver.target, true);
                    ((PhoneKeyBleService) bluetoothStateReceiver.target).startScan();
                    return;
                }
                // 13 and 10 are STATE_TURNING_OFF and STATE_OFF. The bleWakeArmed preference is
                // cleared, the link is dropped and state becomes bt_off. Other states, such as
                // turning on, are ignored.
                if (i == 13 || i == 10) {
                    PhoneKeyBleService.prefs((PhoneKeyBleService) bluetoothStateReceiver.target).edit().putBoolean("bleWakeArmed", false).apply();
                    ((PhoneKeyBleService) bluetoothStateReceiver.target).stopLeScan();
                    ((PhoneKeyBleService) bluetoothStateReceiver.target).resetConnection("bt_off");
                    ((PhoneKeyBleService) bluetoothStateReceiver.target).stopLeScan();
                    ((PhoneKeyBleService) bluetoothStateReceiver.target).scanning = false;
                    ((PhoneKeyBleService) bluetoothStateReceiver.target).state = "bt_off";
                    return;
                }
                return;
            default:
                BleScanCallback bleScanCallback2 = (BleScanCallback) obj;
                ((BleBridge) bleScanCallback2.owner).scanning = false;
                ((BleBridge) bleScanCallback2.owner).leScanner = null;
                try {
                    // The payload carries the devices found so far along with the error. U+2028
                    // and U+2029 are escaped because JSON allows them raw, but JavaScript source
                    // treats them as line ends, which would break the inline script.
                    String json = new JSONObject().put("devices", new JSONArray(((BleBridge) bleScanCallback2.owner).discoveredJson)).put("scanning", false).put("btEnabled", true).put("error", "scan_failed_" + i).toString();
                    ((BleBridge) bleScanCallback2.owner).runScript("if(window.__onSpbtBleScan){window.__onSpbtBleScan(" + ((Object) json.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")) + ");}");
                    return;
                } catch (Throwable unused) {
                    return;
                }
        }
    }
}
