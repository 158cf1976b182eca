/*
 * Static wrapper for the API 33 typed lookup of the device carried by a Bluetooth broadcast.
 */
package net.torvabex.bydauto.companion;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

public abstract class BluetoothGattUtil {

    public static BluetoothDevice getBluetoothDevice(Intent intent) {
        return intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
    }
}
