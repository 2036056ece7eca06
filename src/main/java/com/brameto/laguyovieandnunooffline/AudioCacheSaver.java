/*
 * This service and AudioCacheUpdater both save through the static write. It streams the map into a
 * sibling .tmp file and renames that over the target only after the stream is closed, so a failed
 * write never truncates the existing file. Results are SAVED, CANCELLED or ERROR, the last also
 * when no map is registered for the name.
 */
package com.brameto.laguyovieandnunooffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered for a file name to that file of the app's
 * files, in the foreground, and reports the result by local broadcast.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.brameto.laguyovieandnunooffline.extra.FILENAME";
    /**
     * Differs from AudioCacheUpdater's id, so each service posts its own notification.
     */
    private static final int NOTIFICATION_ID = 0x5a7e;

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The foreground notification of the saver and the updater (channel made by AudioCacheService). */
    static Notification notification(Context context) {
        // Uses the audio_cache channel; ongoing and without a timestamp, it only marks that a save
        // is running.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /** Writes the map to a temporary file, then puts it in place of the named file. */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // The temporary file sits beside the target in the private files, e.g. audio_cache.dat is
        // first written as audio_cache.dat.tmp.
        String temp = filename + ".tmp";
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(temp, MODE_PRIVATE)))) {
            map.write(out);
        }
        File target = context.getFileStreamPath(filename);
        // On a failed rename the target keeps its old contents, the .tmp file stays behind, and
        // the caller gets an IOException.
        if (!context.getFileStreamPath(temp).renameTo(target)) {
            throw new IOException("Cannot write " + target);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command goes foreground before its intent is queued for the worker thread.
        startForeground(NOTIFICATION_ID, notification(this));
        return super.onStartCommand(intent, flags, startId);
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
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "ERROR";
        // Once onDestroy has run, the write is skipped and CANCELLED is reported.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.brameto.laguyovieandnunooffline.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
