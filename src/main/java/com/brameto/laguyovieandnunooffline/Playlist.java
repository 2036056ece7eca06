/*
 * Tracks live in items, and currentIndex points into it or is -1; setCurrentIndex and the copying
 * constructor turn any out-of-range index into -1. In shuffle mode next and previous walk
 * shuffleOrder, a permutation of item indices, and rebuild it whenever its length no longer
 * matches the items. Builder and PlaylistExpander assemble a new playlist, PlaylistFile turns one
 * into JSON and back, and the public constructor takes the loaded copy out of a PlaylistFile and
 * repairs its index and shuffle order. The volatile state fields let another thread cancel a load
 * or an expansion, which is checked between reads and between items.
 */
package com.brameto.laguyovieandnunooffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with the current track, the play and repeat modes and the player
 * state; saved as a JSON file by {@link PlaylistFile}.
 */
public class Playlist {

    /**
     * Stored in the JSON by name, so renaming a constant breaks loading of saved files.
     */
    public enum Type {AUTOMATIC}

    public enum PlayMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * Why the playlist moves on: a user's skip wraps around, the end of a track follows the
     * repeat mode, and an error skips the track even when it repeats.
     */
    public enum AdvanceReason {MANUAL, TRACK_ENDED, ERROR}

    public String id;
    public String title;
    public String description;
    public String sourceUrl;
    public String artworkUrl;
    public String updatedAt;
    public String ownerClassName;
    public Type type = Type.AUTOMATIC;
    public String folder;
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long timestamp;
    /**
     * -1 means no track is current.
     */
    public int currentIndex = -1;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Null until shuffled; when set by shuffle it holds each item index exactly once.
     */
    public List<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Package-private, used by Builder.build and PlaylistFile.load, which fill the fields
     * directly.
     */
    Playlist() {
    }

    /**
     * The item and shuffle lists are shared with the loaded playlist by plain assignment.
     */
    public Playlist(PlaylistFile file, Context context) {
        Playlist p = file.playlist;
        id = p.id;
        title = p.title;
        description = p.description;
        sourceUrl = p.sourceUrl;
        artworkUrl = p.artworkUrl;
        updatedAt = p.updatedAt;
        ownerClassName = p.ownerClassName;
        type = p.type;
        folder = p.folder;
        playMode = p.playMode;
        repeatMode = p.repeatMode;
        timestamp = p.timestamp;
        items = p.items;
        currentIndex = isValidIndex(p.currentIndex) ? p.currentIndex : -1;
        // A saved order of the wrong length is dropped; for example, 5 entries for 4 items gives
        // null, and shuffle mode then makes a new order below.
        shuffleOrder = p.shuffleOrder != null && p.shuffleOrder.size() == size() ? p.shuffleOrder : null;
        playerState = p.playerState;
        if (playMode == PlayMode.SHUFFLE && shuffleOrder == null) {
            shuffle();
        }
    }

    /**
     * Playlists kept in memory are built whole, so there is nothing left to check.
     */
    public static void validate() {
    }

    /**
     * True when the screen's track arrays name tracks that the playlist manager can expand.
     */
    public static boolean isExpandable(Context context) {
        // True as soon as the resource array has one entry.
        return context.getResources().getStringArray(R.array.Audio598419_track_files).length > 0;
    }

    public int size() {
        // Guards against a caller setting the public items field to null.
        return items == null ? 0 : items.size();
    }

