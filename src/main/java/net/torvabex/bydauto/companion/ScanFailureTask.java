/*
 * Applies a scan failure or a Bluetooth adapter state change to the right owner, and target and
 * code mean different things in each mode. Mode 0 records a phone-key scan failure. Mode 1 reacts
 * to an adapter state reported by BluetoothStateReceiver. Any other mode reports a BleBridge scan
 * failure to the web page through a JavaScript callback.
 */
package net.torvabex.bydauto.companion;

import android.bluetooth.BluetoothAdapter;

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

    public ScanFailureTask(Object target, int code, int mode) {
        this.mode = mode;
        this.target = target;
        this.code = code;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                PhoneKeyBleService service = (PhoneKeyBleService) ((BleScanCallback) this.target).owner;
                service.scanning = false;
                service.lastReason = "scan_failed_" + this.code;
                return;
            }
            case 1: {
                PhoneKeyBleService service = (PhoneKeyBleService) ((BluetoothStateReceiver) this.target).target;
                // On STATE_ON, scan bookkeeping is reset, the wake scan is re-armed and a
                // reconnect starts.
                if (this.code == BluetoothAdapter.STATE_ON) {
                    service.scanning = false;
                    service.scanner = null;
                    service.scanStartedAt = 0L;
                    BleScanWakeReceiver.armScan(service, true);
                    service.startScan();
                    return;
                }
                // On STATE_TURNING_OFF and STATE_OFF, the bleWakeArmed preference is cleared, the
                // link is dropped and state becomes bt_off. Other states, such as turning on, are
                // ignored.
                if (this.code == BluetoothAdapter.STATE_TURNING_OFF || this.code == BluetoothAdapter.STATE_OFF) {
                    PhoneKeyBleService.prefs(service).edit().putBoolean("bleWakeArmed", false).apply();
                    service.stopLeScan();
                    service.resetConnection("bt_off");
                    service.stopLeScan();
                    service.scanning = false;
                    service.state = "bt_off";
                    return;
                }
                return;
            }
            default:
                BleBridge bridge = (BleBridge) ((BleScanCallback) this.target).owner;
                bridge.scanning = false;
                bridge.leScanner = null;
                try {
                    // The payload carries the devices found so far along with the error. U+2028
                    // and U+2029 are escaped because JSON allows them raw, but JavaScript source
                    // treats them as line ends, which would break the inline script.
                    String json = new JSONObject().put("devices", new JSONArray(bridge.discoveredJson)).put("scanning", false).put("btEnabled", true).put("error", "scan_failed_" + this.code).toString();
                    bridge.runScript("if(window.__onSpbtBleScan){window.__onSpbtBleScan(" + json.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") + ");}");
                    return;
                } catch (Throwable ignored) {
                    return;
                }
        }
    }
}
