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

    public GattCallbackTask(GattCallback gattCallback, BluetoothGatt bluetoothGatt, int i, int i2) {
        this.mode = i2;
        this.callback = gattCallback;
        this.gatt = bluetoothGatt;
        this.status = i;
    }

    @Override
    public final void run() {
        StringBuilder sbAppend;
        switch (this.mode) {
            case 0:
                PhoneKeyBleService phoneKeyBleService = (PhoneKeyBleService) this.callback.owner;
                // Only a request at stage 2 is failed; a non-zero status at any other stage, or
                // with no request, is ignored. For example, status 8 finishes with write_status_8.
                if (this.gatt == phoneKeyBleService.gatt && phoneKeyBleService.currentOp != null && phoneKeyBleService.currentOp.attempts == 2 && this.status != 0) {
                    sbAppend = new StringBuilder("write_status_");
                    sbAppend.append(this.status);
                    phoneKeyBleService.finishOp(sbAppend.toString(), false);
                }
                return;
            case 1:
                PhoneKeyBleService phoneKeyBleService2 = (PhoneKeyBleService) this.callback.owner;
                if (this.gatt == phoneKeyBleService2.gatt) {
                    int i = this.status;
                    if (i != 0) {
                        sbAppend = new StringBuilder("cccd_status_");
                        sbAppend.append(this.status);
                        phoneKeyBleService2.resetConnection(sbAppend.toString());
                    } else {
                        phoneKeyBleService2.state = "ready";
                        phoneKeyBleService2.lastCarContactTs = SystemClock.elapsedRealtime();
                        phoneKeyBleService2.linkReady = true;
                        try {
                            BluetoothGatt bluetoothGatt = phoneKeyBleService2.gatt;
                            if (bluetoothGatt != null) {
                                // 1 is CONNECTION_PRIORITY_HIGH; any failure is ignored and setup
                                // continues.
                                bluetoothGatt.requestConnectionPriority(1);
                            }
                        } catch (Throwable unused) {
                        }
                        // Zero makes the next successful RSSI result poll without waiting for an
                        // interval.
                        phoneKeyBleService2.lastPollTs = 0L;
                        phoneKeyBleService2.phoneKey = PhoneKeyStore.findPhoneKeyInfo(phoneKeyBleService2);
                        phoneKeyBleService2.keyUnknownOnCar = PhoneKeyStore.isUnknownOnCar(phoneKeyBleService2);
                        // Arming is refreshed only when an arm flag is already set.
                        if (phoneKeyBleService2.armedUnlock || phoneKeyBleService2.armedWelcome) {
                            phoneKeyBleService2.evaluateProximity(SystemClock.elapsedRealtime());
                        }
                        try {
                            this.gatt.readRemoteRssi();
                        } catch (SecurityException unused2) {
                        }
                        phoneKeyBleService2.markCarContact(phoneKeyBleService2.lastCarContactTs);
                        // Queued requests come first. With an empty queue, request 16 is sent only
                        // when the key is known to the car.
                        if (phoneKeyBleService2.opQueue.isEmpty()) {
                            if (!phoneKeyBleService2.keyUnknownOnCar) {
                                phoneKeyBleService2.enqueue(16);
                            }
                        } else {
                            phoneKeyBleService2.pumpQueue();
                        }
                    }
                }
                break;
            default:
                PhoneKeyBleService phoneKeyBleService3 = (PhoneKeyBleService) this.callback.owner;
                if (this.gatt == phoneKeyBleService3.gatt) {
                    BluetoothGattService service = null;
                    // Characteristics are looked up only after successful discovery; a failed
                    // discovery leaves both null and takes the reject path.
                    if (this.status == 0) {
                        service = this.gatt.getService(PhoneKeyBleService.SERVICE_UUID);
                    }
                    BluetoothGattCharacteristic characteristic = service != null ? service.getCharacteristic(PhoneKeyBleService.CHALLENGE_UUID) : null;
                    BluetoothGattCharacteristic characteristic2 = service != null ? service.getCharacteristic(PhoneKeyBleService.ACK_UUID) : null;
                    if (characteristic == null || characteristic2 == null) {
                        if (phoneKeyBleService3.device != null) {
                            // The device is rejected for 60 seconds: its address maps to
                            // elapsedRealtime + 60000 until a reconfiguration clears the map.
                            phoneKeyBleService3.rejectedUntil.put(phoneKeyBleService3.device.getAddress(), Long.valueOf(SystemClock.elapsedRealtime() + 60000));
                        }
                        phoneKeyBleService3.resetConnection("not_spbt_v2");
                    } else {
                        phoneKeyBleService3.readChar = characteristic;
                        phoneKeyBleService3.writeChar = characteristic2;
                        boolean zWriteDescriptor = false;
                        try {
                            // Notifications are enabled both locally and on the remote CCCD of the
                            // characteristic stored as writeChar; the value {1, 0} is the standard
                            // enable-notifications value.
                            if (this.gatt.setCharacteristicNotification(characteristic2, true)) {
                                BluetoothGattDescriptor descriptor = characteristic2.getDescriptor(PhoneKeyBleService.CCCD_UUID);
                                if (descriptor != null) {
                                    byte[] bArr = new byte[2];
                                    bArr[0] = 1;
                                    // From API 33 writeDescriptor takes the value and returns a
                                    // status code, where 0 is success; older APIs set the value on
                                    // the descriptor and return a boolean.
                                    if (Build.VERSION.SDK_INT >= 33) {
                                        zWriteDescriptor = this.gatt.writeDescriptor(descriptor, bArr) == 0;
                                    } else {
                                        descriptor.setValue(bArr);
                                        zWriteDescriptor = this.gatt.writeDescriptor(descriptor);
                                    }
                                }
                            }
                        } catch (SecurityException unused3) {
                        }
                        // A false setCharacteristicNotification, a missing descriptor, a refused
                        // write or a SecurityException all end here; on success, setup continues
                        // in mode 1 when the write completes.
                        if (!zWriteDescriptor) {
                            phoneKeyBleService3.resetConnection("cccd_failed");
                        }
                    }
                }
        }
    }
}
