/*
 * Forwards a press/hold pair to the page by calling window.__onAndroidNfcMirrorTap through
 * evaluateJavascript. It does nothing when the page has not defined that function or the WebView
 * is gone.
 */
package net.torvabex.bydauto.companion;

import android.webkit.WebView;

public final class NfcMirrorTapRunnable
        implements Runnable {
    public final MainActivity activity;
    public final boolean pressed;
    public final boolean held;

    public NfcMirrorTapRunnable(MainActivity activity, boolean pressed, boolean held) {
        this.activity = activity;
        this.pressed = pressed;
        this.held = held;
    }

    @Override
    public final void run() {
        // Any exception, such as touching the WebView from the wrong thread, is swallowed.
        try {
            WebView webView = activity.webView;
            if(webView != null) {
                // The booleans are concatenated as the literals true or false; pressed true and
                // held false gives (true,false). No result callback is passed because nothing is
                // read back.
                webView.evaluateJavascript("if(window.__onAndroidNfcMirrorTap){window.__onAndroidNfcMirrorTap(" + pressed + "," + held + ");}", null);
            }
        }
        catch(Throwable ignored) {
        }
    }
}
