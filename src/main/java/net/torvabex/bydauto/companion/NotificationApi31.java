/*
 * Static wrapper for the API 31 call that shows a foreground-service notification at once
 * instead of after the system's ten-second delay.
 */
package net.torvabex.bydauto.companion;

import android.app.Notification;

public abstract class NotificationApi31 {

    public static void apply(Notification.Builder builder) {
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }
}
