package com.brameto.laguyovieandnunooffline;

/**
 * A track's artist, album and genre tags.
 */
final class TrackInfo {
    /**
     * Each field stays null until it is assigned.
     */
    String artist;
    String album;
    String genre;
}
