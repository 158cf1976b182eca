/*
 * Lets a page loaded from the app's bundled assets drive the phone-key companion through WebView
 * JavaScript-interface methods. These cover the session handshake, permission and battery prompts,
 * key and car configuration, starting and stopping the foreground key service, wake SMS, queued
 * BLE operations, and an interactive BLE search and pairing flow. Every method except
 * requestSession, the SMS-permission calls and isBatteryOptimizationIgnored must echo the session
 * token, and requestSession sends that token to the page only by script. Scanning and GATT steps
 * run on a lazily created handler thread: scan hits are merged into devicesByAddress, pruned after
 * 20 s, and pushed to window callbacks through the UI thread. Pairing goes from connectGatt
 * through characteristic reads to handleGattStatus, with connectGeneration marking delayed steps
 * and finishPairing ending each attempt once.
 */
package net.torvabex.bydauto.companion;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only scanHandler and scanThread are guarded by lock. discoveredJson and closed are volatile
 * because JavaScript-interface calls read them from a WebView background thread.
 */
public final class BleBridge {
    /**
     * Window used by startBleSearch when the page passes zero or a negative number of seconds;
     * positive values are clamped to 10..120 instead.
     */
    private static final long DEFAULT_SCAN_WINDOW_SEC = 60L;

    public final Context appContext;
    public final WeakReference<Activity> activityRef;
    public final WeakReference<WebView> webViewRef;
    /**
     * Random per-instance token that each guarded JavaScript call must echo back; a new bridge
     * gets a new token.
     */
    public final String sessionToken;

    public BluetoothLeScanner leScanner;
    /**
     * True between a successful scanner.startScan and stopScan; handleScanResult drops results
     * while it is false.
     */
    public boolean scanning = false;
    /**
     * Elapsed-realtime time of the last scan push, used to limit repeat pushes of an unchanged
     * list to one per 350 ms.
     */
    public long lastEmitMs = 0L;
    /**
     * Last list built by buildDevicesJson, volatile so getDiscoveredCarsJson can return it from
     * the JavaScript thread without taking a lock.
     */
    public volatile String discoveredJson = "[]";

    public BluetoothDevice device;
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic characteristic;
    public boolean bondReceiverRegistered = false;
    /**
     * True when no pairing attempt is in progress; finishPairing returns early while it is true
     * and sets it back, and connectGatt, readCharacteristic, createBond and handleGattStatus
     * ignore calls while it is true.
     */
    public boolean idle = true;
    /**
     * Captured by delayed GATT step tasks; connectGatt ignores a call whose generation no longer
     * equals this value.
     */
    public int connectGeneration = 0;
    public boolean pendingSearch = false;
    public boolean pairingFlag = false;
    public boolean rePairAllowed = false;
    public boolean bondRequested = false;
    public boolean pendingConnect = false;
    public boolean retryScheduled = false;
    /**
     * Set by handleGattStatus after an authentication failure that leaves the bond bonding or
     * absent, so a later non-authentication failure during BOND_BONDING does not end the attempt.
     */
    public boolean bondWaitActive = false;
    public String targetAddress = "";
    /**
     * Placeholder name; isBetterName and handleScanResult treat the same literal as a generic name
     * that any real name may replace.
     */
    public String targetName = "SPBT Car";

    public HandlerThread scanThread;
    public Handler scanHandler;

    /**
     * Written by close and read from the JavaScript, search and UI paths, hence volatile.
     */
    public volatile boolean closed = false;
    /**
     * Makes creation in ensureScanHandler and teardown in close exclusive, so a thread cannot be
     * created after close has detached the old one.
     */
    public final Object lock = new Object();

    /**
     * Blank candidates never win, and a blank current always loses. The placeholder "SPBT Car"
     * yields to any other name; otherwise only a different name starting with SPBT in any case
     * wins. For example, current "SPBT-A" with candidate "Garage" gives false, while candidate "
     * spbt-b " is trimmed and gives true. The current value is compared untrimmed against the
     * trimmed candidate.
     */
    public static boolean isBetterName(String current, String candidate) {
        if (candidate == null) return false;
        final String trimmed = candidate.trim();
        if (trimmed.isEmpty()) return false;
        if (current == null || current.trim().isEmpty()) return true;
        if ("SPBT Car".equals(current) && !"SPBT Car".equals(trimmed)) return true;
        return !current.equals(trimmed) && trimmed.toUpperCase(Locale.US).startsWith("SPBT");
    }

    /**
     * Makes the token from 16 random bytes passed through PhoneKeyStore.toHex. Only weak
     * references to the activity and WebView are kept, so the bridge does not keep them reachable.
     */
    public BleBridge(Activity activity, WebView webView) {
        final byte[] token = new byte[16];
        PhoneKeyStore.random.nextBytes(token);
        this.sessionToken = PhoneKeyStore.toHex(token);
        this.appContext = activity.getApplicationContext();
        this.activityRef = new WeakReference<>(activity);
        this.webViewRef = new WeakReference<>(webView);
    }

    /**
     * Sets closed before touching the handler, so ensureScanHandler and activeHandler return null
     * from then on. It then detaches the handler and thread under lock and works on the local
     * copies outside it.
     */
    public final void close() {
        closed = true;
        final Handler handler;
        final HandlerThread thread;
        synchronized (lock) {
            handler = scanHandler;
            thread = scanThread;
            scanHandler = null;
            scanThread = null;
        }
        if (handler != null) {
            // Drops every pending scan timeout and step task before posting a final task that is
            // handed the detached thread, so none of the earlier queued tasks run.
            handler.removeCallbacksAndMessages(null);
            handler.post(new AckTimeoutTask(this, thread, 2));
        } else if (thread != null) {
            // quitSafely lets messages already due finish before the looper stops and discards
            // later ones.
            thread.quitSafely();
        }
    }

