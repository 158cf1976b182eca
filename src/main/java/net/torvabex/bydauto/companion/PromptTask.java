/*
 * Runs one of two UI-thread jobs, chosen by kind: kind 0 shows the system biometric prompt, and
 * any other kind passes an HTTP bridge reply to the page's JavaScript. Kind 0 cancels any prompt
 * still pending through the bridge's shared cancellationSignal, builds a new one and reports the
 * outcome through BiometricAuthCallback. When the prompt cannot be built, or the platform is below
 * API 28, it tries showCredentialFallback and sends a failed result if that returns false.
 */
package net.torvabex.bydauto.companion;

import android.app.Activity;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import org.json.JSONObject;

public final class PromptTask implements Runnable {
    public final WebViewHolder bridge;
    public final int kind;
    /**
     * Title for kind 0, callback id for kind 1.
     */
    public final String primaryText;
    /**
     * Subtitle for kind 0, reply payload for kind 1.
     */
    public final String secondaryText;

    public PromptTask(WebViewHolder bridge, String primaryText, String secondaryText, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                Activity activity = bridge.activity;
                // Null or blank texts fall back to the fixed defaults; any other text is used
                // trimmed.
                String title = (this.primaryText == null || this.primaryText.trim().isEmpty())
                    ? "APNfinity Security" : this.primaryText.trim();
                String subtitle = (this.secondaryText == null || this.secondaryText.trim().isEmpty())
                    ? "Unlock with Fingerprint, Face ID, or Passkey"
                    : this.secondaryText.trim();
                if (Build.VERSION.SDK_INT >= 28) {
                    try {
                        // The bridge holds a single signal, so a still-active earlier prompt is
                        // cancelled before the new one replaces it and is passed to authenticate.
                        if (bridge.cancellationSignal != null && !bridge.cancellationSignal.isCanceled()) bridge.cancellationSignal.cancel();
                        bridge.cancellationSignal = new CancellationSignal();
                        BiometricPrompt.Builder builder = BiometricHelper.createBuilder(activity)
                            .setTitle(title)
                            .setSubtitle(subtitle);
                        // When device credentials cannot be allowed, BiometricPrompt requires a
                        // negative button, which is added below.
                        boolean deviceCredentialConfigured = false;
                        if (Build.VERSION.SDK_INT >= 30) {
                            try {
                                // A reflection failure is ignored and leaves the flag false, so
                                // the API 29 path or the negative button still applies.
                                BiometricPrompt.Builder.class.getMethod("setAllowedAuthenticators", int.class)
                                    .invoke(builder, 33023); // BIOMETRIC_STRONG | BIOMETRIC_WEAK | DEVICE_CREDENTIAL
                                deviceCredentialConfigured = true;
                            } catch (Throwable ignored) {
                            }
                        }
                        if (!deviceCredentialConfigured && Build.VERSION.SDK_INT == 29) {
                            try {
                                BiometricPrompt.Builder.class.getMethod("setDeviceCredentialAllowed", boolean.class)
                                    .invoke(builder, true);
                                deviceCredentialConfigured = true;
                            } catch (Throwable ignored) {
                            }
                        }
                        if (!deviceCredentialConfigured) {
                            BiometricHelper.applyDefaultNegativeButton(builder, activity.getMainExecutor(), new DialogActionListener(bridge, 0));
                        }
                        BiometricPrompt p = builder.build();
                        p.authenticate(bridge.cancellationSignal, activity.getMainExecutor(), new BiometricAuthCallback(bridge, title, subtitle, 0));
                    } catch (Throwable t) {
                        // If the BiometricPrompt API throws any error (SecurityException etc.), fallback immediately
                        if (!bridge.showCredentialFallback(title, subtitle)) {
                            // A failure is reported only when the fallback was not shown, so the
                            // page gets a single outcome.
                            bridge.respond(false, "biometric", t.getMessage());
                        }
                    }
                } else {
                    // Below Android 9 there is no BiometricPrompt: try the fallback prompt
                    if (!bridge.showCredentialFallback(title, subtitle)) {
                        bridge.respond(false, "biometric", "unsupported");
                    }
                }
                break;
            default:
                // Nulls become empty strings, so the page function always receives two string
                // arguments.
                String callbackId = this.primaryText == null ? "" : this.primaryText;
                String payload = this.secondaryText == null ? "" : this.secondaryText;
                try {
                    // The call is guarded so that a page without the handler ignores it, and
                    // JSONObject.quote escapes each value into one JavaScript string literal.
                    String js = "if(window.__onAndroidHttpBridgeResult){window.__onAndroidHttpBridgeResult("
                        + JSONObject.quote(callbackId) + "," + JSONObject.quote(payload) + ");}";
                    // The evaluation result is discarded, and any exception is swallowed, so a
                    // failed delivery is silent.
                    bridge.webView.evaluateJavascript(js, null);
                } catch (Exception ignored) {}
                break;
        }
    }
}
