/*
 * Runs one maintenance job on a PhoneKeyBleService, picked by a mode fixed at construction. One
 * Runnable type covers the periodic tick, reconfiguration, startup, teardown and queue draining.
 * Mode 0 is the tick: on a ready link it triggers an RSSI read, otherwise it asks for a reconnect.
 * Mode 4 and every unmatched mode recompute arming and then hand a fresh mode 0 task to the
 * service's post, which runs it at once when already on the worker. Every branch reads and writes
 * the service's fields directly, the same fields the scan and GATT tasks change.
 */
package net.torvabex.bydauto.companion;

import android.bluetooth.BluetoothGatt;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.util.Iterator;
import java.util.UUID;

public final class ServiceTask implements Runnable {

    /**
     * Any value not matched by a case, including negatives, takes the same path as mode 4.
     */
    public final int mode;

    /**
     * Dereferenced in every branch without a null check, so it must be non-null.
     */
    public final PhoneKeyBleService service;

    public ServiceTask(PhoneKeyBleService phoneKeyBleService, int i) {
        this.mode = i;
        this.service = phoneKeyBleService;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                PhoneKeyBleService phoneKeyBleService = this.service;
                // A destroyed service is left untouched, so a tick queued before teardown does
                // nothing.
                if (!phoneKeyBleService.destroyed) {
                    phoneKeyBleService.evaluateProximity(SystemClock.elapsedRealtime());
                    if ("ready".equals(phoneKeyBleService.state)) {
                        // A lastPollTs of 0 makes the next successful RSSI result send a poll at
                        // once, because the RSSI task treats 0 as never polled.
                        phoneKeyBleService.lastPollTs = 0;
                        BluetoothGatt bluetoothGatt;
                        // The read is skipped while a request is in flight; its result comes back
                        // through the RSSI task, which may then poll. A missing Bluetooth
                        // permission makes the read a silent no-op.
                        if (phoneKeyBleService.currentOp == null && ((bluetoothGatt = phoneKeyBleService.gatt) != null)) {
                            try {
                                bluetoothGatt.readRemoteRssi();
                            } catch (SecurityException unused) {
                            }
                        }
                    } else {
                        phoneKeyBleService.startScan();
                    }
                    // Runs on every tick whatever the link state; any failure is swallowed so the
                    // tick never throws.
                    try {
                        phoneKeyBleService.tick();
                    } catch (Throwable unused2) {
                    }
                }
                return;
            // Reconfiguration: restart motion detection with the current permission, reload the
            // key, forget rejected devices and reconnect.
            case 1:
                PhoneKeyBleService phoneKeyBleService2 = this.service;
                MotionDetector motionDetector = phoneKeyBleService2.motion;
                if (motionDetector != null) {
                    motionDetector.stop();
                    MotionDetector motionDetector2 = phoneKeyBleService2.motion;
                    Handler handler = phoneKeyBleService2.workerHandler;
                    String permission = null;
                    // Activity recognition is a runtime permission only from API 29; below that
                    // the permission argument stays null.
                    if (Build.VERSION.SDK_INT >= 29) {
                        permission = "android.permission.ACTIVITY_RECOGNITION";
                    }
                    motionDetector2.start(handler, PhoneKeyBleService.hasPermission(phoneKeyBleService2, permission));
                }
                phoneKeyBleService2.phoneKey = PhoneKeyStore.findPhoneKeyInfo(phoneKeyBleService2);
                phoneKeyBleService2.keyUnknownOnCar = PhoneKeyStore.isUnknownOnCar(phoneKeyBleService2);
                // rejectedUntil maps device addresses to an expiry time, so clearing it lets a
                // device rejected within the last minute be tried again.
                phoneKeyBleService2.rejectedUntil.clear();
                // An immediate poll is forced only for a known key, because the RSSI path never
                // polls while keyUnknownOnCar is set.
                if (!phoneKeyBleService2.keyUnknownOnCar) {
                    phoneKeyBleService2.lastPollTs = 0;
                }
                phoneKeyBleService2.startScan();
                return;
            // Teardown fails the in-flight request and every queued one with service_destroyed
            // before stopping the link and scan, so no caller is left waiting.
            case 2:
                PhoneKeyBleService phoneKeyBleService3 = this.service;
                PhoneKeyBleService.completeOp(phoneKeyBleService3.currentOp, false, "service_destroyed");
                Iterator it = phoneKeyBleService3.opQueue.iterator();
                while (it.hasNext()) {
                    PhoneKeyBleService.completeOp((AuthRequest) it.next(), false, "service_destroyed");
                }
                // The queue is cleared after the loop rather than during it, so the iterator is
                // not disturbed.
                phoneKeyBleService3.opQueue.clear();
                phoneKeyBleService3.resetConnection("service_destroyed");
                phoneKeyBleService3.stopLeScan();
                MotionDetector motionDetector3 = phoneKeyBleService3.motion;
                if (motionDetector3 != null) {
                    motionDetector3.stop();
                }
                phoneKeyBleService3.releaseWakeLock();
                phoneKeyBleService3.state = "idle";
                HandlerThread workerThread = phoneKeyBleService3.workerThread;
                if (workerThread != null) {
                    // quitSafely lets messages already due finish and drops delayed ones, such as
                    // a pending watchdog.
                    workerThread.quitSafely();
                }
                return;
            case 3:
                PhoneKeyBleService phoneKeyBleService4 = this.service;
                if (!phoneKeyBleService4.destroyed) {
                    // pendingFlag makes motion start and watchdog scheduling happen once, however
                    // often this mode runs; unlike mode 1, motion is not null-checked here.
                    if (!phoneKeyBleService4.pendingFlag) {
                        phoneKeyBleService4.pendingFlag = true;
                        phoneKeyBleService4.lastQueuedTs = SystemClock.elapsedRealtime();
                        phoneKeyBleService4.motion.start(phoneKeyBleService4.workerHandler, PhoneKeyBleService.hasPermission(phoneKeyBleService4, Build.VERSION.SDK_INT >= 29 ? "android.permission.ACTIVITY_RECOGNITION" : null));
                        // The watchdog is posted to run 180 ms later on the worker handler.
                        phoneKeyBleService4.workerHandler.postDelayed(phoneKeyBleService4.periodicTask, 180);
                    }
                    // The key is reloaded on every run, even when startup work was already done.
                    phoneKeyBleService4.phoneKey = PhoneKeyStore.findPhoneKeyInfo(phoneKeyBleService4);
                    phoneKeyBleService4.keyUnknownOnCar = PhoneKeyStore.isUnknownOnCar(phoneKeyBleService4);
                    phoneKeyBleService4.startScan();
                }
                return;
            case 4:
                UUID uuid = PhoneKeyBleService.SERVICE_UUID;
                PhoneKeyBleService phoneKeyBleService5 = this.service;
                if (!phoneKeyBleService5.destroyed) {
                    phoneKeyBleService5.evaluateProximity(SystemClock.elapsedRealtime());
                    // The tick goes through post as its own task, run at once on the worker thread.
                    phoneKeyBleService5.post(new ServiceTask(phoneKeyBleService5, 0));
                }
                return;
            case 5:
                UUID uuid2 = PhoneKeyBleService.SERVICE_UUID;
                // Drains the request queue, with no destroyed check.
                this.service.pumpQueue();
                return;
            default:
                UUID uuid3 = PhoneKeyBleService.SERVICE_UUID;
                PhoneKeyBleService phoneKeyBleService6 = this.service;
                if (!phoneKeyBleService6.destroyed) {
                    phoneKeyBleService6.evaluateProximity(SystemClock.elapsedRealtime());
                    phoneKeyBleService6.post(new ServiceTask(phoneKeyBleService6, 0));
                }
                return;
        }
    }
}