    /**
     * Sends the token only if the WebView's current top-level URL is a bundled asset page. The
     * posted UI-thread task supplies the URL, and this thread waits up to 800 ms for it. A
     * timeout, an interrupt, a null URL or any other URL returns the origin error.
     */
    @JavascriptInterface
    public String requestSession() {
        final WebView webView = webViewRef.get();
        final Activity activity = activityRef.get();
        if (webView == null || activity == null) return errorJson("untrusted_origin");

        // One-slot array for the UI-thread task to hand the URL back; it is read only after the
        // latch has been released.
        final String[] urlHolder = new String[1];
        final CountDownLatch latch = new CountDownLatch(1);
        activity.runOnUiThread(new ConnectRunnable(urlHolder, webView, latch, 1));
        try {
            if (!latch.await(800, TimeUnit.MILLISECONDS)) return errorJson("untrusted_origin");
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up this thread can still see it.
            Thread.currentThread().interrupt();
            return errorJson("untrusted_origin");
        }
        final String url = urlHolder[0];
        if (url == null || !url.startsWith("file:///android_asset/")) return errorJson("untrusted_origin");

        // References are read again because the activity or WebView may have been collected during
        // the wait.
        final WebView liveWebView = webViewRef.get();
        final Activity liveActivity = activityRef.get();
        if (liveWebView == null || liveActivity == null) return errorJson("no_webview");
        // The token is passed by script to window.__spbtSession rather than returned. The && guard
        // makes the script do nothing if the page has not defined that function.
        final String script = "window.__spbtSession&&window.__spbtSession('" + sessionToken + "')";
        liveActivity.runOnUiThread(new WebViewScriptRunner(liveWebView, script, 1));
        // The reply only describes how the token was sent and never contains the token.
        return "{\"ok\":true,\"delivery\":\"top-frame\"}";
    }

    /**
     * Session-checked pass-through to the key service's status JSON.
     */
    @JavascriptInterface
    public String getStatusJson(String sessionToken) {
        if (!checkSession(sessionToken)) return errorJson("bad_session");
        return PhoneKeyBleService.statusJson(appContext);
    }

    /**
     * Reports whether the app is exempt from battery optimizations, plus Build.MANUFACTURER. A
     * missing PowerManager counts as not exempt, and any exception gives battery_opt_error.
     */
    @JavascriptInterface
    public String getBatteryOptJson(String sessionToken) {
        final Context context = this.appContext;
        if (!checkSession(sessionToken)) return errorJson("bad_session");
        try {
            final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            final boolean ignored = powerManager != null
                    && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
            return new JSONObject()
                    .put("ok", true)
                    .put("ignoringBatteryOptimizations", ignored)
                    .put("manufacturer", Build.MANUFACTURER)
                    .toString();
        } catch (Throwable ignore) {
            return errorJson("battery_opt_error");
        }
    }

    /**
     * Boolean variant of the same check without a session token; it returns false when the
     * PowerManager is missing or the call throws.
     */
    @JavascriptInterface
    public boolean isBatteryOptimizationIgnored() {
        final Context context = this.appContext;
        try {
            final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return powerManager != null
                    && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        } catch (Throwable ignored) {
            return false;
        }
    }

    @JavascriptInterface
    public String requestIgnoreBatteryOptimizations(String sessionToken) {
        if (!checkSession(sessionToken)) return errorJson("bad_session");
        final Activity activity = activityRef.get();
        if (activity == null) return errorJson("no_activity");
        activity.runOnUiThread(new PermissionRequestTask(activity, 0));
        // Returns at once; the posted task runs later on the UI thread, and this call does not
        // report its outcome.
        return "{\"ok\":true}";
    }

    @JavascriptInterface
    public String requestPermissions(String sessionToken) {
        if (!checkSession(sessionToken)) return errorJson("bad_session");
        final Context context = this.appContext;
        // The request list merges required and optional missing permissions so one UI request
        // covers both. missingRequired is a separate fresh list so the reply reports required ones
        // apart.
        final ArrayList<String> required = PhoneKeyBleService.missingPermissions(context);
        required.addAll(PhoneKeyBleService.missingOptionalPermissions(context));
        final ArrayList<String> missingRequired = PhoneKeyBleService.missingPermissions(context);
        final Activity activity = activityRef.get();
        if (!required.isEmpty() && activity != null && !required.isEmpty()) {
            activity.runOnUiThread(new AckTimeoutTask(activity, required, 3));
        }
        // poke is called whether or not any permission was missing.
        PhoneKeyBleService.poke();
        try {
            return new JSONObject()
                    .put("ok", true)
                    .put("missingPermissions", new JSONArray(missingRequired))
                    .put("missingOptionalPermissions",
                            new JSONArray(PhoneKeyBleService.missingOptionalPermissions(context)))
                    .toString();
        } catch (Throwable ignore) {
            return errorJson("perm_error");
        }
    }

    /**
     * Posts the same merged permission request as requestPermissions. Missing required permissions
     * block the start and return permissions_requested with that list, while missing optional ones
     * alone do not block.
     */
    @JavascriptInterface
    public String startForegroundKeyService(String sessionToken) {
        if (!checkSession(sessionToken)) return errorJson("bad_session");
        final Context context = this.appContext;
        final ArrayList<String> required = PhoneKeyBleService.missingPermissions(context);
        final ArrayList<String> optional = PhoneKeyBleService.missingOptionalPermissions(context);
        required.addAll(optional);
        final ArrayList<String> missingRequired = PhoneKeyBleService.missingPermissions(context);
        final Activity activity = activityRef.get();
        if (!required.isEmpty() && activity != null && !required.isEmpty()) {
            activity.runOnUiThread(new AckTimeoutTask(activity, required, 3));
        }
        if (!missingRequired.isEmpty()) {
            try {
                return new JSONObject()
                        .put("ok", false)
                        .put("error", "permissions_requested")
                        .put("missingPermissions", new JSONArray(missingRequired))
                        .toString();
            } catch (Throwable ignore) {
                return errorJson("permissions_requested");
            }
        }
        // commit writes these flags synchronously, so they are stored before the service start
        // intent is sent.
        PhoneKeyBleService.prefs(context).edit()
                .putBoolean("serviceEnabled", true)
                .putBoolean("userStoppedService", false)
                .commit();
        try {
            context.startForegroundService(new Intent(context, PhoneKeyBleService.class)
                    .setAction("net.example.bydauto.spbt.action.START_KEY"));
            // The scan is armed only after startForegroundService returns. If anything here
            // throws, armScan(false) runs and fgs_start_failed is returned instead of status.
            BleScanWakeReceiver.armScan(context, true);
            PhoneKeyBleService.poke();
        } catch (Throwable ignore) {
            BleScanWakeReceiver.armScan(context, false);
            return errorJson("fgs_start_failed");
        }
        return PhoneKeyBleService.statusJson(context);
    }

