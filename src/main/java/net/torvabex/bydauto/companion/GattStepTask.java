/*
 * Runs a delayed GATT step and, at run time, checks that it still belongs to the current
 * connection. expectedId is compared with BleBridge.connectGeneration, so a task scheduled for an
 * earlier connection does nothing once the bridge has moved on. Bridge fields are read when the
 * task runs, not when it was posted.
 */
package net.torvabex.bydauto.companion;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Delayed GATT step. Does nothing when the bridge is idle or a newer
 * connection generation has started.
 * mode 0 → create a bond if the device is not bonded;
 * other  → read the current characteristic if GATT and characteristic are set.
 */
public final class GattStepTask implements Runnable {
    public final int mode;
    public final BleBridge bridge;
    public final int expectedId;

    public GattStepTask(BleBridge bridge, int expectedId, int mode) {
        this.mode = mode;
        this.bridge = bridge;
        this.expectedId = expectedId;
    }

    @Override public final void run() {
        switch (mode) {
            case 0:
                // For example, a task made with expectedId 3 does nothing once connectGeneration
                // has reached 4.
                if (bridge.idle || expectedId != bridge.connectGeneration) break;
                // Only BOND_NONE triggers createBond; a device that is already bonding or bonded
                // is left alone.
                if (bridge.getBondState(bridge.device) == BluetoothDevice.BOND_NONE) {
                    bridge.createBond();
                }
                break;
            case 1: {
                if (bridge.idle || expectedId != bridge.connectGeneration) break;
                // gatt and characteristic are copied to locals, so the null checks and the read
                // use the same references even if the bridge fields change meanwhile.
                BluetoothGatt gatt = bridge.gatt;
                if (gatt == null) break;
                BluetoothGattCharacteristic characteristic = bridge.characteristic;
                if (characteristic == null) break;
                bridge.readCharacteristic(gatt, characteristic);
                break;
            }
            default: {
                if (bridge.idle || expectedId != bridge.connectGeneration) break;
                BluetoothGatt gatt = bridge.gatt;
                if (gatt == null) break;
                BluetoothGattCharacteristic characteristic = bridge.characteristic;
                if (characteristic == null) break;
                bridge.readCharacteristic(gatt, characteristic);
                break;
            }
        }
    }
}