    public boolean isSameAs(Playlist other) {
        // Playlists match on id alone, two null ids included, whatever their items.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // For example, setCurrentIndex(7) on 5 tracks leaves -1, not the last track.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * Returns null for any index outside 0 to size minus 1, including -1.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * Makes a new random order of all tracks.
     */
    public void shuffle() {
        // Each index from 0 to size minus 1 appears once; an empty playlist gets an empty order.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * The place of the current track in the play order (the shuffle order in shuffle mode).
     */
    private int orderPosition() {
        if (playMode == PlayMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            // Gives -1 when no track is current, so next starts at position 0 and previous wraps
            // to the last position.
            return shuffleOrder.indexOf(currentIndex);
        }
        return currentIndex;
    }

    private int trackAt(int position) {
        // Relies on orderPosition having just made shuffleOrder match the item count.
        return playMode == PlayMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    /**
     * Moves to the track after the current one and returns its index, or -1 (the index left as
     * it was) when the end of a track that does not repeat stops the playlist.
     */
    public int next(AdvanceReason reason) {
        int size = size();
        if (size == 0) {
            return -1;
        }
        // Only a natural end replays the same track; MANUAL and ERROR move on even in ONE_TRACK
        // mode.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int position = orderPosition() + 1;
        // Example with 3 tracks at position 2: MANUAL gives position 0; TRACK_ENDED or ERROR with
        // repeat OFF return -1 and keep the index; with ALL_TRACKS or ONE_TRACK an ERROR also
        // wraps to 0.
        if (position >= size) {
            if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return currentIndex;
    }

    /**
     * Moves to the track before the current one, wrapping to the last, and returns its index.
     */
    public int previous() {
        int size = size();
        if (size == 0) {
            return -1;
        }
        // Ignores the repeat mode and always wraps, so position 0 goes to size minus 1.
        int position = orderPosition() - 1;
        if (position < 0) {
            position = size - 1;
        }
        currentIndex = trackAt(position);
        return currentIndex;
    }

    public static class Builder {

        public enum State {BUILDING, BUILT, CANCELLED}

        public String id;
        public String title;
        public String description;
        public String sourceUrl;
        public String artworkUrl;
        public String updatedAt;
        public Type type = Type.AUTOMATIC;
        public String folder;
        public PlayMode playMode = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public List<AudioItem> items;
        public long timestamp;
        /**
         * Volatile so another thread can mark it CANCELLED; build() does not read it.
         */
        public volatile State state = State.BUILDING;

        public Builder(Context context) {
        }

        public Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            p.title = title;
            p.description = description;
            p.sourceUrl = sourceUrl;
            p.artworkUrl = artworkUrl;
            p.updatedAt = updatedAt;
            p.type = type;
            p.folder = folder;
            p.playMode = playMode;
            p.repeatMode = repeatMode;
            p.ownerClassName = ownerClassName;
            // A null list becomes an empty one; a given list is used as is, not copied.
            p.items = items != null ? items : new ArrayList<>();
            p.timestamp = timestamp;
            // Shuffling at build time makes the order match the items from the start.
            if (playMode == PlayMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }
    }

    /**
     * The playlist file: the playlist as JSON, with the time it was built.
     */
    public static class PlaylistFile {

        public enum FileState {LOADING, SAVING, CANCELLED, FAILED, DONE}

        /**
         * Null until load runs; write does not change it.
         */
        public volatile FileState state;
        public long timestamp;
        Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            // write saves this copied time, not the playlist's own field.
            this.timestamp = playlist.timestamp;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the named file from the app's files; a missing file throws FileNotFoundException
         * and one that is not a playlist an IOException.
         */
        public void load(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int n;
                // A cancel stops reading early and leaves the text incomplete for the parse below.
                while ((n = in.read(buffer)) > 0 && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                // Decoded as UTF-8, the same charset write uses.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist p = new Playlist();
                // Required keys use get methods, which throw JSONException when a key is missing;
                // optional ones use opt methods. org.json's put with a null value removes the key,
                // so null fields are absent from the file and come back null.
                p.id = json.getString("id");
                p.title = json.optString("title", null);
                p.description = json.optString("description", null);
                p.sourceUrl = json.optString("sourceUrl", null);
                p.artworkUrl = json.optString("artworkUrl", null);
                p.updatedAt = json.optString("updatedAt", null);
                p.ownerClassName = json.optString("ownerClassName", null);
                // valueOf throws IllegalArgumentException on an unknown name, which is caught
                // below.
                p.type = Type.valueOf(json.getString("type"));
                p.folder = json.optString("folder", null);
                p.playMode = PlayMode.valueOf(json.getString("playMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.timestamp = json.getLong("timestamp");
                // A file without currentIndex loads with no current track.
                p.currentIndex = json.optInt("currentIndex", -1);
                p.playerState = AudioService.State.valueOf(json.getString("playerState"));
                JSONArray items = json.getJSONArray("items");
                // A cancel here leaves a playlist holding only the items read so far, which is
                // still assigned below while the state stays CANCELLED.
                for (int i = 0; i < items.length() && !isCancelled(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.uri = o.getString("uri");
                    item.title = o.optString("title", null);
                    item.description = o.optString("description", null);
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.year = o.optString("year", null);
                    item.thumbnail = o.optString("thumbnail", null);
                    item.type = AudioItem.Type.valueOf(o.getString("type"));
                    p.items.add(item);
                }
                // The order is optional and not checked here; the copying constructor drops one of
                // the wrong length.
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    p.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        p.shuffleOrder.add(order.getInt(i));
                    }
                }
                playlist = p;
                timestamp = p.timestamp;
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            }
            // A cancelled load keeps its CANCELLED state rather than DONE.
            if (!isCancelled()) {
                state = FileState.DONE;
            }
        }

        /**
         * Writes the UTF-8 JSON bytes with no length prefix and does not close the stream, which
         * stays with the caller.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("sourceUrl", playlist.sourceUrl);
                json.put("artworkUrl", playlist.artworkUrl);
                json.put("updatedAt", playlist.updatedAt);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("type", playlist.type.name());
                json.put("folder", playlist.folder);
                json.put("playMode", playlist.playMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                // Saves the file's time, which load reads back into both the playlist and the
                // file.
                json.put("timestamp", timestamp);
                // Written as is, even when -1.
                json.put("currentIndex", playlist.currentIndex);
                json.put("playerState", playlist.playerState.name());
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("album", item.album);
                    o.put("artist", item.artist);
                    o.put("year", item.year);
                    o.put("thumbnail", item.thumbnail);
                    o.put("type", item.type.name());
                    items.put(o);
                }
                json.put("items", items);
                if (playlist.shuffleOrder != null) {
                    // The shuffle key is written only when an order exists, matching the optional
                    // read in load.
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist's items from the screen's track arrays.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {PENDING, RUNNING, DONE, CANCELLED}

        /**
         * Volatile so cancel() on another thread is seen by the loop in expand.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String description;
        public String sourceUrl;
        public String artworkUrl;
        public String updatedAt;
        /**
         * The Builder constructor's body is empty, so passing null has no effect.
         */
        private final Builder builder = new Builder(null);

        public PlaylistExpander(String id, String title) {
            builder.id = id;
            builder.title = title;
        }

        /**
         * Both states are set so that a holder of the builder also sees it cancelled.
         */
        public void cancel() {
            state = ExpanderState.CANCELLED;
            builder.state = Builder.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Makes an item of each entry, as the screen's own builder does, until cancelled; arrays
         * of unequal length give no items.
         */
        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel that came before expand keeps CANCELLED.
            if (!isCancelled()) {
                state = ExpanderState.RUNNING;
            }
            builder.description = description;
            builder.sourceUrl = sourceUrl;
            builder.artworkUrl = artworkUrl;
            builder.updatedAt = updatedAt;
            builder.type = Type.AUTOMATIC;
            // Each call starts a new list, replacing the items of an earlier call.
            builder.items = new ArrayList<>();
            // Unequal lengths skip the loop, so the builder has no items yet is still marked BUILT
            // below.
            if (files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.uri = files[i];
                    itemBuilder.title = titles[i];
                    itemBuilder.description = descriptions[i];
                    // An unknown type name throws IllegalArgumentException out of expand.
                    itemBuilder.type = AudioItem.Type.valueOf(types[i]);
                    builder.items.add(itemBuilder.build());
                }
            }
            builder.timestamp = System.currentTimeMillis();
            // A cancelled expansion returns the builder with a partial list and leaves both states
            // CANCELLED.
            if (!isCancelled()) {
                state = ExpanderState.DONE;
                builder.state = Builder.State.BUILT;
            }
            return builder;
        }
    }
}
