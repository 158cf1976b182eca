/*
 * Wakes the phone-key service through a background BLE scan that the system runs for the app and
 * reports by broadcast PendingIntent. armScan starts a low-power scan filtered on
 * PhoneKeyBleService.SERVICE_UUID. It uses a single first-match/match-lost scan ("first") for noCb
 * requests when the adapter offloads filtering, and an all-matches scan ("all") otherwise.
 * onReceive starts PhoneKeyBleService on a match, or falls back to a throttled resume
 * notification. The armed flag, mode and timestamps are kept in PhoneKeyBleService's preferences,
 * so they persist between broadcasts.
 */
package net.torvabex.bydauto.companion;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;

public class BleScanWakeReceiver extends BroadcastReceiver {

    /**
     * Also the action of the PendingIntent built by pendingScanIntent, so onReceive accepts only
     * those scan broadcasts.
     */
    static final String ACTION_WAKE = "net.torvabex.bydauto.spbt.action.BLE_WAKE";
    /**
     * With the fixed action, this constant request code makes pendingScanIntent resolve to the
     * same PendingIntent each time, so stopScan and FLAG_NO_CREATE lookups find the scan that was
     * armed.
     */
    private static final int REQUEST_CODE = 23409;
    public static final int REQUEST_NONE = 0;

    // prefs keys
    static final String K_ARMED       = "bleWakeArmed";
    static final String K_MODE        = "bleWakeMode";
    static final String K_FORCE_ALL   = "bleWakeForceAll";
    static final String K_LAST_ARM_TS = "bleWakeLastArmTs";
    private static final String K_LAST_FIRE_TS = "bleWakeLastFireTs";
    private static final String K_LAST_NOTIF_TS = "bleWakeLastNotifTs";

    @Override
    public final void onReceive(Context ctx, Intent data) {
        if (data == null || !ACTION_WAKE.equals(data.getAction())) return;
        Context c = ctx.getApplicationContext();
        SharedPreferences p = PhoneKeyBleService.prefs(c);

        // the background scan reported an error
        if (data.hasExtra(BluetoothLeScanner.EXTRA_ERROR_CODE)) {
            // After an error from a "first" scan, the flags switch to force-all and the arm
            // timestamp is cleared. commit writes synchronously, so armScan below reads the new
            // values. That re-arm passes noCb false and so requests an "all" scan.
            if ("first".equals(p.getString(K_MODE, ""))) {
                p.edit().putBoolean(K_ARMED, false).putBoolean(K_FORCE_ALL, true).putLong(K_LAST_ARM_TS, 0L).commit();
                // Re-arms only while the service is not running, is enabled, and has not been
                // stopped by the user.
                if (PhoneKeyBleService.running == null && p.getBoolean("serviceEnabled", false) && !p.getBoolean("userStoppedService", false)) {
                    armScan(c, false);
                }
            } else {
                p.edit().putBoolean(K_ARMED, false).apply();
            }
            return;
        }

        // Match-lost reports from the single-match scan are dropped. An intent without a callback
        // type defaults to ALL_MATCHES and counts as a match.
        if (data.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                == ScanSettings.CALLBACK_TYPE_MATCH_LOST) return;

        if (!p.getBoolean("serviceEnabled", false) || p.getBoolean("userStoppedService", false)) {
            disarm(c);
            return;
        }
        if (PhoneKeyBleService.running != null) return;
        long now = System.currentTimeMillis();
        // Starts the service at most once per 10 seconds. For example, a match at t=25000 after
        // one at t=18000 is ignored, because 7000 < 10000. The timestamp is saved before the start
        // attempt, so a failed start is throttled too.
        if (now - p.getLong(K_LAST_FIRE_TS, 0L) < 10_000) return;
        p.edit().putLong(K_LAST_FIRE_TS, now).apply();

        try {
            Intent svc = new Intent(c, PhoneKeyBleService.class)
                    .setAction("net.torvabex.bydauto.spbt.action.START_KEY")
                    .putExtra("spbt_from_ble_wake", true);
            // startForegroundService can throw when a background start is not allowed; the catch
            // then posts the resume notification with the "Car nearby" text.
            c.startForegroundService(svc);
        } catch (Throwable t) {
            notifyResume(c, true);
        }
    }

