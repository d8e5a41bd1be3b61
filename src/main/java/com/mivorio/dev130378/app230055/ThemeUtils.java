package com.mivorio.dev130378.app230055;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the colours of a theme that a theme attribute names (the screens use the toolbar theme,
 * R.attr.toolbar_theme, for the colours of their control bar).
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id that the attribute holds in the context's theme, or 0 when the theme does not
     * set it.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context with the given theme (a style resource id) laid over its own.
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour (android:textColorPrimary), black if it has none.
     */
    public static int getPrimaryColor(Context themedContext) {
        return getColor(themedContext, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The theme's secondary text colour (android:textColorSecondary), or defaultColor if it has
     * none.
     */
    public static int getTintColor(Context themedContext, int defaultColor) {
        return getColor(themedContext, android.R.attr.textColorSecondary, defaultColor);
    }

    /**
     * The colour a colour attribute has in the context's theme; a colour state list gives its
     * default colour.
     */
    static int getColor(Context context, int attr, int defaultColor) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try {
            return values.getColor(0, defaultColor);
        } finally {
            values.recycle();
        }
    }
}
