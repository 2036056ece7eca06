package com.brameto.laguyovieandnunooffline;

/**
 * Holds the listener through which a track's loading reports its result and the paths it finds.
 */
final class TrackLoader {

    interface LoadListener {
        void onResult(TrackResult result);

        void onPath(String path, int what);
    }

    /**
     * Never instantiated; the class only groups LoadListener.
     */
    private TrackLoader() {
    }
}
