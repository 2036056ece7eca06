/*
 * Reads the playback mode stored by name in private preferences, and uses streaming when no mode
 * is stored.
 */
package com.brameto.laguyovieandnunooffline;

import android.content.Context;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlaybackMode getPlaybackMode(Context context) {
        String name = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PlaybackMode", PlaybackMode.STREAM.name());
        // A stored name that matches no constant makes valueOf throw IllegalArgumentException.
        return PlaybackMode.valueOf(name);
    }
}
