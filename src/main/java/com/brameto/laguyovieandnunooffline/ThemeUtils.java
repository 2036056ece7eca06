/*
 * Looks up the colours and resource ids that a context's theme gives to attributes, with a
 * fallback when the theme gives none.
 */
package com.brameto.laguyovieandnunooffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id the theme gives the attribute, or 0.
     */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so the id returned is the one the attribute finally
        // resolves to.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    public static int getTextColor(Context context) {
        // The fallback -1 is opaque white as an ARGB int.
        return getColor(context, android.R.attr.textColorPrimary, -1);
    }

    public static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    public static int getColor(Context context, int attr) {
        // The fallback 0 is fully transparent.
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            // The array goes back to its pool even when getColor throws.
            a.recycle();
        }
    }
}
