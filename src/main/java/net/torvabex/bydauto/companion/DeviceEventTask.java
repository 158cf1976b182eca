/*
 * Runnable that defers a BleBridge.connectGatt call with the captured device and generation, so
 * the call can be posted and run later on another thread. The mode is stored, but every value
 * reaches the same call.
 */
package net.torvabex.bydauto.companion;

import android.bluetooth.BluetoothDevice;

/**
 * Hands a device and a connect generation to BleBridge.connectGatt; every mode does
 * the same.
 */
public final class DeviceEventTask implements Runnable {
    public final int mode;
    public final BleBridge bridge;
    public final BluetoothDevice device;
    public final int generation;

    public DeviceEventTask(BleBridge bridge, BluetoothDevice device, int generation, int mode) {
        this.mode = mode;
        this.bridge = bridge;
        this.device = device;
        this.generation = generation;
    }

    @Override public final void run() {
        switch (mode) {
            case 0:
            case 1:
            default:
                bridge.connectGatt(device, generation);
                break;
        }
    }
}
