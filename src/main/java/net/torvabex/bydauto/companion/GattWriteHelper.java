/*
 * Static wrapper for the API 33 characteristic write, which takes the value and returns a status
 * code (0 when the write was queued).
 */
package net.torvabex.bydauto.companion;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public abstract class GattWriteHelper {

    public static int writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        return gatt.writeCharacteristic(characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }
}
