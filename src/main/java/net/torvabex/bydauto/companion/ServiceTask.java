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
import android.os.HandlerThread;
import android.os.SystemClock;

public final class ServiceTask implements Runnable {

    /**
     * Any value not matched by a case, including negatives, takes the same path as mode 4.
     */
    public final int mode;

    /**
     * Dereferenced in every branch without a null check, so it must be non-null.
     */
    public final PhoneKeyBleService service;

    public ServiceTask(PhoneKeyBleService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // A destroyed service is left untouched, so a tick queued before teardown does
                // nothing.
                if (!service.destroyed) {
                    service.evaluateProximity(SystemClock.elapsedRealtime());
                    if ("ready".equals(service.state)) {
                        // A lastPollTs of 0 makes the next successful RSSI result send a poll at
                        // once, because the RSSI task treats 0 as never polled.
                        service.lastPollTs = 0;
                        // The read is skipped while a request is in flight; its result comes back
                        // through the RSSI task, which may then poll. A missing Bluetooth
                        // permission makes the read a silent no-op.
                        BluetoothGatt gatt = service.gatt;
                        if (service.currentOp == null && gatt != null) {
                            try {
                                gatt.readRemoteRssi();
                            } catch (SecurityException ignored) {
                            }
                        }
                    } else {
                        service.startScan();
                    }
                    // Runs on every tick whatever the link state; any failure is swallowed so the
                    // tick never throws.
                    try {
                        service.tick();
                    } catch (Throwable ignored) {
                    }
                }
                return;
            // Reconfiguration: restart motion detection with the current permission, reload the
            // key, forget rejected devices and reconnect.
            case 1:
                if (service.motion != null) {
                    service.motion.stop();
                    String permission = null;
                    // Activity recognition is a runtime permission only from API 29; below that
                    // the permission argument stays null.
                    if (Build.VERSION.SDK_INT >= 29) {
                        permission = "android.permission.ACTIVITY_RECOGNITION";
                    }
                    service.motion.start(service.workerHandler, PhoneKeyBleService.hasPermission(service, permission));
                }
                service.phoneKey = PhoneKeyStore.findPhoneKeyInfo(service);
                service.keyUnknownOnCar = PhoneKeyStore.isUnknownOnCar(service);
                // rejectedUntil maps device addresses to an expiry time, so clearing it lets a
                // device rejected within the last minute be tried again.
                service.rejectedUntil.clear();
                // An immediate poll is forced only for a known key, because the RSSI path never
                // polls while keyUnknownOnCar is set.
                if (!service.keyUnknownOnCar) {
                    service.lastPollTs = 0;
                }
                service.startScan();
                return;
            // Teardown fails the in-flight request and every queued one with service_destroyed
            // before stopping the link and scan, so no caller is left waiting.
            case 2:
                PhoneKeyBleService.completeOp(service.currentOp, false, "service_destroyed");
                for (AuthRequest op : service.opQueue) {
                    PhoneKeyBleService.completeOp(op, false, "service_destroyed");
                }
                // The queue is cleared after the loop rather than during it, so the iterator is
                // not disturbed.
                service.opQueue.clear();
                service.resetConnection("service_destroyed");
                service.stopLeScan();
                if (service.motion != null) {
                    service.motion.stop();
                }
                service.releaseWakeLock();
                service.state = "idle";
                HandlerThread workerThread = service.workerThread;
                if (workerThread != null) {
                    // quitSafely lets messages already due finish and drops delayed ones, such as
                    // a pending watchdog.
                    workerThread.quitSafely();
                }
                return;
            case 3:
                if (!service.destroyed) {
                    // pendingFlag makes motion start and watchdog scheduling happen once, however
                    // often this mode runs; unlike mode 1, motion is not null-checked here.
                    if (!service.pendingFlag) {
                        service.pendingFlag = true;
                        service.lastQueuedTs = SystemClock.elapsedRealtime();
                        service.motion.start(service.workerHandler, PhoneKeyBleService.hasPermission(service, Build.VERSION.SDK_INT >= 29 ? "android.permission.ACTIVITY_RECOGNITION" : null));
                        // The watchdog is posted to run 180 ms later on the worker handler.
                        service.workerHandler.postDelayed(service.periodicTask, 180);
                    }
                    // The key is reloaded on every run, even when startup work was already done.
                    service.phoneKey = PhoneKeyStore.findPhoneKeyInfo(service);
                    service.keyUnknownOnCar = PhoneKeyStore.isUnknownOnCar(service);
                    service.startScan();
                }
                return;
            case 4:
                if (!service.destroyed) {
                    service.evaluateProximity(SystemClock.elapsedRealtime());
                    // The tick goes through post as its own task, run at once on the worker thread.
                    service.post(new ServiceTask(service, 0));
                }
                return;
            case 5:
                // Drains the request queue, with no destroyed check.
                this.service.pumpQueue();
                return;
            default:
                if (!service.destroyed) {
                    service.evaluateProximity(SystemClock.elapsedRealtime());
                    service.post(new ServiceTask(service, 0));
                }
                return;
        }
    }
}
