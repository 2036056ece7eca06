/*
 * Reads the app's theme resource id and its display label, both from the application info of
 * whatever Context is passed in.
 */
package com.brameto.laguyovieandnunooffline;

import android.content.Context;

public final class AppInfo {

    private AppInfo() {
    }

    public static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    public static String getAppName(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
