/*
 * Runs one of several tasks picked by a kind code, each using a WebViewHolder and a string. Kind 0
 * saves the string as widget state and refreshes the widgets and the lock tile. Kind 1 passes the
 * string to a page callback, and other kinds run it as JavaScript. Every Throwable is swallowed,
 * so run never throws.
 */
package net.torvabex.bydauto.companion;

import android.content.Context;

public final class EvalJsRunnable implements Runnable {
    public final int kind;
    public final WebViewHolder host;
    public final String script;

    public EvalJsRunnable(WebViewHolder host, String script, int kind) {
        this.kind = kind;
        this.host = host;
        this.script = script;
    }

    @Override
    public final void run() {
        // Any kind other than 0, 1 or 2, including negatives, falls to default, which behaves
        // exactly like kind 2.
        switch (this.kind) {
            case 0:
                Context ctx = this.host.context;
                try {
                    // Saving comes first, and a throw here skips both refresh calls that follow.
                    CarWidgetStore.saveWidgetStateJson(ctx, this.script);
                    ApnCarWidgetProvider.refreshAllWidgets(ctx);
                    CarLockTileService.requestListening(ctx);
                    return;
                } catch (Throwable ignored) {
                    return;
                }
            case 1:
                try {
                    if (this.host.webView != null) {
                        // The string is spliced raw into the call, so it must already be a
                        // JavaScript expression, such as a quoted string. Unlike kind 2, ready is
                        // not checked.
                        this.host.webView.evaluateJavascript("if(window.__onApnKeyPhysicalCardScanned){window.__onApnKeyPhysicalCardScanned(" + this.script + ");}", null);
                        return;
                    }
                    return;
                } catch (Throwable ignored) {
                    return;
                }
            case 2:
                try {
                    // When the holder is not ready or has no WebView, the script is dropped, not
                    // queued.
                    if (this.host.ready && this.host.webView != null) {
                        this.host.webView.evaluateJavascript(this.script, null);
                        return;
                    }
                    return;
                } catch (Throwable ignored) {
                    return;
                }
            default:
                try {
                    if (this.host.ready && this.host.webView != null) {
                        this.host.webView.evaluateJavascript(this.script, null);
                        return;
                    }
                    return;
                } catch (Throwable ignored) {
                    return;
                }
        }
    }
}
