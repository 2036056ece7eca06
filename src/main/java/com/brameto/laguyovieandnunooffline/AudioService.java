/*
 * Each track gets a new MediaPlayer that is prepared asynchronously; onPrepared, onCompletion and
 * onError act only for the current player, so callbacks from a released one are ignored. A PLAY
 * for a playlist the service does not hold is parked in pendingPlaylistId and answered when the
 * playlist manager hands the loaded playlist to adopt, which reaches the service through the
 * static instance on the main thread. The service mirrors its state into the playlist's
 * playerState and broadcasts TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, STATE_CHANGED,
 * POSITION_CHANGED and ERROR locally.
 */
package com.brameto.laguyovieandnunooffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;

/**
 * Plays the tracks of one playlist with a MediaPlayer: bundled files from the assets, remote files
 * from their offline copy or streamed, live streams streamed. Commands arrive as intents; state
 * changes leave as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {Preparing, Playing, Paused, Stopped}

    private static final String TAG = "AudioService";
    private static final String PREFIX = "com.brameto.laguyovieandnunooffline.";
    private static final String ACTION = PREFIX + "audio.action.";
    private static final String BROADCAST = PREFIX + "broadcast.";
    private static final String EXTRA = PREFIX + "extra.";
    /**
     * Name of the cache file whose registered map lists offline copies; AudioListAdapter uses the
     * same name.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The running service, for the playlist manager's static calls; touched on the main thread. */
    private static AudioService instance;

    /** Consecutive tracks that could not be played; at the playlist's size it stops skipping. */
    public int errorCount;

    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    /**
     * True from onPrepared until the player is released; position, duration and seeking use the
     * player only while it is true.
     */
    private boolean prepared;
    /**
     * True when the current source is the item's URI rather than an asset or an offline file.
     */
    private boolean streaming;
    /**
     * Decides whether onPrepared starts playback or leaves the track Paused; pause clears it and
     * play commands set it.
     */
    private boolean playWhenReady;
    private AudioItem currentItem;
    /**
     * -1 before any track; compared with a new index to decide whether TRACK_CHANGED is sent.
     */
    private int currentIndex = -1;
    /** A PLAY that waits for the playlist manager to load the playlist with this id. */
    private String pendingPlaylistId;
    /**
     * -1 means no index was asked for, which resolveIndex turns into the current or first track.
     */
    private int pendingIndex = -1;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // onDestroy clears this only while it still points at this service.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        // The action is the argument of equals, so a null action matches nothing.
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            // A null playlist passes -1, which skip ignores.
            skip(playlist == null ? -1 : playlist.previous());
        } else if (getNextAction().equals(action)) {
            skip(playlist == null ? -1 : playlist.next(Playlist.AdvanceReason.MANUAL));
        }
        // START (and anything else) only brings the service up.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        // The playlist's playerState is set directly below, without the STATE_CHANGED broadcast
        // that setState would send.
        state = State.Stopped;
        if (playlist != null) {
            playlist.playerState = state;
        }
        super.onDestroy();
    }

    // ---- the playlist manager's calls (from its worker thread) ----

    public static void onPlaylistLoaded(Playlist loaded) {
        adopt(loaded);
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        adopt(expanded);
    }

    /**
     * Runs on the playlist manager's worker thread and posts to the main looper, so the service's
     * fields are changed on the main thread. With no running service, or a playlist that is not
     * the pending one, nothing happens.
     */
    private static void adopt(final Playlist p) {
        if (p == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(p.id)) {
                    // For example, a PLAY for id "b" while "a" is held parks "b"; the first adopt
                    // of "b" clears the pending fields before playing, so a second adopt of "b"
                    // does nothing.
                    int index = service.pendingIndex;
                    service.pendingPlaylistId = null;
                    service.pendingIndex = -1;
                    service.setPlaylist(p);
                    service.playWhenReady = true;
                    // resolveIndex runs after setPlaylist, so an out-of-range index falls back
                    // within the new playlist.
                    service.playIndex(service.resolveIndex(index));
                }
            }
        });
    }

    // ---- commands ----

    private void onPlay(Intent intent) {
        // -1 when absent; resolved later to the current or first track.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            // Not the held playlist: have the playlist manager load it and play once it arrives.
            pendingPlaylistId = id;
            pendingIndex = index;
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Without a load intent the request waits until the playlist arrives some other way,
            // or until STOP or a PLAY that is not parked clears it.
            if (load != null) {
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    Log.w(TAG, "playlist load intent cancelled", e);
                }
            }
            return;
        }
        pendingPlaylistId = null;
        playWhenReady = true;
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        index = resolveIndex(index);
        if (player != null && index == currentIndex
                && AudioItem.sameTrack(currentItem, playlist.getItem(index))) {
            // That track is loaded: a paused one resumes, a playing or preparing one goes on.
            if (state == State.Paused && prepared) {
                player.start();
                setState(State.Playing);
            }
            // A track still preparing after a pause now starts once prepared, since playWhenReady
            // was set true above.
            return;
        }
        playIndex(index);
    }

    private int resolveIndex(int index) {
        if (playlist == null || playlist.isValidIndex(index)) {
            return index;
        }
        // For example, index -1 with current index 3 of five tracks gives 3; with no valid current
        // index it gives 0; a null playlist keeps the index as given.
        return playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
    }

    private void pause() {
        // Cleared even before the player is ready, so a track still preparing ends up Paused in
        // onPrepared.
        playWhenReady = false;
        if (state == State.Playing && player != null) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        // Drops any pending PLAY, so a playlist arriving later does not start playback after STOP.
        pendingPlaylistId = null;
        releasePlayer();
        setState(State.Stopped);
    }

    /** Prev/next: plays the new track unless stopped, when only the selection moves. */
    private void skip(int index) {
        if (index < 0) {
            return;
        }
        if (state == State.Stopped) {
            // currentIndex and currentItem are left as they were, so a later PLAY still compares
            // against the last played track.
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            broadcastState();
        } else {
            playWhenReady = true;
            playIndex(index);
        }
    }

    // ---- playback ----

    private void playIndex(int index) {
        // Releasing first also clears prepared and streaming, so the getters report nothing for
        // the old track while the new one prepares.
        releasePlayer();
        AudioItem item = playlist == null ? null : playlist.getItem(index);
        if (item == null) {
            setState(State.Stopped);
            return;
        }
        playlist.setCurrentIndex(index);
        // TRACK_CHANGED goes out only for a new index or a different URI, e.g. restarting the same
        // track does not send it; the now-playing text is sent every time.
        boolean changed = index != currentIndex || !AudioItem.sameTrack(item, currentItem);
        currentIndex = index;
        currentItem = item;
        if (changed) {
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        }
        Intent text = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(text);
        setState(State.Preparing);
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(player, item);
            // Returns at once; onPrepared or onError follows later on the main looper, where the
            // player was created.
            player.prepareAsync();
        } catch (Exception e) {
            Log.w(TAG, "cannot play " + item.uri, e);
            onTrackError();
        }
    }

    private void setDataSource(MediaPlayer mp, AudioItem item) throws Exception {
        streaming = false;
        if (item.isAsset()) {
            String folder = playlist.folder;
            // Asset paths are relative to the playlist's folder, e.g. folder "audio" and uri
            // "a.mp3" open "audio/a.mp3".
            String path = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
            AssetFileDescriptor fd = getAssets().openFd(path);
            try {
                mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                closeQuietly(fd);
            }
            return;
        }
        // Remote files play from their offline copy only when the map marks them cached and the
        // file still exists; otherwise, and for live streams, the URI is streamed.
        if (!item.type.isLiveStream()) {
            AudioCacheMap map = AudioCacheService.getMap(CACHE_FILE);
            String path = map != null && map.isCached(item.uri) ? map.getPath(item.uri) : null;
            if (path != null && new File(path).exists()) {
                mp.setDataSource(path);
                return;
            }
        }
        streaming = true;
        mp.setDataSource(item.uri);
    }

    /** The player keeps its own copy of the descriptor; a failed close must not stop playback. */
    private static void closeQuietly(AssetFileDescriptor fd) {
        try {
            fd.close();
        } catch (Exception e) {
            Log.w(TAG, "cannot close asset descriptor", e);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        prepared = true;
        // A successful prepare ends the run of failures counted by onTrackError.
        errorCount = 0;
        if (playWhenReady) {
            mp.start();
            setState(State.Playing);
        } else {
            setState(State.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        int next = playlist == null ? -1 : playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        // No next track, or no playlist, stops playback.
        if (next < 0) {
            stop();
        } else {
            playWhenReady = true;
            playIndex(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            Log.w(TAG, "player error " + what + "/" + extra);
            onTrackError();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Skips to the next track while fewer tracks than the playlist holds have failed in a row,
     * else stops; the error is told after the stop so the message is what stays on screen.
     */
    private void onTrackError() {
        errorCount++;
        Intent error = new Intent(BROADCAST + "ERROR");
        error.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_error_cannot_play,
                getNowPlayingText()));
        int next = -1;
        // For example, with three tracks the first two failures in a row move on, and the third
        // stops because errorCount 3 is not below 3.
        if (playlist != null && errorCount < playlist.size()) {
            next = playlist.next(Playlist.AdvanceReason.ERROR);
        }
        if (next < 0) {
            stop();
            broadcast(error);
        } else {
            broadcast(error);
            playIndex(next);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
    }

    private void setState(State newState) {
        if (playlist != null) {
            // playerState is written on every call, even with no change, while STATE_CHANGED goes
            // out only on a real change.
            playlist.playerState = newState;
        }
        if (state != newState) {
            state = newState;
            broadcastState();
        }
    }

    private void broadcastState() {
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    // ---- members the screen calls ----

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Leaves the player and currentIndex alone; a later PLAY at that index restarts the track
        // unless the player is live and sameTrack finds the same URI there.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public int getCurrentPosition() {
        // -1 while no player is prepared, e.g. during Preparing or after STOP.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title
                : currentItem.uri;
    }

    public void seekTo(int position) {
        // Ignored until prepared; the broadcast carries the requested position.
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist this reports OFF, and setRepeatMode does nothing.
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlayMode getPlayMode() {
        return playlist == null ? Playlist.PlayMode.SEQUENTIAL : playlist.playMode;
    }
}
