/*
 * Runnable that starts one of two permission-related system flows from the given activity, chosen
 * by mode. Every failure is swallowed, so the caller gets no signal of whether anything was shown.
 */
package net.torvabex.bydauto.companion;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * mode 0 : ask to exempt the app from battery optimization
 * other  : request the SEND_SMS permission
 */
public final class PermissionRequestTask implements Runnable {
    public final int mode;
    public final Activity activity;

    public PermissionRequestTask(Activity activity, int mode) { this.mode = mode; this.activity = activity; }

    @Override public final void run() {
        switch (mode) {
            case 0: {
                // Ask the user to exempt this app from battery optimization.
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    // The package: URI names this app, so the system dialog asks about it
                    // specifically.
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                } catch (Throwable t) {
                    // If the above intent can't be started, open the battery optimization list.
                    try {
                        activity.startActivity(new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                    } catch (Throwable ignored) { }
                }
                break;
            }
            default: {
                try {
                    // Activity.requestPermissions needs API 23. This request code comes back in
                    // the activity's onRequestPermissionsResult, which must match it to handle the
                    // user's answer.
                    activity.requestPermissions(new String[]{Manifest.permission.SEND_SMS}, 4109);
                } catch (Throwable ignored) { }
                break;
            }
        }
    }
}
