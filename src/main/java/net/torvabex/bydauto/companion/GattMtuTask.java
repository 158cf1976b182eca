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

    public GattMtuTask(GattCallback gattCallback, BluetoothGatt bluetoothGatt, int i, int i2, int i3) {
        this.mode = i3;
        this.callback = gattCallback;
        this.gatt = bluetoothGatt;
        this.status = i;
        this.value = i2;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                PhoneKeyBleService phoneKeyBleService = (PhoneKeyBleService) this.callback.owner;
                if (this.gatt == phoneKeyBleService.gatt) {
                    // An MTU under 95 disconnects with mtu_ plus the value; for example, 23 gives
                    // mtu_23.
                    if (this.status == 0 && this.value >= 95) {
                        try {
                            // The discovery result arrives in GattCallbackTask's default mode.
                            if (!this.gatt.discoverServices()) {
                                phoneKeyBleService.resetConnection("discover_failed");
                                break;
                            }
                        } catch (SecurityException unused) {
                            phoneKeyBleService.resetConnection("no_permission");
                            break;
                        }
                    } else {
                        StringBuilder sb = new StringBuilder("mtu_");
                        sb.append(this.value);
                        phoneKeyBleService.resetConnection(sb.toString());
                    }
                }
                return;
            case 1:
                PhoneKeyBleService phoneKeyBleService2 = (PhoneKeyBleService) this.callback.owner;
                if (this.gatt == phoneKeyBleService2.gatt && this.status == 0) {
                    long jElapsedRealtime = SystemClock.elapsedRealtime();
                    phoneKeyBleService2.onRssi(this.value);
                    phoneKeyBleService2.markCarContact(jElapsedRealtime);
                    // True when motion was seen recently or the user is active.
                    boolean z = (phoneKeyBleService2.motion != null && phoneKeyBleService2.motion.isMotionRecent()) || phoneKeyBleService2.isScreenOn();
                    // The poll interval is 7500 ms by default and 900 ms when moving or armed for
                    // unlock. It drops to 350 ms when armed, moving and within 3 of the
                    // welcomeRssi threshold; with the default -85, an rssi of -88 or stronger
                    // qualifies.
                    long j = 7500;
                    if (phoneKeyBleService2.armedUnlock && z && phoneKeyBleService2.rssi >= PhoneKeyBleService.prefs(phoneKeyBleService2).getInt("welcomeRssi", -85) - 3) {
                        j = 350;
                    } else if (z || phoneKeyBleService2.armedUnlock) {
                        j = 900;
                    }
                    // A poll goes out only when nothing is in flight or queued and the key is
                    // known. For example, armed with the last poll 1000 ms ago against 900 ms, it
                    // polls and restamps lastPollTs.
                    if (phoneKeyBleService2.currentOp == null && phoneKeyBleService2.opQueue.isEmpty() && !phoneKeyBleService2.keyUnknownOnCar && (phoneKeyBleService2.lastPollTs == 0 || jElapsedRealtime - phoneKeyBleService2.lastPollTs >= j)) {
                        phoneKeyBleService2.lastPollTs = jElapsedRealtime;
                        phoneKeyBleService2.enqueue(16);
                    }
                }
                return;
            default:
                PhoneKeyBleService phoneKeyBleService3 = (PhoneKeyBleService) this.callback.owner;
                if (this.gatt == phoneKeyBleService3.gatt) {
                    // Setup continues only for status 2 with value 0; anything else disconnects
                    // with disconnected_ plus the value.
                    if (this.status == 2 && this.value == 0) {
                        phoneKeyBleService3.state = "discovering";
                        // Per-connection state is reset, with lastReplayCounter set to -1 for the
                        // new link.
                        phoneKeyBleService3.disconnectedSince = 0L;
                        phoneKeyBleService3.lastReplayCounter = -1L;
                        try {
                            // 517 is the largest ATT MTU Android accepts; the result comes back in
                            // mode 0.
                            if (!this.gatt.requestMtu(517)) {
                                phoneKeyBleService3.resetConnection("mtu_request_failed");
                            }
                        } catch (SecurityException unused2) {
                            phoneKeyBleService3.resetConnection("no_permission");
                        }
                    } else {
                        StringBuilder sb2 = new StringBuilder("disconnected_");
                        sb2.append(this.value);
                        phoneKeyBleService3.resetConnection(sb2.toString());
                    }
                } else if (this.status == 0) {
                    try {
                        this.gatt.close();
                    } catch (Throwable unused3) {
                    }
                }
                return;
        }
    }
}
