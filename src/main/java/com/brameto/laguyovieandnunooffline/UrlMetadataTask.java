package com.brameto.laguyovieandnunooffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL.
 */
public class UrlMetadataTask extends MetadataTask<String> {

    public UrlMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackResult doInBackground(String... urls) {
        if (urls == null || urls.length == 0 || urls[0] == null) {
            return TrackResult.empty();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // This overload takes a network URL. The empty map sends no extra headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return fromTags(retriever);
        } catch (RuntimeException e) {
            return TrackResult.empty();
        } finally {
            release(retriever);
        }
    }

    /**
     * The song title from the file's tags, or the empty result when it has none.
     */
    static TrackResult fromTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        // A blank title counts as none.
        if (title == null || title.trim().isEmpty()) {
            return TrackResult.empty();
        }
        // Tags carry no station data, so every count is zero.
        return new TrackResult(0, 0, 0, 0, 0, 0, title.trim());
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
            // Releasing can only fail on a retriever that holds nothing.
        }
    }
}
