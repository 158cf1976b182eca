/*
 * Gates a widget or tile command behind user authentication. onCreate reads the command, button
 * key, vehicle id and tile flag from the launching intent. It then shows a BiometricPrompt on API
 * 28 and later, or the keyguard confirm-credential screen when that path throws or is unavailable.
 * On the credential path, success sends the command through ApnCarWidgetProvider.sendCommand and
 * finishes. On the prompt path the outcome goes to BiometricAuthCallback and DialogActionListener.
 * The CancellationSignal created for the prompt is cancelled in onDestroy, so the prompt does not
 * outlive the activity.
 */
package net.torvabex.bydauto.companion;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;

import java.lang.reflect.Method;

/**
 * Asks for biometric or device-credential confirmation before a widget command
 * is sent.
 */
public class WidgetBiometricActivity extends Activity {
    public CancellationSignal cancellationSignal;
    public static final int DEFAULT_FLAG = 0;

    /**
     * These defaults apply when the intent omits an extra or carries an empty string.
     */
    public String command = "unlock_doors";
    public String buttonKey = "lock";
    public int vehicleId = 0;
    public boolean fromTile = false;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            String cmd = intent.getStringExtra("cmd");
            if (cmd != null && !cmd.isEmpty()) command = cmd;
            String btn = intent.getStringExtra("btn_key");
            if (btn != null && !btn.isEmpty()) buttonKey = btn;
            // An absent vehicle_id extra yields 0.
            vehicleId = intent.getIntExtra("vehicle_id", 0);
            fromTile = intent.getBooleanExtra("from_tile", false);
        }

        boolean ar = CarWidgetStore.loadWidgetState(this).isArabic();
        String title = ar ? "فتح قفل السيارة" : "Unlock car";
        String subtitle = ar ? "تأكيد بالبصمة أو الوجه" : "Confirm with fingerprint or face";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                cancellationSignal = new CancellationSignal();
                BiometricPrompt.Builder builder = BiometricHelper.createBuilder(this)
                    .setTitle(title)
                    .setSubtitle(subtitle);

                boolean useCredential = false;
                if (Build.VERSION.SDK_INT >= 30) {
                    try {
                        // Reflection lets the call be attempted without breaking on releases that
                        // lack the method. Any failure leaves useCredential false and falls
                        // through to the next option.
                        Method m = BiometricPrompt.Builder.class.getMethod("setAllowedAuthenticators", int.class);
                        // BIOMETRIC_WEAK | DEVICE_CREDENTIAL
                        m.invoke(builder, 0x80FF);
                        useCredential = true;
                    } catch (Throwable ignored) {
                    }
                }
                // Only on API 29, the older boolean setter is tried to allow the device credential
                // instead.
                if (!useCredential && Build.VERSION.SDK_INT == 29) {
                    try {
                        Method m = BiometricPrompt.Builder.class.getMethod("setDeviceCredentialAllowed", boolean.class);
                        m.invoke(builder, Boolean.TRUE);
                        useCredential = true;
                    } catch (Throwable ignored) {
                    }
                }
                // BiometricPrompt.Builder.build rejects a prompt that has neither a negative
                // button nor device credential allowed, so a Cancel button is added only on this
                // path.
                if (!useCredential) {
                    BiometricHelper.applyNegativeButton(
                        builder,
                        ar ? "إلغاء" : "Cancel",
                        getMainExecutor(),
                        new DialogActionListener(this, 1));
                }

                BiometricPrompt prompt = builder.build();
                prompt.authenticate(
                    cancellationSignal,
                    getMainExecutor(),
                    new BiometricAuthCallback(this, title, subtitle, 1));
                // Returning here skips the credential fallback. Any throw inside this block lands
                // in the catch below and reaches the fallback instead.
                return;
            } catch (Throwable ignored) {
            }
        }

        // Fallback: show Android device credential prompt if the biometric prompt is unavailable
        if (!showDeviceCredentialPrompt(title, subtitle)) {
            // No credential prompt either: close without sending anything
            finish();
        }
    }

    @Override public final void onDestroy() {
        super.onDestroy();
        if (cancellationSignal != null && !cancellationSignal.isCanceled()) {
            try { cancellationSignal.cancel(); } catch (Throwable ignored) {}
        }
    }

    public final boolean showDeviceCredentialPrompt(String title, String subtitle) {
        try {
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (km != null && km.isKeyguardSecure()) {
                Intent credIntent = km.createConfirmDeviceCredentialIntent(title, subtitle);
                if (credIntent != null) {
                    // onActivityResult checks for the same request code to recognise this screen's
                    // answer.
                    startActivityForResult(credIntent, 9411);
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a cancelled result, finishes without sending the command.
        if (requestCode == 9411 && resultCode == RESULT_OK) {
            ApnCarWidgetProvider.sendCommand(vehicleId, getApplicationContext(), command, buttonKey, fromTile);
            finish();
        } else {
            finish();
        }
    }
}
