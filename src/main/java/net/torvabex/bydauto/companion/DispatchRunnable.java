/*
 * A single Runnable whose mode selects among five delayed actions, most guarded so a stale post
 * does nothing. Mode 0 retries a MainActivity page load, and modes 1 and 2 send a command through
 * PhoneKeyBleService. Mode 3 reads a characteristic on a BleBridge, and any other mode
 * handles a GATT service-discovery result during pairing. target and payload are cast per mode, so
 * the constructor arguments must match the chosen mode.
 */
package net.torvabex.bydauto.companion;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch in run() and so fixes which types target and payload must have.
     */
    public final int mode;
    public final Object target;
    /**
     * In modes 0 and 3 this is a generation value compared with current state. In modes 1 and 2 it
     * is passed to sendCommand. In the default mode it is a discovery status where 0 means
     * success.
     */
    public final int token;
    public final Object payload;

    public DispatchRunnable(Object target, int token, Object payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.token = token;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                MainActivity activity = (MainActivity) this.target;
                // Acts only if errorCount has not moved since posting and the same WebView is
                // still installed. WatchdogTask bumps errorCount on each check, so an older retry
                // is ignored.
                if (this.token == activity.errorCount && this.payload == activity.webView && !activity.isFinishing()) {
                    activity.retryLoad();
                }
                return;
            }
            case 1: {
                PhoneKeyBleService service = (PhoneKeyBleService) this.target;
                CompletionLatch latch = (CompletionLatch) this.payload;
                // When the service is not destroyed, its state is "ready" and it is authenticated,
                // the latch goes to sendCommand. Otherwise the latch is completed here with
                // not_authenticated and false.
                if (!service.destroyed && "ready".equals(service.state) && service.isAuthenticated()) {
                    service.enqueueOp(this.token, true, latch, null);
                } else {
                    latch.complete("not_authenticated", false);
                }
                return;
            }
            case 2: {
                byte[] data = (byte[]) this.payload;
                ((PhoneKeyBleService) this.target).enqueueOp(this.token, true, null, data);
                return;
            }
            case 3: {
                BleBridge session = (BleBridge) this.target;
                // Skips the read if the session went idle or a newer sessionToken replaced the one
                // captured at posting.
                if (!session.idle && this.token == session.connectGeneration) {
                    BluetoothGatt gatt = session.gatt;
                    // The same BluetoothGatt object must still be current, so a reconnect in
                    // between cancels the read.
                    if (gatt == this.payload) {
                        BluetoothGattCharacteristic characteristic = session.characteristic;
                        if (characteristic != null) {
                            try {
                                gatt.readCharacteristic(characteristic);
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }
                return;
            }
            default:
                GattCallback gattCb = (GattCallback) this.target;
                BleBridge bridge = (BleBridge) gattCb.owner;
                if (this.payload == bridge.gatt && !bridge.idle) {
                    // A non-zero token is a failed discovery status. Pairing ends with reason
                    // discover_status_ plus the code, e.g. discover_status_133, while still
                    // reporting the bond state.
                    if (this.token != 0) {
                        bridge.finishPairing(false, bridge.isBonded(bridge.device), "discover_status_" + this.token);
                        return;
                    }
                    BluetoothGattService service = ((BluetoothGatt) this.payload).getService(PhoneKeyBleService.SERVICE_UUID);
                    if (service == null) {
                        // A device without the PhoneKeyBleService.SERVICE_UUID service ends pairing
                        // with reason not_spbt_car.
                        bridge.finishPairing(false, bridge.isBonded(bridge.device), "not_spbt_car");
                    } else {
                        BluetoothGattCharacteristic spareRead = service.getCharacteristic(PhoneKeyBleService.WRITE_UUID);
                        // Stored on the session even when null, so later reads see the
                        // characteristic that applies now.
                        bridge.characteristic = spareRead;
                        if (spareRead == null) {
                            // Without the spare characteristic, pairing succeeds if the device is
                            // already bonded. Otherwise bondWaitActive is set before createBond
                            // starts bonding.
                            if (bridge.isBonded(bridge.device)) {
                                bridge.finishPairing(true, true, "");
                            } else {
                                bridge.bondWaitActive = true;
                                bridge.createBond();
                            }
                        } else {
                            // When the characteristic exists, pairing continues from the result of
                            // reading it.
                            bridge.readCharacteristic((BluetoothGatt) this.payload, spareRead);
                        }
                    }
                }
        }
    }

    /**
     * Sets the same fields as the first constructor, with payload and token in swapped argument
     * positions.
     */
    public DispatchRunnable(Object target, Object payload, int token, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
        this.token = token;
    }
}
