/*
 * Runnable that defers a BleBridge.connectGatt call with the captured device and status, so the
 * call can be posted and run later on another thread. The mode is stored, but every value reaches
 * the same call.
 */
package net.torvabex.bydauto.companion;

import android.bluetooth.BluetoothDevice;

/**
 * Hands a device and a status value to BleBridge.connectGatt; every mode does
 * the same.
 */
public final class DeviceEventTask implements Runnable {
    public final int mode;
    public final BleBridge service;
    public final BluetoothDevice device;
    public final int status;

    public DeviceEventTask(BleBridge service, BluetoothDevice device, int status, int mode) {
        this.mode = mode;
        this.service = service;
        this.device = device;
        this.status = status;
    }

    @Override public final void run() {
        switch (mode) {
            case 0:
            case 1:
            default:
                service.connectGatt(device, status);
                break;
        }
    }
}
