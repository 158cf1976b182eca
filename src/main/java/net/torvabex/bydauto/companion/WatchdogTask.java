/*
 * A single Runnable whose kind picks its job. Kind 0 checks whether the WebView page has booted.
 * Kind 1 ends a physical card scan on WebViewHolder. Any other kind runs
 * PhoneKeyBleService.tick and reposts itself every 180 ms on the worker handler until the service
 * is destroyed.
 */
package net.torvabex.bydauto.companion;

import android.os.Handler;
import android.webkit.WebView;

public final class WatchdogTask implements Runnable {
    public final int kind;
    public final Object target;

    public WatchdogTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivity mainActivity = (MainActivity) this.target;
                if (mainActivity.isFinishing()) {
                    return;
                }
                WebView webView = mainActivity.webView;
                if (webView == null) {
                    return;
                }
                // Bumping errorCount starts a new generation for this check. The retry and the
                // callback both carry it, so any older pending retry or callback stops matching
                // and does nothing.
                mainActivity.errorCount = mainActivity.errorCount + 1;
                DispatchRunnable retryRunnable = new DispatchRunnable(mainActivity, mainActivity.errorCount, webView, 0);
                // Fallback in case no script result arrives: after 2.5 s the DispatchRunnable
                // retries the load, unless BootCheckCallback has already removed it.
                mainActivity.handler.postDelayed(retryRunnable, 2500L);
                try {
                    // The script answers ok when the page set __CS_BOOT_OK and loading before
                    // readyState is complete. It answers failed when an app element exists without
                    // the flag, and blank otherwise.
                    webView.evaluateJavascript("(function(){ if (window.__CS_BOOT_OK) return 'ok'; if (document.readyState !== 'complete') return 'loading'; return document.getElementById('app') ? 'failed' : 'blank'; })()", new BootCheckCallback(mainActivity, retryRunnable, mainActivity.errorCount, webView));
                } catch (Throwable ignored) {
                    // If evaluateJavascript throws, the fallback is removed too, so nothing
                    // further happens for this check.
                    mainActivity.handler.removeCallbacks(retryRunnable);
                }
                return;
            }
            case 1: {
                ((WebViewHolder) this.target).endPhysicalCardScan();
                return;
            }
            default: {
                try {
                    ((PhoneKeyBleService) this.target).tick();
                } catch (Throwable throwable) {
                    // A tick that throws is still rescheduled, so one failure does not end the
                    // loop. Only a destroyed service or a null workerHandler stops it.
                    if (((PhoneKeyBleService) this.target).destroyed) return;
                    Handler handler = ((PhoneKeyBleService) this.target).workerHandler;
                    if (handler == null) {
                        return;
                    }
                    handler.postDelayed(this, 180L);
                    return;
                }
                if (((PhoneKeyBleService) this.target).destroyed) return;
                Handler handler = ((PhoneKeyBleService) this.target).workerHandler;
                if (handler == null) {
                    return;
                }
                // Same rescheduling as the failure path, about every 180 ms plus the time tick
                // takes.
                handler.postDelayed(this, 180L);
            }
        }
    }
}
