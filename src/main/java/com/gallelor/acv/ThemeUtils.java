package com.gallelor.acv;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads styles and colours from a context's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    // The style that a theme attribute names, or 0 when the theme names none.
    public static int getThemeResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int id = values.getResourceId(0, 0);
        values.recycle();
        return id;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getTextColor(Context context) {
        return getThemeColor(context, android.R.attr.textColorPrimary);
    }

    public static int getSecondaryColor(Context context, int fallback) {
        return resolveColor(context, android.R.attr.textColorSecondary, fallback);
    }

    // The colour of a theme attribute, or -1 when the theme has none.
    public static int getThemeColor(Context context, int attr) {
        return resolveColor(context, attr, -1);
    }

    private static int resolveColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
