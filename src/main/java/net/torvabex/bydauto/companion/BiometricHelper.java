/*
 * Static helpers that create a platform BiometricPrompt.Builder and attach a negative button whose
 * click goes to the given DialogActionListener on the supplied executor.
 */
package net.torvabex.bydauto.companion;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;

import java.util.concurrent.Executor;

public abstract class BiometricHelper {

    public static BiometricPrompt.Builder createBuilder(Context context) {
        return new BiometricPrompt.Builder(context);
    }

    public static void applyNegativeButton(BiometricPrompt.Builder builder, String label, Executor executor, DialogActionListener listener) {
        builder.setNegativeButton(label, executor, listener);
    }

    /**
     * Uses a fixed label that offers the app PIN instead of biometrics.
     */
    public static void applyDefaultNegativeButton(BiometricPrompt.Builder builder, Executor executor, DialogActionListener listener) {
        builder.setNegativeButton("Use App PIN / رمز التطبيق", executor, listener);
    }

}
