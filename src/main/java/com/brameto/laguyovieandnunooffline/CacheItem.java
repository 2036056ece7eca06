package com.brameto.laguyovieandnunooffline;

/**
 * One entry of the audio cache: whether the offline copy is there, its file and its status.
 */
public class CacheItem {

    public enum CacheStatus {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

    /**
     * Each field is volatile on its own. A reader may see one field updated before another.
     */
    public volatile boolean cached;
    public volatile CacheStatus status = CacheStatus.NONE;
    /** The full path of the offline copy, "" when none was made. */
    public volatile String fileName = "";
    /** The stored playback position in milliseconds. */
    public volatile int progress;

    /** A new entry that tracks nothing. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
