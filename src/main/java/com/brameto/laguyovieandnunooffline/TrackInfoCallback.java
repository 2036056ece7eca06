package com.brameto.laguyovieandnunooffline;

/**
 * Receives a track's tags once they are read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
