package com.brameto.laguyovieandnunooffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is there; the application context is handed over once by the first
 * screen or service that starts.
 */
public final class NetworkChecker {

    private static Context appContext;

    private NetworkChecker() {
    }

    static void setContext(Context context) {
        if (context != null) {
            // Only the application context is kept, so no screen is held past its life. A null
            // context leaves any earlier one in place.
            appContext = context.getApplicationContext();
        }
    }

    private static NetworkInfo getActiveNetwork() {
        // Before any context is set, no network is reported.
        if (appContext == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isAvailable();
    }

    public static boolean isConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }
}
