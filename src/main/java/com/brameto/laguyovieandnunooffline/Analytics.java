package com.brameto.laguyovieandnunooffline;

import android.util.Log;

/**
 * The analytics service is not part of this app: events are written to the log.
 */
public final class Analytics {

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        // One info line per event, such as "Screen/type/title"; a null part prints as "null".
        Log.i("Analytics", category + "/" + action + "/" + label);
    }
}
