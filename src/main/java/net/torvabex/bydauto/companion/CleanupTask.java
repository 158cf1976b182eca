/*
 * Runs small deferred jobs chosen by kind. Kind 0 re-enables NFC observe mode; kind 1 runs the
 * ApiSecurity warm-up calls and loads the encrypted web assets; other kinds rebuild the main
 * activity's WebView.
 */
package net.torvabex.bydauto.companion;

import android.content.Context;
import android.webkit.WebView;

/** Tiny deferred main-thread work: {0} = rearm NFC observe mode,
 *  {1} = warm up ApiSecurity state and the encrypted web assets,
 *  other kinds = destroy and recreate the activity's WebView. */
public final class CleanupTask implements Runnable {
    public final int kind;
    public final Object target;

    public CleanupTask(Object target, int kind) { this.kind = kind; this.target = target; }

    @Override public final void run() {
        switch (kind) {
            case 0: {
                Context c = (Context) target;
                // The pending-task reference is cleared first, so a new restart can be scheduled
                // after this one runs.
                CloudSimNfcCardService.observeRestartTask = null;
                // Observe mode is re-enabled only while the activity is resumed and a request is
                // still pending; otherwise the task does nothing more.
                if (MainActivity.isResumed && CloudSimNfcCardService.observeModePending) CloudSimNfcCardService.setObserveMode(c, true);
                break;
            }
            case 1: {
                Context ctx = (Context) target;
                // Each step has its own try block, so a failure in one step never stops the steps
                // after it.
                try { ApiSecurity.detectTampering(); } catch (Throwable ignored) {}
                try { ApiSecurity.deriveKey(ctx); } catch (Throwable ignored) {}
                try {
                    String[] ws = {"www/styles.css.vlt", "www/spbt-ui.css.vlt",
                            "www/icons.js.vlt", "www/car.js.vlt", "www/colors.js.vlt",
                            "www/i18n.js.vlt", "www/vehicles.js.vlt", "www/app.js.vlt",
                            "www/spbt-ui.js.vlt"};
                    // Loads each encrypted asset by its path in this listed order; one failure
                    // skips the remaining assets.
                    for (String w : ws) ApiSecurity.loadEncryptedAsset(ctx, w);
                } catch (Throwable ignored) {}
                try { ApiSecurity.getPinnedSocketFactory(); } catch (Throwable ignored) {}
                try { ApiSecurity.refreshEphemeralKey(); } catch (Throwable ignored) {}
                try { ApiSecurity.pingHealth(); } catch (Throwable ignored) {}
                break;
            }
            default: {
                MainActivity outer = ((AssetWebViewClient) target).activity;
                try {
                    WebView webView = outer.webView;
                    // The old WebView is destroyed before setupWebView runs; a failure while
                    // destroying is ignored so the rebuild still happens.
                    if (webView != null) webView.destroy();
                } catch (Throwable ignored) {}
                outer.setupWebView();
                break;
            }
        }
    }
}