    /**
     * With noCb true, arms a "first" scan when filtering is offloaded and K_FORCE_ALL is unset,
     * and disarms otherwise. With noCb false, it requests an "all" scan. It returns without change
     * when the service is disabled or user-stopped, the scan permission is missing, or Bluetooth
     * is off.
     */
    public static void armScan(Context ctx, boolean noCb) {
        if (ctx == null) return;
        Context c = ctx.getApplicationContext();
        SharedPreferences p = PhoneKeyBleService.prefs(c);
        if (!p.getBoolean("serviceEnabled", false) || p.getBoolean("userStoppedService", false)) return;
        // Background scanning needs BLUETOOTH_SCAN from API 31 and fine location before that.
        String perm = Build.VERSION.SDK_INT >= 31 ? Manifest.permission.BLUETOOTH_SCAN : Manifest.permission.ACCESS_FINE_LOCATION;
        if (!PhoneKeyBleService.hasPermission(c, perm)) return;
        boolean offl = false;
        try {
            BluetoothManager bm = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter ad = bm != null ? bm.getAdapter() : null;
            if (ad != null && ad.isOffloadedFilteringSupported() && !p.getBoolean(K_FORCE_ALL, false)) offl = true;
        } catch (Throwable ignored) {}
        if (noCb && !offl) { disarm(c); return; }
        boolean single = noCb && offl;
        String mode = single ? "first" : "all";
        // Skips when the same mode is already recorded as armed and the system still holds the
        // PendingIntent.
        if (p.getBoolean(K_ARMED, false) && mode.equals(p.getString(K_MODE, ""))
                && pendingScanIntent(c, false) != null) return;
        long now = System.currentTimeMillis();
        // Throttles arming to once per 7 seconds for noCb calls, or when the stored mode is "all";
        // for example, a last arm at t=100000 blocks a call at t=105000. A noCb false call after a
        // "first" mode is not throttled.
        if ((noCb || "all".equals(p.getString(K_MODE, "")))
                && now - p.getLong(K_LAST_ARM_TS, 0L) < 7000L) return;
        BluetoothLeScanner scanner = getScanner(c);
        if (scanner == null) return;
        try {
            List<ScanFilter> filters = new ArrayList<>();
            filters.add(new ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid.fromString(PhoneKeyBleService.SERVICE_UUID.toString())).build());
            int cb = single
                    ? ScanSettings.CALLBACK_TYPE_FIRST_MATCH | ScanSettings.CALLBACK_TYPE_MATCH_LOST
                    : ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
            ScanSettings.Builder sb = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                    .setReportDelay(0L)
                    .setCallbackType(cb)
                    .setMatchMode(ScanSettings.MATCH_MODE_STICKY)
                    .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT);
            PendingIntent pi = pendingScanIntent(c, true);
            // Stops any scan already tied to this PendingIntent, so the new filter and settings
            // take over from it.
            try { scanner.stopScan(pi); } catch (Throwable ignored) {}
            // startScan with a PendingIntent returns 0 on success and an error code otherwise.
            int rc = scanner.startScan(filters, sb.build(), pi);
            boolean ok = rc == 0;
            // A failed single-mode start sets K_FORCE_ALL, so later arms skip offload and use
            // "all". It still stamps the time, so the 7 second throttle applies.
            if (!ok && single) {
                p.edit().putBoolean(K_ARMED, false).putBoolean(K_FORCE_ALL, true).putLong(K_LAST_ARM_TS, now).apply();
                return;
            }
            // In "all" mode a failed start is stored as not armed, but the mode and timestamp are
            // still recorded.
            p.edit().putBoolean(K_ARMED, ok).putString(K_MODE, mode).putLong(K_LAST_ARM_TS, now).apply();
        } catch (Throwable t) {
            p.edit().putBoolean(K_ARMED, false).putLong(K_LAST_ARM_TS, now).apply();
        }
    }

    /**
     * Looks up the existing PendingIntent without creating one. It stops that scan when a scanner
     * is available and cancels the intent, so later FLAG_NO_CREATE lookups return null. The armed
     * flag is cleared even if these steps throw.
     */
    public static void disarm(Context ctx) {
        if (ctx == null) return;
        Context c = ctx.getApplicationContext();
        SharedPreferences p = PhoneKeyBleService.prefs(c);
        try {
            PendingIntent pi = pendingScanIntent(c, false);
            BluetoothLeScanner scanner = getScanner(c);
            if (pi != null && scanner != null) scanner.stopScan(pi);
            if (pi != null) pi.cancel();
        } catch (Throwable ignored) {}
        p.edit().putBoolean(K_ARMED, false).apply();
    }

    public static PendingIntent pendingScanIntent(Context ctx, boolean create) {
        Intent i = new Intent(ctx, BleScanWakeReceiver.class).setAction(ACTION_WAKE);
        // FLAG_MUTABLE from API 31 lets the system add scan results to the intent. FLAG_NO_CREATE
        // makes the call return null instead of creating a PendingIntent when none exists.
        int flags = (Build.VERSION.SDK_INT >= 31
                ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT)
                | (create ? 0 : PendingIntent.FLAG_NO_CREATE);
        return PendingIntent.getBroadcast(ctx, REQUEST_CODE, i, flags);
    }

    public static BluetoothLeScanner getScanner(Context c) {
        try {
            BluetoothManager bm = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter ad = bm != null ? bm.getAdapter() : null;
            // Returns null when Bluetooth is disabled or any lookup throws, and callers treat that
            // as "cannot scan".
            return ad != null && ad.isEnabled() ? ad.getBluetoothLeScanner() : null;
        } catch (Throwable t) { return null; }
    }

    public static void notifyResume(Context ctx, boolean nearby) {
        try {
            Context c = ctx.getApplicationContext();
            SharedPreferences p = PhoneKeyBleService.prefs(c);
            long now = System.currentTimeMillis();
            // Posts at most one notification per 15 minutes (900000 ms). K_LAST_NOTIF_TS is
            // written only after notify succeeds.
            if (now - p.getLong(K_LAST_NOTIF_TS, 0L) < 15 * 60 * 1000L) return;
            // POST_NOTIFICATIONS is a runtime permission from API 33; without it the method
            // returns quietly.
            if (Build.VERSION.SDK_INT >= 33 && !PhoneKeyBleService.hasPermission(c, Manifest.permission.POST_NOTIFICATIONS)) return;
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            String channelId = "spbt_phone_key_resume";
            // The channel is created only when absent. Reusing id 23410 for notify replaces any
            // earlier resume notification.
            if (nm.getNotificationChannel(channelId) == null) {
                NotificationChannel ch = new NotificationChannel(channelId, "Walk-Up Unlock BETA", NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("Asks you to re-arm the Walk-Up Unlock key when Android paused it");
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
            PendingIntent pi = PendingIntent.getActivity(c,
                    23410,
                    new Intent(c, MainActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("resume_walkup_key", true),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder b = new Notification.Builder(c, channelId)
                    .setSmallIcon(c.getApplicationInfo().icon)
                    .setContentTitle("Walk-Up Unlock BETA paused")
                    .setContentText(nearby
                            ? "Car nearby · tap to resume the Bluetooth key"
                            : "Tap to resume the Bluetooth key")
                    .setAutoCancel(true)
                    .setContentIntent(pi);
            nm.notify(23410, b.build());
            p.edit().putLong(K_LAST_NOTIF_TS, now).apply();
        } catch (Throwable t) {}
    }
}
