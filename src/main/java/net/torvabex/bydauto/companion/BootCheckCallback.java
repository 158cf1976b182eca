/*
 * Handles the result of the boot-check script that WatchdogTask posts. It cancels the pending
 * fallback retry and ignores stale results. It then either resets the load counters, polls again
 * in two seconds, or retries the load.
 */
package net.torvabex.bydauto.companion;

import android.os.Handler;
import android.webkit.ValueCallback;
import android.webkit.WebView;

public final class BootCheckCallback implements ValueCallback<String> {
    public final MainActivity activity;
    public final Runnable timeout;
    public final int requestId;
    public final WebView webView;

    public BootCheckCallback(MainActivity activity, DispatchRunnable timeout, int requestId, WebView webView) {
        this.activity = activity;
        this.timeout = timeout;
        this.requestId = requestId;
        this.webView = webView;
    }

    @Override
    public final void onReceiveValue(String result) {
        Handler handler = activity.handler;
        // The fallback retry is removed before the staleness test, so even a late answer leaves
        // that retry unqueued.
        handler.removeCallbacks(this.timeout);
        if (this.requestId != activity.errorCount || this.webView != activity.webView || activity.isFinishing()) {
            return;
        }
        // The script result arrives as a JSON string, so quotes are stripped, turning "ok" with
        // quotes into ok.
        String state = result == null ? "" : result.replace("\"", "").trim();
        if ("ok".equals(state)) {
            activity.loadRetries = 0;
            activity.loadAttempts = 0;
        } else if ("loading".equals(state) && activity.loadAttempts < 10) {
            activity.loadAttempts++;
            handler.removeCallbacks(activity.timeoutRunnable);
            handler.postDelayed(activity.timeoutRunnable, 2000L);
        } else {
            // No reload when the script reports failed, meaning an app element exists without the
            // boot flag. No reload either once loadRetries has reached 2.
            if ("failed".equals(state) || activity.loadRetries >= 2) {
                return;
            }
            activity.retryLoad();
        }
    }
}
