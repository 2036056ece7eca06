package com.brameto.laguyovieandnunooffline;

import android.os.AsyncTask;

/**
 * Fetches a track's metadata in the background and hands the result to its listener on the
 * main thread; a cancelled task reports nothing.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, TrackResult> {

    public interface Listener {
        void onMetadataReady(TrackResult result);
    }

    private final Listener listener;

    protected MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        if (listener != null) {
            // A null result is replaced by an empty one, so the listener never gets null.
            listener.onMetadataReady(result != null ? result : TrackResult.empty());
        }
    }
}
