/*
 * Restyles the style-choice buttons. The button whose names[index][0] equals the activity's style
 * gets a thicker accent-colored outline, and the rest get a thin fixed-color outline. names and
 * buttons are parallel arrays, so buttons must be at least as long as names.
 */
package net.torvabex.bydauto.companion;

import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;

public final class ThemeStyleRunnable implements Runnable {
    public final WidgetConfigureActivity activity;
    public final float density;
    public final WidgetTheme theme;
    public final String[][] names;
    public final LinearLayout[] buttons;

    public ThemeStyleRunnable(WidgetConfigureActivity activity, String[][] names, float density, WidgetTheme theme, LinearLayout[] buttons) {
        this.activity = activity;
        this.names = names;
        this.density = density;
        this.theme = theme;
        this.buttons = buttons;
    }

    @Override
    public final void run() {
        for (int index = 0; index < this.names.length; ++index) {
            // Only the first entry of each names row is compared, and a null activity.style
            // matches nothing.
            boolean selected = this.names[index][0].equals(activity.style);
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(20.0F * density);
            bg.setColor(theme.surfaceColor);
            // The stroke is 2.5 dp when selected and 1 dp otherwise; at density 3.0 these round to
            // 8 px and 3 px. The unselected color is a fixed constant, not a theme color.
            bg.setStroke(Math.round((selected ? 2.5F : 1.0F) * density), selected ? theme.accentColor : 0x3394A3B8);
            buttons[index].setBackground(bg);
        }
    }
}
