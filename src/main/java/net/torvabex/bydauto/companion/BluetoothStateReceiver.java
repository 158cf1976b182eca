/*
 * Routes Bluetooth broadcasts into the app's BLE components according to the mode fixed at
 * construction. For modes 0 and 1 the target is cast to PhoneKeyBleService, and for any other mode
 * to BleBridge, so whoever registers the receiver must pair each mode with the matching object or
 * the cast throws ClassCastException. The receiver does no Bluetooth work itself: it wraps each
 * event in a task and either enqueues it on the service or posts it to the bridge's handler.
 */
package net.torvabex.bydauto.companion;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

/**
 * Bluetooth broadcast receiver shared by several registrations.
 *
 * mode 0 : hands a ServiceTask to PhoneKeyBleService
 * mode 1 : passes the new adapter state (EXTRA_STATE) to PhoneKeyBleService
 * other  : ACTION_BOND_STATE_CHANGED; posts the device and its bond states to
 *          the BleBridge handler
 */
public final class BluetoothStateReceiver extends BroadcastReceiver {
    public final int mode;
    public final Object target;

    public BluetoothStateReceiver(Object target, int mode) { this.mode = mode; this.target = target; }

    @Override public final void onReceive(Context context, Intent intent) {
        switch (mode) {
            case 0:
                ((PhoneKeyBleService) target).post(new ServiceTask((PhoneKeyBleService) target, 6));
                break;
            case 1:
                // When the broadcast lacks EXTRA_STATE, the value falls back to
                // BluetoothAdapter.ERROR, so the task always receives an int.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                ((PhoneKeyBleService) target).post(new ScanFailureTask(this, state, 1));
                break;
            default:
                if (intent != null && BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                    // On API 33 and later the device lookup goes through BluetoothGattUtil, while
                    // older releases use the untyped getParcelableExtra.
                    BluetoothDevice device = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            ? BluetoothGattUtil.getBluetoothDevice(intent)
                            : (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    int bond = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                    int prev = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                    GattEventTask task = new GattEventTask(this, device, bond, prev, 1);
                    Handler h = ((BleBridge) target).activeHandler();
                    // If the bridge has no active handler, the bond change is dropped rather than
                    // queued.
                    if (h != null) h.post(task);
                }
                break;
        }
    }
}
