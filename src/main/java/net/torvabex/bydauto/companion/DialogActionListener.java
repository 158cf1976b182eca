/*
 * Routes a dialog button press by the kind set at construction: kind 0 sends a negative
 * "biometric"/"use_pin" response through a WebViewHolder host, and every other kind finishes a
 * WidgetBiometricActivity host.
 */
package net.torvabex.bydauto.companion;

import android.content.DialogInterface;

/**
 * Dialog button handler. Kind 0 tells the web host to fall back to the PIN;
 * any other kind closes the widget biometric activity.
 */
public final class DialogActionListener implements DialogInterface.OnClickListener {

    /**
     * Must match kind, a WebViewHolder for kind 0 and a WidgetBiometricActivity otherwise, or the
     * cast in onClick throws ClassCastException.
     */
    public final Object host;
    public final int    kind;

    public DialogActionListener(Object host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface ignored, int which) {
        switch (kind) {
            case 0:
                WebViewHolder holder = (WebViewHolder) host;
                holder.respond(false, "biometric", "use_pin");
                break;
            default:
                WidgetBiometricActivity activity = (WidgetBiometricActivity) host;
                activity.finish();
                break;
        }
    }
}
