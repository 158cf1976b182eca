/*
 * Handles GATT callbacks for the phone-key service, picked by mode. Mode 0 checks a write result
 * for the request in flight, mode 1 handles the notification descriptor write that completes link
 * setup, and other modes handle service discovery. Each mode first compares its gatt with the
 * service's current one, so callbacks from a replaced connection are ignored. Discovery stores
 * both characteristics and writes the descriptor. That write's result then marks the link ready
 * and starts either the queued requests or a first poll.
 */
package net.torvabex.bydauto.companion;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;
import android.os.SystemClock;

public final class GattCallbackTask implements Runnable {

    public final int mode;

    public final GattCallback callback;

    public final BluetoothGatt gatt;

    /**
     * The GATT status from the callback, where 0 is GATT_SUCCESS.
     */
    public final int status;

    public GattCallbackTask(GattCallback callback, BluetoothGatt gatt, int status, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.gatt = gatt;
        this.status = status;
    }

    @Override
    public final void run() {
        PhoneKeyBleService service = (PhoneKeyBleService) this.callback.owner;
        switch (this.mode) {
            case 0:
                // Only a request at stage 2 is failed; a non-zero status at any other stage, or
                // with no request, is ignored. For example, status 8 finishes with write_status_8.
                if (this.gatt == service.gatt && service.currentOp != null && service.currentOp.stage == 2 && this.status != 0) {
                    service.finishOp("write_status_" + this.status, false);
                }
                return;
            case 1:
                if (this.gatt == service.gatt) {
                    if (this.status != 0) {
                        service.resetConnection("cccd_status_" + this.status);
                    } else {
                        service.state = "ready";
                        service.lastCarContactTs = SystemClock.elapsedRealtime();
                        service.linkReady = true;
                        try {
                            BluetoothGatt bluetoothGatt = service.gatt;
                            if (bluetoothGatt != null) {
                                // Any failure is ignored and setup continues.
                                bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                            }
                        } catch (Throwable ignored) {
                        }
                        // Zero makes the next successful RSSI result poll without waiting for an
                        // interval.
                        service.lastPollTs = 0L;
                        service.phoneKey = PhoneKeyStore.findPhoneKeyInfo(service);
                        service.keyUnknownOnCar = PhoneKeyStore.isUnknownOnCar(service);
                        // Arming is refreshed only when an arm flag is already set.
                        if (service.armedUnlock || service.armedWelcome) {
                            service.evaluateProximity(SystemClock.elapsedRealtime());
                        }
                        try {
                            this.gatt.readRemoteRssi();
                        } catch (SecurityException ignored) {
                        }
                        service.markCarContact(service.lastCarContactTs);
                        // Queued requests come first. With an empty queue, request 16 is sent only
                        // when the key is known to the car.
                        if (service.opQueue.isEmpty()) {
                            if (!service.keyUnknownOnCar) {
                                service.enqueue(16);
                            }
                        } else {
                            service.pumpQueue();
                        }
                    }
                }
                break;
            default:
                if (this.gatt == service.gatt) {
                    BluetoothGattService gattService = null;
                    // Characteristics are looked up only after successful discovery; a failed
                    // discovery leaves both null and takes the reject path.
                    if (this.status == 0) {
                        gattService = this.gatt.getService(PhoneKeyBleService.SERVICE_UUID);
                    }
                    BluetoothGattCharacteristic challenge = gattService != null ? gattService.getCharacteristic(PhoneKeyBleService.CHALLENGE_UUID) : null;
                    BluetoothGattCharacteristic ack = gattService != null ? gattService.getCharacteristic(PhoneKeyBleService.ACK_UUID) : null;
                    if (challenge == null || ack == null) {
                        if (service.device != null) {
                            // The device is rejected for 60 seconds: its address maps to
                            // elapsedRealtime + 60000 until a reconfiguration clears the map.
                            service.rejectedUntil.put(service.device.getAddress(), SystemClock.elapsedRealtime() + 60000);
                        }
                        service.resetConnection("not_spbt_v2");
                    } else {
                        service.readChar = challenge;
                        service.writeChar = ack;
                        boolean written = false;
                        try {
                            // Notifications are enabled both locally and on the remote CCCD of the
                            // characteristic stored as writeChar; the value {1, 0} is the standard
                            // enable-notifications value.
                            if (this.gatt.setCharacteristicNotification(ack, true)) {
                                BluetoothGattDescriptor descriptor = ack.getDescriptor(PhoneKeyBleService.CCCD_UUID);
                                if (descriptor != null) {
                                    byte[] enable = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                                    // From API 33 writeDescriptor takes the value and returns a
                                    // status code, where 0 is success; older APIs set the value on
                                    // the descriptor and return a boolean.
                                    if (Build.VERSION.SDK_INT >= 33) {
                                        written = this.gatt.writeDescriptor(descriptor, enable) == BluetoothStatusCodes.SUCCESS;
                                    } else {
                                        descriptor.setValue(enable);
                                        written = this.gatt.writeDescriptor(descriptor);
                                    }
                                }
                            }
                        } catch (SecurityException ignored) {
                        }
                        // A false setCharacteristicNotification, a missing descriptor, a refused
                        // write or a SecurityException all end here; on success, setup continues
                        // in mode 1 when the write completes.
                        if (!written) {
                            service.resetConnection("cccd_failed");
                        }
                    }
                }
        }
    }
}