    @JavascriptInterface
    public String stopForegroundKeyService(String sessionToken) {
        if (!checkSession(sessionToken)) return errorJson("bad_session");
        final Context context = this.appContext;
        // Stores the user's stop before disarming and stopping. A failing stopService is ignored,
        // so status is still returned.
        PhoneKeyBleService.prefs(context).edit()
                .putBoolean("serviceEnabled", false)
                .putBoolean("userStoppedService", true)
                .commit();
        BleScanWakeReceiver.disarm(context);
        try {
            context.stopService(new Intent(context, PhoneKeyBleService.class));
        } catch (Throwable ignore) { }
        return PhoneKeyBleService.statusJson(context);
    }

    /**
     * SEND_SMS check without a session token; it gives false if the check throws.
     */
    @JavascriptInterface
    public boolean hasSmsPermission() {
        try {
            return appContext.checkSelfPermission(Manifest.permission.SEND_SMS)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * If the permission is already granted, it reports granted without posting anything. Otherwise
     * it needs a live, non-finishing activity, and the reply only says the request was posted.
     */
    @JavascriptInterface
    public String requestSmsPermission() {
        try {
            if (hasSmsPermission()) {
                return "{\"ok\":true,\"granted\":true}";
            }
            final Activity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return errorJson("no_activity");
            activity.runOnUiThread(new PermissionRequestTask(activity, 1));
            return "{\"ok\":true,\"requested\":true}";
        } catch (Throwable ignored) {
            return errorJson("sms_perm_err");
        }
    }

    @JavascriptInterface
    public String sendWakeSms(String sessionToken, String phone, String token) {
        if (!checkSession(sessionToken)) return errorJson("bad_session");
        try {
            // Strips everything but digits and plus signs, then requires an optional leading plus
            // and 7 to 16 digits. For example "+1 (555) 123-4567" becomes "+15551234567" with 11
            // digits and passes, while a plus left in the middle fails the match.
            final String safePhone = (phone == null ? "" : phone.replaceAll("[^\\d+]", "")).trim();
            final String safeToken = token == null ? "" : token.trim();
            if (!safePhone.matches("^\\+?\\d{7,16}$")) return errorJson("invalid_phone");
            // Accepts only CSW1, a dot, 12 hex digits, a dot and then 10 or 11 decimal digits;
            // anything else is rejected before the permission check.
            if (!safeToken.matches("^CSW1\\.[0-9a-fA-F]{12}\\.\\d{10,11}$")) return errorJson("invalid_wake_token");
            if (!hasSmsPermission()) return errorJson("no_sms_permission");
            final SmsManager manager;
            // From API 31 the manager comes from the context, because SmsManager.getDefault is
            // deprecated there; a null result falls back to getDefault.
            if (Build.VERSION.SDK_INT >= 31) {
                manager = appContext.getSystemService(SmsManager.class);
            } else {
                manager = SmsManager.getDefault();
            }
            final SmsManager sender = manager != null ? manager : SmsManager.getDefault();
            if (sender == null) return errorJson("sms_manager_unavailable");
            // Sends the token as the whole message with no sent or delivery intents, so "sent"
            // only means that the send call returned without throwing.
            sender.sendTextMessage(safePhone, null, safeToken, null, null);
            return "{\"ok\":true,\"sent\":true}";
        } catch (SecurityException e) {
            return errorJson("no_sms_permission");
        } catch (Throwable ignored) {
            return errorJson("sms_send_failed");
        }
    }

    @JavascriptInterface
    public String sendBleOp(String sessionToken, int opType, String payloadJson) {
        if (!checkSession(sessionToken)) return errorJson("bad_session");
        // Only opcodes 0x10 through 0x18 inclusive pass. A phone key, a stored car public key and
        // every required permission must then exist before anything is queued.
        if (opType < 0x10 || opType > 0x18) return errorJson("bad_op");
        if (PhoneKeyStore.findPhoneKeyInfo(appContext) == null) return errorJson("no_phone_key");
        if (PhoneKeyStore.getCarPublicKeyB64(appContext).isEmpty()) return errorJson("not_registered");
        if (!PhoneKeyBleService.missingPermissions(appContext).isEmpty()) {
            return errorJson("no_permission");
        }

        final byte[] payload;
        // Only 0x18 carries a payload, and every other opcode ignores payloadJson and sends null.
        // The text must parse as a JSON object, and its UTF-8 size plus 92 must not exceed 512. So
        // 420 bytes pass, and 421 bytes fail because 421 + 92 = 513.
        if (opType == 0x18) {
            final String payloadText = payloadJson == null ? "" : payloadJson.trim();
            if (payloadText.isEmpty()) return errorJson("bad_payload");
            try {
                new JSONObject(payloadText);
            } catch (Throwable ignore) {
                return errorJson("bad_payload");
            }
            payload = payloadText.getBytes(StandardCharsets.UTF_8);
            if (payload.length == 0 || payload.length + 80 + 12 > 512) {
                return errorJson("payload_too_large");
            }
        } else {
            payload = null;
        }

        // Reads the running service once into a local, so the null and destroyed checks and the
        // post all use the same instance.
        final PhoneKeyBleService service = PhoneKeyBleService.running;
        if (service == null || service.workerHandler == null || service.destroyed) {
            return errorJson("service_off");
        }
        // Clones the payload so the worker task gets its own array.
        final byte[] safePayload = payload == null ? null : payload.clone();
        service.workerHandler.post(new DispatchRunnable(service, opType, safePayload, 2));
        try {
            // queued only means the operation was posted to the service worker; its result is not
            // returned here.
            return new JSONObject().put("ok", true).put("queued", opType).toString();
        } catch (Throwable ignore) {
            return "{\"ok\":true}";
        }
    }

    /**
     * Returns the public key, the key id as hex and the storage flags from
     * PhoneKeyStore.getPhoneKeyInfo. Any exception there or while building the JSON yields
     * keygen_failed.
     */
    @JavascriptInterface
    public String generateOrGetKeyJson(String sessionToken) {
        if (!checkSession(sessionToken)) return errorJson("bad_session");
        try {
            final PhoneKeyInfo info = PhoneKeyStore.getPhoneKeyInfo(appContext);
            PhoneKeyBleService.poke();
            return new JSONObject()
                    .put("ok", true)
                    .put("alg", "ES256-P256")
                    .put("pubKeyB64", info.pubKeyB64)
                    .put("keyIdHex", PhoneKeyStore.toHex(info.keyId))
                    .put("hardwareBacked", info.hardwareBacked)
                    .put("strongBox", info.strongBox)
                    .put("created", info.created)
                    .put("platform", "android")
                    .put("model", Build.MANUFACTURER + " " + Build.MODEL)
                    .toString();
        } catch (Throwable ignore) {
            return errorJson("keygen_failed");
        }
    }

    @JavascriptInterface
    public String configureJson(String sessionToken, String configJson) {
        if (!checkSession(sessionToken)) return errorJson("bad_session");
        try {
            // A null config is treated as an empty object, so the call still pokes the service and
            // returns status.
            final JSONObject config = new JSONObject(configJson == null ? "{}" : configJson);
            final boolean resetKey = config.optBoolean("resetKey", false);
            final Context context = this.appContext;
            // The key reset runs first and is not undone if a later step throws.
            if (resetKey) PhoneKeyStore.resetPhoneKey(context);
            // The vehicle id comes from vehicleId, else vehicle_id, else vid, and is trimmed; the
            // car key comes from carPubKeyB64, else car_pub_key_b64.
            final String vehicleId = config.optString("vehicleId",
                    config.optString("vehicle_id", config.optString("vid", ""))).trim();
            final String carPubKeyB64 = config.optString("carPubKeyB64",
                    config.optString("car_pub_key_b64", ""));
            // A car key is paired together with the vehicle id, even an empty one. Without a car
            // key, a non-empty vehicle id only activates that vehicle.
            if (!carPubKeyB64.isEmpty()) {
                PhoneKeyStore.pairCarKey(context, carPubKeyB64, vehicleId);
            } else if (!vehicleId.isEmpty()) {
                PhoneKeyStore.activateVehicle(context, vehicleId);
            }
            final String[] boolKeys = {"driverDoorOnly", "welcomeLights", "walkAwayLock", "cabinKeep"};
            final String[] intKeys = {"welcomeRssi", "unlockRssi", "walkAwayRssi", "rearmRssi"};
            final SharedPreferences.Editor editor = PhoneKeyBleService.prefs(context).edit();
            // Only keys present in the config are written, so absent settings keep their stored
            // values. A present key whose value cannot be read as the required type throws, and
            // the call returns bad_config without applying the editor.
            for (int i = 0; i < boolKeys.length; i++) {
                if (config.has(boolKeys[i])) editor.putBoolean(boolKeys[i], config.getBoolean(boolKeys[i]));
            }
            for (int i = 0; i < intKeys.length; i++) {
                if (config.has(intKeys[i])) {
                    // RSSI thresholds are clamped to -110..-30, so -20 is stored as -30 and -200
                    // as -110.
                    editor.putInt(intKeys[i], Math.max(-110, Math.min(-30, config.getInt(intKeys[i]))));
                }
            }
            // apply writes asynchronously, unlike the commit used when starting or stopping the
            // service.
            editor.apply();
            PhoneKeyBleService.poke();
            return PhoneKeyBleService.statusJson(context);
        } catch (Throwable ignore) {
            return errorJson("bad_config");
        }
    }

    /**
     * Checks the session, the closed flag, permissions (listing the missing ones), an enabled
     * adapter and an LE scanner before posting the scan start to the search thread.
     */
    @JavascriptInterface
    public String startBleSearch(String sessionToken, int seconds) {
        if (!checkSession(sessionToken)) return errorJson("bad_session");
        if (closed) return errorJson("bridge_closed");
        final ArrayList<String> missing = PhoneKeyBleService.missingPermissions(appContext);
        if (!missing.isEmpty()) {
            try {
                return new JSONObject()
                        .put("ok", false)
                        .put("error", "no_permission")
                        .put("missingPermissions", new JSONArray(missing))
                        .toString();
            } catch (Throwable ignore) { }
            return errorJson("no_permission");
        }

        BluetoothAdapter adapter = null;
        try {
            BluetoothManager manager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
            adapter = manager != null ? manager.getAdapter() : null;
        } catch (Throwable ignore) { }
        if (adapter == null || !adapter.isEnabled()) return errorJson("bt_off");

        BluetoothLeScanner scanner = null;
        try { scanner = adapter.getBluetoothLeScanner(); } catch (Throwable ignore) { }
        if (scanner == null) return errorJson("bt_off");

        // Zero or negative seconds select the 60 s default; other values are clamped to 10..120,
        // so 5 becomes 10, 300 becomes 120 and 45 stays 45.
        final int windowSec = seconds <= 0 ? (int) DEFAULT_SCAN_WINDOW_SEC : Math.max(10, Math.min(120, seconds));
        final Handler handler = ensureScanHandler();
        if (handler == null) return errorJson("bridge_closed");
        final String[] resultHolder = new String[1];
        final CountDownLatch latch = new CountDownLatch(1);
        // The task runs on the search thread; this thread waits up to 1.2 s for it to fill
        // resultHolder and release the latch.
        handler.post(new ScanTask(this, resultHolder, scanner, windowSec, latch));
        try {
            // When the search thread is slower than that, the page is told the scan is running
            // with the chosen window, and any start error is then not reported by this call.
            if (!latch.await(1200, TimeUnit.MILLISECONDS)) {
                return new JSONObject()
                        .put("ok", true)
                        .put("scanning", true)
                        .put("windowSec", windowSec)
                        .toString();
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            return errorJson("interrupted");
        } catch (Throwable ignore) { }

        final String result = resultHolder[0];
        // A released latch with no stored result is reported as scan_start_failed.
        return result != null ? result : errorJson("scan_start_failed");
    }

    /**
     * Posts mode 0 of BlePairStepTask, the same mode as scanTimeoutTask. It reports scanning false
     * at once, even when the bridge is closed and nothing was posted.
     */
    @JavascriptInterface
    public String stopBleSearch(String sessionToken) {
        if (!checkSession(sessionToken)) return errorJson("bad_session");
        final Handler handler = activeHandler();
        if (handler != null) handler.post(new BlePairStepTask(this, 0));
        return "{\"ok\":true,\"scanning\":false}";
    }

    /**
     * Returns the last built list without rebuilding or pruning it, so it can still hold devices
     * past the 20 s window until the next scan event.
     */
    @JavascriptInterface
    public String getDiscoveredCarsJson(String sessionToken) {
        if (!checkSession(sessionToken)) return errorJson("bad_session");
        return discoveredJson;
    }

    @JavascriptInterface
    public String connectDiscoveredCar(String sessionToken, String address) {
        if (!checkSession(sessionToken)) return errorJson("bad_session");
        if (closed) return errorJson("bridge_closed");
        if (!PhoneKeyBleService.missingPermissions(appContext).isEmpty()) {
            return errorJson("no_permission");
        }
        BluetoothAdapter adapter = null;
        try {
            BluetoothManager manager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
            adapter = manager != null ? manager.getAdapter() : null;
        } catch (Throwable ignore) { }
        if (adapter == null || !adapter.isEnabled()) return errorJson("bt_off");

        // Uppercases the address because BluetoothAdapter.checkBluetoothAddress accepts only
        // uppercase hex; this also matches the keys in devicesByAddress.
        final String safeAddress = (address == null ? "" : address.trim()).toUpperCase(Locale.US);
        if (safeAddress.isEmpty() || !BluetoothAdapter.checkBluetoothAddress(safeAddress)) {
            return errorJson("bad_address");
        }
        final Handler handler = ensureScanHandler();
        if (handler == null) return errorJson("bridge_closed");
        // Connection work runs on the search thread; the reply only says that it was posted.
        handler.post(new ConnectRunnable(this, adapter, safeAddress));
        try {
            return new JSONObject()
                    .put("ok", true)
                    .put("connecting", true)
                    .put("address", safeAddress)
                    .toString();
        } catch (Throwable ignore) {
            return "{\"ok\":true,\"connecting\":true}";
        }
    }

    /**
     * Creates the search thread and its handler on first use and reuses them afterwards; it
     * returns null once the bridge is closed.
     */
    public final Handler ensureScanHandler() {
        synchronized (lock) {
            if (closed) return null;
            if (scanHandler == null) {
                scanThread = new HandlerThread("spbt-ble-search");
                scanThread.start();
                scanHandler = new Handler(scanThread.getLooper());
            }
            return scanHandler;
        }
    }

    /**
     * Returns the existing handler without creating one, or null once closed, so timeout cancels
     * and delayed steps are skipped after close.
     */
    public final Handler activeHandler() {
        synchronized (lock) {
            return closed ? null : scanHandler;
        }
    }

    /**
     * MessageDigest.isEqual compares the byte arrays in time that does not depend on where they
     * first differ. A null token fails, and arrays of different lengths are unequal.
     */
    public final boolean checkSession(String sessionToken) {
        if (sessionToken == null) return false;
        return MessageDigest.isEqual(sessionToken.getBytes(StandardCharsets.US_ASCII),
                this.sessionToken.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Kept as a field so every postDelayed and removeCallbacks refers to the same Runnable;
     * removeCallbacks matches by identity.
     */
    public final BlePairStepTask scanTimeoutTask = new BlePairStepTask(this, 0);

    /**
     * One callback instance is passed to both startScan and stopScan, and the scanner uses it to
     * find the scan to stop.
     */
    public final BleScanCallback scanCallback = new BleScanCallback(this, 1);

    /**
     * Records one scan hit and decides whether to push the list to the page. Hits after close,
     * outside an active scan, or without a device or address are dropped.
     */
    public static void handleScanResult(BleBridge bridge, ScanResult result) {
        if (bridge.closed || !bridge.scanning || result == null || result.getDevice() == null) return;
        final BluetoothDevice device = result.getDevice();
        final String address = device.getAddress();
        if (address == null || address.isEmpty()) return;
        // Addresses are keyed in uppercase so different casings of one device share a record.
        final String key = address.toUpperCase(Locale.US);

        // Prefer the advertised name, fall back to the cached device name.
        String name = null;
        try {
            final ScanRecord record = result.getScanRecord();
            if (record != null && record.getDeviceName() != null) {
                name = record.getDeviceName().trim();
            }
        } catch (Throwable ignore) { }
        if (name == null || name.isEmpty()) name = bridge.getDeviceName(device);

        // A device counts when its advertisement lists the service UUID, carries service data
        // under that UUID, or has a name starting with SPBT in any case; all others are ignored.
        boolean advertisesService = false;
        try {
            final ScanRecord record = result.getScanRecord();
            if (record != null) {
                final List<ParcelUuid> serviceUuids = record.getServiceUuids();
                if (serviceUuids != null) {
                    for (ParcelUuid uuid : serviceUuids) {
                        if (uuid != null && PhoneKeyBleService.SERVICE_UUID.equals(uuid.getUuid())) {
                            advertisesService = true;
                            break;
                        }
                    }
                }
                if (!advertisesService
                        && record.getServiceData(new ParcelUuid(PhoneKeyBleService.SERVICE_UUID)) != null) {
                    advertisesService = true;
                }
            }
        } catch (Throwable ignore) { }
        if (!advertisesService
                && (name == null || !name.trim().toUpperCase(Locale.US).startsWith("SPBT"))) {
            return;
        }

        // Elapsed realtime drives pruning and throttling because it does not jump with wall-clock
        // changes; wall time is kept as seenAtMs for the page.
        final long now = SystemClock.elapsedRealtime();
        final long wallClock = System.currentTimeMillis();
        final int rssi = result.getRssi();
        final boolean bonded = bridge.isBonded(device);
        final DeviceRecord record = bridge.devicesByAddress.get(key);
        boolean changed;
        if (record == null) {
            // A device matched only by service UUID and without a name gets the placeholder "SPBT
            // Car".
            final String displayName = name == null || name.isEmpty() ? "SPBT Car" : name;
            bridge.devicesByAddress.put(key,
                    new DeviceRecord(device, key, displayName, rssi, wallClock, now, bonded));
            changed = true;
        } else {
            // An existing record always takes the new device object, RSSI and timestamps. Only a
            // better name or a change in bond state marks the list as changed, so an RSSI change
            // alone waits for the 350 ms throttle.
            record.device = device;
            changed = false;
            if (isBetterName(record.name, name)) {
                record.name = name;
                changed = true;
            }
            if (record.bonded != bonded) {
                record.bonded = bonded;
                changed = true;
            }
            record.rssi = rssi;
            record.seenAtMs = wallClock;
            record.lastSeenMs = now;
        }
        // The JSON is rebuilt on every accepted hit, so discoveredJson stays current even when
        // nothing is pushed.
        final boolean pruned = bridge.pruneStaleDevices(now);
        final String json = bridge.buildDevicesJson();
        // Pushes when something changed, a stale device was pruned, or at least 350 ms have passed
        // since the last push. For example, with a push at 0 ms, unchanged hits at 100 and 360 ms
        // push only at 360.
        if (changed || pruned || now - bridge.lastEmitMs >= 350L) {
            bridge.lastEmitMs = now;
            bridge.pushScanResults(json);
        }
    }

    /**
     * Cancels any pending timeout, prunes, and merges the key service's connected car. It then
     * starts the scanner if it is not running, re-arms the timeout for the given seconds and
     * pushes the list at once. Calling it during a running scan only extends the window.
     */
    public final String startScan(BluetoothLeScanner scanner, int seconds) {
        if (closed) return errorJson("bridge_closed");
        final Handler handler = activeHandler();
        if (handler != null) handler.removeCallbacks(scanTimeoutTask);

        final long now = SystemClock.elapsedRealtime();
        pruneStaleDevices(now);

        // Include the car the key service is currently connected to, if any.
        final Context context = this.appContext;
        DeviceRecord active = null;
        final PhoneKeyBleService service = PhoneKeyBleService.running;
        // The connected car is added only when the service exists, is not destroyed and its state
        // is exactly "ready".
        if (service != null && !service.destroyed && "ready".equals(service.state)) {
            final BluetoothDevice connected = service.device;
            if (connected != null) {
                String activeAddress = "";
                String activeName = "SPBT Car";
                boolean activeBonded = false;
                try {
                    if (connected.getAddress() != null) activeAddress = connected.getAddress();
                    // Name and bond state are read from the device only when no required
                    // permission is missing; otherwise the placeholder name and not-bonded are
                    // used.
                    if (context != null
                            && PhoneKeyBleService.missingPermissions(context).isEmpty()) {
                        final String name = connected.getName();
                        if (name != null && !name.trim().isEmpty()) activeName = name.trim();
                        if (connected.getBondState() == BluetoothDevice.BOND_BONDED) activeBonded = true;
                    }
                } catch (Throwable ignore) { }
                if (!activeAddress.isEmpty()) {
                    // Prefers service.rssi, then service.rawRssi, treating -127 or lower as
                    // unknown, and defaults to -70. For example, rssi -127 with rawRssi -80 gives
                    // -80.
                    final int activeRssi = service.rssi > -127 ? service.rssi
                            : service.rawRssi > -127 ? service.rawRssi : -70;
                    // Falls back to the current wall time when the service has no RSSI timestamp.
                    final long seenAt = service.lastRssiWallTs > 0L ? service.lastRssiWallTs : System.currentTimeMillis();
                    active = new DeviceRecord(connected, activeAddress, activeName, activeRssi, seenAt, now, activeBonded);
                }
            }
        }

        if (active != null && active.address != null && !active.address.isEmpty()) {
            final String key = active.address.toUpperCase(Locale.US);
            DeviceRecord record = devicesByAddress.get(key);
            if (record == null) {
                devicesByAddress.put(key, new DeviceRecord(
                        active.device, key, active.name, active.rssi, active.seenAtMs, now, active.bonded));
            } else {
                record.device = active.device;
                if (isBetterName(record.name, active.name)) record.name = active.name;
                record.rssi = active.rssi;
                // max keeps seenAtMs from moving backwards when the service timestamp is older
                // than the last scan hit. lastSeenMs is refreshed so the record survives pruning,
                // and bonded is overwritten even when it was true.
                record.seenAtMs = Math.max(record.seenAtMs, active.seenAtMs);
                record.lastSeenMs = now;
                record.bonded = active.bonded;
            }
        }

        if (!scanning) {
            // Low-latency mode with no batching, every match and aggressive matching, so each
            // advertisement is reported as soon as it is seen.
            final ScanSettings.Builder builder = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0L);
            builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
            builder.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
            final ScanSettings settings = builder.build();
            String startError = null;
            boolean started = false;
            try {
                // Starts unfiltered first so devices known only by name are seen. If that throws
                // for a reason other than permission, it retries with a service-UUID filter, which
                // will then miss name-only devices.
                scanner.startScan(null, settings, scanCallback);
                started = true;
            } catch (SecurityException e) {
                startError = "no_permission";
            } catch (Throwable first) {
                try {
                    final ArrayList<ScanFilter> filters = new ArrayList<>();
                    filters.add(new ScanFilter.Builder()
                            .setServiceUuid(new ParcelUuid(PhoneKeyBleService.SERVICE_UUID))
                            .build());
                    scanner.startScan(filters, settings, scanCallback);
                    started = true;
                } catch (SecurityException e2) {
                    startError = "no_permission";
                } catch (Throwable second) {
                    startError = "scan_start_failed";
                }
            }
            // A failed start returns its error before the timeout is re-armed or the list pushed.
            if (startError != null) return errorJson(startError);
            if (started) {
                this.leScanner = scanner;
                this.scanning = true;
            }
        }

        // Re-arms scanTimeoutTask even when the scanner was already running, so the window counts
        // from this call.
        if (handler != null) handler.postDelayed(scanTimeoutTask, seconds * 1000L);
        final String json = buildDevicesJson();
        pushScanResults(json);
        // Resets the throttle so handleScanResult does not push the same list again straight away.
        lastEmitMs = now;

        try {
            // The reply embeds the devices array parsed back from the pushed JSON; if that fails,
            // only the scanning flag is returned.
            JSONArray arr = new JSONArray(json);
            return new JSONObject()
                    .put("ok", true)
                    .put("scanning", true)
                    .put("windowSec", seconds)
                    .put("devices", arr)
                    .toString();
        } catch (Throwable ignore) {
            return "{\"ok\":true,\"scanning\":true}";
        }
    }

    /**
     * Cancels the timeout even when no scan is running. It then clears scanning and leScanner
     * before calling stopScan, so late hits are dropped by handleScanResult.
     */
    public final void stopScan() {
        final Handler handler = activeHandler();
        if (handler != null) handler.removeCallbacks(scanTimeoutTask);
        if (!scanning) return;
        scanning = false;
        final BluetoothLeScanner scanner = leScanner;
        leScanner = null;
        if (scanner != null) {
            try { scanner.stopScan(scanCallback); } catch (Throwable ignore) { }
        }
    }

    /**
     * Ends the current pairing attempt at most once, because the idle check makes later calls
     * no-ops until idle is cleared again. It cancels connectTimeoutTask and pairTimeoutTask, marks
     * a successful bond on the target's record, and reports the result to the page.
     */
    public final void finishPairing(boolean ok, boolean bonded, String error) {
        if (idle) return;
        idle = true;

        final Handler handler = activeHandler();
        final BlePairStepTask timeoutTask = pairTimeoutTask;
        if (handler != null) {
            handler.removeCallbacks(connectTimeoutTask);
            handler.removeCallbacks(timeoutTask);
        }

        if (ok && bonded && !targetAddress.isEmpty()) {
            // targetAddress is looked up as stored, so it finds a record only when it is in the
            // same uppercase form as the map keys.
            final DeviceRecord record = devicesByAddress.get(targetAddress);
            if (record != null && !record.bonded) {
                record.bonded = true;
                pushScanResults(buildDevicesJson());
            }
        }

        notifyPairResult(ok, targetAddress, targetName, bonded, error == null ? "" : error);

        // On success the GATT link stays open and pairTimeoutTask is posted 4 s later. On failure
        // the link is closed and the bond receiver unregistered at once.
        if (ok) {
            if (handler != null) handler.postDelayed(timeoutTask, 4_000L);
        } else {
            disconnectGatt();
            unregisterBondReceiver();
        }
    }

    /**
     * Clears gatt and characteristic before closing, so callbacks for the old connection fail the
     * gatt identity checks in handleGattStatus and readCharacteristic. Also cancels
     * pairTimeoutTask and ignores errors from disconnect and close.
     */
    public final void disconnectGatt() {
        final Handler handler = activeHandler();
        if (handler != null) handler.removeCallbacks(pairTimeoutTask);
        final BluetoothGatt g = gatt;
        gatt = null;
        characteristic = null;
        if (g != null) {
            try { g.disconnect(); } catch (Throwable ignore) { }
            try { g.close(); } catch (Throwable ignore) { }
        }
    }

    /**
     * Passes the result object to window.__onSpbtBlePairResult if the page defines it. U+2028 and
     * U+2029 are escaped because older JavaScript engines treat them as line terminators inside
     * script text, even though JSON allows them raw.
     */
    public final void notifyPairResult(boolean ok, String address, String name, boolean bonded, String error) {
        try {
            final String json = new JSONObject()
                    .put("ok", ok)
                    .put("address", address == null ? "" : address)
                    .put("name", name == null ? "" : name)
                    .put("bonded", bonded)
                    .put("error", error)
                    .toString()
                    .replace("\u2028", "\\u2028")
                    .replace("\u2029", "\\u2029");
            runScript("if(window.__onSpbtBlePairResult){window.__onSpbtBlePairResult(" + json + ");}");
        } catch (Throwable ignore) { }
    }

    /**
     * Null becomes an empty array, and the same line-separator escaping keeps the JSON valid
     * inside the script passed to window.__onSpbtBleScan.
     */
    public final void pushScanResults(String json) {
        runScript("if(window.__onSpbtBleScan){window.__onSpbtBleScan("
                + (json == null ? "[]" : json)
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029")
                + ");}");
    }

    /**
     * Scripts are dropped once closed or when either weak reference is gone; evaluation happens on
     * the UI thread through the posted runner.
     */
    public final void runScript(String script) {
        final WebView webView = webViewRef.get();
        final Activity activity = activityRef.get();
        if (webView == null || activity == null) return;
        if (closed) return;
        activity.runOnUiThread(new WebViewScriptRunner(webView, script, 0));
    }

    /**
     * Falls back to a fixed string if JSONObject throws, so callers always get some error object.
     */
    public static String errorJson(String error) {
        try {
            return new JSONObject().put("ok", false).put("error", error).toString();
        } catch (Throwable ignore) {
            return "{\"ok\":false}";
        }
    }

    /**
     * Keyed by uppercase address; the value holds the last device object, name, RSSI, both
     * timestamps and the bond flag.
     */
    public final HashMap<String, DeviceRecord> devicesByAddress = new HashMap<>();

    /**
     * Sorts a snapshot with RankComparator and writes id and address as the same value. It skips
     * any record whose JSON fails and caches the string in discoveredJson before returning it.
     */
    public final String buildDevicesJson() {
        final ArrayList<DeviceRecord> values = new ArrayList<>(devicesByAddress.values());
        Collections.sort(values, new RankComparator());
        JSONArray out = new JSONArray();
        for (DeviceRecord record : values) {
            try {
                out.put(new JSONObject()
                        .put("id", record.address)
                        .put("address", record.address)
                        .put("name", record.name)
                        .put("rssi", record.rssi)
                        .put("seenAtMs", record.seenAtMs)
                        .put("bonded", record.bonded));
            } catch (Throwable ignore) { }
        }
        return discoveredJson = out.toString();
    }

    /**
     * Removes records not seen for more than 20 s of elapsed time and reports whether any were
     * removed. For example, lastSeenMs 10000 is removed at now 30001 (20001 > 20000), but kept at
     * 30000.
     */
    public final boolean pruneStaleDevices(long nowElapsedMs) {
        final long ttlMs = 20_000L;
        boolean changed = false;
        final Iterator<Map.Entry<String, DeviceRecord>> iterator = devicesByAddress.entrySet().iterator();
        while (iterator.hasNext()) {
            if (nowElapsedMs - iterator.next().getValue().lastSeenMs > ttlMs) {
                iterator.remove();
                changed = true;
            }
        }
        return changed;
    }

    /**
     * This and the next two helpers return neutral values (BOND_NONE or an empty name) when a
     * required permission is missing or the call throws, so callers need no permission handling.
     */
    public final boolean isBonded(BluetoothDevice value) {
        return getBondState(value) == BluetoothDevice.BOND_BONDED;
    }

    public final String getDeviceName(BluetoothDevice value) {
        if (value == null) return "";
        try {
            if (!PhoneKeyBleService.missingPermissions(appContext).isEmpty()) return "";
            final String name = value.getName();
            return name == null ? "" : name.trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    public final int getBondState(BluetoothDevice value) {
        if (value == null) return BluetoothDevice.BOND_NONE;
        try {
            if (!PhoneKeyBleService.missingPermissions(appContext).isEmpty()) {
                return BluetoothDevice.BOND_NONE;
            }
            return value.getBondState();
        } catch (Throwable ignored) {
            return BluetoothDevice.BOND_NONE;
        }
    }

    /**
     * One callback instance for all pairing connections; events are matched to the current attempt
     * by comparing the gatt instance.
     */
    public final GattCallback gattCallback = new GattCallback(this, 1);

    /**
     * Sorts the status of a GATT operation on the pairing characteristic into an outcome. Events
     * from an old gatt, events with no attempt in progress, and events for another characteristic
     * are ignored, while a null uuid is accepted. Success ends the attempt as paired and bonded.
     */
    public static void handleGattStatus(BleBridge bridge, BluetoothGatt callbackGatt, UUID uuid, int status) {
        if (callbackGatt != bridge.gatt || bridge.idle) return;
        if (uuid != null && !PhoneKeyBleService.WRITE_UUID.equals(uuid)) return;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            bridge.finishPairing(true, true, "");
            return;
        }

        // Reads the bond state once, so every branch below decides on the same value.
        final int bond = bridge.getBondState(bridge.device);
        // 0x89: authentication failure reported by the stack
        if (status != BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION
                && status != BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION
                && status != 0x89) {
            // A non-authentication failure ends the attempt, unless a bond is still pending after
            // an earlier authentication failure; then the bond outcome decides.
            if (!bridge.bondWaitActive || bond != BluetoothDevice.BOND_BONDING) {
                bridge.finishPairing(false, bond == BluetoothDevice.BOND_BONDED, "fcb3_read_status_" + status);
            }
            return;
        }
        // An authentication failure while bonding waits for the bond to finish.
        if (bond == BluetoothDevice.BOND_BONDING) {
            bridge.bondWaitActive = true;
            return;
        }
        // If not bonded at all, it marks the wait and runs GattStepTask mode 0 after 450 ms with
        // the current generation, so a newer attempt makes that step stale.
        if (bond == BluetoothDevice.BOND_NONE) {
            bridge.bondWaitActive = true;
            final int generation = bridge.connectGeneration;
            final Handler handler = bridge.activeHandler();
            if (handler != null) {
                handler.postDelayed(new GattStepTask(bridge, generation, 0), 450L);
            }
            return;
        }
        // If already bonded yet rejected, one re-pair step per attempt is allowed when enabled and
        // the characteristic is known. retryScheduled blocks a second one, and otherwise the
        // attempt fails as auth_failed_re_pair.
        if (bridge.rePairAllowed && !bridge.retryScheduled && bridge.characteristic != null) {
            bridge.retryScheduled = true;
            final int generation = bridge.connectGeneration;
            final Handler handler = bridge.activeHandler();
            if (handler != null) {
                handler.postDelayed(new GattStepTask(bridge, generation, 1), 450L);
            }
            return;
        }
        bridge.finishPairing(false, true, "auth_failed_re_pair");
    }

    /**
     * Starts a read only on the current gatt during an active attempt. When the stack refuses the
     * read, a DispatchRunnable carrying the generation and this gatt is posted 400 ms later
     * instead of failing.
     */
    public final void readCharacteristic(BluetoothGatt value, BluetoothGattCharacteristic ch) {
        if (value == null || ch == null || value != gatt || idle) return;
        try {
            if (!value.readCharacteristic(ch)) {
                final int generation = connectGeneration;
                final Handler handler = activeHandler();
                if (handler != null) {
                    handler.postDelayed(new DispatchRunnable(this, generation, value, 3), 400L);
                }
            }
        } catch (SecurityException ignored) {
            finishPairing(false, false, "no_permission");
        }
    }

    /**
     * Opens a direct (not auto-connect) LE link on the 1M PHY with callbacks delivered through the
     * search handler, the same thread as the step tasks posted to it. A stale generation, a closed
     * bridge, the idle state or a null device make it return without reporting.
     */
    public final void connectGatt(BluetoothDevice device, int generation) {
        if (closed || idle || generation != connectGeneration || device == null) return;
        final Handler handler = activeHandler();
        if (handler == null) return;
        try {
            BluetoothGatt connectedGatt = device.connectGatt(
                    appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, handler);
            if (connectedGatt == null) {
                finishPairing(false, isBonded(device), "connect_failed");
                return;
            }
            // Stored only on success, so handleGattStatus can match later callbacks to this
            // connection.
            gatt = connectedGatt;
        } catch (SecurityException ignored) {
            finishPairing(false, false, "no_permission");
        } catch (Throwable ignored) {
            finishPairing(false, isBonded(device), "connect_failed");
        }
    }

    /**
     * Requests bonding at most once while bondRequested stays set. A false return or an exception
     * ends the attempt, and a permission error is reported as not bonded.
     */
    public final void createBond() {
        if (bondRequested) return;
        BluetoothDevice target = this.device;
        if (target == null || idle) return;
        bondRequested = true;
        try {
            if (!target.createBond()) {
                finishPairing(false, isBonded(this.device), "create_bond_failed");
            }
        } catch (SecurityException ignored) {
            finishPairing(false, false, "no_permission");
        } catch (Throwable ignored) {
            finishPairing(false, isBonded(this.device), "create_bond_failed");
        }
    }

    /**
     * Clears the flag before unregistering so a repeated call does nothing, and ignores failures
     * from unregisterReceiver.
     */
    public final void unregisterBondReceiver() {
        if (!bondReceiverRegistered) return;
        bondReceiverRegistered = false;
        try { appContext.unregisterReceiver(bondStateReceiver); } catch (Throwable ignore) { }
    }

    /**
     * Fixed task instances, like scanTimeoutTask, so finishPairing and disconnectGatt can cancel
     * them by identity.
     */
    public final BlePairStepTask connectTimeoutTask = new BlePairStepTask(this, 1);

    public final BlePairStepTask pairTimeoutTask = new BlePairStepTask(this, 2);

    /**
     * Receiver instance that unregisterBondReceiver removes while bondReceiverRegistered is set.
     */
    public final BluetoothStateReceiver bondStateReceiver = new BluetoothStateReceiver(this, 2);

}
