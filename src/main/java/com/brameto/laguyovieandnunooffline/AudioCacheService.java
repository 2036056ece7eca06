/*
 * Owns the audio cache map of one named cache file and coordinates the helper services around it:
 * AudioCacheLoader and AudioCacheSaver read and write cache files, FileDownloader fetches audio,
 * and AudioCacheUpdater records finished downloads in other cache files. Requests arrive either as
 * onStartCommand actions or through the bound AudioCacheControl methods. Each helper reports back
 * by local broadcast to one of four inner receivers. Those receivers update the map, the in-flight
 * keys loadTarget and saveTarget, and the download count, then rebroadcast AudioCache events to
 * clients. Maps reach the saver, and pass between receivers, through the static registry keyed by
 * cache file name. While downloads run the service stays in the foreground with a progress
 * notification; when the count falls to zero it saves the current map if it changed and leaves the
 * foreground.
 */
package com.brameto.laguyovieandnunooffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the current audio cache map, downloads audio files into it and has it saved and loaded by helper services.
 * State changes are reported through local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Each of the four receivers is created and registered in onCreate only while its field is
     * null, and onDestroy unregisters it and sets it back to null, so one instance never registers
     * the same receiver twice.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Key of the cache file whose load is in flight, or empty. loadCache refuses a key equal to
     * it, and the loader receiver only acts on non-merge results whose key matches it, clearing it
     * so the same key can be loaded again.
     */
    private String loadTarget;
    /**
     * Key of the cache file whose save is in flight, or empty. startSave refuses a key equal to
     * it, and the saver receiver ignores SAVED, CANCELLED and ERROR broadcasts for any other key.
     */
    private String saveTarget;
    /**
     * Both times are wall-clock milliseconds compared by needsSave: a status change or a load
     * result moves lastActivityTime forward, and a SAVED result for saveTarget moves lastSavedTime
     * forward.
     */
    private long lastSavedTime;
    private long lastActivityTime;
    /**
     * Static, so every instance shares the one registry; registerMap creates it lazily as a
     * ConcurrentHashMap, and getMap returns null until then.
     */
    private static Map<String, AudioCacheMap> registry;
    /**
     * Key of the cache file that cacheMap belongs to; empty means none has been chosen. download
     * passes it to FileDownloader so the receivers can tell whether a result belongs to the file
     * that is current now.
     */
    String currentFile = "";
    /**
     * A load that is held back until the running save ends; each of the three saver outcomes
     * starts it, and loadCache clears it when it starts that same key itself.
     */
    private String queuedLoadFile = "";
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of downloads keeping the service in the foreground. download raises it once per
     * request that passes the pending check, and releaseDownload and the receivers lower it,
     * clamping at zero and leaving the foreground when it reaches zero.
     */
    private int activeDownloads;
    /**
     * URLs whose download was started here or reported as DOWNLOADING. The receivers set the field
     * back to null after removing the last entry, and isDownloadPending treats null as an empty
     * set.
     */
    private Set<String> pendingDownloads;

    /**
     * The LocalBroadcastManager instance.
     */
    @SuppressWarnings("WeakerAccess")
    LocalBroadcastManager localBroadcastManager;

    /**
     * Takes a callback from the AudioCacheMap instance
     * Broadcasts the result of deleting a cached file.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = (key, filepath, success) -> {
        // On failure the message is the unable_to_delete_file string formatted with the path and
        // is sent as an ERROR keyed to the cache key, so clients can tie it to that entry.
        if (success)
            broadcastDeleted(key, filepath);
        else
            broadcastFileError(key, getString(R.string.unable_to_delete_file, filepath));
    };

    /**
     * The current audio cache map.
     */
    @SuppressWarnings("WeakerAccess")
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Optional listener that is told about cache item status changes.
     */
    private AudioCacheControl.StatusListener listener;

    /**
     * Whether the given cache file was marked as not found.
     *
     * @param context compatible Context
     * @param key     the cache key
     */
    static boolean isNotFound(Context context, String key) {
        // An empty key returns false without reading preferences. Flags live in the private
        // preferences file AudioCacheService under "notfound_" followed by the key, and a missing
        // flag reads as false.
        if (key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                return prefs.getBoolean("notfound_" + key, false);
        }
        return false;
    }

    /**
     * Marks a cache file as not found.
     *
     * @param context compatible Context
     * @param key     the cache key
     */
    private static void markNotFound(Context context, String key) {
        // Null and empty keys are skipped, so no flag is ever stored under the bare prefix
        // "notfound_".
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    // apply writes to disk in the background, but the in-memory preferences change
                    // at once, so an isNotFound call right after this already sees true.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers an AudioCacheMap for a key, or removes the key when the map is null.
     *
     * @param key the desired key
     * @param map the AudioCacheMap instance for the specified key
     */
    public static void registerMap(String key, AudioCacheMap map) {
        // Null and empty keys are ignored. Passing a null map removes the key, which is how
        // callers drop a map from the registry.
        if (key != null && key.length() > 0) {
            // Lazy creation: until the first registration the registry is null and getMap returns
            // null for every key.
            if (registry == null)
                registry = new ConcurrentHashMap<>();
            if (registry != null) {
                if (map != null)
                    registry.put(key, map);
                else
                    registry.remove(key);
            }
        }
    }

    /**
     * Whether the cache changed since it was last saved.
     */
    private boolean needsSave() {
        // Strictly greater: if activity and save fall in the same millisecond the map counts as
        // saved. Example: activity at 1500 and save at 1200 needs a save, while activity at 1200
        // and save at 1500 does not.
        return lastActivityTime > lastSavedTime;
    }

    /**
     * Gets the AudioCacheMap instance for the specified key.
     *
     * @param key the desired key
     */
    public static AudioCacheMap getMap(String key) {
        return key != null && key.length() > 0 && registry != null ? registry.get(key) : null;
    }

    /**
     * Checks in on the cache map and saves the current cache as needed.
     */
    private void saveCurrent() {
        // Called when the last download ends and from onDestroy, so unchanged maps are not written
        // again.
        if (needsSave()) {
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * Spawns a new save thread.
     *
     * @param key the cache key
     * @param map the AudioCacheMap instance for the specified key
     */
    private void startSave(String key, AudioCacheMap map) {
        // A second save of the key already in flight is dropped. A save of a different key
        // replaces saveTarget, after which the receiver only accepts results for the newer key.
        if (key != null && key.length() > 0 && map != null && !key.equals(saveTarget)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The map is placed in the registry under its key before the saver starts, so it can
            // be found by that key through getMap.
            registerMap(key, map);
            intent.putExtra("com.brameto.laguyovieandnunooffline.extra.FILENAME", key);
            saveTarget = key;
            // The saver is started as a foreground service, while loadCache starts the loader with
            // plain startService.
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * Broadcasts a general error that is not tied to a file.
     */
    final void broadcastError() {
        // A general error has an empty FILE extra and no message, which separates it from
        // broadcastFileError on the same ERROR action.
        Intent intent = new Intent();
        intent.setAction("com.brameto.laguyovieandnunooffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguyovieandnunooffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an event when the cache is loaded.
     *
     * @param key the cache key
     */
    final void broadcastLoaded(String key) {
        // Sent for a normal load of the current file, for a load target that is not current, and
        // for a file merged into the current one; FILENAME always carries the loaded key.
        Intent intent = new Intent();
        intent.setAction("com.brameto.laguyovieandnunooffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguyovieandnunooffline.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an event when a cached file is deleted.
     *
     * @param key the cache key
     */
    final void broadcastDeleted(String key, String filepath) {
        // The cache key travels in FROM_URI and the deleted file in TO_PATH, the same extras the
        // DOWNLOADED and ALREADY_IN_CACHE broadcasts use.
        Intent intent = new Intent();
        intent.setAction("com.brameto.laguyovieandnunooffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguyovieandnunooffline.extra.FROM_URI", key);
        intent.putExtra("com.brameto.laguyovieandnunooffline.extra.TO_PATH", filepath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an event when the cache is cancelled.
     *
     * @param key the cache key
     */
    final void broadcastCancelled(String key) {
        // Sent for a cancelled load or save; clients get the key in FILENAME either way.
        Intent intent = new Intent();
        intent.setAction("com.brameto.laguyovieandnunooffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguyovieandnunooffline.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an event when a file has been downloaded.
     *
     * @param key the cache key
     */
    final void broadcastDownloaded(String key, String filepath) {
        // Sent both for downloads that finished for the current file and for downloads recorded in
        // another cache file by the updater service.
        Intent intent = new Intent();
        intent.setAction("com.brameto.laguyovieandnunooffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguyovieandnunooffline.extra.FROM_URI", key);
        intent.putExtra("com.brameto.laguyovieandnunooffline.extra.TO_PATH", filepath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error event with a file parameter to enable the clients to associate the error with a specific file.
     *
     * @param key     the cache key
     * @param message the error message
     */
    final void broadcastFileError(String key, String message) {
        // Shares the ERROR action with broadcastError but carries a message and the key in FILE.
        Intent intent = new Intent();
        intent.setAction("com.brameto.laguyovieandnunooffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguyovieandnunooffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.brameto.laguyovieandnunooffline.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Spawns a load thread.
     *
     * @param key the cache key
     */
    final void loadCache(String key) {
        // Null, empty and already-loading keys are ignored, so repeated LOAD_CACHE commands for
        // the same file start a single loader until its result clears loadTarget.
        if (key != null && key.length() > 0 && !key.equals(loadTarget)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.brameto.laguyovieandnunooffline.extra.FILENAME", key);
            loadTarget = key;
            startService(intent);
            // Starting the queued key directly means the saver receiver has nothing left to start
            // for it later.
            if (key.equals(queuedLoadFile))
                queuedLoadFile = "";
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service, so all clients reach the same
        // instance and its current map.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on; before that the builder's channel id
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Sets the cache and integrates to the listener.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteCallback);
        // cacheMap is built by its field initializer before statusListener, which is declared last
        // in the class, has been assigned, so the map has no listener until this line sets it;
        // deleteCallback is declared earlier and is already set when the map is built.
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // Listens for the five FileDownloader outcomes; the receiver filters them further by
            // cache file and tracked URL.
            IntentFilter intentFilter = new IntentFilter("com.brameto.laguyovieandnunooffline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.brameto.laguyovieandnunooffline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.brameto.laguyovieandnunooffline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.brameto.laguyovieandnunooffline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.brameto.laguyovieandnunooffline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brameto.laguyovieandnunooffline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.brameto.laguyovieandnunooffline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.brameto.laguyovieandnunooffline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // saveTarget starts empty, so no stale key blocks the first save.
                saveTarget = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brameto.laguyovieandnunooffline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.brameto.laguyovieandnunooffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.brameto.laguyovieandnunooffline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.brameto.laguyovieandnunooffline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // loadTarget starts empty, so the first loadCache for any non-empty key goes
                // ahead.
                loadTarget = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brameto.laguyovieandnunooffline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.brameto.laguyovieandnunooffline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.brameto.laguyovieandnunooffline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper result can reach a map that is being
        // detached below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveTarget = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadTarget = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save runs after the saver receiver is gone, so its result is not heard here.
        // startSave has already put the map in the registry under currentFile, so the saver can
        // still reach it after cacheMap is set to null.
        saveCurrent();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }

        // From here on the bound AudioCacheControl methods fall back to their defaults: empty
        // items, empty paths and false.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every branch returns START_NOT_STICKY, so if the process is killed the system does not
        // restart the service with a null intent.
        String action = intent.getAction();

        // START and SET_ITEM only make sure the service is running; they change no state.
        if (action.equals("com.brameto.laguyovieandnunooffline.AudioCache.action.START")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.brameto.laguyovieandnunooffline.AudioCache.action.SAVE_CACHE")) {
            String key = intent.getStringExtra("com.brameto.laguyovieandnunooffline.extra.FILENAME");
            // Falls back to the current file when no name is given. Example: an empty FILENAME
            // with currentFile "a" saves "a", while a missing FILENAME with an empty currentFile
            // reaches startSave with null and is ignored there.
            if ((key == null || key.length() == 0) && currentFile != null && currentFile.length() > 0)
                key = currentFile;
            // With ONLY_IF_CHANGED set, the save happens only when needsSave finds activity newer
            // than the last save; without it the save always runs.
            if (!intent.getBooleanExtra("com.brameto.laguyovieandnunooffline.extra.ONLY_IF_CHANGED", false) || needsSave())
                saveCache(key);
            return START_NOT_STICKY;
        } else if (action.equals("com.brameto.laguyovieandnunooffline.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.brameto.laguyovieandnunooffline.extra.FILENAME");
            if ((key == null || key.length() == 0) && currentFile != null && currentFile.length() > 0)
                key = currentFile;
            loadCache(key);
            return START_NOT_STICKY;
        } else if (action.equals("com.brameto.laguyovieandnunooffline.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.brameto.laguyovieandnunooffline.AudioCache.action.DOWNLOAD")) {
            // A missing FROM_URI passes a null key. download then still raises the count and
            // enters the foreground, and immediately releases it again because the key check
            // fails.
            download(intent.getStringExtra("com.brameto.laguyovieandnunooffline.extra.FROM_URI"), intent.getBooleanExtra("com.brameto.laguyovieandnunooffline.extra.OVERWRITE", false), intent.getBooleanExtra("com.brameto.laguyovieandnunooffline.extra.AUTOPLAY", false), intent.getParcelableExtra("com.brameto.laguyovieandnunooffline.extra.AUTOPLAY_INTENT"));
            return START_NOT_STICKY;
        } else if (action.equals("com.brameto.laguyovieandnunooffline.AudioCache.action.DELETE")) {
            // Removes the downloaded file for the given URL and marks the entry not cached; the
            // outcome is reported by broadcast.
            deleteDownload(intent.getStringExtra("com.brameto.laguyovieandnunooffline.extra.FROM_URI"));
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after every
        // client has unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public final void setProgress(String key, int progress) {
        // The setters delegate to the current map; after onDestroy has cleared it they do nothing.
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    @Override
    public final void setCached(String key, boolean cached) {
        if (cacheMap != null)
            cacheMap.setCached(key, cached);
    }

    @Override
    public final boolean hasEntry(String key) {
        // Reports whether the entry is marked cached, not merely tracked; isTracked answers the
        // wider question.
        if (cacheMap != null)
            return cacheMap.isCached(key);
        return false;
    }

    /**
     * Saves the current map under the given key, which may differ from currentFile.
     */
    final void saveCache(String key) {
        startSave(key, cacheMap);
    }

    /**
     * Makes key the current cache file. When no map is registered for it, a fresh map is made
     * current, registered under key and loaded; when one is registered, it takes over the
     * service's callbacks and becomes current.
     */
    final void setCurrentCache(String key, boolean computeMerge) {
        AudioCacheMap map = getMap(key);
        if (map == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusListener;
            registerMap(key, cacheMap);
            // The load result arrives later by broadcast; by then currentFile equals key, so the
            // loader receiver takes the current-file branch and calls this method again with
            // computeMerge true.
            loadCache(key);
        }
        else
        {
            map.deleteCallback = deleteCallback;
            map.statusListener = statusListener;
            // Only a distinct registered map receives the current map through merge; when the
            // registered map is already current, merge is skipped.
            if (computeMerge && cacheMap != null && map != cacheMap)
                map.merge(cacheMap);
            cacheMap = map;
        }
        // currentFile changes last, so a download started after this call carries the new name as
        // its AUDIO_CACHE_FILENAME.
        currentFile = key;
    }

    @Override
    public final CacheItem getItem(String key) {
        // After onDestroy the defaults are an empty CacheItem, an empty path and false, so callers
        // never receive null from these three methods.
        if (cacheMap != null)
            return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    @Override
    public final String getPath(String key) {
        if (cacheMap != null)
            return cacheMap.getPath(key);
        return "";
    }

    @Override
    public final boolean isTracked(String key) {
        if (cacheMap != null)
            return cacheMap.isTracked(key);
        return false;
    }

    /**
     * Turns AudioCacheLoader results into cache state and client broadcasts. A result with
     * MERGE_AND_DELETE folds another cache file into the current one; any other result completes
     * an ordinary load.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brameto.laguyovieandnunooffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String key = intent.getStringExtra("com.brameto.laguyovieandnunooffline.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    // Merge loads are handled apart from loadTarget: they neither need to match it
                    // nor clear it.
                    if (intent.getBooleanExtra("com.brameto.laguyovieandnunooffline.extra.MERGE_AND_DELETE", false)) {
                        boolean ok = false;
                        boolean loaded = false;
                        boolean fileExists = false;
                        String fileName = "";

                        // Merges the loaded map into the current one and drops the loaded file.
                        if (key.length() > 0 && !key.equals(currentFile)) {
                            AudioCacheMap map = AudioCacheService.getMap(key);
                            if (map != null) {
                                ok = true;
                                loaded = true;
                                map.deleteCallback = deleteCallback;
                                map.statusListener = statusListener;
                                // The loaded map receives the current map through merge and then
                                // becomes current, taking over the delete callback and status
                                // listener first so later changes are reported.
                                if (map != cacheMap && cacheMap != null)
                                    map.merge(cacheMap);
                                cacheMap = map;
                                // The combined map is registered under the current file's name, so
                                // a later save of currentFile writes the merged content.
                                registerMap(currentFile, cacheMap);
                                // getFileStreamPath resolves the key as a file name inside the
                                // app's private files directory, which is where the merged cache
                                // file is looked for.
                                File file = getFileStreamPath(key);
                                fileName = file.getAbsolutePath();
                                fileExists = file.exists();
                            }
                        }

                        if (ok) {
                            // The merged cache file is deleted in the background, and the delete
                            // result is ignored.
                            if (fileExists)
                                new FileDeleter(success -> {

                                }).execute(fileName);

                            if (loaded) {
                                // Marking the key not found makes isNotFound true for it from now
                                // on, and removing it from the registry stops getMap from
                                // returning the merged map under its old name.
                                markNotFound(AudioCacheService.this, key);
                                if (registry != null)
                                    registry.remove(key);
                            }
                        }

                        if (ok) {
                            // Recording activity makes needsSave true, so the merged content is
                            // written at the next saveCurrent.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                        }
                    }
                    else if (key.equals(currentFile)) {
                        // The current file's load finished: the registered map becomes current,
                        // with the map that was current until now handed to its merge if they
                        // differ.
                        setCurrentCache(key, true);

                        if (key.equals(queuedLoadFile))
                            queuedLoadFile = "";

                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(key);
                        // Clearing loadTarget lets the same file be loaded again.
                        loadTarget = "";
                    }
                    else if (key.equals(loadTarget)) {
                        // A load of a file that is no longer current is only reported; the current
                        // map stays unchanged.
                        broadcastLoaded(key);
                        loadTarget = "";
                    }
                }
            } else if ("com.brameto.laguyovieandnunooffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.brameto.laguyovieandnunooffline.extra.FILENAME");
                // Cancellations for keys other than the current load target are stale and ignored.
                if (key != null && key.equals(loadTarget)) {
                    broadcastCancelled(key);
                    loadTarget = "";
                }
            } else if ("com.brameto.laguyovieandnunooffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String key = intent.getStringExtra("com.brameto.laguyovieandnunooffline.extra.FILENAME");
                // A merge source that is missing is marked not found without any error broadcast;
                // for an ordinary load target the failure is a general error with no file
                // attached.
                if (intent.getBooleanExtra("com.brameto.laguyovieandnunooffline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, key);
                }
                else if (key != null && key.equals(loadTarget)) {
                    broadcastError();
                    loadTarget = "";
                }
            } else if ("com.brameto.laguyovieandnunooffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.brameto.laguyovieandnunooffline.extra.FILENAME");
                // Errors of merge loads are ignored; only an ordinary load target produces a
                // general error and frees loadTarget.
                if (!intent.getBooleanExtra("com.brameto.laguyovieandnunooffline.extra.MERGE_AND_DELETE", false) && key != null && key.equals(loadTarget)) {
                    broadcastError();
                    loadTarget = "";
                }
            }
        }
    }

    /**
     * Turns AudioCacheSaver results for saveTarget into client broadcasts. Whatever the outcome,
     * it frees saveTarget and starts any load queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brameto.laguyovieandnunooffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.brameto.laguyovieandnunooffline.extra.FILENAME");
                if (key != null && key.equals(saveTarget)) {
                    // Time of receipt counts as save time, so activity that happens while the save
                    // runs but before this broadcast arrives counts as saved.
                    lastSavedTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.brameto.laguyovieandnunooffline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.brameto.laguyovieandnunooffline.extra.FILENAME", key);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    saveTarget = "";
                    // The queued load starts after every outcome, so a failed or cancelled save
                    // never leaves it waiting; clearing it again covers the case where loadCache
                    // skipped a key already loading.
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadCache(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            } else if ("com.brameto.laguyovieandnunooffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.brameto.laguyovieandnunooffline.extra.FILENAME");
                if (key != null && key.equals(saveTarget)) {
                    broadcastCancelled(key);
                    saveTarget = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadCache(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            } else if ("com.brameto.laguyovieandnunooffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.brameto.laguyovieandnunooffline.extra.FILENAME");
                if (key != null && key.equals(saveTarget)) {
                    broadcastError();
                    saveTarget = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadCache(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * One builder is kept and reused, so text and progress set on it by earlier calls stay on
     * every notification built later unless they are overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Checks whether a particular cache is currently downloading.
     *
     * @param key the cache key
     */
    final boolean isDownloadPending(String key) {
        // A null set or a null key both count as not pending.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Adds a download to the list of known pending downloads.
     *
     * @param key the cache key
     */
    private void addPendingDownload(String key) {
        // ArraySet keeps the small set of in-flight URLs compact, and adding a URL that is already
        // present changes nothing.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Starts a cache download
     *
     * @param key       the cache key
     * @param overwrite whether to forcefully overwrite the cache item if one exists
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A repeat request for a pending URL reports success without changing the count, so each
        // download is counted once.
        if (isDownloadPending(key))
            return true;

        Notification n = getNotificationBuilder()
                .setContentText("")
                .build();
        // The count rises before any work; each early return below lowers it again.
        activeDownloads++;

        // Foreground starts before any check, so even a request that fails at once shows the
        // notification briefly, until releaseDownload removes it.
        startForeground(R.id.audio_download_notification, n);

        if (cacheMap != null && key != null && key.length() > 0) {
            // A cached entry whose file still exists is set to READY and reported as
            // ALREADY_IN_CACHE; a cached entry whose file is gone falls through and is downloaded
            // again.
            if (!overwrite && cacheMap.isCached(key)) {
                String path = cacheMap.getPath(key);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.brameto.laguyovieandnunooffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.brameto.laguyovieandnunooffline.extra.FROM_URI", key);
                    broadcastIntent.putExtra("com.brameto.laguyovieandnunooffline.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    releaseDownload();
                    return true;
                }
            }

            // Without network the request fails and the entry's status is left as it was.
            if (!NetworkChecker.isAvailable()) {
                releaseDownload();
                return false;
            }

            // QUEUED is set before the downloader starts; the DOWNLOADING broadcast later moves
            // the entry on.
            cacheMap.setStatus(key, CacheItem.CacheStatus.QUEUED);

            File dest = new File(cacheMap.getDirectory());
            // mkdirs returns false when the directory already exists, and that result is ignored,
            // so an existing directory is fine.
            dest.mkdirs();

            // The destination is made by the map and stored before the downloader starts, so
            // getPath already returns it while the download runs.
            String downTo = cacheMap.makePath(key);
            cacheMap.setPath(key, downTo);

            Intent downloaderIntent = new Intent(this, FileDownloader.class);
            downloaderIntent.putExtra("com.brameto.laguyovieandnunooffline.extra.FROM_URI", key);
            downloaderIntent.putExtra("com.brameto.laguyovieandnunooffline.extra.TO_PATH", cacheMap.getPath(key));
            downloaderIntent.putExtra("com.brameto.laguyovieandnunooffline.extra.ACCEPT_HEADER", "audio/*");
            downloaderIntent.putExtra("com.brameto.laguyovieandnunooffline.extra.AUTOPLAY", autoplay);
            // The name of the cache file current at start travels with the download; when results
            // arrive, the receivers compare it with currentFile to decide whether this map or the
            // updater service records them.
            downloaderIntent.putExtra("com.brameto.laguyovieandnunooffline.extra.AUDIO_CACHE_FILENAME", currentFile);
            downloaderIntent.putExtra("com.brameto.laguyovieandnunooffline.extra.TIMESTAMP", System.currentTimeMillis());

            if (autoplayIntent != null)
                downloaderIntent.putExtra("com.brameto.laguyovieandnunooffline.extra.AUTOPLAY_INTENT", autoplayIntent);

            // The downloader is always told not to overwrite; this method's overwrite flag only
            // bypasses the already-cached check above.
            downloaderIntent.putExtra("com.brameto.laguyovieandnunooffline.extra.OVERWRITE", false);
            // Responses typed text/html are listed as unacceptable, so an error page is not stored
            // as audio.
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            downloaderIntent.putStringArrayListExtra("com.brameto.laguyovieandnunooffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            startService(downloaderIntent);

            // Marked pending after the downloader starts, and the DOWNLOADING broadcast adds it
            // again, which the set ignores.
            addPendingDownload(key);
            return true;
        }

        releaseDownload();
        return false;
    }

    /**
     * Lowers the download count and leaves the foreground once no download is left.
     */
    private void releaseDownload() {
        // Example: with a count of 1 the decrement reaches 0, so the current map is saved if it
        // changed and stopForeground(true) removes the notification; a count already at 0 drops to
        // -1 and is clamped back to 0.
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrent();
            stopForeground(true);
        }
    }

    /**
     * Starts a cache download without overwriting and without autoplay.
     *
     * @param key the cache key
     */
    public final boolean download(String key) {
        return download(key, false, false, null);
    }

    /**
     * Deletes the downloaded file of a cache item and marks the item as not cached.
     *
     * @param key the cache key
     */
    public final boolean deleteDownload(String key) {
        // Returns false when the key is empty, the entry is not cached or no network is available;
        // in those cases nothing is deleted.
        if (cacheMap != null && key != null && key.length() > 0 && NetworkChecker.isAvailable() && cacheMap.isCached(key)) {
            String path = cacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // Deletion runs in the background, and the method returns true before it ends;
                    // the entry becomes not cached and READY only once the delete succeeds, and a
                    // failure is reported as a file error.
                    new FileDeleter(success -> {
                        if (success) {
                            cacheMap.setCached(key, false);
                            cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                            broadcastDeleted(key, path);
                            return;
                        }
                        broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
                    }).execute(path);
                    return true;
                }
                // When the file is already gone the entry is simply marked not cached and READY,
                // with no broadcast.
                cacheMap.setCached(key, false);
                cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
            }
            return true;
        }
        return false;
    }
    
    /**
     * Handles AudioCacheUpdater results for downloads recorded in another cache file; KEY holds
     * the downloaded URL and PATH its file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brameto.laguyovieandnunooffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.brameto.laguyovieandnunooffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.brameto.laguyovieandnunooffline.extra.PATH");

                    // The autoplay intent is fired here for downloads that finished for another
                    // cache file; a cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.brameto.laguyovieandnunooffline.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.brameto.laguyovieandnunooffline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }

                    // A download still pending here is cleared and its count released; otherwise
                    // the result is only reported to clients.
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.brameto.laguyovieandnunooffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.brameto.laguyovieandnunooffline.extra.KEY");
                // Cancellation and error results send no client broadcast; they only end the
                // pending download and release its count.
                if (key != null && key.length() > 0 && isDownloadPending(key)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            } else if ("com.brameto.laguyovieandnunooffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.brameto.laguyovieandnunooffline.extra.KEY");
                if (key != null && key.length() > 0 && isDownloadPending(key)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader progress and results. Each is applied when the download was started
     * for the file current now, or when the current map tracks its URL; a finished download for
     * another cache file is also forwarded to the updater service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            
            // key receives the cache file name sent with the download and is reused below when
            // forwarding to the updater; isDownloadTarget is false when that name is missing or
            // another file has become current.
            boolean isDownloadTarget = (key = intent.getStringExtra("com.brameto.laguyovieandnunooffline.extra.AUDIO_CACHE_FILENAME")) != null && key.equals(currentFile);

            if ("com.brameto.laguyovieandnunooffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.brameto.laguyovieandnunooffline.extra.FROM_URI");
                // cacheMap is used without a null check, which holds because onDestroy unregisters
                // this receiver before clearing the map.
                if (url != null && url.length() > 0 && (isDownloadTarget || cacheMap.isTracked(url))) {
                    String to = intent.getStringExtra("com.brameto.laguyovieandnunooffline.extra.TO_PATH");
                    // DOWNLOADING also marks the URL pending, so a download started elsewhere but
                    // tracked in this map is counted as pending from here on.
                    cacheMap.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingDownload(url);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.brameto.laguyovieandnunooffline.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.brameto.laguyovieandnunooffline.extra.FROM_URI", url);
                    broadcastIntent.putExtra("com.brameto.laguyovieandnunooffline.extra.TO_PATH", to);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            // A separate if rather than else-if, which changes nothing because one action cannot
            // match two branches.
            if ("com.brameto.laguyovieandnunooffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.brameto.laguyovieandnunooffline.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isDownloadTarget || cacheMap.isTracked(url)) {
                        String to = intent.getStringExtra("com.brameto.laguyovieandnunooffline.extra.TO_PATH");

                        cacheMap.setCached(url, true);
                        cacheMap.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);

                        if (intent.getBooleanExtra("com.brameto.laguyovieandnunooffline.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.brameto.laguyovieandnunooffline.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }

                        // Read before the URL is removed from the pending set below, because after
                        // removal isDownloadPending would return false and the count would never
                        // be released.
                        boolean countedHere = isDownloadTarget || isDownloadPending(url);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(url, to);

                        if (countedHere) {
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download for another cache file is recorded in that file by the updater service.
                    if (!isDownloadTarget) {
                        String to = intent.getStringExtra("com.brameto.laguyovieandnunooffline.extra.TO_PATH");
                        // Needs the original cache file name, the URL and the destination; a
                        // download missing any of them is not forwarded.
                        if (key != null && !key.isEmpty() && url != null && !url.isEmpty() && to != null && !to.isEmpty()) {
                            Intent updaterIntent = new Intent("com.brameto.laguyovieandnunooffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras are copied first, so AUTOPLAY and
                            // AUTOPLAY_INTENT travel with the request; the three extras after it
                            // replace any copied values with the same names.
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.brameto.laguyovieandnunooffline.extra.AUDIO_CACHE_FILENAME", key);
                            updaterIntent.putExtra("com.brameto.laguyovieandnunooffline.extra.KEY", url);
                            updaterIntent.putExtra("com.brameto.laguyovieandnunooffline.extra.PATH", to);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.brameto.laguyovieandnunooffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.brameto.laguyovieandnunooffline.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isDownloadTarget || cacheMap.isTracked(url)) {
                        // Both values default to 0 and are cast to int below, so sizes above
                        // Integer.MAX_VALUE wrap around; a total of 0 with progress 0 and
                        // determinate mode shows no progress bar.
                        long progress = intent.getLongExtra("com.brameto.laguyovieandnunooffline.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.brameto.laguyovieandnunooffline.extra.TOTAL_BYTES", 0);

                        String fileName = intent.getStringExtra("com.brameto.laguyovieandnunooffline.extra.TO_PATH");
                        if (fileName == null)
                            fileName = "";
                        else {
                            // Keeps only the file name: "/files/audio/track.mp3" becomes
                            // "track.mp3"; a backslash is searched only when no slash exists, and
                            // a name without separators stays whole.
                            int sepIndex = fileName.lastIndexOf('/');
                            if (sepIndex < 0)
                                sepIndex = fileName.lastIndexOf('\\');
                            if (sepIndex >= 0)
                                fileName = fileName.substring(sepIndex + 1);
                        }

                        Notification n = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // The same id as the foreground notification, so the ongoing notification
                        // is updated in place.
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            } else if ("com.brameto.laguyovieandnunooffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.brameto.laguyovieandnunooffline.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isDownloadTarget || cacheMap.isTracked(url))) {
                    // The status changes for any matching URL, but the count is released only for
                    // downloads counted here.
                    cacheMap.setStatus(url, CacheItem.CacheStatus.CANCELLED);

                    if ((isDownloadTarget || isDownloadPending(url))) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.brameto.laguyovieandnunooffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.brameto.laguyovieandnunooffline.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isDownloadTarget || cacheMap.isTracked(url)) {
                        cacheMap.setStatus(url, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.brameto.laguyovieandnunooffline.extra.ERROR_MESSAGE");
                        // A message present yields a file-specific ERROR; otherwise a general
                        // error without a file is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.brameto.laguyovieandnunooffline.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.brameto.laguyovieandnunooffline.extra.ERROR_MESSAGE", errorMessage);
                            broadcastIntent.putExtra("com.brameto.laguyovieandnunooffline.extra.FILE", url);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else
                            broadcastError();

                        if ((isDownloadTarget || isDownloadPending(url))) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Our status listener. Redispatches to bound activities using the local broadcast manager for more immediate application state consistency.
     */
    private AudioCacheControl.StatusListener statusListener = (key, status) -> {
        // Every status change counts as activity, so the next saveCurrent writes the map.
        lastActivityTime = System.currentTimeMillis();

        Intent intent = new Intent();
        intent.setAction("com.brameto.laguyovieandnunooffline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum constant name, alongside the key in FILE.
        intent.putExtra("com.brameto.laguyovieandnunooffline.extra.STATUS", status.name());
        intent.putExtra("com.brameto.laguyovieandnunooffline.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);

        // The optional listener is called after the broadcast has been sent and is skipped while
        // it is null.
        if (AudioCacheService.this.listener != null)
            listener.onStatusChanged(key, status);
    };
}
