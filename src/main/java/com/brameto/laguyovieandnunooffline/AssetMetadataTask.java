/*
 * Runs as the background step of a MetadataTask: a MediaMetadataRetriever is pointed at the asset
 * descriptor, and its tags become a TrackResult through UrlMetadataTask's helpers. A missing
 * descriptor or a retriever failure gives an empty result instead of an exception.
 */
package com.brameto.laguyovieandnunooffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled audio file.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackResult doInBackground(AssetFileDescriptor... files) {
        if (files == null || files.length == 0 || files[0] == null) {
            return TrackResult.empty();
        }
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick the asset's bytes out of the descriptor, which can span a
            // larger packed file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return UrlMetadataTask.fromTags(retriever);
        } catch (RuntimeException e) {
            return TrackResult.empty();
        } finally {
            UrlMetadataTask.release(retriever);
            try {
                afd.close();
            } catch (IOException ignored) {
                // Nothing is left to do with the file.
            }
        }
    }
}
