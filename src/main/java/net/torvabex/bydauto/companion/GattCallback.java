/*
 * Receives GATT callbacks and does no work of its own: each one is wrapped in a task. Mode 0
 * serves PhoneKeyBleService, whose GATT callbacks already arrive on its worker handler, so tasks
 * run through the service's post. Any other mode serves BleBridge and posts the tasks to the
 * bridge's active handler. Both the API 33 callbacks, which pass the value, and the older ones,
 * which leave it on the characteristic, are handled.
 */
package net.torvabex.bydauto.companion;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;

public final class GattCallback extends BluetoothGattCallback {
    public final int mode;
    public final Object owner;

    public GattCallback(Object owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    public final void dispatch(Runnable task) {
        if (mode == 0) {
            ((PhoneKeyBleService) owner).post(task);
        } else {
            Handler handler = ((BleBridge) owner).activeHandler();
            if (handler != null) handler.post(task);
        }
    }

    @Override public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (mode == 0) dispatch(new GattMtuTask(this, gatt, newState, status, 2));
        else dispatch(new GattEventTask(this, gatt, status, newState, 0));
    }

    @Override public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (mode == 0) dispatch(new GattMtuTask(this, gatt, status, mtu, 0));
    }

    @Override public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        if (mode == 0) dispatch(new GattMtuTask(this, gatt, status, rssi, 1));
    }

    @Override public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (mode == 0) dispatch(new GattCallbackTask(this, gatt, status, 2));
        else dispatch(new DispatchRunnable(this, status, gatt, 4));
    }

    @Override public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (mode == 0) dispatch(new GattCallbackTask(this, gatt, status, 1));
    }

    @Override public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (mode == 0) dispatch(new GattCallbackTask(this, gatt, status, 0));
    }

    @Override public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        if (mode == 0) PhoneKeyBleService.handleChallenge((PhoneKeyBleService) owner, gatt, characteristic.getUuid(), value, status);
        else dispatch(new CharacteristicTask(this, gatt, characteristic.getUuid(), status, 0));
    }

    @Override public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
    }

    @Override public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (mode == 0) PhoneKeyBleService.handleAck((PhoneKeyBleService) owner, gatt, characteristic.getUuid(), value);
    }

    @Override public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
    }
}
