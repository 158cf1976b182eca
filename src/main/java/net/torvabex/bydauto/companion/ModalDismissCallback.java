/*
 * Receives the string result of a WebView script and sends the task to the background unless that
 * result contains closed_modal or switched_home.
 */
package net.torvabex.bydauto.companion;

import android.webkit.ValueCallback;

public final class ModalDismissCallback implements ValueCallback<String> {
    public final MainActivity activity;

    public ModalDismissCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(String dismiss) {
        if (dismiss != null && (dismiss.contains("closed_modal")
                || dismiss.contains("switched_home"))) {
            return;
        }
        // A null result also reaches this line, so a missing script result backgrounds the task
        // instead of leaving it in front.
        this.activity.moveTaskToBack(true);
    }
}
