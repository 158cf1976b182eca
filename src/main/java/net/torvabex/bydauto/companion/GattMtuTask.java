/*
 * Handles MTU, RSSI and connection-state callbacks for the phone-key service, picked by mode, with
 * value holding the MTU, the RSSI or a second number. In the default mode, a connection asks for a
 * large MTU. Mode 0 takes the MTU result and starts service discovery. Mode 1 takes each RSSI
 * result, records car contact and decides whether a poll is due. Callbacks for any gatt other than
 * the service's current one are ignored, except that a stale one is closed.
 */
package net.torvabex.bydauto.companion;

import android.bluetooth.BluetoothGatt;
import android.os.SystemClock;

public final class GattMtuTask implements Runnable {

    public final int mode;

    public final GattCallback callback;

    public final BluetoothGatt gatt;

    public final int status;

    public final int value;

    public GattMtuTask(GattCallback callback, BluetoothGatt gatt, int status, int value, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.gatt = gatt;
        this.status = status;
        this.value = value;
    }

    @Override
    public final void run() {
        PhoneKeyBleService service = (PhoneKeyBleService) this.callback.owner;
        switch (this.mode) {
            case 0:
                if (this.gatt == service.gatt) {
                    // An MTU under 95 disconnects with mtu_ plus the value; for example, 23 gives
                    // mtu_23.
                    if (this.status == 0 && this.value >= 95) {
                        try {
                            // The discovery result arrives in GattCallbackTask's default mode.
                            if (!this.gatt.discoverServices()) {
                                service.resetConnection("discover_failed");
                                break;
                            }
                        } catch (SecurityException e) {
                            service.resetConnection("no_permission");
                            break;
                        }
                    } else {
                        service.resetConnection("mtu_" + this.value);
                    }
                }
                return;
            case 1:
                if (this.gatt == service.gatt && this.status == 0) {
                    long now = SystemClock.elapsedRealtime();
                    service.onRssi(this.value);
                    service.markCarContact(now);
                    // True when motion was seen recently or the user is active.
                    boolean active = (service.motion != null && service.motion.isMotionRecent()) || service.isScreenOn();
                    // The poll interval is 7500 ms by default and 900 ms when moving or armed for
                    // unlock. It drops to 350 ms when armed, moving and within 3 of the
                    // welcomeRssi threshold; with the default -85, an rssi of -88 or stronger
                    // qualifies.
                    long interval = 7500;
                    if (service.armedUnlock && active && service.rssi >= PhoneKeyBleService.prefs(service).getInt("welcomeRssi", -85) - 3) {
                        interval = 350;
                    } else if (active || service.armedUnlock) {
                        interval = 900;
                    }
                    // A poll goes out only when nothing is in flight or queued and the key is
                    // known. For example, armed with the last poll 1000 ms ago against 900 ms, it
                    // polls and restamps lastPollTs.
                    if (service.currentOp == null && service.opQueue.isEmpty() && !service.keyUnknownOnCar && (service.lastPollTs == 0 || now - service.lastPollTs >= interval)) {
                        service.lastPollTs = now;
                        service.enqueue(16);
                    }
                }
                return;
            default:
                if (this.gatt == service.gatt) {
                    // Setup continues only for status 2 with value 0; anything else disconnects
                    // with disconnected_ plus the value.
                    if (this.status == 2 && this.value == 0) {
                        service.state = "discovering";
                        // Per-connection state is reset, with lastReplayCounter set to -1 for the
                        // new link.
                        service.disconnectedSince = 0L;
                        service.lastReplayCounter = -1L;
                        try {
                            // 517 is the largest ATT MTU Android accepts; the result comes back in
                            // mode 0.
                            if (!this.gatt.requestMtu(517)) {
                                service.resetConnection("mtu_request_failed");
                            }
                        } catch (SecurityException e) {
                            service.resetConnection("no_permission");
                        }
                    } else {
                        service.resetConnection("disconnected_" + this.value);
                    }
                } else if (this.status == 0) {
                    try {
                        this.gatt.close();
                    } catch (Throwable ignored) {
                    }
                }
                return;
        }
    }
}
