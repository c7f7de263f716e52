package com.mivorio.dev842139.app993026;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Theme lookups for the audio screens, which colour their player controls like the toolbar: the
 * toolbar's theme is the style named by the activity theme's toolbar_theme attribute.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return the resource id the attribute names in the context's theme, or 0 if the theme does
     *         not set it
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * @return the colour the attribute names in the context's theme, e.g. colorPrimary
     */
    public static int resolveColor(Context context, int attr) {
        return color(context.getTheme(), attr, Color.TRANSPARENT);
    }

    /**
     * @return a theme of the context's resources with the given style (a theme overlay) applied
     */
    public static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * @return the theme's primary text colour, the colour of a toolbar's title and icons
     */
    public static int getTextColor(Resources.Theme theme) {
        return color(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The colour for controls that are off: the given colour faded as much as the theme fades its
     * secondary text against its primary text.
     */
    public static int getSecondaryColor(Resources.Theme theme, int color) {
        int primary = color(theme, android.R.attr.textColorPrimary, Color.BLACK);
        int secondary = color(theme, android.R.attr.textColorSecondary, primary);
        if (Color.alpha(primary) == 0) {
            return color;
        }
        int alpha = Color.alpha(color) * Color.alpha(secondary) / Color.alpha(primary);
        return (Math.min(alpha, 255) << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Reads a colour or a colour state list (its default colour) from the theme.
     */
    private static int color(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
