package com.brameto.laguyovieandnunooffline;

/**
 * What the playlist manager last did with the playlist file, stored by name in its preferences.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so a renamed constant no longer matches names already saved.
     */
    UNKNOWN, LOADING, EXPANDING, SAVING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVED, ERROR_SAVING
}
