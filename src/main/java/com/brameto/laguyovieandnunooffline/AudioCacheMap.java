package com.brameto.laguyovieandnunooffline;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one audio cache file, by track URL. Written and read by the cache services'
 * helpers; safe to use from their worker threads.
 */
public class AudioCacheMap {

    /** Told whether deleting the offline copy of a key worked. */
    public interface DeleteCallback {
        void onDeleted(String key, String filepath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The first int of the file; read rejects any other value.
     */
    private static final int FILE_VERSION = 1;

    /**
     * ConcurrentHashMap takes no null key, hence the isKey check before every lookup.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public volatile AudioCacheControl.StatusListener statusListener;

    /** The owner's delete callback, handed on with the map; the map itself deletes no file. */
    public volatile DeleteCallback deleteCallback;

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Null and "" are never keys.
     */
    private static boolean isKey(String key) {
        return key != null && key.length() > 0;
    }

    private CacheItem entry(String key) {
        // computeIfAbsent creates at most one entry per key, even when threads race.
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    /** Sets the stored playback position of a tracked key. */
    public void setProgress(String key, int progress) {
        // This creates no entry, so the progress of an untracked key is dropped.
        CacheItem item = isKey(key) ? items.get(key) : null;
        if (item != null) {
            item.progress = progress;
        }
    }

    /** Sets the status of the key (tracking it) and tells the status listener of a change. */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        if (!isKey(key) || status == null) {
            return;
        }
        CacheItem item = entry(key);
        // Setting the same status again notifies no one.
        if (item.status != status) {
            item.status = status;
            // The listener is read once, so one that is cleared meanwhile is not called on null.
            AudioCacheControl.StatusListener listener = statusListener;
            if (listener != null) {
                // Called on the setter's thread, for example a service worker.
                listener.onStatusChanged(key, status);
            }
        }
    }

    public CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public void setCached(String key, boolean cached) {
        if (isKey(key)) {
            entry(key).cached = cached;
        }
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    /** The entry of the key, or a new empty one when the key is not tracked. */
    public CacheItem getItem(String key) {
        CacheItem item = isKey(key) ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public boolean isTracked(String key) {
        return isKey(key) && items.containsKey(key);
    }

    public void setPath(String key, String path) {
        if (isKey(key)) {
            // A null path is stored as "", since write cannot write a null string.
            entry(key).fileName = path != null ? path : "";
        }
    }

    /**
     * The offline copy's path of a tracked key. An entry's fileName (already a full path) is
     * given back as it is, so both a key and a fileName find the file; otherwise "".
     */
    public String getPath(String key) {
        if (!isKey(key)) {
            return "";
        }
        CacheItem item = items.get(key);
        if (item != null) {
            return item.fileName;
        }
        return new File(key).isAbsolute() ? key : "";
    }

    /**
     * The directory of the offline copies: audio_cache in the app's external files directory,
     * which is found without a Context.
     */
    public String getDirectory() {
        // Built by hand from the package name, so it must change with it.
        File files = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.brameto.laguyovieandnunooffline/files");
        return new File(files, "audio_cache").getPath();
    }

    /** A path in the cache directory named after the URL's last segment, kept apart by a hash. */
    public String makePath(String key) {
        // The query and fragment are cut first so they never end up in the name.
        String path = key.replaceAll("[?#].*", "");
        String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hash prints as 8 hex digits, negative ones included (-1 gives "ffffffff"), so the
        // same file name from two URLs stays apart.
        return new File(getDirectory(), String.format("%08x_%s", key.hashCode(), name)).getPath();
    }

    /**
     * Adds the other map's entries. Where both have a key the other's entry wins, unless only
     * this one has an offline copy.
     */
    public void merge(AudioCacheMap other) {
        // Merging a map into itself would change nothing.
        if (other == null || other == this) {
            return;
        }
        for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
            CacheItem mine = items.get(e.getKey());
            // For example, if this one is cached and the other is not, this entry is kept. If both
            // are cached, the other's wins.
            if (mine == null || !mine.cached || e.getValue().cached) {
                // The other map's entry object itself is put in, so both maps then share it.
                items.put(e.getKey(), e.getValue());
            }
        }
    }

    void write(DataOutputStream out) throws IOException {
        // A snapshot, so the count written equals the number of entries that follow, even while
        // other threads change the map.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        // Layout: version, count, then per entry the key, cached, status name, fileName and
        // progress. read must follow the same order.
        out.writeInt(FILE_VERSION);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> e : snapshot.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeBoolean(item.cached);
            // status and fileName must not be null, and each string written must fit 65535 encoded
            // bytes, or writing throws.
            out.writeUTF(item.status.name());
            out.writeUTF(item.fileName);
            out.writeInt(item.progress);
        }
    }

    void read(DataInputStream in) throws IOException {
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Not an audio cache file");
        }
        // A count of zero or less reads no entries.
        for (int n = in.readInt(); n > 0; n--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.cached = in.readBoolean();
            try {
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // An unknown status name rejects the whole file, like a wrong version does.
                throw new IOException("Not an audio cache file", e);
            }
            item.fileName = in.readUTF();
            item.progress = in.readInt();
            // Read entries are added to those already held; the same key is replaced.
            items.put(key, item);
        }
    }
}
