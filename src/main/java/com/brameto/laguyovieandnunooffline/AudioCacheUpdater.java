/*
 * Handles only SET_DOWNLOADED intents. Given a cache file name and a non-empty key, it marks the
 * key cached and DOWNLOADED at the given path, writes the whole map through AudioCacheSaver.write
 * and broadcasts SAVED, CANCELLED or ERROR. The key, path, autoplay flag and autoplay intent go
 * back in the broadcast whatever the result.
 */
package com.brameto.laguyovieandnunooffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (its registered map,
 * else the file's contents) and saves that file, in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String E = "com.brameto.laguyovieandnunooffline.extra.";
    private static final String ACTION_SET_DOWNLOADED = "com.brameto.laguyovieandnunooffline.AudioCacheUpdater.action.SET_DOWNLOADED";
    /**
     * One above AudioCacheSaver's id; both services post the saver's notification.
     */
    private static final int NOTIFICATION_ID = 0x5a7f;

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and other actions end here with no broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(E + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(E + "KEY");
        String path = intent.getStringExtra(E + "PATH");
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty()) {
            try {
                // A registered map is changed in place, so every holder of it sees the new entry;
                // only an unregistered file is read into a fresh map.
                AudioCacheMap map = AudioCacheService.getMap(filename);
                if (map == null) {
                    map = new AudioCacheMap(null);
                    // Read failures other than a missing file, such as a wrong version, end in
                    // ERROR with nothing written.
                    try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
                        map.read(in);
                    } catch (FileNotFoundException e) {
                        // A new file holds just this entry.
                    }
                }
                // Path and cached flag are set before the status, so a status listener is told
                // only once the entry is complete; a null path is stored as an empty string.
                map.setPath(key, path);
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.brameto.laguyovieandnunooffline.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(E + "KEY", key);
        broadcast.putExtra(E + "PATH", path);
        broadcast.putExtra(E + "AUTOPLAY", intent.getBooleanExtra(E + "AUTOPLAY", false));
        Parcelable autoplay = intent.getParcelableExtra(E + "AUTOPLAY_INTENT");
        broadcast.putExtra(E + "AUTOPLAY_INTENT", autoplay);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
