/*
 * Runs a foreground service that lets the phone act as a Bluetooth LE key for a car. It scans for
 * a car advertising SERVICE_UUID, connects over GATT on the worker thread, and runs queued
 * operations one at a time. Each operation reads a 20-byte challenge from CHALLENGE_UUID, writes
 * an ECDSA-signed frame to WRITE_UUID, and ends with a 72-byte ACK on ACK_UUID whose signature is
 * checked against the stored car public keys. A periodic tick smooths RSSI, times out stuck links
 * and operations, queues polls, and runs evaluateProximity, which queues welcome, unlock and
 * walk-away lock operations. Arming flags and cooldowns keep those automatic operations from
 * repeating, and manual operations carry a CompletionLatch that runCommand blocks on from another
 * thread.
 */
package net.torvabex.bydauto.companion;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhoneKeyBleService extends Service {
    /**
     * A missing intent or action is treated as ACTION_START in onStartCommand; ACTION_STOP turns
     * serviceEnabled off, disarms the wake receiver and stops the service.
     */
    private static final String ACTION_START = "net.example.bydauto.spbt.action.START_KEY";
    private static final String ACTION_STOP = "net.example.bydauto.spbt.action.STOP_KEY";

    /**
     * The same channel carries the ongoing status notification and the key-not-registered alert
     * posted by finishOp.
     */
    private static final String CHANNEL_ID = "spbt_phone_key_v2";
    /**
     * tick reposts under this id to replace the ongoing notification's text in place.
     */
    private static final int NOTIFICATION_ID = 23408;

    /**
     * tick fails the current operation with op_timeout once more than 3 s pass since its last
     * step, which is either the challenge read or the signed write.
     */
    private static final long CHALLENGE_TIMEOUT_MS = 3000L;
    /**
     * tick resets the link with connect_timeout after 8 s spent in the connecting or discovering
     * state.
     */
    private static final long CONNECT_TIMEOUT_MS = 8000L;

    /**
     * The op code goes into the signed frame, and the car's ACK must echo it in byte 1 or
     * handleAck rejects it with ack_op_mismatch.
     */
    private static final int OP_POLL = 16;
    private static final int OP_WELCOME = 17;
    private static final int OP_UNLOCK = 18;
    private static final int OP_WALK_AWAY_LOCK = 20;
    private static final int OP_PAIR = 24;

    /**
     * Set in onCreate and cleared in onDestroy. The static entry points copy it into a local once,
     * so a concurrent clear cannot turn it null halfway through a call.
     */
    public static volatile PhoneKeyBleService running;
    /**
     * The scan filter matches only advertisements carrying SERVICE_UUID. CHALLENGE_UUID supplies
     * the car's challenge, ACK_UUID the signed ACK, and WRITE_UUID receives the phone's signed
     * frame.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000fcb0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHALLENGE_UUID = UUID.fromString("0000fcb1-0000-1000-8000-00805f9b34fb");
    public static final UUID ACK_UUID = UUID.fromString("0000fcb2-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000fcb3-0000-1000-8000-00805f9b34fb");
    /**
     * This is the standard Bluetooth Client Characteristic Configuration descriptor, the one
     * written to switch notifications on.
     */
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public HandlerThread workerThread;
    public Handler workerHandler;
    public MotionDetector motion;
    public PowerManager.WakeLock wakeLock;
    public BluetoothAdapter bluetoothAdapter;
    /**
     * At most one operation is in flight. Stage 1 means the challenge read is outstanding, and
     * stage 2 means the signed frame was written and the ACK is awaited.
     */
    public AuthRequest currentOp;
    public BluetoothLeScanner scanner;
    public BluetoothGatt gatt;
    public volatile BluetoothDevice device;
    public BluetoothGattCharacteristic readChar;
    public BluetoothGattCharacteristic writeChar;
    public PhoneKeyInfo phoneKey;
    public volatile boolean destroyed = false;
    /**
     * startScan uses scanStartedAt to refuse a new scan within 6.5 s of the previous start, and
     * tick uses it to detect a scan that has gone silent.
     */
    public boolean scanning = false;
    public long scanStartedAt = 0L;
    /**
     * Only "ready" lets pumpQueue start operations and isAuthenticated succeed. The other values
     * set here are scanning, connecting, bt_off and no_permission.
     */
    public volatile String state = "idle";

    public long connectStartedAt = 0L;
    /**
     * handleScanResult ignores results that arrive within 600 ms of the last connect attempt.
     */
    public long lastConnectTs = 0L;
    /**
     * Set by resetConnection only when it is still zero. tick re-arms the automation once the link
     * has been down for 5 s.
     */
    public long disconnectedSince = 0L;
    /**
     * A car contact within the last 35 s counts as user presence, both for the still-lock check
     * and for the presence bit in the signed frame.
     */
    public long lastCarContactTs = 0L;
    /**
     * Set once notifications are enabled and the link is ready for operations.
     */
    public volatile boolean linkReady = false;
    public boolean highPriority = false;
    /**
     * Counts consecutive link-level failures. finishOp resets the connection at three, and car
     * status replies or still-lock blocks clear it.
     */
    public int failCount = 0;
    /**
     * The highest counter seen in a verified ACK, so an ACK must carry a larger one. It is -1
     * after each reset, so a counter of 0 is accepted on a new link.
     */
    public long lastReplayCounter = -1L;
    /**
     * Maps a device address to the elapsedRealtime until which its scan results are ignored. It is
     * set for 10 minutes after an ACK with a bad signature.
     */
    public final HashMap<String, Long> rejectedUntil = new HashMap<>();

    /**
     * -127 is the "no reading" sentinel, and statusJson reports it as null. rssi is the smoothed
     * value and rawRssi the last sample.
     */
    public volatile int rssi = -127;
    public volatile int rawRssi = -127;
    public volatile long lastRssiTs = 0L;
    public volatile long lastRssiWallTs = 0L;
    /**
     * Holds the flags byte of the last successful ACK. statusJson reports it under carRssi.
     */
    public volatile int lastCarStatus = 0;
    /**
     * The car's flag and sequence bytes from the latest challenge. They stay -1 until the first
     * challenge arrives.
     */
    public volatile int carFlags = -1;
    public volatile int carSeq = -1;
    /**
     * isAuthenticated accepts only an ACK success within the last 25 s. Zero means none since the
     * last reset.
     */
    public volatile long lastAuthOkMs = 0L;
    public volatile long lastAuthOkWall = 0L;
    public volatile String lastReason = "";
    public volatile int lastOpType = 0;
    public volatile long lastOpWall = 0L;
    /**
     * Timing diagnostics in milliseconds, taken from challenge arrival to signing done and to
     * write queued. They are -1 until first measured.
     */
    public volatile long lastSignMs = -1L;
    public volatile long lastReadToWriteMs = -1L;

    /**
     * One-shot arming flags. Queuing a welcome clears armedWelcome, and a successful automatic
     * unlock clears both. rearm, a walk-away lock, or dropping the consumed operation restores
     * them.
     */
    public volatile boolean armedWelcome = true;
    public volatile boolean armedUnlock = true;
    /**
     * Latched once the effective RSSI reaches the welcome threshold. A walk-away lock needs it
     * set, and queuing the lock clears it.
     */
    public volatile boolean nearLatched = false;
    /**
     * Counts consecutive evaluations at or above the unlock threshold. It falls to 0 on any weaker
     * reading.
     */
    public int unlockCount = 0;
    /**
     * walkAwayStart and nearStart are the start times of the current weak-signal streaks, with 0
     * meaning no streak. walkAwayLockedAt delays re-arming for 2 s after a lock.
     */
    public long walkAwayStart = 0L;
    public long nearStart = 0L;
    public long walkAwayLockedAt = 0L;
    /**
     * Neither welcome nor unlock is queued before this elapsedRealtime deadline. finishOp sets it
     * after car status replies and failures.
     */
    public long nextOpNotBefore = 0L;
    /**
     * Counts retries of an automatic unlock after retryable car statuses. After 20 of them
     * waitCarRearm is set.
     */
    public int retryCount = 0;
    /**
     * While true, unlockEligible is false until rearm runs.
     */
    public boolean waitCarRearm = false;

    /**
     * Mirrors PhoneKeyStore's "unknown on car" flag. While set, evaluateProximity does nothing and
     * polls slow to one every 60 s.
     */
    public volatile boolean keyUnknownOnCar = false;
    public long lastScanResultTs = 0L;
    /**
     * Guards wakeLock and wakeLockUntil, which scan callbacks and the tick both touch.
     */
    public final Object lock = new Object();
    public long wakeLockUntil = 0L;
    /**
     * Holds the elapsedRealtime of each successful automatic unlock. evaluateProximity prunes
     * entries older than 30 minutes and stops queuing unlocks at 30 entries.
     */
    public final ArrayDeque<Long> unlockTimes = new ArrayDeque<>();
    public volatile int recentUnlockCount = 0;
    public long lastPollTs = 0L;

    public boolean pendingFlag = false;
    /**
     * tick re-arms the automation once this is 8 s old while no RSSI has ever been received.
     */
    public long lastQueuedTs = 0L;

    /**
     * Holds at most six waiting operations. Manual ones stay ahead of automatic ones, as enqueueOp
     * arranges.
     */
    public final ArrayDeque<AuthRequest> opQueue = new ArrayDeque<>();
    public String lastNotificationText = "";
    public final WatchdogTask periodicTask = new WatchdogTask(this, 2);
    public final BleScanCallback scanCallback = new BleScanCallback(this, 0);
    public final GattCallback gattCallback = new GattCallback(this, 0);
    public String lastCarKeyId = "";
    public long lastNotifyTs = 0L;
    /**
     * screenReceiver is registered for ACTION_SCREEN_ON and stateReceiver for Bluetooth adapter
     * state changes in onCreate, and both are unregistered in onDestroy.
     */
    public final BluetoothStateReceiver screenReceiver = new BluetoothStateReceiver(this, 0);
    public final BluetoothStateReceiver stateReceiver = new BluetoothStateReceiver(this, 1);

    // Runs a command on the worker thread and waits for the car's ACK.
    public static CompletionLatch runCommand(int kind) {
        // The result is returned on every path. Callers read the reason and outcome from it
        // instead of from an exception.
        CompletionLatch result = new CompletionLatch();
        PhoneKeyBleService service = running;
        if (service == null || service.workerHandler == null || service.destroyed) {
            result.complete("service_off", false);
            return result;
        }
        // Called on the worker thread, this would block the thread that must run CommandTask and
        // the GATT callbacks, so the latch could only time out.
        if (Thread.currentThread() == service.workerThread) {
            result.complete("invalid_thread", false);
            return result;
        }
        // Commands need a ready link and a verified ACK within the last 25 s.
        if (!"ready".equals(service.state) || !service.isAuthenticated()) {
            result.complete("not_authenticated", false);
            return result;
        }
        // This always evaluates to 2200 ms: min(2200, 6000) is 2200, and max(300, 2200) keeps it.
        long timeoutMs = Math.max(300L, Math.min(2200L, 6000L));
        // post returns false once the worker looper has quit, for example after onDestroy.
        if (!service.workerHandler.post(new DispatchRunnable(service, result, kind, 1))) {
            result.complete("worker_stopped", false);
            return result;
        }
        try {
            if (!result.latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                // The caller gets ack_timeout at once, and AckTimeoutTask then runs on the worker
                // thread with the same result object.
                result.complete("ack_timeout", false);
                service.workerHandler.post(new AckTimeoutTask(service, result, 1));
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
            result.complete("interrupted", false);
        }
        return result;
    }

    /**
     * Wakes the worker with ServiceTask kind 1. It does nothing when no service or handler exists.
     */
    public static void poke() {
        PhoneKeyBleService service = running;
        if (service != null) {
            Handler handler = service.workerHandler;
            if (handler != null) {
                handler.post(new ServiceTask(service, 1));
            }
        }
    }

    public static String statusJson(Context context) {
        // Builds a snapshot from the service's fields without locking, so values can come from
        // different moments. Any exception sets ok to false and error to status_error while
        // keeping the fields already put.
        JSONObject status = new JSONObject();
        try {
            PhoneKeyBleService service = running;
            SharedPreferences preferences = prefs(context);
            status.put("ok", true);
            status.put("spbt", "phone-v2");
            status.put("platform", "android");
            status.put("sdkInt", Build.VERSION.SDK_INT);
            status.put("serviceEnabled", preferences.getBoolean("serviceEnabled", false));
            status.put("serviceRunning", service != null);
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
            status.put("btEnabled", adapter != null && adapter.isEnabled());
            status.put("state", service != null ? service.state : "off");
            boolean authenticated = service != null && service.isAuthenticated();
            status.put("authenticated", authenticated);
            status.put("bleAuthenticated", authenticated);
            status.put("lastAuthOkTs", service != null ? service.lastAuthOkWall : 0L);
            // A value of -127 or below means no reading, and it is written as JSON null.
            status.put("rssi", service != null && service.rssi > -127 ? Integer.valueOf(service.rssi) : JSONObject.NULL);
            status.put("rawRssi",
                    service != null && service.rawRssi > -127 ? Integer.valueOf(service.rawRssi) : JSONObject.NULL);
            status.put("lastSeenTs", service != null ? service.lastRssiWallTs : 0L);
            status.put("carRssi", service != null ? service.lastCarStatus : 0);
            int flags = service != null ? service.carFlags : -1;
            JSONObject car = new JSONObject();
            car.put("flags", flags);
            car.put("flagsSigned", false);
            // flags -1 means no challenge has been seen, so the bit fields are left out. For
            // example, flags 5 gives locked true, driverUnlocked false and accOn true.
            if (flags >= 0) {
                car.put("locked", (flags & 1) != 0);
                car.put("driverUnlocked", (flags & 2) != 0);
                car.put("accOn", (flags & 4) != 0);
                car.put("cabinKeep", (flags & 8) != 0);
                car.put("tier1Active", (flags & 0x10) != 0);
                car.put("iosBondedPresent", (flags & 0x20) != 0);
            }
            car.put("seq", service != null ? service.carSeq : -1);
            status.put("car", car);
            JSONObject lastAck = new JSONObject();
            lastAck.put("op", service != null ? service.lastOpType : 0);
            lastAck.put("reason", service != null ? service.lastReason : "");
            lastAck.put("ts", service != null ? service.lastOpWall : 0L);
            status.put("lastAck", lastAck);
            PhoneKeyInfo key;
            // Falls back to PhoneKeyStore when the service is absent or has not loaded its key yet.
            if (service == null || (key = service.phoneKey) == null) {
                key = PhoneKeyStore.findPhoneKeyInfo(context);
            }
            status.put("hasPhoneKey", key != null);
            status.put("keyIdHex", key != null ? PhoneKeyStore.toHex(key.keyId) : "");
            status.put("hardwareBacked", key != null && key.hardwareBacked);
            status.put("hasCarKey", !PhoneKeyStore.getCarPublicKeyB64(context).isEmpty());
            boolean unknownOnCar = PhoneKeyStore.isUnknownOnCar(context);
            status.put("keyUnknownOnCar", unknownOnCar);
            // Registration needs a phone key, an active car key and no "unknown on car" flag.
            status.put("keyRegisteredOnCar",
                    key != null && !PhoneKeyStore.getCarPublicKeyB64(context).isEmpty() && !unknownOnCar);
            status.put("activeVehicleId",
                    context.getSharedPreferences("spbt_phone_key_prefs_v2", Context.MODE_PRIVATE)
                            .getString("car_active_vehicle_id", ""));
            status.put("carKeyCount", PhoneKeyStore.getCarPublicKeys(context).size());
            status.put("bleWakeArmed", prefs(context.getApplicationContext()).getBoolean("bleWakeArmed", false));
            long counter;
            // Reads the counter under the PhoneKeyStore class lock. A negative cache means it is not
            // loaded, so the larger of the stored and reserved counters is used. For example,
            // stored 40 and reserved 64 report 64.
            synchronized (PhoneKeyStore.class) {
                counter = PhoneKeyStore.lastCounter;
                if (counter < 0L) {
                    SharedPreferences keyPrefs = context.getSharedPreferences("spbt_phone_key_prefs_v2",
                            Context.MODE_PRIVATE);
                    counter = Math.max(keyPrefs.getLong("phone_counter", 0L),
                            keyPrefs.getLong("phone_counter_reserved", 0L));
                }
            }
            status.put("counter", counter);
            status.put("lastSignMs", service != null ? service.lastSignMs : -1L);
            status.put("lastReadToWriteMs", service != null ? service.lastReadToWriteMs : -1L);
            JSONObject motionJson = new JSONObject();
            MotionDetector monitor;
            if (service != null && (monitor = service.motion) != null) {
                motionJson.put("walkingSteps", !monitor.isIdle());
                motionJson.put("walkingNow", monitor.isMotionRecent());
                motionJson.put("stationaryLocked", monitor.isIdle());
                // stillMs counts from the latest step or motion, or from monitor start if there
                // was none, and is -1 if the monitor never started. For example, motion at 100000
                // with now at 130000 gives stillForSec 30.
                long lastMotion = Math.max(monitor.lastStepMs, monitor.lastMotionMs);
                long stillMs;
                if (lastMotion == 0L) {
                    if (monitor.startedMs == 0L) {
                        stillMs = -1L;
                    } else {
                        stillMs = SystemClock.elapsedRealtime() - monitor.startedMs;
                    }
                } else {
                    stillMs = SystemClock.elapsedRealtime() - lastMotion;
                }
                motionJson.put("stillForSec", stillMs >= 0L ? stillMs / 1000L : -1L);
                motionJson.put("hasStepDetector", monitor.stepSensor != null);
                motionJson.put("hasSensors",
                        monitor.stepSensor != null || monitor.motionSensor != null || monitor.wakeUpSensor != null);
                boolean wakeUpMotion;
                // A dedicated wake-up sensor counts as wake-up motion. Without one, it depends on
                // whether the step sensor is itself a wake-up sensor.
                if (monitor.wakeUpSensor == null) {
                    Sensor step = monitor.stepSensor;
                    wakeUpMotion = step != null && step.isWakeUpSensor();
                } else {
                    wakeUpMotion = true;
                }
                motionJson.put("wakeUpMotion", wakeUpMotion);
            } else {
                // Without a monitor the phone is reported as stationary.
                motionJson.put("walkingSteps", false);
                motionJson.put("walkingNow", false);
                motionJson.put("stationaryLocked", true);
            }
            motionJson.put("stillLockSec", 90L);
            status.put("motion", motionJson);
            JSONObject passive = new JSONObject();
            passive.put("armedWelcome", service != null && service.armedWelcome);
            passive.put("armedUnlock", service != null && service.armedUnlock);
            passive.put("nearLatched", service != null && service.nearLatched);
            passive.put("unlocksLast30m", service != null ? service.recentUnlockCount : 0);
            passive.put("waitCarRearm", service != null && service.waitCarRearm);
            status.put("passive", passive);
            JSONObject cfg = new JSONObject();
            cfg.put("driverDoorOnly", preferences.getBoolean("driverDoorOnly", true));
            cfg.put("welcomeLights", preferences.getBoolean("welcomeLights", true));
            cfg.put("walkAwayLock", preferences.getBoolean("walkAwayLock", true));
            cfg.put("cabinKeep", preferences.getBoolean("cabinKeep", false));
            // These defaults match the ones evaluateProximity and tick use.
            cfg.put("welcomeRssi", preferences.getInt("welcomeRssi", -85));
            cfg.put("unlockRssi", preferences.getInt("unlockRssi", -75));
            cfg.put("walkAwayRssi", preferences.getInt("walkAwayRssi", -82));
            cfg.put("rearmRssi", preferences.getInt("rearmRssi", -85));
            status.put("cfg", cfg);
            status.put("missingPermissions", new JSONArray(missingPermissions(context)));
            status.put("missingOptionalPermissions", new JSONArray(missingOptionalPermissions(context)));
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            status.put("batteryOptIgnored",
                    pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName()));
        } catch (Throwable t) {
            try {
                status.put("ok", false);
                status.put("error", "status_error");
            } catch (Throwable ignored) {
            }
        }
        return status.toString();
    }

    // Signs the car's challenge and writes the authorization frame.
    public static void handleChallenge(PhoneKeyBleService service, BluetoothGatt gatt, UUID uuid, byte[] data,
            int status) {
        // Ignores callbacks from a GATT object that resetConnection already replaced, and reads
        // from any other characteristic.
        if (gatt != service.gatt || !CHALLENGE_UUID.equals(uuid)) return;
        AuthRequest op = service.currentOp;
        // Acts only while a challenge read is outstanding, so a late or duplicate read after the
        // write changes nothing.
        if (op == null || op.stage != 1) return;
        long challengeMs = SystemClock.elapsedRealtime();
        // A challenge is 20 bytes: version 2 in byte 0, car flags in byte 1, sequence in byte 3
        // and a nonce in bytes 4 to 19.
        if (status != BluetoothGatt.GATT_SUCCESS || data == null || data.length != 20 || data[0] != 2) {
            service.finishOp("bad_challenge", false);
            return;
        }
        service.carFlags = data[1] & 0xff;
        service.carSeq = data[3] & 0xff;
        // A nonce of all zeros is rejected before anything is signed.
        boolean zeroNonce = true;
        for (int i = 4; i < 20; i++) {
            if (data[i] != 0) {
                zeroNonce = false;
                break;
            }
        }
        if (zeroNonce) {
            service.finishOp("zero_car_nonce", false);
            return;
        }
        boolean freshCarContact = service.lastCarContactTs > 0L
                && challengeMs - service.lastCarContactTs <= 35000L;
        // With the screen off and no car contact in 35 s, an automatic unlock needs recent motion
        // while the phone is not idle. Otherwise it ends as still_lock_blocked, which finishOp
        // does not count as a link failure.
        if (!op.requiresBiometric && op.kind == OP_UNLOCK && !service.isScreenOn() && !freshCarContact) {
            MotionDetector motion = service.motion;
            if (motion == null || motion.isIdle() || !motion.isMotionRecent()) {
                service.finishOp("still_lock_blocked", false);
                return;
            }
        }
        try {
            boolean recentCarContact = service.lastCarContactTs > 0L
                    && SystemClock.elapsedRealtime() - service.lastCarContactTs <= 35000L;
            MotionDetector motion = service.motion;
            // Bit 1 means presence from motion, screen, recent car contact or a manual op, bit 2
            // means screen on, and bit 4 means fallback. For example, a manual op with the screen
            // on and no fallback gives 3.
            boolean userPresence = (motion != null && !motion.isIdle())
                    || service.isScreenOn()
                    || recentCarContact
                    || op.requiresBiometric;
            int frameFlags = userPresence ? 1 : 0;
            if (service.isScreenOn()) {
                frameFlags |= 2;
            }
            if (op.usesFallback) {
                frameFlags |= 4;
            }
            // Clamps RSSI to the range -127 to 0, so a stray 5 becomes 0.
            int signedRssi = Math.max(-127, Math.min(0, service.rssi));
            // Only the first 8 nonce bytes, 4 to 11, go into the signed frame.
            byte[] carNonce = Arrays.copyOfRange(data, 4, 12);
            // Uses the Signature that pumpQueue prepared, together with the phone challenge and
            // counter. The frame is at least 92 bytes, because its first 92 bytes are copied
            // below.
            byte[] frame = PhoneKeyStore.signFrame(op.signature, op.kind, frameFlags, signedRssi,
                    op.keyId, op.counter, op.challenge, carNonce);
            if (op.kind == OP_PAIR) {
                byte[] payload = op.payload;
                if (payload != null && payload.length > 0) {
                    // A pair payload is appended after the 92-byte frame, with 512 bytes in total
                    // as the limit. A 420-byte payload fits, and 421 gives 513 and fails with
                    // payload_too_large.
                    if (payload.length + 92 > 512) {
                        service.finishOp("payload_too_large", false);
                        return;
                    }
                    byte[] combined = new byte[payload.length + 92];
                    System.arraycopy(frame, 0, combined, 0, 92);
                    System.arraycopy(op.payload, 0, combined, 92, op.payload.length);
                    frame = combined;
                }
            }
            // Drops the used Signature. Stage 2 switches handleAck on, and stageTime
            // restarts the 3 s timeout for the ACK.
            op.signature = null;
            long doneMs = SystemClock.elapsedRealtime();
            service.lastSignMs = doneMs - challengeMs;
            op.stage = 2;
            op.stageTime = doneMs;
            boolean queued = true;
            try {
                // Before Android 13 the deprecated setValue and boolean writeCharacteristic are
                // used. From 13 on, any nonzero status from GattWriteHelper means the write was
                // not queued.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    service.writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    service.writeChar.setValue(frame);
                    queued = service.gatt.writeCharacteristic(service.writeChar);
                } else if (GattWriteHelper.writeCharacteristic(service.gatt, service.writeChar, frame) != 0) {
                    queued = false;
                }
            } catch (SecurityException e) {
                queued = false;
            }
            if (!queued) {
                // A write that is not queued ends the operation as write_busy.
                service.finishOp("write_busy", false);
                return;
            }
            // Measured when the write is queued, not when the car confirms it.
            service.lastReadToWriteMs = SystemClock.elapsedRealtime() - challengeMs;
        } catch (Throwable t) {
            // Any failure while signing or building the frame ends the operation as sign_error.
            service.finishOp("sign_error", false);
        }
    }

    // Handles status notifications and verifies the car's signed ACK.
    public static void handleAck(PhoneKeyBleService service, BluetoothGatt gatt, UUID uuid, byte[] data) {
        // Callbacks from a replaced GATT object are dropped, so they cannot finish the new link's
        // operation.
        if (gatt != service.gatt) return;
        // A challenge notification outside an operation only refreshes the car's flags and
        // sequence.
        if (CHALLENGE_UUID.equals(uuid) && data != null && data.length == 20 && data[0] == 2) {
            service.carFlags = data[1] & 0xff;
            service.carSeq = data[3] & 0xff;
            return;
        }
        if (!ACK_UUID.equals(uuid)) return;
        AuthRequest op = service.currentOp;
        // Only an operation whose signed frame was written accepts an ACK.
        if (op == null || op.stage != 2) return;
        byte[] challenge = op.challenge;
        if (challenge == null) return;
        int expectedOp = op.kind;
        // Takes the replay floor before verifying, and the check below compares against this
        // value.
        long expectedReplay = service.lastReplayCounter;
        AckResult result;
        parse:
        {
            // An ACK is 72 bytes: version 2 in byte 0, op in byte 1, car status in byte 2, flags
            // in byte 3, a little-endian counter in bytes 4 to 7, and a raw 64-byte signature in
            // bytes 8 to 71.
            if (data == null || data.length != 72) {
                result = new AckResult(-1, -1, 0, -1L, "ack_len");
                break parse;
            }
            if (data[0] != 2) {
                result = new AckResult(-1, -1, 0, -1L, "ack_ver");
                break parse;
            }
            int ackOp = data[1] & 0xff;
            int carStatus = data[2] & 0xff;
            byte flags = data[3];
            // Reads the counter little-endian: bytes 01 00 00 00 give 1, and 00 01 00 00 give 256.
            long counter = (data[4] & 0xffL) | (data[5] & 0xffL) << 8 | (data[6] & 0xffL) << 16
                    | (data[7] & 0xffL) << 24;
            if (ackOp != (expectedOp & 0xff)) {
                result = new AckResult(ackOp, carStatus, flags, counter, "ack_op_mismatch");
                break parse;
            }
            String keyId = "";
            try {
                ArrayList<?> carKeys = PhoneKeyStore.getCarPublicKeys(service);
                // Without a stored car key nothing can be verified, and the result is no_car_key.
                if (carKeys.isEmpty()) {
                    result = new AckResult(ackOp, carStatus, flags, counter, "no_car_key");
                    break parse;
                }
                // Signed data: prefix, op, status, phone challenge, counter.
                byte[] signed = new byte[24];
                // Layout by offset: prefix 0 to 9, op 10, status 11, phone challenge 12 to 19,
                // counter 20 to 23.
                System.arraycopy(PhoneKeyStore.ackPrefix, 0, signed, 0, 10);
                signed[10] = (byte) ackOp;
                signed[11] = (byte) carStatus;
                System.arraycopy(challenge, 0, signed, 12, 8);
                PhoneKeyStore.writeCounterLE(signed, 20, counter);
                // The car sends r and s back to back, while Java's SHA256withECDSA verifier
                // expects DER, so the bytes are converted first.
                byte[] derSignature = PhoneKeyStore.toDerSignature(Arrays.copyOfRange(data, 8, 72));
                boolean verified = false;
                for (Object entry : carKeys) {
                    String carKey = (String) entry;
                    // Decoded keys are cached by their Base64 text under the cache's lock. A key
                    // that fails to decode is not cached, so the next ACK tries it again.
                    HashMap cache = PhoneKeyStore.cache;
                    PublicKey key;
                    synchronized (cache) {
                        key = (PublicKey) cache.get(carKey);
                        if (key == null) {
                            try {
                                byte[] encoded = Base64.decode(carKey, Base64.DEFAULT);
                                KeyFactory factory = KeyFactory.getInstance("EC");
                                key = factory.generatePublic(new X509EncodedKeySpec(encoded));
                                cache.put(carKey, key);
                            } catch (Throwable e) {
                                key = null;
                            }
                        }
                    }
                    if (key == null) {
                        continue;
                    }
                    // Tries each stored car key in turn. The first one that verifies supplies the
                    // key id recorded for this vehicle.
                    Signature verifier = Signature.getInstance("SHA256withECDSA");
                    verifier.initVerify(key);
                    verifier.update(signed);
                    if (!verifier.verify(derSignature)) {
                        continue;
                    }
                    keyId = PhoneKeyStore.findVehicleIdForKey(service, carKey);
                    verified = true;
                    break;
                }
                if (!verified) {
                    result = new AckResult(ackOp, carStatus, flags, counter, "ack_sig_invalid");
                    break parse;
                }
            } catch (Throwable e) {
                // Any exception while verifying gives ack_verify_error.
                result = new AckResult(ackOp, carStatus, flags, counter, "ack_verify_error");
                break parse;
            }
            // The counter must be strictly greater than the floor. With a floor of 7, a counter of
            // 7 gives ack_replay, and 8 is accepted.
            if (counter <= expectedReplay) {
                result = new AckResult(false, true, flags, counter, "ack_replay", keyId);
            } else if (carStatus != 0) {
                // A verified ACK with a nonzero car status is genuine but does not succeed, and
                // finishOp decides on backoff from the status text.
                result = new AckResult(false, true, flags, counter, "car_status_" + carStatus, keyId);
            } else {
                result = new AckResult(true, true, flags, counter, "ok", keyId);
            }
        }
        // Only valid results move the replay floor, and only upward.
        if (result.valid && result.counter > service.lastReplayCounter) {
            service.lastReplayCounter = result.counter;
        }
        service.lastCarKeyId = result.valid ? result.keyId : "";
        if (result.ok) {
            service.lastCarStatus = result.flags;
            service.lastAuthOkMs = SystemClock.elapsedRealtime();
            service.lastAuthOkWall = System.currentTimeMillis();
            service.finishOp("ok", true);
        } else {
            // A bad signature or a missing car key drops authentication, and isAuthenticated turns
            // false at once.
            if ("ack_sig_invalid".equals(result.reason) || "no_car_key".equals(result.reason)) {
                service.lastAuthOkMs = 0L;
                service.lastAuthOkWall = 0L;
            }
            // A signed status reply still proves the car is present, so it refreshes the
            // authentication time.
            if (result.valid && result.reason.startsWith("car_status_")) {
                service.lastAuthOkMs = SystemClock.elapsedRealtime();
                service.lastAuthOkWall = System.currentTimeMillis();
            }
            service.finishOp(result.reason, false);
        }
    }

    public static void handleScanResult(PhoneKeyBleService service, ScanResult result) {
        if (service.destroyed) return;
        String address = result.getDevice().getAddress();
        long now = SystemClock.elapsedRealtime();
        service.lastScanResultTs = now;
        // Results from a rejected address are dropped until their deadline, and the entry is
        // removed afterwards.
        Long rejectedAt = service.rejectedUntil.get(address);
        if (rejectedAt != null) {
            if (now < rejectedAt) return;
            service.rejectedUntil.remove(address);
        }
        // While connected, RSSI comes from the readRemoteRssi calls in tick, so advertisement RSSI
        // is used only while no link exists.
        if (service.gatt == null) service.onRssi(result.getRssi());
        if (service.gatt != null) return;
        long lastConnect = service.lastConnectTs;
        // Ignores results within 600 ms of the last connect attempt, since a burst of matches
        // would otherwise start several connects.
        if (lastConnect != 0L && now - lastConnect < 600L) return;
        MotionDetector motion = service.motion;
        // Stamps lastMotionMs, which statusJson's stillForSec counts from.
        if (motion != null) motion.lastMotionMs = SystemClock.elapsedRealtime();
        // Holds the 45 s wake lock through the connect.
        service.acquireWakeLock();
        BluetoothDevice target = result.getDevice();
        service.lastConnectTs = SystemClock.elapsedRealtime();
        service.connectStartedAt = service.lastConnectTs;
        // Scanning stops before connecting and resumes through startScan if connectGatt returns
        // null.
        service.stopLeScan();
        try {
            service.device = target;
            service.state = "connecting";
            // Uses a direct connect (autoConnect false) on the LE transport with the 1M PHY, and
            // GATT callbacks are delivered on the worker handler.
            service.gatt = target.connectGatt(service, false, service.gattCallback,
                    BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK,
                    service.workerHandler);
            if (service.gatt == null) {
                service.state = "scanning";
                service.startScan();
            }
        } catch (SecurityException e) {
            service.gatt = null;
            service.state = "no_permission";
        }
    }

    public static void ensureRunning(Context context) {
        try {
            Context app = context.getApplicationContext();
            // Needs the scan permission, BLUETOOTH_SCAN from Android 12 or fine location before
            // it, plus the connect permission. Without them it does nothing.
            if (hasPermission(app, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? Manifest.permission.BLUETOOTH_SCAN
                    : Manifest.permission.ACCESS_FINE_LOCATION)
                    && hasPermission(app, connectPermission())) {
                SharedPreferences preferences = prefs(app);
                // An explicit stop by the user is never overridden here.
                if (preferences.getBoolean("userStoppedService", false)) {
                    return;
                }
                if (!preferences.getBoolean("serviceEnabled", false)) {
                    // serviceEnabled is switched on automatically only when a phone key and an
                    // active car key exist.
                    if (PhoneKeyStore.findPhoneKeyInfo(app) == null || PhoneKeyStore.getCarPublicKeyB64(app).isEmpty()) {
                        return;
                    }
                    preferences.edit().putBoolean("serviceEnabled", true).apply();
                }
                if (running == null) {
                    Intent intent = new Intent(app, PhoneKeyBleService.class).setAction(ACTION_START);
                    try {
                        // A failed foreground start hands recovery to BleScanWakeReceiver by
                        // scheduling a wake.
                        app.startForegroundService(intent);
                    } catch (Throwable t) {
                        BleScanWakeReceiver.armScan(app, false);
                        BleScanWakeReceiver.notifyResume(app, false);
                    }
                } else {
                    // When the service already runs, it only pokes the worker and keeps the wake
                    // receiver armed.
                    poke();
                    BleScanWakeReceiver.armScan(app, true);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public static SharedPreferences prefs(Context context) {
        // Holds configuration and service flags. Key material and counters live in
        // spbt_phone_key_prefs_v2.
        return context.getSharedPreferences("spbt_phone_cfg_v2", Context.MODE_PRIVATE);
    }

    /**
     * Only operations with a waiter report back. Automatic ones have none, so nothing happens for
     * them.
     */
    public static void completeOp(AuthRequest op, boolean ok, String reason) {
        if (op != null) {
            CompletionLatch waiter = op.waiter;
            if (waiter != null) {
                waiter.complete(reason, ok);
            }
        }
    }

    public static String connectPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? Manifest.permission.BLUETOOTH_CONNECT
                : Manifest.permission.BLUETOOTH;
    }

    public static boolean hasPermission(Context context, String permission) {
        // A null permission counts as granted.
        return permission == null || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isRetryableStatus(String reason) {
        // Car statuses 3, 4, 7 and 8 are retried. finishOp gives 8 an exponential backoff and the
        // others a fixed 180 ms.
        return "car_status_3".equals(reason)
                || "car_status_4".equals(reason)
                || "car_status_7".equals(reason)
                || "car_status_8".equals(reason);
    }

    public static ArrayList<String> missingOptionalPermissions(Context context) {
        ArrayList<String> missing = new ArrayList<>();
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.Q && !hasPermission(context, Manifest.permission.ACTIVITY_RECOGNITION)) {
            missing.add(Manifest.permission.ACTIVITY_RECOGNITION);
        }
        if (sdk >= Build.VERSION_CODES.TIRAMISU && !hasPermission(context, Manifest.permission.POST_NOTIFICATIONS)) {
            missing.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        return missing;
    }

    public static ArrayList<String> missingPermissions(Context context) {
        ArrayList<String> missing = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!hasPermission(context, Manifest.permission.BLUETOOTH_SCAN)) {
                missing.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (!hasPermission(context, Manifest.permission.BLUETOOTH_CONNECT)) {
                missing.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        } else if (!hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return missing;
    }

    public final void releaseWakeLock() {
        // The wake lock is not reference-counted, as set in onCreate, so a single release drops it
        // whatever number of acquires came before.
        synchronized (lock) {
            try {
                if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            } catch (Throwable ignored) {
            }
            wakeLockUntil = 0L;
        }
    }

    public final void releaseWakeLockIfExpired(long now) {
        synchronized (lock) {
            // Releases only after the deadline that the last acquireWakeLock set.
            if (now >= wakeLockUntil) {
                try {
                    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
                } catch (Throwable ignored) {
                }
                wakeLockUntil = 0L;
            }
        }
    }

    // Re-arms the automation that a dropped automatic operation had consumed.
    public final void applyCompletedOp(AuthRequest op) {
        // Manual operations never touch the arming flags. A dropped automatic unlock resets its
        // streak, a welcome re-arms, and a walk-away lock restores nearLatched so it can be queued
        // again.
        if (op != null && !op.requiresBiometric) {
            if (op.kind == OP_UNLOCK) {
                unlockCount = 0;
            } else if (op.kind == OP_WELCOME) {
                armedWelcome = true;
            } else if (op.kind == OP_WALK_AWAY_LOCK) {
                nearLatched = true;
            }
        }
    }

    public final void stopLeScan() {
        // Safe to call repeatedly, since it does nothing unless a scan is active.
        if (!scanning) return;
        try {
            if (scanner != null) scanner.stopScan(scanCallback);
        } catch (Throwable ignored) {
        }
        scanning = false;
    }

    public final void acquireWakeLock() {
        synchronized (lock) {
            try {
                // Each call extends both the lock's own 45 s timeout and the wakeLockUntil
                // deadline from the current time.
                if (wakeLock != null) wakeLock.acquire(45_000L);
                wakeLockUntil = SystemClock.elapsedRealtime() + 45_000L;
            } catch (Throwable ignored) {
            }
        }
    }

    public final Notification buildNotification(String text) {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE is needed on Android 12 and later, and FLAG_UPDATE_CURRENT refreshes any
        // existing pending intent.
        PendingIntent pending = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(getApplicationInfo().icon)
                .setContentTitle("SPBT BETA · Phone Key")
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pending);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) NotificationApi31.apply(builder);
        return builder.build();
    }

    public final void resetConnection(String reason) {
        // Clears the fields before disconnecting, so callbacks from the old GATT object fail the
        // identity checks in handleChallenge and handleAck.
        BluetoothGatt old = gatt;
        gatt = null;
        readChar = null;
        writeChar = null;
        if (old != null) {
            try { old.disconnect(); } catch (Throwable ignored) {}
            try { old.close(); } catch (Throwable ignored) {}
        }
        AuthRequest now = currentOp;
        // An in-flight manual operation records its kind so the status can show which command was
        // dropped.
        if (now != null && now.requiresBiometric) lastOpType = now.kind;
        completeOp(currentOp, false, reason);
        applyCompletedOp(currentOp);
        currentOp = null;
        Iterator<AuthRequest> it = opQueue.iterator();
        while (it.hasNext()) {
            AuthRequest op = it.next();
            // Queued manual operations without a waiter survive the reset. All others fail with
            // the reason and re-arm any automation they consumed.
            if (op.requiresBiometric && op.waiter == null) continue;
            it.remove();
            completeOp(op, false, reason);
            applyCompletedOp(op);
        }
        // A new link must authenticate again from scratch, with no replay floor, failure count or
        // high priority.
        lastAuthOkMs = 0L;
        lastAuthOkWall = 0L;
        lastCarKeyId = "";
        keyUnknownOnCar = PhoneKeyStore.isUnknownOnCar(this);
        lastReplayCounter = -1L;
        failCount = 0;
        highPriority = false;
        // Keeps the first disconnect time, so repeated resets do not push back tick's 5 s re-arm.
        if (disconnectedSince == 0L) disconnectedSince = SystemClock.elapsedRealtime();
        lastReason = reason;
        state = "scanning";
        releaseWakeLock();
        // Goes straight back to scanning unless the service is being destroyed.
        if (!destroyed) startScan();
    }

    public final void enqueue(int kind) {
        enqueueOp(kind, false, null, null);
    }

    public final void enqueueOp(int kind, boolean requiresBiometric, CompletionLatch waiter, byte[] payload) {
        // After destroy, a waiting caller gets service_destroyed at once.
        if (destroyed) {
            if (waiter != null) waiter.complete("service_destroyed", false);
            return;
        }
        // Automatic operations are deduplicated by kind against the current and queued ones, while
        // manual ones never are.
        if (!requiresBiometric) {
            if (currentOp != null && currentOp.kind == kind) return;
            for (AuthRequest op : opQueue) {
                if (op.kind == kind) return;
            }
        }
        // When six are waiting, the oldest automatic entry is evicted and re-armed. If all are
        // manual, a new automatic one is dropped, and a new manual one evicts the oldest manual
        // with queue_evicted.
        if (opQueue.size() >= 6) {
            Iterator<AuthRequest> evictable = opQueue.iterator();
            boolean evicted = false;
            while (evictable.hasNext()) {
                AuthRequest candidate = evictable.next();
                if (!candidate.requiresBiometric) {
                    evictable.remove();
                    applyCompletedOp(candidate);
                    evicted = true;
                    break;
                }
            }
            if (!evicted) {
                if (!requiresBiometric) return;
                completeOp(opQueue.pollFirst(), false, "queue_evicted");
            }
        }
        AuthRequest fresh = new AuthRequest(kind, requiresBiometric, waiter, payload);
        if (requiresBiometric || kind == OP_UNLOCK) {
            // Manual operations stay ahead of automation, in their own order.
            ArrayDeque<AuthRequest> rebuilt = new ArrayDeque<>();
            // For example, a queue of [manual A, POLL, LOCK] becomes [A, new manual, POLL, LOCK],
            // while an automatic UNLOCK gives [A, UNLOCK, LOCK].
            if (requiresBiometric) {
                for (AuthRequest op : opQueue) if (op.requiresBiometric) rebuilt.addLast(op);
                rebuilt.addLast(fresh);
                for (AuthRequest op : opQueue) if (!op.requiresBiometric) rebuilt.addLast(op);
            } else {
                for (AuthRequest op : opQueue) if (op.requiresBiometric) rebuilt.addLast(op);
                rebuilt.addLast(fresh);
                for (AuthRequest op : opQueue) {
                    // An automatic unlock drops queued welcome and poll operations.
                    if (!op.requiresBiometric
                            && op.kind != OP_WELCOME
                            && op.kind != OP_POLL) {
                        rebuilt.addLast(op);
                    }
                }
            }
            opQueue.clear();
            opQueue.addAll(rebuilt);
        } else {
            opQueue.addLast(fresh);
        }
        // Queuing while disconnected starts a scan. pumpQueue returns at once unless the link is
        // ready.
        if (gatt == null) startScan();
        pumpQueue();
    }

    public final void startScan() {
        // An open GATT link means no scan is needed.
        if (destroyed || gatt != null) return;
        if (!hasPermission(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? Manifest.permission.BLUETOOTH_SCAN
                : Manifest.permission.ACCESS_FINE_LOCATION)
                || !hasPermission(this, connectPermission())) {
            state = "no_permission";
            return;
        }
        if (bluetoothAdapter == null) {
            BluetoothManager bm = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            bluetoothAdapter = bm == null ? null : bm.getAdapter();
        }
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            state = "bt_off";
            scanning = false;
            scanner = null;
            return;
        }
        // An active scan is left running, and only the state is refreshed.
        if (scanning) {
            state = "scanning";
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Starts are spaced at least 6.5 s apart. A call 5 s after the last start returns without
        // changing the state.
        if (scanStartedAt > 0L && now - scanStartedAt < 6500L) return;
        scanStartedAt = now;
        try {
            scanner = bluetoothAdapter.getBluetoothLeScanner();
            if (scanner == null) return;
            List<ScanFilter> filters = new ArrayList<>();
            // Matches only advertisements that carry SERVICE_UUID.
            filters.add(new ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid.fromString(SERVICE_UUID.toString()))
                    .build());
            // Low latency, every match reported at once, and aggressive matching, so proximity
            // sees as many samples as possible.
            ScanSettings.Builder settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0L);
            settings.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                    .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
            scanner.startScan(filters, settings.build(), scanCallback);
            scanning = true;
            state = "scanning";
        } catch (SecurityException e) {
            state = "no_permission";
        } catch (Throwable ignored) {
        }
    }

    // Decides welcome, unlock and walk-away lock from the smoothed RSSI.
    public final void evaluateProximity(long now) {
        SharedPreferences p = getSharedPreferences("spbt_phone_cfg_v2", MODE_PRIVATE);
        // Takes the larger of the smoothed value and the raw sample minus 2. For example, rssi -80
        // and raw -72 give -74, so a sudden rise counts at once.
        int effectiveRssi = Math.max(rssi, rawRssi - 2);
        // Samples older than 5 s disable the automation below.
        boolean hasRecentScan = lastRssiTs > 0L && now - lastRssiTs < 5000L;

        int welcome = p.getInt("welcomeRssi", -85);
        int unlock = p.getInt("unlockRssi", -75);
        int walkAway = p.getInt("walkAwayRssi", -82);
        int rearm = p.getInt("rearmRssi", -85);
        // Presence means recent motion while not idle, the screen on, or car contact within 35 s.
        boolean movementActive = (motion != null && !motion.isIdle() && motion.isMotionRecent()) || isScreenOn()
                || (lastCarContactTs > 0L && now - lastCarContactTs <= 35000L);

        // Either value at or below the re-arm threshold for 4 s re-arms everything, but not within
        // 2 s of a walk-away lock. With -85, readings of -88 from t=0 re-arm at t=4000.
        if (hasRecentScan && (rssi <= rearm || rawRssi <= rearm)) {
            if (nearStart == 0L) nearStart = now;
            if (now - nearStart >= 4000L && (walkAwayLockedAt == 0L || now - walkAwayLockedAt >= 2000L)) rearm();
        } else {
            nearStart = 0L;
        }

        // Automation needs a ready link, fresh RSSI and a key the car knows. Otherwise the unlock
        // and walk-away streaks restart.
        if (!"ready".equals(state) || !hasRecentScan || keyUnknownOnCar) {
            unlockCount = 0;
            walkAwayStart = 0L;
            return;
        }

        if (effectiveRssi >= welcome) nearLatched = true;
        // cooldown is true once nextOpNotBefore has passed.
        boolean cooldown = now >= nextOpNotBefore;
        boolean driverOnly = p.getBoolean("driverDoorOnly", true);
        // Unlock needs driverDoorOnly on, unlock armed, no car re-arm wait, presence, the cooldown
        // passed and the effective RSSI at the unlock threshold.
        boolean unlockEligible = driverOnly && armedUnlock && !waitCarRearm
                && movementActive && cooldown && effectiveRssi >= unlock;

        // Welcome is queued only when unlock is not eligible. With defaults, -80 meets welcome
        // (-85) but not unlock (-75), so only welcome is queued.
        if (p.getBoolean("welcomeLights", true) && armedWelcome
                && !unlockEligible && movementActive && cooldown
                && effectiveRssi >= welcome) {
            armedWelcome = false;
            enqueue(OP_WELCOME);
        }

        if (effectiveRssi >= unlock) {
            unlockCount++;
        } else {
            unlockCount = 0;
        }

        // Caps automatic unlocks at 30 within a sliding 30-minute window, counted from successful
        // unlocks only.
        if (unlockEligible && unlockCount >= 1) {
            while (!unlockTimes.isEmpty() && now - unlockTimes.peekFirst() > 30 * 60_000L) {
                unlockTimes.pollFirst();
            }
            recentUnlockCount = unlockTimes.size();
            if (unlockTimes.size() < 30) enqueue(OP_UNLOCK);
        }

        // Uses the smoothed RSSI only. With defaults, a latched phone at -82 or weaker for 900 ms
        // queues the lock and re-arms every flag.
        if (p.getBoolean("walkAwayLock", true) && !p.getBoolean("cabinKeep", false)
                && nearLatched && rssi <= walkAway) {
            if (walkAwayStart == 0L) walkAwayStart = now;
            if (now - walkAwayStart >= 900L) {
                nearLatched = false;
                walkAwayStart = 0L;
                walkAwayLockedAt = now;
                armedUnlock = true;
                armedWelcome = true;
                unlockCount = 0;
                retryCount = 0;
                waitCarRearm = false;
                enqueue(OP_WALK_AWAY_LOCK);
            }
        } else {
            walkAwayStart = 0L;
        }
    }

    public final void finishOp(String reason, boolean ok) {
        AuthRequest op = currentOp;
        // Clears currentOp first, so the worker task posted at the end can start the next
        // operation.
        currentOp = null;
        lastReason = reason;
        lastOpWall = System.currentTimeMillis();
        lastOpType = op == null ? 0 : op.kind;
        completeOp(op, ok, reason);
        long nowElapsed = SystemClock.elapsedRealtime();
        boolean autoUnlock = op != null && !op.requiresBiometric && op.kind == OP_UNLOCK;
        if (ok) {
            // Success proves the car knows the key, so the vehicle's unknown flag is cleared.
            if (keyUnknownOnCar || !lastCarKeyId.isEmpty()) {
                PhoneKeyStore.setUnknownForVehicle(this, lastCarKeyId, false);
                keyUnknownOnCar = PhoneKeyStore.isUnknownOnCar(this);
            }
            if (autoUnlock) {
                // A successful automatic unlock disarms unlock and welcome until rearm runs, and
                // records the time for the 30-minute cap.
                armedUnlock = false;
                armedWelcome = false;
                waitCarRearm = false;
                retryCount = 0;
                unlockTimes.addLast(nowElapsed);
                recentUnlockCount = unlockTimes.size();
            }
        } else if ("car_status_2".equals(reason)) {
            // Status 2 marks the key as unknown for the vehicle that signed the ACK.
            String unknownKeyId = lastCarKeyId;
            boolean firstUnknown = !keyUnknownOnCar;
            PhoneKeyStore.setUnknownForVehicle(this, unknownKeyId, true);
            keyUnknownOnCar = true;
            // Automatic operations are discarded; manual ones stay queued.
            Iterator<AuthRequest> queued = opQueue.iterator();
            while (queued.hasNext()) {
                AuthRequest next = queued.next();
                if (!next.requiresBiometric) queued.remove();
            }
            long nowNotify = SystemClock.elapsedRealtime();
            // Alerts the first time, or when 30 minutes have passed since the last alert.
            if (firstUnknown || lastNotifyTs == 0L
                    || nowNotify - lastNotifyTs > 30 * 60_000L) {
                lastNotifyTs = nowNotify;
                try {
                    MainActivity mainActivity = MainActivity.current;
                    if (mainActivity != null && mainActivity.webView != null) {
                        mainActivity.handler.post(new EvalJsRunnable(mainActivity.bridge,
                                "if(window.__onSpbtKeyNotRegistered){window.__onSpbtKeyNotRegistered();}", 2));
                    }
                } catch (Throwable ignored) {}
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                            || hasPermission(this, Manifest.permission.POST_NOTIFICATIONS)) {
                        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        if (nm != null) {
                            Intent open = new Intent(this, MainActivity.class);
                            open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                            PendingIntent pi = PendingIntent.getActivity(this, 23411, open,
                                    PendingIntent.FLAG_UPDATE_CURRENT
                                            | PendingIntent.FLAG_IMMUTABLE);
                            Notification.Builder n = new Notification.Builder(this, CHANNEL_ID);
                            n.setSmallIcon(getApplicationInfo().icon)
                                    .setContentTitle("Walk-Up Unlock BETA · key not registered on car")
                                    .setContentText("Open the app and tap Register to re-pair this phone")
                                    .setAutoCancel(true)
                                    .setContentIntent(pi);
                            nm.notify(23409, n.build());
                        }
                    }
                } catch (Throwable ignored) {}
            }
        } else if (reason.startsWith("car_status_")) {
            if (autoUnlock && "car_status_8".equals(reason)) {
                if (retryCount < 20) {
                    // Backoff is 180 shifted by the retry count, capped at 2000 ms: 0 gives 180, 1
                    // gives 360, 2 gives 720, 3 gives 1440, and 4 or more give 2880, clamped to
                    // 2000.
                    long backoff = Math.min(2000L, 180L << Math.min(4, retryCount));
                    retryCount++;
                    nextOpNotBefore = nowElapsed + backoff;
                } else {
                    // After 20 retries, unlocks wait for a re-arm.
                    waitCarRearm = true;
                }
            } else if (autoUnlock && isRetryableStatus(reason)) {
                if (retryCount < 20) {
                    retryCount++;
                    nextOpNotBefore = nowElapsed + 180L;
                } else {
                    waitCarRearm = true;
                }
            } else if (autoUnlock) {
                // Any other car status pauses automatic unlock for 10 s.
                nextOpNotBefore = nowElapsed + 10_000L;
            } else if (op != null && !op.requiresBiometric && op.kind == OP_WELCOME
                    && isRetryableStatus(reason)) {
                // A retryable welcome is re-armed and retried after 180 ms.
                nextOpNotBefore = nowElapsed + 180L;
                applyCompletedOp(op);
            }
        } else {
            // A failure that is not a car status re-arms what it consumed. Automatic unlock then
            // waits at least 400 ms, except after a still-lock block.
            applyCompletedOp(op);
            if (autoUnlock && !"still_lock_blocked".equals(reason)) {
                nextOpNotBefore = Math.max(nextOpNotBefore, nowElapsed + 400L);
            }
        }
        // Car status replies and the still-lock block do not count as link failures.
        if (ok || reason.startsWith("car_status_") || "still_lock_blocked".equals(reason)) {
            failCount = 0;
        } else {
            // A bad signature blocks that car address for 10 minutes (600000 ms) and resets at
            // once. Three consecutive failures also reset.
            failCount++;
            if ("ack_sig_invalid".equals(reason)) {
                if (device != null) rejectedUntil.put(device.getAddress(), SystemClock.elapsedRealtime() + 600000L);
                resetConnection(reason);
                return;
            } else if (failCount >= 3) {
                resetConnection("op_failures");
                return;
            }
        }
        workerHandler.post(new ServiceTask(this, 5));
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // running is published first, so static callers can reach the service as soon as it
        // exists.
        running = this;
        workerThread = new HandlerThread("spbt-ble");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        motion = new MotionDetector(this);
        // Motion events are routed to the worker through this task.
        motion.callback = new ServiceTask(this, 4);
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "spbt:near-car");
            // Not reference-counted, so releaseWakeLock drops it with one call.
            wakeLock.setReferenceCounted(false);
        } catch (Throwable ignored) {
        }
        try {
            registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        } catch (Throwable ignored) {
        }
        try {
            registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        } catch (Throwable ignored) {
        }
    }

    @Override
    public final void onDestroy() {
        // destroyed is set first, so enqueueOp, startScan and post refuse new work from here on.
        destroyed = true;
        running = null;
        try {
            unregisterReceiver(stateReceiver);
        } catch (Throwable ignored) {
        }
        try {
            unregisterReceiver(screenReceiver);
        } catch (Throwable ignored) {
        }
        // Keep the wake receiver armed unless the user turned Phone Key off.
        try {
            SharedPreferences p = getSharedPreferences("spbt_phone_cfg_v2", MODE_PRIVATE);
            if (p.getBoolean("serviceEnabled", false)
                    && !p.getBoolean("userStoppedService", false)) {
                // While enabled and not stopped by the user, the wake receiver stays set up to
                // restart the service.
                BleScanWakeReceiver.armScan(this, false);
            } else {
                BleScanWakeReceiver.disarm(this);
            }
        } catch (Throwable ignored) {
        }

        Handler handler = workerHandler;
        if (handler != null) {
            // Pending messages are removed before the shutdown task is queued, so it is the last
            // thing the worker runs.
            handler.removeCallbacksAndMessages(null);
            handler.post(new ServiceTask(this, 2));
        }
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null || intent.getAction() == null ? ACTION_START : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            getSharedPreferences("spbt_phone_cfg_v2", MODE_PRIVATE).edit()
                    .putBoolean("serviceEnabled", false)
                    .apply();
            BleScanWakeReceiver.disarm(this);
            try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Throwable ignored) {}
            // START_NOT_STICKY keeps the system from restarting a stopped service.
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel is created only once. Later calls reuse it.
            if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID,
                        "SPBT BETA Phone Key",
                        NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("Keeps the SPBT Bluetooth phone key active in your pocket");
                channel.setShowBadge(false);
                nm.createNotificationChannel(channel);
            }
            Notification notification = buildNotification("Phone Key armed · scanning for your car");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                WalletRoleHelper.startForegroundWithNotification(this, notification);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Throwable t) {
            // Records the exception class for statusJson's lastAck, and recovery is scheduled only
            // when the service is enabled.
            lastReason = "fgs_start_failed:".concat(t.getClass().getSimpleName());
            // Foreground start failed; leave recovery to the wake receiver.
            if (getSharedPreferences("spbt_phone_cfg_v2", MODE_PRIVATE).getBoolean("serviceEnabled", false)) {
                BleScanWakeReceiver.armScan(this, false);
                boolean fromWake = intent != null
                        && intent.getBooleanExtra("spbt_from_ble_wake", false);
                BleScanWakeReceiver.notifyResume(this, fromWake);
            }
            try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Throwable ignored) {}
            stopSelf();
            return START_NOT_STICKY;
        }
        // Do not stay in the foreground while Phone Key is disabled.
        if (!getSharedPreferences("spbt_phone_cfg_v2", MODE_PRIVATE).getBoolean("serviceEnabled", false)) {
            BleScanWakeReceiver.disarm(this);
            try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Throwable ignored) {}
            stopSelf();
            return START_NOT_STICKY;
        }
        // The service runs now; clear any leftover alert.
        try {
            NotificationManager nm0 = (NotificationManager) getApplicationContext()
                    .getSystemService(NOTIFICATION_SERVICE);
            if (nm0 != null) nm0.cancel(23410);
        } catch (Throwable ignored) {}
        BleScanWakeReceiver.armScan(this, true);
        workerHandler.post(new ServiceTask(this, 3));
        // START_STICKY asks the system to restart the service, with a null intent that is handled
        // as START.
        return START_STICKY;
    }

    public final boolean isAuthenticated() {
        // For example, authentication at 100000 ms is accepted through 124999 and rejected from
        // 125000.
        return "ready".equals(state) && lastAuthOkMs > 0L
                && SystemClock.elapsedRealtime() - lastAuthOkMs < 25000L;
    }

    public final boolean isScreenOn() {
        // Uses isInteractive, and any lookup failure counts as screen off.
        boolean on = false;
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null && pm.isInteractive()) {
                on = true;
            }
        } catch (Throwable ignored) {
        }
        return on;
    }

    // Smooths RSSI: rises fast, falls slower.
    public final void onRssi(int value) {
        // Samples outside -127 to -1 are ignored, and the first sample after the sentinel is taken
        // as is.
        if (value < 0 && value >= -127) {
            rawRssi = value;
            lastRssiTs = SystemClock.elapsedRealtime();
            lastRssiWallTs = System.currentTimeMillis();
            if (rssi <= -127) {
                rssi = value;
            } else {
                // Rises weigh the new sample 0.82 and falls 0.58. From -80, a sample of -60 gives
                // round(-63.6) = -64, and from -60 a sample of -80 gives round(-71.6) = -72.
                double weight = value >= rssi ? 0.82 : 0.58;
                rssi = (int) Math.round(value * weight + (1.0 - weight) * rssi);
            }
        }
    }

    public final void markCarContact(long ts) {
        lastCarContactTs = ts;
    }

    public final void tick() {
        long now = SystemClock.elapsedRealtime();
        if (("connecting".equals(state) || "discovering".equals(state))
                && now - connectStartedAt > CONNECT_TIMEOUT_MS) {
            resetConnection("connect_timeout");
        }
        AuthRequest op = currentOp;
        // Times out the current operation whether it is waiting for the challenge or for the ACK.
        if (op != null && op.stage > 0 && now - op.stageTime > CHALLENGE_TIMEOUT_MS) {
            finishOp("op_timeout", false);
        }
        Iterator<AuthRequest> iterator = opQueue.iterator();
        while (iterator.hasNext()) {
            AuthRequest item = iterator.next();
            // Queued manual operations expire after 20 s and automatic ones after 8 s, all
            // reported as manual_op_expired.
            long max = item.requiresBiometric ? 20000L : 8000L;
            if (now - item.createdAt > max) {
                iterator.remove();
                applyCompletedOp(item);
                completeOp(item, false, "manual_op_expired");
                if (item.requiresBiometric) {
                    lastOpType = item.kind;
                    lastReason = "manual_op_expired";
                    lastOpWall = System.currentTimeMillis();
                }
            }
        }
        boolean active = (motion != null && motion.isMotionRecent()) || isScreenOn();
        if ("ready".equals(state)) {
            boolean needsPriority = true;
            // Drops to balanced priority only when unlock is disarmed, driverDoorOnly is off or
            // the user is inactive, the car was silent for 20 s, and no manual operation is
            // current or queued.
            if ((!armedUnlock
                    || !getSharedPreferences("spbt_phone_cfg_v2", MODE_PRIVATE).getBoolean("driverDoorOnly", true)
                    || !active)
                    && now - lastCarContactTs >= 20000L) {
                AuthRequest current = currentOp;
                if (current == null || !current.requiresBiometric) {
                    needsPriority = false;
                    for (AuthRequest queued : opQueue) {
                        if (queued.requiresBiometric) {
                            needsPriority = true;
                            break;
                        }
                    }
                }
            }
            // The priority request is sent only on a change.
            if (needsPriority != highPriority) {
                highPriority = needsPriority;
                try {
                    if (gatt != null) {
                        gatt.requestConnectionPriority(needsPriority
                                ? BluetoothGatt.CONNECTION_PRIORITY_HIGH
                                : BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                    }
                } catch (Throwable ignored) {}
            }
            // While idle the wake lock may lapse, and any activity or pending operation renews it
            // for 45 s.
            if (!active && currentOp == null && opQueue.isEmpty()) releaseWakeLockIfExpired(now);
            else acquireWakeLock();
            if (currentOp == null && gatt != null) {
                // Reads RSSI only between operations, to avoid competing with a GATT read or
                // write.
                try { gatt.readRemoteRssi(); } catch (SecurityException ignored) {}
            }
            // Polls every 350 ms when armed, active and within 3 dB of welcome (-88 by default),
            // every 7.5 s when neither active nor armed, and every 900 ms otherwise.
            long pollInterval = armedUnlock && active
                    && rssi >= getSharedPreferences("spbt_phone_cfg_v2", MODE_PRIVATE).getInt("welcomeRssi", -85) - 3
                    ? 350L : !active && !armedUnlock ? 7500L : 900L;
            if (currentOp == null && opQueue.isEmpty()
                    && (lastPollTs == 0L
                            || now - lastPollTs >= (keyUnknownOnCar ? 60000L : pollInterval))) {
                lastPollTs = now;
                enqueue(OP_POLL);
            }
        } else {
            releaseWakeLockIfExpired(now);
            // While not ready, a long disconnect, stale RSSI or no RSSI since queuing re-arms the
            // automation.
            if (disconnectedSince > 0L && now - disconnectedSince >= 5000L) {
                rearm();
            }
            if (lastRssiTs > 0L && now - lastRssiTs >= 8000L) {
                rearm();
            }
            if (lastRssiTs == 0L && lastQueuedTs > 0L && now - lastQueuedTs >= 8000L) {
                rearm();
            }
            // Restart a scan that has reported nothing for five minutes.
            if (gatt == null && scanning && now - scanStartedAt >= 300000L) {
                // The scan is stopped only if it also produced no result in five minutes, and
                // startScan below restarts it.
                if (lastScanResultTs == 0L || now - lastScanResultTs >= 300000L) {
                    stopLeScan();
                }
            }
            // startScan does nothing if a scan is running, a link exists or the 6.5 s spacing is
            // not met.
            startScan();
        }
        evaluateProximity(now);
        String text;
        if ("ready".equals(state)) {
            text = (isAuthenticated() ? "Car verified" : "Connected") + " · " + rssi + " dBm"
                    + (motion != null && motion.isIdle() ? " · still-lock" : "");
        } else if ("bt_off".equals(state)) {
            text = "Bluetooth is off";
        } else if ("no_permission".equals(state)) {
            text = "Bluetooth permission needed";
        } else {
            text = "Phone Key armed · " + state;
        }
        // Reposts only when the text changes, so identical ticks post nothing.
        if (!text.equals(lastNotificationText)) {
            lastNotificationText = text;
            try {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null) nm.notify(NOTIFICATION_ID, buildNotification(text));
            } catch (Throwable ignored) {}
        }
    }

    // Runs on the worker thread, directly if already there.
    public final void post(Runnable runnable) {
        if (!destroyed && workerHandler != null) {
            // Running inline on the worker thread keeps the call synchronous for callers that are
            // already there.
            if (Looper.myLooper() == workerHandler.getLooper()) {
                runnable.run();
            } else {
                workerHandler.post(runnable);
            }
        }
    }

    // Starts the next queued operation by reading the car's challenge.
    public final void pumpQueue() {
        // Starts nothing unless the link is ready with the challenge characteristic found and no
        // operation in flight.
        if (destroyed || currentOp != null || gatt == null || readChar == null || !"ready".equals(state)) return;
        AuthRequest op = opQueue.pollFirst();
        if (op == null) return;
        currentOp = op;
        try {
            // The phone key is loaded lazily and kept for later operations.
            if (phoneKey == null) {
                phoneKey = PhoneKeyStore.findPhoneKeyInfo(this);
                keyUnknownOnCar = PhoneKeyStore.isUnknownOnCar(this);
            }
            PhoneKeyInfo key = phoneKey;
            if (key == null) { finishOp("no_phone_key", false); return; }
            op.keyId = key.keyId;
            Signature signature = Signature.getInstance("SHA256withECDSA");
            try {
                signature.initSign(PhoneKeyStore.getPrivateKey());
            } catch (InvalidKeyException reopen) {
                PhoneKeyStore.cachedPrivateKey = null;
                signature.initSign(PhoneKeyStore.getPrivateKey());
            }
            op.signature = signature;
            // Each operation takes a fresh counter from PhoneKeyStore, which is signed into the frame.
            op.counter = PhoneKeyStore.nextCounter(this);
            // A random 8-byte phone challenge that the car must sign back in bytes 12 to 19 of its
            // ACK data.
            byte[] challenge = new byte[8];
            PhoneKeyStore.random.nextBytes(challenge);
            op.challenge = challenge;
        } catch (Throwable failure) {
            finishOp("sign_prepare_error", false);
            return;
        }
        // Stage 1 switches handleChallenge on and starts the 3 s timeout.
        op.stage = 1;
        op.stageTime = SystemClock.elapsedRealtime();
        try {
            // A read the stack refuses ends at once as read_busy.
            if (!gatt.readCharacteristic(readChar)) finishOp("read_busy", false);
        } catch (SecurityException e) {
            finishOp("no_permission", false);
        }
    }

    public final void rearm() {
        // Restores welcome and unlock, clears the streak, retries and the car re-arm wait, and
        // leaves nearLatched unchanged.
        armedWelcome = true;
        armedUnlock = true;
        unlockCount = 0;
        retryCount = 0;
        waitCarRearm = false;
    }
}
