package com.brameto.laguyovieandnunooffline;

/**
 * What a metadata fetch found: a station's status, listeners and bitrate, and the song title.
 */
public final class TrackResult {

    /**
     * All counts are zero and the title is "".
     */
    private static final TrackResult EMPTY = new TrackResult(0, 0, 0, 0, 0, 0, "");

    public final int serverStatus;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    TrackResult(int serverStatus, int currentListeners, int uniqueListeners, int peakListeners,
                int maxListeners, int bitrate, String songTitle) {
        this.serverStatus = serverStatus;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle == null ? "" : songTitle;
    }

    /**
     * The one result that stands for "nothing found"; callers compare it by identity.
     */
    public static TrackResult empty() {
        // There is no equals, so a separately built all-zero result is not equal to this one.
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
