/*
 * Playback mode choices; streaming is the only one defined.
 */
package com.brameto.laguyovieandnunooffline;

public enum PlaybackMode {
    STREAM
}
