/*
 * The launcher screen: a WebView showing the bundled page (www/index.html) with two JavaScript
 * bridges, the page bridge (WebViewHolder, "AndroidBridge") and the BLE pairing bridge (BleBridge,
 * "SpbtBle"). Its lifecycle starts the rest: the boot check after each page load, the cloud
 * warm-up, the phone-key service, NFC observe mode while resumed, and the answers to permission,
 * file-chooser and credential requests that the bridges and the WebView started.
 */
package net.torvabex.bydauto.companion;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Locale;

/**
 * Hosts the app's WebView and passes Android events on to the page. onCreate registers the
 * instance in current, builds the WebView through setupWebView and starts the key service and a
 * warm-up thread. onNewIntent acts on an intent at once only when pageLoaded is set. Request codes
 * tie each started screen to its result: 1002 for the file chooser, REQUEST_CREDENTIAL for the
 * credential screen, 1006 for WebView permissions and 1004 for location. onDestroy clears current
 * only while it still points at this instance, so a newer activity's registration survives.
 */
public class MainActivity extends Activity {
    public static final String INDEX_URL = "file:///android_asset/www/index.html";

    /**
     * Static handle that other classes use to reach the live screen, such as the NFC service
     * mirroring a tap; it is null between this activity's onDestroy and the next onCreate.
     */
    public static volatile MainActivity current;
    public static volatile boolean isResumed = false;

    public WebView webView;
    public WebViewHolder bridge;
    public BleBridge bleBridge;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * False whenever a load starts, in setupWebView and retryLoad; it gates onNewIntent and
     * onBackPressed.
     */
    public boolean pageLoaded = false;
    public final WatchdogTask timeoutRunnable = new WatchdogTask(this, 0);
    /** Generation of the boot check; WatchdogTask bumps it for every check. */
    public int errorCount = 0;
    public int loadRetries = 0;
    public int loadAttempts = 0;
    /**
     * Held until result 1002 arrives, then cleared before it is invoked so a second result cannot
     * reuse it.
     */
    public ValueCallback<Uri[]> fileChooserCallback;
    /**
     * Held together with pendingPermissions until result 1006 arrives; both are cleared before the
     * request is answered.
     */
    public PermissionRequest pendingPermissionRequest;
    public String[] pendingPermissions;

