/*
 * Runs one of four permission or settings actions chosen by kind, using the activity and context
 * held by a WebViewHolder. Kind 0 checks location access and either posts kind 3 to the UI thread
 * to ask for it or posts a LocationFetchTask with the last known fix. Kind 1 handles notification
 * permission or settings, and kind 2 opens the battery-optimization exemption screen. Any other
 * kind requests both location permissions, and every failure is caught so the task simply ends.
 */
package net.torvabex.bydauto.companion;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;

public final class PermissionTask implements Runnable {
  public final int kind;
  public final WebViewHolder holder;

  public PermissionTask(WebViewHolder holder, int kind) {
    this.kind = kind;
    this.holder = holder;
  }

  @Override
  public final void run() {
    Activity activity = holder.activity;
    switch (this.kind) {
      case 0:
        Context context = holder.context;
        boolean fine;
        try {
          fine = context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == android.content.pm.PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) { return; }
        try {
          // Fine access is checked first and coarse only when fine is missing; either one is
          // enough to read a location.
          if (!fine && context.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION")
            != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            activity.runOnUiThread(new PermissionTask(holder, 3));
          } else {
            Location loc = holder.lastKnownLocation();
            // A null fix gives age 0 but is never fresh; a fix stamped in the future has negative
            // age, clamped to 0, so it counts as fresh.
            long age = loc == null ? 0 : System.currentTimeMillis() - loc.getTime();
            // A fix counts as fresh when it is at most 90 seconds old.
            boolean gps = loc != null && Math.max(0L, age) <= 90000L;
            // Only a fresh fix is cached; the fetch task gets the fix and the freshness flag
            // either way.
            if (gps) holder.cacheLocation(loc, true);
            activity.runOnUiThread(new LocationFetchTask(holder, gps, loc));
          }
        } catch (Throwable ignored) {
        }
        return;
      case 1:
        int sdk;
        try {
          sdk = Build.VERSION.SDK_INT;
        } catch (Throwable t) { return; }
        try {
          // From API 33 the runtime POST_NOTIFICATIONS grant is needed and requested with code
          // 1008; otherwise app notification settings open only when notifications are off.
          if (sdk >= 33 && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
            != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1008);
          } else {
            NotificationManager mgr = (NotificationManager) holder.context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mgr != null && !mgr.areNotificationsEnabled()) {
              Intent i = new Intent();
              i.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
              i.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
              activity.startActivity(i);
            }
          }
        } catch (Throwable ignored) {
        }
        return;
      case 2:
        try {
          // Asks for this package's exemption directly; if that fails to start, the general
          // battery-optimization list opens instead.
          Intent i = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
          i.setData(Uri.parse("package:" + activity.getPackageName()));
          activity.startActivity(i);
        } catch (Throwable ignored) {
          try {
            Intent fallback = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
            activity.startActivity(fallback);
          } catch (Throwable ignored2) {
          }
        }
        return;
      default:
        try {
          // Both location permissions are requested together under code 1004, distinct from the
          // 1008 used for notifications.
          activity.requestPermissions(new String[]{
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
          }, 1004);
        } catch (Throwable ignored) {
        }
        return;
    }
  }
}
