/*
 * The page bridge of MainActivity, added to the WebView as "AndroidBridge". Each
 * @JavascriptInterface method only posts the task that does the work: biometric prompt, HTTP
 * request, location, notification and battery settings, widget state, the physical NFC card scan,
 * the pairing state and the NFC observe mode. It also keeps the state those tasks share (the
 * prompt's cancellation signal, the location listener and its timeout) and delivers their answers
 * to the page.
 */
package net.torvabex.bydauto.companion;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class WebViewHolder {
    /**
     * Request code for the confirm-credential screen; the result reaches the activity with this
     * code.
     */
    public static final int REQUEST_CREDENTIAL = 1005;

    public final Activity activity;
    public final Context context;
    /**
     * volatile because tasks on the pool and the main handler read the WebView set from elsewhere.
     */
    public volatile WebView webView;
    public volatile boolean ready = false;
    /**
     * Posts to this handler run on the main thread, where scripts are evaluated and location
     * timeouts fire.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final SharedPreferences prefs;
    public CancellationSignal cancellationSignal;
    /**
     * Only one location listener is kept; clearListener nulls it and removes its updates.
     */
    public GpsLocationListener locationListener;
    public NetworkTask locationTimeout;
    /** Set while the page waits for a location, so a permission grant can retry it. */
    public volatile boolean locationRequested = false;
    /**
     * Posted 30 s after reader mode starts; endPhysicalCardScan and each new start remove it.
     */
    public final WatchdogTask cardScanTimeout = new WatchdogTask(this, 1);
    /**
     * The cached pool makes a thread whenever none is idle, so concurrent page requests are not
     * queued.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();

    public WebViewHolder(Activity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        // The same secure pairing preferences file that PairingHelper reads; the cached location
        // keys live here too.
        this.prefs = context.getSharedPreferences(PairingHelper.PREFS, Context.MODE_PRIVATE);
    }

    public final void respond(boolean ok, String method, String error) {
        // Safe to call from any thread because the result is posted to the main handler.
        handler.post(new BiometricResultRunnable(this, ok, method, error));
    }

    /** Shows the keyguard's confirm-credential screen; false when the device has none. */
    public final boolean showCredentialFallback(String title, String subtitle) {
        try {
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if (km == null || !km.isKeyguardSecure()) return false;
            android.content.Intent intent = km.createConfirmDeviceCredentialIntent(title, subtitle);
            // No intent is returned when no device credential is set, so the page gets false.
            if (intent == null) return false;
            activity.startActivityForResult(intent, REQUEST_CREDENTIAL);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Stops location updates and the pending timeout. */
    public final void clearListener(LocationManager lm) {
        GpsLocationListener listener = locationListener;
        // The field is nulled before removal, so a second call finds nothing to remove.
        locationListener = null;
        if (listener != null && lm != null) {
            try { lm.removeUpdates(listener); } catch (Throwable ignored) {}
        }
        // Removing the pending timeout stops it firing after updates have already ended.
        if (locationTimeout != null) handler.removeCallbacks(locationTimeout);
        locationTimeout = null;
    }

    public final void deliverLocation(Location location, boolean cached) {
        try {
            // ts is the fix time in epoch milliseconds, and cached tells the page the fix was not
            // fresh.
            JSONObject fix = new JSONObject()
                    .put("ok", true)
                    .put("lat", location.getLatitude())
                    .put("lng", location.getLongitude())
                    .put("accuracy", location.getAccuracy())
                    .put("provider", String.valueOf(location.getProvider()))
                    .put("ts", location.getTime())
                    .put("cached", cached);
            sendLocation(fix);
        } catch (Throwable ignored) {
        }
    }

    public final void reportStatus(String status) {
        try {
            // Failures reach the page in the same callback as fixes, as
            // {"ok":false,"error":status}.
            sendLocation(new JSONObject().put("ok", false).put("error", status));
        } catch (Throwable ignored) {
        }
    }

    public final void sendLocation(JSONObject result) {
        // Cleared on every answer, so a later permission grant does not re-send a finished
        // request.
        locationRequested = false;
        // The JSON object's text is pasted in as a script literal, and the call is skipped when
        // the page has no handler.
        handler.post(new EvalJsRunnable(this,
                "if(window.__onAndroidLocation){window.__onAndroidLocation(" + result + ");}", 2));
    }

    /** The newest fix any provider holds, else the last cached one. */
    public final Location lastKnownLocation() {
        Location best = null;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Only enabled providers are asked; a missing location permission throws and falls
            // through to the cache.
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                // The newest fix wins: a GPS fix timed 5 s after a network fix replaces it.
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
        } catch (Throwable ignored) {
        }
        if (best == null && prefs.contains("last_location_lat")) {
            best = new Location("cache");
            // The preferences store no doubles, so coordinates are kept as raw long bits, which
            // round-trip exactly.
            best.setLatitude(Double.longBitsToDouble(prefs.getLong("last_location_lat", 0L)));
            best.setLongitude(Double.longBitsToDouble(prefs.getLong("last_location_lng", 0L)));
            best.setTime(prefs.getLong("last_location_ts", 0L));
        }
        return best;
    }

    public final void cacheLocation(Location location, boolean fresh) {
        // Only fresh fixes are written, so a cached one never overwrites the store with itself.
        if (location == null || !fresh) return;
        prefs.edit()
                .putLong("last_location_lat", Double.doubleToLongBits(location.getLatitude()))
                .putLong("last_location_lng", Double.doubleToLongBits(location.getLongitude()))
                .putLong("last_location_ts", location.getTime())
                .apply();
    }

    public final void endPhysicalCardScan() {
        // The timeout is removed first so the watchdog cannot fire after the scan has ended.
        handler.removeCallbacks(cardScanTimeout);
        try {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
            if (adapter != null) adapter.disableReaderMode(activity);
        } catch (Throwable ignored) {
        }
    }

    @JavascriptInterface
    public void authenticate(String title, String subtitle) {
        activity.runOnUiThread(new PromptTask(this, title, subtitle, 0));
    }

    @JavascriptInterface
    public void httpRequest(String method, String url, String body, String callbackId) {
        executor.execute(new NetworkTask(this, method, url, body, callbackId, 0));
    }

    @JavascriptInterface
    public void requestLocation() {
        locationRequested = true;
        executor.execute(new PermissionTask(this, 0));
    }

    @JavascriptInterface
    public void requestNotificationPermission() {
        activity.runOnUiThread(new PermissionTask(this, 1));
    }

    @JavascriptInterface
    public void requestIgnoreBatteryOptimizations() {
        activity.runOnUiThread(new PermissionTask(this, 2));
    }

    @JavascriptInterface
    public void saveWidgetState(String json) {
        executor.execute(new EvalJsRunnable(this, json, 0));
    }

    @JavascriptInterface
    public boolean startPhysicalCardScan() {
        try {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
            if (adapter == null) return false;
            // NFC-A and NFC-B tags are handed to NfcTagCallback without an NDEF check.
            adapter.enableReaderMode(activity, new NfcTagCallback(this),
                    NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
                            | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
            handler.removeCallbacks(cardScanTimeout);
            // Removing before reposting means a repeated start restarts the 30 s window instead of
            // queuing two timeouts.
            handler.postDelayed(cardScanTimeout, 30000L);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    @JavascriptInterface
    public void savePairingState(String json) {
        // null is stored as "", which PairingHelper.loadPairingJson reads as no pairing and
        // returns null.
        prefs.edit().putString(PairingHelper.KEY_STATE, json == null ? "" : json).apply();
    }

    @JavascriptInterface
    public boolean setNfcObserveMode(boolean on) {
        // The pending flag is set whatever setObserveMode returns.
        CloudSimNfcCardService.observeModePending = on;
        return CloudSimNfcCardService.setObserveMode(context, on);
    }
}