    /**
     * True for the app's own pages (file URL, no host, under /android_asset/www/, or a bare file
     * origin while the WebView shows such a page) and for https
     * URLs on a configured API endpoint.
     */
    public static boolean isAllowedNavigation(Uri uri, WebView webView) {
        if (uri == null) return false;
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
        if ("file".equals(scheme)) {
            String host = uri.getHost();
            String path = uri.getPath();
            if (host != null && !host.isEmpty()) return false;
            // A bare file origin (file:// or file:///) is the page shown, if that is one of ours.
            if ((path == null || path.length() <= 1) && webView != null) {
                // String.valueOf turns a null URL into "null", which fails the prefix test.
                return String.valueOf(webView.getUrl()).startsWith("file:///android_asset/www/");
            }
            return path != null && path.startsWith("/android_asset/www/");
        }
        if (!"https".equals(scheme) || uri.getHost() == null) return false;
        for (String endpoint : ApiSecurity.configuredEndpoints()) {
            Uri api = Uri.parse(endpoint);
            // Only the host is compared. Any path on a matching https host is allowed, and a
            // configured endpoint that is not https never matches.
            if ("https".equals(api.getScheme()) && uri.getHost().equalsIgnoreCase(api.getHost())) return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        bridge = new WebViewHolder(this);
        setupWebView();
        PhoneKeyBleService.ensureRunning(this);
        new Thread(new CleanupTask(getApplicationContext(), 1), "api-warmup").start();
    }

    /**
     * Closes the previous BleBridge before a new one is bound to the new WebView, and resets
     * bridge.ready because a fresh page is loading.
     */
    public final void setupWebView() {
        if (bleBridge != null) bleBridge.close();
        pageLoaded = false;
        bridge.ready = false;
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        webView.setWebViewClient(new AssetWebViewClient(this));
        webView.setWebChromeClient(new CompanionChromeClient(this));
        // The same WebViewHolder is kept across rebuilds; only its WebView reference is swapped.
        bridge.webView = webView;
        bleBridge = new BleBridge(this, webView);
        webView.addJavascriptInterface(bridge, "AndroidBridge");
        webView.addJavascriptInterface(bleBridge, "SpbtBle");
        setContentView(webView);
        webView.loadUrl(INDEX_URL);
    }

    /**
     * Reloads into the existing WebView rather than rebuilding it, and counts the retry.
     */
    public final void retryLoad() {
        loadRetries++;
        pageLoaded = false;
        if (webView != null) webView.loadUrl(INDEX_URL);
    }

    public final void handleLaunchIntent(Intent intent) {
        if (intent == null) return;
        if (intent.getBooleanExtra("open_apn_wallet", false)) {
            // The wallet role is requested only on API 35 or later, when the role exists and is
            // not yet held. Any Throwable is swallowed so that the page hook below is still
            // posted.
            if (Build.VERSION.SDK_INT >= 35) {
                try {
                    RoleManager roles = getSystemService(RoleManager.class);
                    if (roles != null && WalletRoleHelper.isWalletRoleAvailable(roles)
                            && !WalletRoleHelper.isWalletRoleHeld(roles)) {
                        startActivityForResult(WalletRoleHelper.createWalletRoleIntent(roles), 1007);
                    }
                } catch (Throwable ignored) {
                }
            }
            handler.post(new EvalJsRunnable(bridge,
                    "if(window.__onOpenApnWallet){window.__onOpenApnWallet();}", 2));
        }
        // Handled independently of the wallet extra, so one intent can carry both.
        if (intent.getBooleanExtra("resume_walkup_key", false)) {
            PhoneKeyBleService.ensureRunning(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Lets getIntent return the latest intent after later handling.
        setIntent(intent);
        if (pageLoaded) handleLaunchIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        // Observe mode is on only while this screen is resumed and the page still asks for it;
        // onPause switches it off.
        if (CloudSimNfcCardService.observeModePending) CloudSimNfcCardService.setObserveMode(this, true);
    }

    @Override
    protected void onPause() {
        isResumed = false;
        if (CloudSimNfcCardService.observeModePending) CloudSimNfcCardService.setObserveMode(this, false);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1002) {
            ValueCallback<Uri[]> callback = fileChooserCallback;
            fileChooserCallback = null;
            if (callback != null) callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        } else if (requestCode == WebViewHolder.REQUEST_CREDENTIAL) {
            boolean ok = resultCode == RESULT_OK;
            bridge.respond(ok, "credential", ok ? "" : "cancelled");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as for a cancelled request, leaves allGranted false, so the
        // WebView request is denied.
        boolean allGranted = grantResults.length > 0;
        boolean anyGranted = false;
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) anyGranted = true;
            else allGranted = false;
        }
        if (requestCode == 1006) {
            PermissionRequest request = pendingPermissionRequest;
            String[] resources = pendingPermissions;
            pendingPermissionRequest = null;
            pendingPermissions = null;
            if (request != null) {
                if (allGranted) request.grant(resources);
                else request.deny();
            }
        } else if (requestCode == 1004 && bridge.locationRequested) {
            // Any single grant is enough, for example coarse location without fine. The result
            // counts only when the bridge asked for location.
            if (anyGranted) bridge.executor.execute(new PermissionTask(bridge, 0));
            else bridge.reportStatus("permission_denied");
        }
    }

    @Override
    public void onBackPressed() {
        // Before the page has loaded, back moves the task to the background instead of finishing
        // the activity.
        if (webView == null || !pageLoaded) {
            moveTaskToBack(true);
            return;
        }
        // The page decides through window.__onAndroidBack; its answer, turned into a string, goes
        // to ModalDismissCallback.
        webView.evaluateJavascript(
                "(function(){return window.__onAndroidBack ? String(window.__onAndroidBack()) : '';})()",
                new ModalDismissCallback(this));
    }

    @Override
    protected void onDestroy() {
        if (current == this) current = null;
        // Drops every task still posted on the main handler, so none runs against a destroyed
        // WebView.
        handler.removeCallbacksAndMessages(null);
        if (bleBridge != null) bleBridge.close();
        if (webView != null) {
            try { webView.destroy(); } catch (Throwable ignored) {}
        }
        super.onDestroy();
    }
}
