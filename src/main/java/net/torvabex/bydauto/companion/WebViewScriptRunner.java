/*
 * Runnable that runs a JavaScript snippet in a WebView, limited to pages loaded from the app's
 * bundled assets.
 */
package net.torvabex.bydauto.companion;

import android.webkit.WebView;

/**
 * Evaluates a script in the WebView, but only while its current URL is a local
 * page under file:///android_asset/. Both modes behave the same.
 */
public final class WebViewScriptRunner implements Runnable {
    public final WebView webView;
    public final String script;
    public final int mode;

    public WebViewScriptRunner(WebView webView, String script, int mode) {
        this.mode = mode;
        this.webView = webView;
        this.script = script;
    }

    @Override public final void run() {
        if (mode == 0) {
            WebView wv = webView;
            try {
                String url = wv.getUrl();
                // getUrl returns null before any page has loaded. That case, and any URL outside
                // the assets folder, skips evaluation silently. Any exception is swallowed, so the
                // thread that posted the task never sees a failure.
                if (url != null && url.startsWith("file:///android_asset/")) wv.evaluateJavascript(script, null);
            } catch (Throwable ignored) { }
        } else {
            WebView wv = webView;
            String js = script;
            try {
                String url = wv.getUrl();
                if (url != null && url.startsWith("file:///android_asset/")) {
                    wv.evaluateJavascript(js, null);
                }
            } catch (Throwable ignored) { }
        }
    }
}
