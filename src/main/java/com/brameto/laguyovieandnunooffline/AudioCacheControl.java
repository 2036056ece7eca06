package com.brameto.laguyovieandnunooffline;

/**
 * What a holder of the audio cache offers: entries of offline copies by track URL.
 */
public interface AudioCacheControl {

    /** Told when the status of an entry changes. */
    interface StatusListener {
        /**
         * Gets the entry's key, a track URL, and the status it has just taken.
         */
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    /**
     * progress is the stored playback position of the entry.
     */
    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.CacheStatus status);

    void setCached(String key, boolean cached);

    boolean hasEntry(String key);

    CacheItem getItem(String key);

    String getPath(String key);

    boolean isTracked(String key);
}
