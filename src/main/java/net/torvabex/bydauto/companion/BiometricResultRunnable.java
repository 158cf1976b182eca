/*
 * Reports a biometric outcome to the page by calling window.__onAndroidBiometricResult with a JSON
 * object holding ok, method and error.
 */
package net.torvabex.bydauto.companion;

import org.json.JSONObject;

public final class BiometricResultRunnable implements Runnable {
    public final WebViewHolder sender;
    public final boolean success;
    public final String method;
    public final String error;

    public BiometricResultRunnable(WebViewHolder sender, boolean success, String method, String error) {
        this.sender = sender;
        this.success = success;
        this.method = method;
        this.error = error;
    }

    @Override
    public final void run() {
        try {
            JSONObject result = new JSONObject();
            result.put("ok", success);
            // A null method becomes biometric and a null error becomes an empty string, so the
            // page always receives all three fields.
            result.put("method", method == null ? "biometric" : method);
            result.put("error", error == null ? "" : error);
            // The script checks that the handler exists, so a page without it ignores the call.
            // Any JSON or WebView failure is swallowed.
            if (sender.webView != null) {
                sender.webView.evaluateJavascript("if(window.__onAndroidBiometricResult){window.__onAndroidBiometricResult("
                        + result.toString() + ");}", null);
            }
        } catch (Throwable ignored) {}
    }
}
