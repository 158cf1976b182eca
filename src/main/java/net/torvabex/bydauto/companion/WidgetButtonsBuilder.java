/*
 * Rebuilds a row of rounded text buttons, one per StatusMessage option, and highlights those whose
 * status equals the activity's selectedVehicleId. Each button gets a kind 1 WidgetClickListener,
 * which stores the tapped option's status and runs callbacks[0].
 */
package net.torvabex.bydauto.companion;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public final class WidgetButtonsBuilder implements Runnable {
    public final WidgetConfigureActivity activity;
    public final WidgetTheme theme;
    public final float density;
    public final LinearLayout layout;
    public final Runnable[] callbacks;
    public final List<StatusMessage> options;

    public WidgetButtonsBuilder(WidgetConfigureActivity activity, LinearLayout layout, List<StatusMessage> options, WidgetTheme theme, float density, Runnable[] callbacks) {
        this.activity = activity;
        this.layout = layout;
        this.options = options;
        this.theme = theme;
        this.density = density;
        this.callbacks = callbacks;
    }

    @Override
    public final void run() {
        // Clearing first lets the builder run repeatedly, replacing the old buttons instead of
        // appending duplicates.
        layout.removeAllViews();
        for (StatusMessage option : this.options) {
            TextView button = new TextView(activity);
            button.setText(option.message);
            button.setTextSize(13.0F);
            button.setTypeface(Typeface.DEFAULT_BOLD);
            // If several options share a status, every matching button is highlighted.
            boolean selected = option.status == activity.selectedVehicleId;
            button.setTextColor(selected ? theme.onAccentColor : theme.textColor);
            // Sizes are in dp scaled by density. At density 2.0 the padding is 28 by 16 px and the
            // corner radius 36 px.
            int horizontal = Math.round(14.0F * density);
            int vertical = Math.round(8.0F * density);
            button.setPadding(horizontal, vertical, horizontal, vertical);
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(18.0F * density);
            bg.setColor(selected ? theme.accentColor : theme.surfaceColor);
            button.setBackground(bg);
            // -2 is WRAP_CONTENT for both width and height.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            // The end margin reuses the vertical padding value, 8 dp, as spacing between buttons.
            lp.setMarginEnd(vertical);
            // Kind 1 makes the listener treat option as a StatusMessage and run the first entry of
            // callbacks.
            button.setOnClickListener(new WidgetClickListener(activity, option, this.callbacks, 1));
            layout.addView(button, lp);
        }
    }
}
