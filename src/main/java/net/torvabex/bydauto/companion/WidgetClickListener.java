/*
 * Click handler for the widget configuration screen whose kind chooses what a tap stores. Kind 0
 * sets activity.style from a String and runs one Runnable. Any other kind sets selectedVehicleId
 * from a StatusMessage and runs the first element of a Runnable array.
 */
package net.torvabex.bydauto.companion;

import android.view.View;

public final class WidgetClickListener implements View.OnClickListener {
    public final int kind;
    public final WidgetConfigureActivity activity;
    public final Object value;
    public final Object action;

    public WidgetClickListener(WidgetConfigureActivity activity, Object value, Object action, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                activity.style = (String) value;
                ((Runnable) action).run();
                return;
            }
            default:
                StatusMessage option = (StatusMessage) value;
                // The value is stored before the callback runs, so the callback already sees the
                // new selection.
                activity.selectedVehicleId = option.status;
                ((Runnable[]) action)[0].run();
        }
    }
}
