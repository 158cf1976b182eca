/*
 * Receives the outcome of a BiometricPrompt. Kind 0 answers the page through its bridge: success,
 * or on an error other than a user cancel the keyguard credential screen, and a failed result
 * when that screen cannot be shown. Kind 1 belongs to WidgetBiometricActivity: success sends the
 * gated widget command and finishes; an error falls back to the device credential prompt, or
 * finishes when there is none.
 */
package net.torvabex.bydauto.companion;

import android.hardware.biometrics.BiometricPrompt;

public final class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {
    public final Object host;
    public final String title;
    public final String subtitle;
    public final int kind;

    public BiometricAuthCallback(Object host, String title, String subtitle, int kind) {
        this.host = host;
        this.title = title;
        this.subtitle = subtitle;
        this.kind = kind;
    }

    @Override public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        if (kind == 0) {
            ((WebViewHolder) host).respond(true, "biometric", "");
        } else {
            WidgetBiometricActivity a = (WidgetBiometricActivity) host;
            ApnCarWidgetProvider.sendCommand(a.vehicleId, a.getApplicationContext(), a.command, a.buttonKey, a.fromTile);
            a.finish();
        }
    }

    @Override public final void onAuthenticationError(int errorCode, CharSequence errString) {
        boolean userCancel = errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED;
        String error = errString == null ? "error_" + errorCode : errString.toString();
        if (kind == 0) {
            WebViewHolder bridge = (WebViewHolder) host;
            if (userCancel || !bridge.showCredentialFallback(title, subtitle)) {
                bridge.respond(false, "biometric", userCancel ? "user_cancel" : error);
            }
        } else {
            WidgetBiometricActivity a = (WidgetBiometricActivity) host;
            if (userCancel || !a.showDeviceCredentialPrompt(title, subtitle)) a.finish();
        }
    }
}
