/*
 * Requests are handled one at a time on the IntentService's worker thread. Each names a file in
 * the app's private files, and the outcome (LOADED, CANCELLED, FILE_NOT_FOUND or ERROR) is
 * appended to the broadcast action. The merge-and-delete flag is not acted upon here, only handed
 * back with the result.
 */
package com.brameto.laguyovieandnunooffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads an audio cache file of the app's files into a new map, registers it with
 * AudioCacheService and reports the result by local broadcast.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.brameto.laguyovieandnunooffline.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.brameto.laguyovieandnunooffline.extra.MERGE_AND_DELETE";

    /**
     * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        if (filename == null || filename.isEmpty()) {
            result = "ERROR";
        } else {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
                AudioCacheMap map = new AudioCacheMap(null);
                map.read(in);
                // Checked after the whole read, so a map finished after the service was destroyed
                // is dropped rather than registered.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerMap(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.brameto.laguyovieandnunooffline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
