/*
 * Saves the chosen style and vehicle for one widget id, draws the widget once, schedules periodic
 * refresh, and finishes with RESULT_OK carrying the widget id.
 */
package net.torvabex.bydauto.companion;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public final class WidgetConfigureClickListener implements View.OnClickListener {
    public final WidgetConfigureActivity activity;

    public WidgetConfigureClickListener(WidgetConfigureActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int appWidgetId = activity.appWidgetId;
        // Keys are per widget id, so widget 12 writes widget_style_12 and widget_car_12. The style
        // is normalized before it is stored.
        CarWidgetStore.getPrefs(activity).edit().putString("widget_style_" + appWidgetId,
                CarWidgetStore.normalizeStyle(activity.style)).apply();
        int vehicleId = activity.selectedVehicleId;
        // A vehicle id of zero or less leaves any car already stored for that widget unchanged.
        if (vehicleId > 0) {
            CarWidgetStore.getPrefs(activity).edit().putInt("widget_car_" + appWidgetId, vehicleId).apply();
        }
        AppWidgetManager manager = AppWidgetManager.getInstance(activity);
        Bundle options = manager.getAppWidgetOptions(appWidgetId);
        ApnCarWidgetProvider.updateWidget(activity, manager, appWidgetId, options);
        WidgetRefreshJobService.schedulePeriodicRefresh(activity);
        // The result intent carries EXTRA_APPWIDGET_ID so the host can match the confirmation to
        // the widget being configured.
        Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }
}
