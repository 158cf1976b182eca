/*
 * Immutable colour set of one widget theme, in the order CarWidgetStore.themeColorsFor passes
 * them. bordered is true for the light themes, which get a thin border and a light screen.
 */
package net.torvabex.bydauto.companion;

public final class WidgetTheme {
    public final int cardColor;
    public final int surfaceColor;
    public final int textColor;
    public final int mutedColor;
    public final int accentColor;
    public final int onAccentColor;
    public final int idleColor;
    public final boolean bordered;

    public WidgetTheme(int cardColor, int surfaceColor, int textColor, int mutedColor, int accentColor,
                       int onAccentColor, int idleColor, boolean bordered) {
        this.cardColor = cardColor;
        this.surfaceColor = surfaceColor;
        this.textColor = textColor;
        this.mutedColor = mutedColor;
        this.accentColor = accentColor;
        this.onAccentColor = onAccentColor;
        this.idleColor = idleColor;
        this.bordered = bordered;
    }
}
