/*
 * Drives an audio playlist screen. It gets the track list in one of two ways: it builds it from
 * four resource arrays, or it has a playlist manager service load or expand it. It shows the list
 * in a RecyclerView and hands it to a bound playback service, which it controls by sending
 * intents. The transport buttons, seek bar, title and shuffle and repeat icons follow that service
 * through the bound connection, a once-per-second poll and local broadcasts. A second bound cache
 * service and a background sync task keep each row's download state in line with storage and
 * playback. activePlaylist, audioService and cacheService are the shared state: onStart binds both
 * services and registers the receivers, onStop saves the playlist, unbinds and unregisters, and
 * most handlers null-check because either service may not be connected yet.
 */
package com.brameto.laguyovieandnunooffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Receives clicks from the transport buttons, plus row clicks and context-menu creation from the
 * list adapter, which reports each by row position.
 */
public class Audio598419 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * for the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean enabled = true;
    /**
     * Re-read from the podcast preferences on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo, and the share actions pass it
     * when looking up the app name.
     */
    int themeId = -1;
    /**
     * Set by onToolbarSwatchReady and used there as the background of the music controls bar.
     */
    private int swatchColor;

    /**
     * Created on first use by showToast and then reused, so a new message replaces the text of the
     * same toast instead of creating another one.
     */
    private Toast toast = null;

    /**
     * Tint for active controls; applyThemeColor overwrites this starting value from the toolbar
     * text color or the theme.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons while their mode is off; applyThemeColor derives it
     * from accentColor.
     */
    private int inactiveColor = -536870913;

    /**
     * Set when the audio connection comes up. Only onDestroy clears it, so it can still point at
     * the service after onStop has unbound.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, so onStart does not issue a second bind while the first
     * connection is still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * Non-null only while registered; onStart creates and registers it once and onStop unregisters
     * it and nulls it.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on; the ringtone entry also needs a telephony-capable device.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of showing it as an action.
     */
    private boolean showShareAction = true;

    private SetRingtoneReceiver ringtoneReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list currently shown. When the service already holds an equivalent playlist, that
     * instance replaces this one, so both sides move the same current index.
     */
    private Playlist activePlaylist;

    /**
     * Created with the activity, so runnables posted from metadata callbacks run on the activity's
     * main looper.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Visibility the blinker applies on its next tick; it flips after each tick, so the time label
     * alternates between shown and hidden.
     */
    private boolean blinkOn = false;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Asks for track 0 to start once both the playlist and the service are available;
     * onServiceConnected and refreshList clear it after acting on it.
     */
    private boolean playFirstPending;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It takes
     * precedence over playFirstPending and is reset to -1 once used, so it plays at most once.
     */
    private int autoPlayIndex = -1;
    /**
     * The track info layout inflated by onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The row whose metadata is being fetched. It is saved in the bundle, so after recreation
     * onCreate treats the dialog as being restored.
     */
    AudioItem pendingInfoItem;
    /**
     * The running metadata task; cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    MetadataTask infoTask;
    /**
     * The track info fields are filled by fillTrackInfo, shown by onPrepareDialog, and saved and
     * restored through the bundle so the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * isNewPage compares an item's uri against this value, and a live-stream fetch starts only
     * when they differ; it is kept across recreation.
     */
    volatile String lastBadHtml;

    /**
     * Name of the shared preference file that holds the shuffle and repeat modes as enum names, so
     * every instance of this activity sees the same modes.
     */
    private static final String PREFS_NAME = "com.brameto.laguyovieandnunooffline.AudioActivity";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    /**
     * The refresh menu item whose action view is expanded as a progress indicator while the
     * playlist expands; it is null when the menu has no refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before the options menu existed, so onCreateOptionsMenu
     * can start it; it is saved in the bundle.
     */
    private boolean startProgressWhenReady;

    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by the cache connection; most cache actions fall back to sending intents to
     * AudioCacheService when this is null.
     */
    private AudioCacheService cacheService;
    private Audio598419.CacheSyncTask cacheSyncTask;
    private AudioCacheControl cacheControl;
    private boolean cacheBound;

    /**
     * True when the playlist comes from the playlist manager's JSON file rather than from resource
     * arrays held in memory; it controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefresh;

    /**
     * True while the track info dialog is on screen; both of its dismiss paths clear it, and it is
     * saved so the dialog returns after recreation.
     */
    boolean showingTrackInfo;

    String pendingPath;
    long itemId;
    String artist;
    String album;
    String genre;
    String extra;
    String thumbnail;
    boolean loaded;

    /**
     * Used both as the analytics event category and as the activity type reported for analytics.
     */
    private static final String CATEGORY_AUDIO = "Audio";

    /**
     * Bundle keys for the state saved in onSaveInstanceState and read back in onCreate; each must
     * match on both sides.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Result code for the system write-settings screen. It is kept apart from codes 1 to 3, which
     * onRequestPermissionsResult reads as sound types.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Dialog ids for showDialog; onCreateDialog builds each dialog once and onPrepareDialog
     * refreshes it on every show.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * The sound request being worked through the write-settings and storage-permission steps: a
     * menu group from 1 to 3 and the row index. Both are -1 when nothing is pending.
     */
    private int pendingRequest = -1;
    private int pendingIndex = -1;

    /**
     * The view fields are looked up lazily with findViewById; onStop drops titleView and seekBar
     * so they are found again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text given to setTrackTitle, even when no view was found. It is saved in the bundle and
     * compared with the no_track string to decide whether a title should be replaced or cleared.
     */
    private String statusText;

    /**
     * Connection to the playback service; binding happens in onStart and again in playTrack when
     * the service is not bound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service in serviceRef; the checks below allow audioService to
            // end up null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Refreshes the controls first so the seek bar, buttons and title reflect the service
            // as soon as it is reachable.
            updateControlsState();
            // Resumes blinking of the time label when the service is paused on this same playlist.
            if ((audioService != null) && isPlayingActivePlaylist() &&
                    (audioService.getState() == AudioService.State.Paused)) {
                startBlink();
            }
            // The service's playlist is adopted when it is non-empty and isSameAs the active one.
            // It is replaced by ours when it is missing or empty. A different non-empty service
            // playlist is left alone, and activePlaylist stays as it is.
            if (activePlaylist != null && audioService != null) {
                Playlist sp = audioService.getPlaylist();
                if ((sp != null) && (sp.size() != 0)) {
                    if (activePlaylist.isSameAs(sp)) {
                        // Shares the service's instance so the list and the player read the same
                        // current index; the adapter is switched to it below.
                        activePlaylist = sp;
                        audioService.errorCount = 0;
                        // Resets the service's error count and turns play-when-ready off before
                        // any play request below.
                        audioService.setPlayWhenReady(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sp);
                        }
                    }
                } else {
                    audioService.setPlaylist(activePlaylist);
                    audioService.errorCount = 0;
                    audioService.setPlayWhenReady(false);
                }
                // Pending starts wait for the connection because playTrack needs audioService;
                // both markers are cleared so each start happens once.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // Icons are refreshed last, from the stored preference modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. Once connected it points the service at the shared cache
     * file, merges any per-activity cache file, and starts the sync task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            cacheService = (AudioCacheService) sb.serviceRef.get();
            cacheBound = true;
            // Makes "audio_cache.dat" the current cache. When a map is loaded under another name,
            // that map is registered and saved under its own name before switching. With no
            // current file the switch passes true; in the other two cases it passes false.
            String filename = "audio_cache.dat";
            if (filename.length() > 0) {
                if (cacheService.cacheMap != null) {
                    if (!filename.equals(cacheService.currentFile)) {
                        if ((cacheService.currentFile == null) ||
                                (cacheService.currentFile.length() <= 0)) {
                            cacheService.setCurrentCache(filename, true);
                        } else {
                            AudioCacheService.registerMap(cacheService.currentFile, cacheService.cacheMap);
                            cacheService.saveCache(cacheService.currentFile);
                            cacheService.setCurrentCache(filename, false);
                        }
                    }
                } else {
                    cacheService.setCurrentCache(filename, false);
                }
            }
            // A per-activity cache file that exists and is not the current one goes to
            // AudioCacheLoader with the merge-and-delete flag, to be folded into the current
            // cache.
            filename = "Audio598419_cache.dat";
            if (filename.length() > 0 && !AudioCacheService.isNotFound(cacheService, filename)
                    && !filename.equals(cacheService.currentFile)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.brameto.laguyovieandnunooffline.extra.FILENAME", filename);
                intent.putExtra("com.brameto.laguyovieandnunooffline.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // The sync task is started here because it needs cacheService. Its activity field must
            // be set before execute, since doInBackground reads it at once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio598419.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheControl = null;
        }
    };

    // Toggles the current time label while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public final void run() {
            // Skips the tick when the label has not been found yet; blinkOn then does not flip.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once per second while it is playing. It reposts itself only while
     * isPlaying is true, so it stops on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    // -1 means the service has no position; the label then shows 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Dispatches by view id: play, pause and stop send the matching action intent to the service,
     * prev and next step the track, and the shuffle and repeat icons change modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play always hands activePlaylist to the service first, so pressing play
                    // switches the service to this list even if it was playing another one.
                    audioService.setPlaylist(activePlaylist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.brameto.laguyovieandnunooffline.extra.TRACK_INDEX",
                            activePlaylist != null ? activePlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.brameto.laguyovieandnunooffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    // Each play from this screen is logged as a "Play" event in the audio
                    // category.
                    Analytics.logEvent(CATEGORY_AUDIO, "Play", "Audio598419");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is playing this playlist, the service moves the track.
                // Otherwise only the list's current index moves and the list is redrawn, without
                // starting playback. Without a playlist, a toast is shown.
                if (isPlayingActivePlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (activePlaylist != null) {
                    activePlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingActivePlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (activePlaylist != null) {
                    activePlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The current mode is read from the stored preference rather than from the
                // playlist, so the toggle follows what was last saved.
                if (getShuffleMode() == Playlist.PlayMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(CATEGORY_AUDIO, "Play", "Audio598419");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
        // info) and the item id encodes the row, which onContextItemSelected reads back. Invalid
        // rows get no menu entries.
        if (activePlaylist != null && activePlaylist.isValidIndex(position)) {
            AudioItem item = activePlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; a missing item gets the
                // generic header instead.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires isCellular, so devices without telephony do not
            // show it.
            if (ringtoneEnabled && isCellular()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio598419_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return CATEGORY_AUDIO;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Decided by the shared checker using the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens are listed in the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Returning from the write-settings screen: if writing is now allowed and a request is
        // pending, the flow continues to the storage-permission step. Otherwise the pending
        // request is dropped. Every result is also passed to the superclass.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequest != -1 && pendingIndex != -1) {
                        setSoundWithPermission(pendingRequest, pendingIndex);
                    }
                } else {
                    pendingRequest = -1;
                    pendingIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Empty body; the superclass version is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the bar color unchanged; the text color is still applied, and
        // applyThemeColor treats -1 as a request to use the theme.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant; back or an
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * First step of setting a sound when the app cannot write system settings. It stores the
     * request and offers the system screen for this package. The result comes back in
     * onActivityResult under REQUEST_WRITE_SETTINGS; declining or cancelling clears the pending
     * request.
     */
    private void requestWriteSettings(final int requestCode, final int index) {
        pendingRequest = requestCode;
        pendingIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.brameto.laguyovieandnunooffline"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequest = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequest = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Second step: needs the external-storage write permission before setting a sound. The request
     * code 1, 2 or 3 doubles as the permission request code, so onRequestPermissionsResult knows
     * which sound type was asked for. The pending fields are stored first because the index must
     * survive the permission prompt.
     */
    private void setSoundWithPermission(int requestCode, int index) {
        pendingRequest = requestCode;
        pendingIndex = index;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the request is made only after the user
            // confirms the dialog; otherwise the permission is requested straight away. Either way
            // the result arrives later, so the method returns here.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequest holds the same code stored at the top of this
                                // method.
                                ActivityCompat.requestPermissions(Audio598419.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingIndex = -1;
                                break;

                        }
                    }
                },
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingIndex = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return;
            }
        }
        // Request codes 1, 2 and 3 map to the ringtone, notification and alarm sound types:
        // requests are numbered by menu group, while setSoundForItem and getSoundTypeName take
        // RingtoneManager's types.
        switch (requestCode) {
            case 1:
                setSoundForItem(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSoundForItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSoundForItem(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Reached only when the permission was already granted, so the request is complete and the
        // pending state is cleared.
        pendingRequest = -1;
        pendingIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 map to the ringtone, notification and alarm types, as in
        // setSoundWithPermission; other codes go to the superclass.
        switch (requestCode) {
            case 1:
                // A denial or an empty result leaves the sound unset; the row comes from
                // pendingIndex because the callback carries no position.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundForItem(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundForItem(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundForItem(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, including the ones handed to the superclass.
        pendingRequest = -1;
        pendingIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the playlist from its JSON file with the given
     * maximum age in milliseconds. The outcome arrives through PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.brameto.laguyovieandnunooffline.Audio598419.PlaylistManager.action.LOAD",
                null, this, Audio598419_PlaylistManager.class);
        intent.putExtra("com.brameto.laguyovieandnunooffline.PlaylistManager.extra.FILENAME",
                "Audio598419_playlist.json");
        intent.putExtra("com.brameto.laguyovieandnunooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track info fields; station details are built only for a live stream's non-empty
     * metadata result, and the artist, album and year fields are always blanked.
     */
    private void fillTrackInfo(AudioItem item, TrackResult metadata) {
        String stationInfo;
        // TrackResult.empty() is compared by identity, so only that shared empty instance skips
        // the song title; only a live stream gets the station block.
        if (metadata != null && metadata != TrackResult.empty()) {
            // The platform line separator joins the item title to the song title; for example,
            // item "Radio X" with song "Tune" gives "Radio X", a blank line, then "Tune".
            String s = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + s + s + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            if (!item.type.isLiveStream()) {
                stationInfo = "";
            } else {
                StringBuilder sb = new StringBuilder();
                // A non-zero serverStatus reads as online and zero as offline; listener counts,
                // peak, maximum and bitrate follow on separate lines.
                sb.append(getString(metadata.serverStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline))
                    .append(s)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners))
                    .append(s)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(s)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(s)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate));
                stationInfo = sb.toString();
            }
        } else {
            trackInfoTitle = item.title;
            stationInfo = "";
        }
        trackInfoShoutcast = stationInfo;
        // Because these are blanked, onPrepareDialog hides the artist, album and year sections
        // every time this method runs.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Callback target of the metadata tasks. The task and item references are dropped at once, and
     * the dialog work is posted to the activity's handler, where it swaps the progress dialog for
     * the info dialog scrolled to the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewPage(item.uri);
                }
            });
        }
    }

    /**
     * Static entry points that let other classes reach this activity's private methods for a given
     * instance.
     */
    static void handleTrackResult(Audio598419 activity, AudioItem item, TrackResult result) {
        activity.showTrackInfo(item, result);
    }

    static void clearTrackInfo(Audio598419 activity) {
        activity.fillTrackInfo(AudioItem.empty(), null);
    }

    static void updateDisplay(Audio598419 activity) {
        activity.updateControlsState();
    }

    static void prepareForPlayback(Audio598419 activity) {
        activity.resetProgress();
    }

    /**
     * Needs mounted external storage and a valid row. Live streams and, on devices without
     * telephony, ringtones are refused with a toast. Otherwise SetRingtoneService gets the item,
     * the playlist folder and the RingtoneManager type. Its result broadcasts reach
     * SetRingtoneReceiver.
     */
    private void setSoundForItem(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item;
            if (activePlaylist != null) {
                item = null;
                if (activePlaylist.isValidIndex(index)) {
                    item = activePlaylist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getSoundTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    } else if (!isCellular() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.brameto.laguyovieandnunooffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.brameto.laguyovieandnunooffline.SetRingtoneService.AUDIO_FOLDER",
                                activePlaylist.folder);
                        intent.putExtra("com.brameto.laguyovieandnunooffline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts in setSoundForItem.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Only the ringtone, notification and alarm types are valid; any other value
                // throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * A defaultColor of -1 takes the accent from the toolbar theme's text color; if the theme
     * attribute is missing, accentColor keeps its previous value. The inactive color is the
     * theme's secondary text color derived from the accent, or the accent itself when there is no
     * toolbar theme.
     */
    private void applyThemeColor(int defaultColor) {
        if (defaultColor == -1) {
            int themeRes = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                accentColor = defaultColor;
            }
        } else {
            accentColor = defaultColor;
        }
        inactiveColor = accentColor;
        // Play, pause, prev, next and both time and title labels take the accent; the shuffle and
        // repeat icons start with the inactive tint until updateModeIcons sets their real state.
        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    accentColor);
        }
        ImageView playImg = findViewById(R.id.play);
        if (playImg != null) {
            playImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImg = findViewById(R.id.pause);
        if (pauseImg != null) {
            pauseImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        ImageView prevImg = findViewById(R.id.prev);
        if (prevImg != null) {
            prevImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImg = findViewById(R.id.next);
        if (nextImg != null) {
            nextImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImg = findViewById(R.id.indicator_shuffle);
        if (shuffleImg != null) {
            shuffleImg.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImg = findViewById(R.id.indicator_repeat);
        if (repeatImg != null) {
            repeatImg.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(accentColor);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent. SEQUENTIAL and any other
     * value reset the drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.PlayMode playlistMode) {
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int iconColor;
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    iconColor = inactiveColor;
                    shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    iconColor = accentColor;
                    shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies the mode to the active playlist and to the service's playlist. When shuffling, the
     * service copies the active shuffle order if its item count matches or it has no items, so
     * both play the same order; otherwise it shuffles on its own. The mode is committed to
     * preferences synchronously and a non-empty message is toasted.
     */
    private void setPlaylistMode(Playlist.PlayMode playlistMode, String message) {
        Playlist playlist;
        if (activePlaylist != null) {
            // When activePlaylist and the service's playlist are the same object, it is shuffled
            // here and then receives a copy of its own order below.
            activePlaylist.playMode = playlistMode;
            if (playlistMode == Playlist.PlayMode.SHUFFLE) {
                activePlaylist.shuffle();
            }
        }
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        } else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.playMode = playlistMode;
            if (playlistMode == Playlist.PlayMode.SHUFFLE) {
                boolean shuffled = false;
                if ((activePlaylist != null) && (activePlaylist.shuffleOrder != null)) {
                    if ((playlist.items == null) || (playlist.items.size() == 0) ||
                            (activePlaylist.shuffleOrder.size() == playlist.items.size())) {
                        playlist.shuffleOrder = new ArrayList<>(activePlaylist.shuffleOrder);
                        shuffled = true;
                    }
                }
                if (!shuffled) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIcon(playlistMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, playlistMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; OFF and any unknown value use the plain drawable
     * with the inactive tint; both repeating modes use the accent.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            Resources res = getResources();
            int iconColor;
            switch (mode) {
                case OFF:
                    repeatImage.setImageDrawable(res.getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    iconColor = inactiveColor;
                    repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(res.getDrawable(R.drawable
                            .ic_repeat_one_black_24dp));
                    iconColor = accentColor;
                    repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(res.getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    iconColor = ThemeUtils.getColor(this, R.attr.colorPrimary);
                    repeatImage.setColorFilter(iconColor);
                    iconColor = accentColor;
                    repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(res.getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Updates the service and the active playlist, refreshes the icon, commits the mode name to
     * preferences, and toasts a non-empty message; menu callers pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (activePlaylist != null) {
            activePlaylist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service resolves for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    // Hands the playlist to the service, carrying over the service's current track where possible.
    private void syncServicePlaylist(Playlist playlist) {
        // Playlists are compared field by field unless they are the same object; the service's
        // playlist is treated as unchanged only when every listed field matches.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                Playlist current = activePlaylist;
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.type, current.type)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.playMode, current.playMode)
                                || !ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.currentIndex, current.currentIndex)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // A changed playlist that is not isSameAs the service's one is not handed over
                    // at all; the early return also skips setPlaylist below.
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // Finds where the service's current track sits in the new list. The service's
                    // own index is kept when its item is the same track as the one playing.
                    // Otherwise the search tries equals, then a case-insensitive uri match, and
                    // uses -1 when both fail.
                    int index = servicePlaylist.getCurrentIndex();
                    found: {
                        if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index),
                                audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                byItem: {
                                    if (playlist.items != null && currentItem != null) {
                                        int size = playlist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (currentItem.equals(playlist.items.get(index))) {
                                                break byItem;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                                if (index == -1) {
                                    // Example: the service plays "a.mp3" and the new list is
                                    // [x.mp3, A.MP3]; equals fails, the uri match finds index 1,
                                    // and the new list's current index becomes 1.
                                    String uri = currentItem.uri;
                                    if (playlist.items != null && uri != null) {
                                        int size = playlist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (uri.equalsIgnoreCase(playlist.items.get(index).uri)) {
                                                break found;
                                            }
                                        }
                                        index = -1;
                                    } else {
                                        index = -1;
                                    }
                                }
                            } else {
                                index = -1;
                            }
                        }
                    }
                    // An index of -1 or one outside the new list leaves its current index as it
                    // was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copies the player state so the list shows the service's actual state for the
                // current row.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored, so callers can pass null for a silent change.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTrackTitle(String title) {
        // Recorded before the view lookup, so the saved text and the no_track comparisons stay
        // correct even when the view is missing.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Publishes an empty AUTOMATIC playlist carrying this screen's id, modes and owner as the
     * manager's current playlist, then asks the manager to fill it from the four resource arrays
     * and save it to the JSON file. The result arrives as PLAYLIST_EXPANDED, and the refresh item
     * shows progress meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brameto.laguyovieandnunooffline.Audio598419.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio598419_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.id = "Audio598419/playlist_1038747_804629_598419";
        expander.type = Playlist.Type.AUTOMATIC;
        expander.playMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio598419_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.brameto.laguyovieandnunooffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio598419_track_files);
        intent.putExtra("com.brameto.laguyovieandnunooffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio598419_track_titles);
        intent.putExtra("com.brameto.laguyovieandnunooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio598419_track_descriptions);
        intent.putExtra("com.brameto.laguyovieandnunooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio598419_track_types);
        intent.putExtra("com.brameto.laguyovieandnunooffline.PlaylistManager.extra.FILENAME",
                "Audio598419_playlist.json");
        intent.putExtra("com.brameto.laguyovieandnunooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Creates the adapter on the first call and swaps its playlist afterwards, then scrolls to the
     * row savePosition stored. A pending autoplay starts only when the service is stopped, or
     * paused on another playlist, so a track already playing here is not restarted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this,
                    this, this, activePlaylist);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(activePlaylist);
            }
        }
        boolean samePlaylist;
        // These are the activity's own preferences (getPreferences), which are separate from the
        // shared file used for the modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (activePlaylist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                samePlaylist = activePlaylist.isSameAs(audioService.getPlaylist());
                // Whether or not the track starts, the autoplay index is cleared so it is consumed
                // once.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // With no autoplay index and no play-first request there is nothing to start, and
                // playFirstPending stays false.
                if (!playFirstPending) {
                    return;
                }
                samePlaylist = activePlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * One preference file shared by every instance of this activity, holding the shuffle and
     * repeat mode names.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key yields OFF, and valueOf throws for a stored name that is not a
            // RepeatMode. The playlist and service fallbacks below run only when no preference
            // object was returned.
            String name = prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (activePlaylist != null) {
                mode = activePlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.PlayMode getShuffleMode() {
        Playlist.PlayMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key yields SEQUENTIAL; as with the repeat mode, the fallbacks run only
            // when there are no preferences.
            String name = prefs.getString(PLAYLIST_MODE_PREF, Playlist.PlayMode.SEQUENTIAL.name());
            mode = Playlist.PlayMode.valueOf(name);
        }
        if (mode == null) {
            if (activePlaylist != null) {
                mode = activePlaylist.playMode;
            } else if (audioService != null) {
                mode = audioService.getPlayMode();
            } else {
                mode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, with NO_POSITION mapped to 0, plus the active playlist's
     * player state and current index; refreshList scrolls back to the stored row.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (activePlaylist != null) {
                        editor.putString("playerState",
                                activePlaylist.playerState.name());
                        editor.putInt("currentTrack", activePlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml, so with lastBadHtml null any
     * non-null uri counts as new.
     */
    private boolean isNewPage(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * True when both are present and the service's playlist isSameAs the active one; many controls
     * act on the service only in that case.
     */
    private boolean isPlayingActivePlaylist() {
        return (audioService != null) && (activePlaylist != null)
                && activePlaylist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 no runtime grant exists, so writing is treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean isCellular() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as cellular; otherwise any phone type other than NONE
        // does.
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise
     * startProgressWhenReady makes onCreateOptionsMenu do it once the menu is built.
     */
    private void updateRefreshItem() {
        boolean waitForReady = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            waitForReady = false;
        }
        startProgressWhenReady = waitForReady;
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Finds the seek bar if needed, moves it to 0 and shows 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateControls(boolean isPlaying) {
        boolean showPauseButton;
        // Pause is shown only while playing and only when the service is on this playlist; play
        // and pause swap by switching between VISIBLE and GONE.
        if (isPlaying && isPlayingActivePlaylist()) {
            showPauseButton = true;
        } else {
            showPauseButton = false;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateControlsState() {
        // Looked up again on every call, because onStop drops the cached reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service is not playing this list, the seek bar is disabled and reset, the
            // title shows no_track, blinking stops, and the list is redrawn so no row shows
            // playback state.
            if ((audioService == null) || !isPlayingActivePlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Before the player is prepared only the progress is reset; duration and position
                // are read only after preparation.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // A title already on screen, such as an error message, is kept; the
                    // now-playing text replaces only a missing title or the no_track placeholder.
                    if ((titleView == null) || (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String t;
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        t = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        t = "0:00";
                    }
                    setCurrentTime(t);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        t = TimeFormatter.format(duration);
                    } else {
                        t = "0:00";
                    }
                    setTotalTime(t);
                    // Starts the once-per-second poll while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each call. User drags seek the service only while
                // it is still on this playlist, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingActivePlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updateControls(audioService.isPlaying());
            }
        }
    }

    /**
     * Posts the blinker's task after its interval only when the task is not already running, so
     * repeated calls do not stack callbacks.
     */
    private void startBlink() {
        if (blinker != null) {
            Blinker b = blinker;
            if (!b.running) {
                b.handler.postDelayed(b.task, b.interval);
                b.running = true;
            }
        }
    }

    private void stopBlink() {
        // Removes the pending tick and forces the label visible so it is not left hidden
        // mid-blink; nothing happens until the label view has been found.
        if ((blinker != null) && (currentTimeView != null)) {
            Blinker b = blinker;
            b.handler.removeCallbacks(b.task);
            b.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Publishes activePlaylist as the manager's current playlist and asks the manager to save it
     * to the JSON file; the answer comes back as a PLAYLIST_SAVED broadcast.
     */
    private void saveToPlaylistManager() {
        Intent intent = new Intent("com.brameto.laguyovieandnunooffline.Audio598419.PlaylistManager.action.SAVE",
                null, this, Audio598419_PlaylistManager.class);
        intent.putExtra("com.brameto.laguyovieandnunooffline.PlaylistManager.extra.FILENAME",
                "Audio598419_playlist.json");
        Audio598419_PlaylistManager.setCurrentPlaylist(activePlaylist);
        startService(intent);
    }

    /**
     * Moves the active playlist to the row, reads the item from the adapter's playlist (normally
     * the same object), and asks the service to play that index. Nothing is sent when the row has
     * no item or no service reference exists.
     */
    private void playTrack(int index) {
        if (activePlaylist != null) {
            activePlaylist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem currentItem = null;
        if (adapter != null) {
            Playlist p = adapter.playlist;
            if (p != null) {
                currentItem = p.getItem(index);
            }
        }
        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(activePlaylist);
            audioService.errorCount = 0;
            audioService.setPlayWhenReady(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.brameto.laguyovieandnunooffline.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropped so the next setTrackTitle looks the title view up again.
            titleView = null;
            // audioService survives unbinding, so this can run after onStop. The service is then
            // bound again with the same intent, and onServiceConnected refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControlsState();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The adapter and onCreateItemContextMenu store the row position as the item id and the
        // action as the group id.
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            int group = item.getGroupId();
            if (group != 6) {
                Intent shareIntent = null;
                boolean changed = false;
                // The label lets the row actions use "break menu" to leave both switches without
                // logging; every path that does not return earlier ends in return true below.
                menu:
                switch (group) {
                    case 1:
                        if (ringtoneEnabled) {
                            // Setting a sound first needs permission to write system settings;
                            // without it the write-settings step runs and then continues into the
                            // storage-permission step.
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, position);
                                return true;
                            }
                            requestWriteSettings(1, position);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, position);
                                return true;
                            }
                            requestWriteSettings(2, position);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, position);
                                return true;
                            }
                            requestWriteSettings(3, position);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            if (activePlaylist != null) {
                                AudioItem audioItem = activePlaylist.getItem(position);
                                if (audioItem != null) {
                                    // The share text is built from the row's title, album, artist,
                                    // year and URL by describeItem.
                                    String title = describeItem(audioItem);
                                    if (title.length() == 0) {
                                        String appName = AppInfo.getAppName(this, themeId);
                                        title = getString(R.string.listening_to, appName);
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (group) {
                            // Groups 11 to 19 are added by the list row (AudioListAdapter); they
                            // handle cache and playback actions by position.
                            case 11:
                                // Download with autoplay, for cacheable items that are not live
                                // streams. A play intent for this row is wrapped in a
                                // PendingIntent and handed to the download, so playback can start
                                // once the file is cached.
                                if (activePlaylist != null) {
                                    AudioItem audioItem = activePlaylist.getItem(position);
                                    if ((audioItem != null) && audioItem.isCacheable() &&
                                            !audioItem.type.isLiveStream()) {
                                        // A fresh request code from RequestCodes.next keeps this
                                        // PendingIntent distinct; the platform treats
                                        // PendingIntents with the same code and an equal intent as
                                        // one, even when their extras differ.
                                        int requestId = RequestCodes.next();
                                        Playlist p = activePlaylist;
                                        String title = audioItem.title;
                                        Intent intent = new Intent("com.brameto.laguyovieandnunooffline.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        intent.putExtra("com.brameto.laguyovieandnunooffline.extra.TRACK_INDEX",
                                                position);
                                        intent.putExtra("com.brameto.laguyovieandnunooffline.extra.PLAYER_TYPE", 0);
                                        if (p != null) {
                                            intent.putExtra("com.brameto.laguyovieandnunooffline.extra.PLAYLIST_ID",
                                                    p.id);
                                        }
                                        intent.putExtra("com.brameto.laguyovieandnunooffline.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio598419_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            intent.putExtra("com.brameto.laguyovieandnunooffline.extra.TITLE", title);
                                        }
                                        // The play intent also carries a PendingIntent that
                                        // reloads the playlist JSON, each with its own request
                                        // code, so the service can rebuild the list if needed.
                                        Intent loadIntent = Audio598419_PlaylistManager.createLoadIntent(this,
                                                "Audio598419_playlist.json");
                                        intent.putExtra("com.brameto.laguyovieandnunooffline.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestId,
                                                intent, 0);
                                        if (autoplayIntent != null) {
                                            // The bound cache service is used directly when
                                            // available; otherwise a DOWNLOAD intent to
                                            // AudioCacheService carries the same uri and autoplay
                                            // intent. Both paths break to the analytics log below.
                                            if (cacheService != null) {
                                                cacheService.download(audioItem.uri, false, true, autoplayIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent(
                                                    "com.brameto.laguyovieandnunooffline.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.brameto.laguyovieandnunooffline.extra.FROM_URI",
                                                    audioItem.uri);
                                            downloadIntent.putExtra("com.brameto.laguyovieandnunooffline.extra.AUTOPLAY",
                                                    true);
                                            downloadIntent.putExtra("com.brameto.laguyovieandnunooffline.extra.AUTOPLAY_INTENT",
                                                    autoplayIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        // Reached only when no PendingIntent could be made.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menu;
                            case 12:
                                // Download without autoplay, for cacheable items that are not live
                                // streams; it returns before the analytics log.
                                if (activePlaylist != null) {
                                    AudioItem audioItem = activePlaylist.getItem(position);
                                    if ((audioItem != null) && audioItem.isCacheable() &&
                                            !audioItem.type.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.download(audioItem.uri);
                                            return true;
                                        }
                                        Intent intent = new Intent("com.brameto.laguyovieandnunooffline.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.brameto.laguyovieandnunooffline.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.brameto.laguyovieandnunooffline.extra.AUTOPLAY", false);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break menu;
                            case 13:
                                // Cancels only entries whose cache status is QUEUED or
                                // DOWNLOADING, by sending FileDownloader a cancel with the uri,
                                // the current time and the cache file name.
                                if (activePlaylist != null && cacheService != null) {
                                    AudioItem audioItem = activePlaylist.getItem(position);
                                    if (audioItem != null) {
                                        String uri = audioItem.uri;
                                        if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                                            CacheItem.CacheStatus status = cacheService.cacheMap.getStatus(uri);
                                            if (status == CacheItem.CacheStatus.QUEUED
                                                    || status == CacheItem.CacheStatus.DOWNLOADING) {
                                                Intent cancelIntent = new Intent(
                                                        "com.brameto.laguyovieandnunooffline.FileDownloader.action.CANCEL",
                                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                                cancelIntent.putExtra("com.brameto.laguyovieandnunooffline.extra.FROM_URI",
                                                        uri);
                                                cancelIntent.putExtra("com.brameto.laguyovieandnunooffline.extra.TIMESTAMP",
                                                        System.currentTimeMillis());
                                                cancelIntent.putExtra("com.brameto.laguyovieandnunooffline.extra.AUDIO_CACHE_FILENAME",
                                                        cacheService.currentFile);
                                                cacheService.startService(cancelIntent);
                                                return true;
                                            }
                                        }
                                    }
                                }
                                break menu;
                            case 14:
                            case 15:
                                // Both groups play the row and then fall through to the analytics
                                // log and return true.
                                playTrack(position);
                                break;
                            case 16:
                                // Pause and stop act only when the row is the current track of the
                                // playlist the service is playing; other rows fall through to
                                // return true with no action.
                                if ((audioService != null) && (activePlaylist != null)
                                        && activePlaylist.isSameAs(audioService.getPlaylist())
                                        && activePlaylist.isCurrentIndex(position)) {
                                    audioService.errorCount = 0;
                                    audioService.setPlayWhenReady(false);
                                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break menu;
                            case 17:
                                if ((audioService != null) && (activePlaylist != null)
                                        && activePlaylist.isSameAs(audioService.getPlaylist())
                                        && activePlaylist.isCurrentIndex(position)) {
                                    audioService.errorCount = 0;
                                    audioService.setPlayWhenReady(false);
                                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break menu;
                            case 18:
                                // Restarts a track. For the row playing now it seeks to 0 and
                                // zeroes the cached progress. For other rows it only zeroes the
                                // cached progress, which needs the cache service. The list is
                                // redrawn when anything changed.
                                if ((audioService != null) && (activePlaylist != null)) {
                                    if (activePlaylist.isSameAs(audioService.getPlaylist())
                                            && activePlaylist.isCurrentIndex(position)) {
                                        audioService.errorCount = 0;
                                        audioService.setPlayWhenReady(false);
                                        audioService.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.setProgress(activePlaylist.getTrackUri(position), 0);
                                        }
                                        changed = true;
                                    } else if (cacheService != null) {
                                        cacheService.setProgress(activePlaylist.getTrackUri(position), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menu;
                            case 19:
                                // Deletes the row's cached download, directly through the bound
                                // cache service or with a DELETE intent to AudioCacheService.
                                if (activePlaylist != null) {
                                    AudioItem audioItem = activePlaylist.getItem(position);
                                    if (audioItem != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteDownload(audioItem.uri);
                                            return true;
                                        }
                                        Intent intent = new Intent("com.brameto.laguyovieandnunooffline.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.brameto.laguyovieandnunooffline.extra.FROM_URI", audioItem.uri);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break menu;
                            default:
                                // Groups this screen does not recognise go to the superclass.
                                return super.onContextItemSelected(item);
                        }
                        // Reached only by the download-with-autoplay and play actions, which count
                        // as plays.
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent(CATEGORY_AUDIO, "Play", "Audio598419");
                        return true;
                }
            } else if (activePlaylist != null) {
                AudioItem audioItem = activePlaylist.getItem(position);
                if (audioItem != null) {
                    // Track info: the row is kept as pending and the progress dialog shown;
                    // onPrepareDialog then starts the metadata fetch.
                    pendingInfoItem = audioItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts, then the URL when the item
     * has one, all wrapped in the listening_to string. For example, title "T" with album "A" and
     * year "Y" gives "T (A, Y)". A title-less item falls back to its uri alone.
     */
    private String describeItem(AudioItem item) {
        StringBuilder sb = new StringBuilder();
        if (item != null) {
            String t = item.title;
            if ((t != null) && (t.length() > 0)) {
                String a = item.album;
                String ar = item.artist;
                String y = item.year;
                boolean hasAlbum = ((a != null) && (a.length() > 0));
                boolean hasArtist = ((ar != null) && (ar.length() > 0));
                boolean hasYear = ((y != null) && (y.length() > 0));
                if (hasAlbum || hasArtist || hasYear) {
                    sb.append(t).append(" (");
                    if (hasAlbum) {
                        sb.append(a);
                        if (hasArtist) {
                            sb.append(", ").append(ar);
                        }
                        if (hasYear) {
                            sb.append(", ").append(y);
                        }
                    } else if (hasArtist) {
                        sb.append(ar);
                        if (hasYear) {
                            sb.append(", ").append(y);
                        }
                    } else if (hasYear) {
                        sb.append(y);
                    }
                    sb.append(')');
                } else {
                    sb.append(t);
                }
                if (item.hasUrl()) {
                    if (sb.length() > 0) {
                        sb.append(' ');
                    }
                    sb.append(item.uri);
                }
            } else {
                String u = item.uri;
                if ((u != null) && (u.length() > 0)) {
                    sb.append(item.uri);
                }
            }
        }
        return getString(R.string.listening_to, sb.toString());
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio598419_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // With NO_ID the inflated view keeps its own root id; if inflation returns nothing,
            // the stub is hidden.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the list skip a full relayout when only row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }
        int i = 0;
        boolean restoringInfo;
        // restoringInfo is true when the track info dialog was showing or a metadata fetch was
        // pending, since either should reopen with fresh data.
        if (bundle != null) {
            restoringInfo = bundle.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringInfo;
            lastBadHtml = bundle.getString(STATE_LAST_BAD_HTML);
            pendingInfoItem = bundle.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingInfoItem != null) {
                restoringInfo = true;
            }
            trackInfoTitle = bundle.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = bundle.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefresh = bundle.getBoolean(STATE_NEED_REFRESH);
            playlistExpandable = bundle.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        } else {
            restoringInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A row to start playing once the playlist and service are ready; -1 when the extra is
            // absent.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        playFirstPending = false;
        // While the manager is already loading, this waits for its broadcast instead of starting
        // another load. Otherwise an expandable playlist is loaded from JSON, and a fixed one is
        // built here from the resource arrays.
        if (!Audio598419_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefresh = true;
                // With track info showing or restoring, the maximum age is 0; otherwise one day.
                requestPlaylistLoad(!showingTrackInfo && !restoringInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio598419/playlist_1038747_804629_598419";
                builder.state = Playlist.Builder.State.BUILDING;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio598419_track_files);
                String[] titles = resources.getStringArray(R.array.Audio598419_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio598419_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio598419_track_types);
                builder.items = null;
                builder.state = Playlist.Builder.State.BUILDING;
                build: {
                    // Items are built only when all four arrays exist and have the same length;
                    // for example, three files with three titles, descriptions and types give
                    // three items. With a length mismatch the playlist still gets a timestamp and
                    // BUILT state but no items.
                    if (files != null && titles != null && descriptions != null && types != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == types.length) {
                        builder.items = new ArrayList<>(files.length);
                        int length = files.length;
                        for (; i < length; i++) {
                            if (builder.state == Playlist.Builder.State.CANCELLED) {
                                break build;
                            }
                            String file = files[i];
                            // valueOf throws when a track type string does not name an
                            // AudioItem.Type.
                            AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = file;
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = type;
                            AudioItem item = itemBuilder.build();
                            builder.items.add(item);
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.Builder.State.BUILT;
                }
                builder.type = Playlist.Type.AUTOMATIC;
                // The stored modes are applied so the built playlist matches the icons and menus.
                builder.playMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                activePlaylist = builder.build();
                refreshList();
            }
        } else {
            // On recreation these flags came from the bundle, so they are recomputed only on a
            // fresh start.
            if (bundle == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this);
            }
            // An expansion already running shows its progress indicator again.
            if (Audio598419_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // Colors come from the theme until onToolbarSwatchReady supplies the toolbar swatch.
        applyThemeColor(-1);
    }

    /**
     * Each dialog is built once per id. OK and cancel on the track info dialog both clear
     * showingTrackInfo so it is not restored. Cancelling the progress dialog stops the fetch only
     * when a task is running.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public final void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned as an always-visible action with its own icon, or removed when
        // sharing is off.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the playlist can be refreshed from resources; a
        // progress request made before the menu existed starts now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running metadata fetch so it cannot call back into a destroyed activity, and
        // drops the service reference.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Items that are not handled, including repeat items chosen without a playlist, go to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before the playlist is rebuilt from resources.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(CATEGORY_AUDIO, "Refresh", "Audio598419");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (activePlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (activePlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (activePlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // With a prepared service the text is "listening to" the now-playing text plus the
                // current item's URL. Otherwise the active playlist's current item is described.
                // An empty result falls back to "listening to" and the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (activePlaylist != null && activePlaylist.getCurrentIndex() != -1) {
                    text = describeItem(activePlaylist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, themeId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, null);
                // handled stays false, so after the mode changes the superclass also sees the
                // item.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlayMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Stores the list position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For track info it shows each section only when its text is
     * non-empty. For the progress dialog it starts the fetch for pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (!showingTrackInfo || (trackInfoView == null)) {
                    break;
                }
                TextView t = trackInfoView.findViewById(R.id.title_text);
                if (t != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    t.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                t = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoArtist);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                t = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoAlbum);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                t = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoYear);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                t = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) &&
                        (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoShoutcast);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                t = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoDescription);
                        t.setVisibility(View.VISIBLE);
                        final ScrollView scroll =
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Scrolling is posted so it runs after the dialog has laid out the
                            // description text.
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_PROGRESS:
                // A live stream with a new uri goes to ShoutcastMetadataTask. A stream whose uri
                // matches lastBadHtml gets the empty result at once. Assets are read through a
                // file descriptor, and anything else goes to UrlMetadataTask.
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewPage(item.uri)) {
                            pendingInfoItem = item;
                            MetadataTask.Listener streamListener = new MetadataTask.Listener() {
                                @Override
                                public void onMetadataReady(TrackResult result) {
                                    showTrackInfo(item, result);
                                }
                            };
                            ShoutcastMetadataTask task = new ShoutcastMetadataTask(streamListener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, TrackResult.empty());
                        return;
                    }
                    pendingInfoItem = item;
                    MetadataTask.Listener fileListener = new MetadataTask.Listener() {
                        @Override
                        public void onMetadataReady(TrackResult result) {
                            showTrackInfo(item, result);
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(fileListener);
                        infoTask = task;
                        try {
                            String filename = item.uri;
                            // Asset paths are relative to the playlist folder; for example, folder
                            // "music" and uri "t.mp3" open "music/t.mp3".
                            String path = activePlaylist.folder;
                            if ((path != null) && !"".equals(path)) {
                                filename = path + "/" + filename;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            return;
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still appears with the
                            // item's own title and description.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        fillTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    UrlMetadataTask task = new UrlMetadataTask(fileListener);
                    infoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                // With no pending item, the progress dialog is simply removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
     * reflects the preferences rather than the service.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checked = subMenu.findItem(getShuffleMode() == Playlist.PlayMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checked = subMenu.findItem(checkedId);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only file-backed playlists are refreshed on restart. EXPANDED status rebuilds the list
        // from resources; SAVED status reloads the JSON with a one-day maximum age.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio598419_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingInfoItem != null) {
            bundle.putParcelable(STATE_GETTING_TRACK_INFO, pendingInfoItem);
        }
        bundle.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        bundle.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's scroll position is read only while it is showing; otherwise the last stored
        // value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundle.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        bundle.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        bundle.putBoolean(STATE_NEED_REFRESH, needRefresh);
        bundle.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        bundle.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the playback service with a START action unless it is already bound or binding, binds
     * the cache service, registers the three local receivers once each, and refreshes the
     * controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.brameto.laguyovieandnunooffline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.brameto.laguyovieandnunooffline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection has no pending flag, so only cacheBound prevents a second bind.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brameto.laguyovieandnunooffline.broadcast.STATE_CHANGED");
            filter.addAction("com.brameto.laguyovieandnunooffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brameto.laguyovieandnunooffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.brameto.laguyovieandnunooffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.brameto.laguyovieandnunooffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brameto.laguyovieandnunooffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brameto.laguyovieandnunooffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brameto.laguyovieandnunooffline.Audio598419.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brameto.laguyovieandnunooffline.Audio598419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brameto.laguyovieandnunooffline.Audio598419.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brameto.laguyovieandnunooffline.Audio598419.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brameto.laguyovieandnunooffline.Audio598419.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateControlsState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A file-backed playlist is saved on every stop unless the manager is already saving.
        if (playlistExpandable && !Audio598419_PlaylistManager.isSaving(this)) {
            saveToPlaylistManager();
        }
        // The sync task reads activity fields in the background, so it is cancelled before the
        // services are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped and any refresh progress is hidden, so the next start looks
        // everything up again.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Registered for the ringtone-set and error broadcasts; its body is empty, so those
         * broadcasts change nothing on screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist becomes activePlaylist
     * with the stored modes reapplied and is pushed to the service. A failed load falls back to
     * expanding from resources, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brameto.laguyovieandnunooffline.Audio598419.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Evaluated before activePlaylist is replaced: true when the service exists and
                // either has no playlist or one that isSameAs the current list. For example, a
                // bound service with no playlist gives true.
                boolean playingActivePlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(activePlaylist));
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.PlayMode playlistMode = getShuffleMode();
                // The manager publishes its result through a static current playlist; a null
                // result leaves everything as it was.
                Playlist sp = Audio598419_PlaylistManager.getCurrentPlaylist();
                if (sp != null) {
                    activePlaylist = sp;
                    activePlaylist.repeatMode = mode;
                    activePlaylist.playMode = playlistMode;
                    syncServicePlaylist(activePlaylist);
                    refreshList();
                    updateModeIcons();
                    // The loaded list is saved back at once, so the file reflects the reapplied
                    // modes.
                    saveToPlaylistManager();
                    if (playingActivePlaylist) {
                        audioService.setPlaylist(activePlaylist);
                        audioService.errorCount = 0;
                    }
                    updateControlsState();
                    if ((audioService != null) && isPlayingActivePlaylist() &&
                            (audioService.getState() == AudioService.State.Paused)) {
                        startBlink();
                    }
                }
            } else if ("com.brameto.laguyovieandnunooffline.Audio598419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load rebuilds the playlist from the resource arrays.
                expandPlaylist();
            } else if ("com.brameto.laguyovieandnunooffline.Audio598419.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playingActivePlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(activePlaylist));
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.PlayMode playlistMode = getShuffleMode();
                Playlist sp = Audio598419_PlaylistManager.getCurrentPlaylist();
                if (sp != null) {
                    activePlaylist = sp;
                    activePlaylist.repeatMode = mode;
                    activePlaylist.playMode = playlistMode;
                    syncServicePlaylist(activePlaylist);
                    refreshList();
                    updateModeIcons();
                    if (playingActivePlaylist) {
                        audioService.setPlaylist(activePlaylist);
                        audioService.errorCount = 0;
                    }
                }
                hideRefreshItem();
            } else if (!"com.brameto.laguyovieandnunooffline.Audio598419.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.brameto.laguyovieandnunooffline.Audio598419.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.brameto.laguyovieandnunooffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws when the status extra is not a PlaylistStatus name; only
                    // ERROR_EXPANDING changes anything here.
                    PlaylistStatus st = PlaylistStatus.valueOf(status);
                    switch (st) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the playback service's broadcasts on screen. Every broadcast is ignored unless the
     * service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingActivePlaylist()) {
                return;
            }
            if ("com.brameto.laguyovieandnunooffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.brameto.laguyovieandnunooffline.extra.STATE");
                // valueOf throws when the STATE extra is missing or unknown.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    // Preparing shows the now-playing title and the pause button and zeroes the
                    // progress. Stopped resets everything and blanks any real title. Playing
                    // refreshes all controls. Paused shows play and starts the blinking time
                    // label.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlink();
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControlsState();
                        updateControls(true);
                        stopBlink();
                        break;
                    case Paused:
                        updateControls(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the rows show the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brameto.laguyovieandnunooffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.brameto.laguyovieandnunooffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String currentTimeString = TimeFormatter.format(seekPosition);
                    setCurrentTime(currentTimeString);
                }
            } else if ("com.brameto.laguyovieandnunooffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.brameto.laguyovieandnunooffline.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a new text clears
                // the title instead, unless the title already reads no_track.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.State.Stopped)) {
                    if ((statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.brameto.laguyovieandnunooffline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.brameto.laguyovieandnunooffline.broadcast.ERROR".equals(action)) {
                // Error broadcasts show their message in the title; TRACK_CHANGED broadcasts fall
                // through with no effect.
                String msg = intent.getStringExtra("com.brameto.laguyovieandnunooffline.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    // Reconciles cached-file states of the playlist items with storage and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; every step reads the playlist and services through it.
         */
        Audio598419 activity;

        @Override
        protected final Object doInBackground(Object[] p) {
            // The result is true when any cache entry was changed, which makes onPostExecute
            // redraw the list. Read-only storage counts as mounted.
            Playlist playlist = activity.activePlaylist;
            boolean result = false;
            if ((playlist != null) && (activity.cacheService != null)) {
                String state = Environment.getExternalStorageState();
                boolean mounted = (Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                boolean networkAvailable = NetworkChecker.isConnected();
                if (activity.audioService != null) {
                    boolean playingActivePlaylist = activity.activePlaylist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem;
                    // The now-playing item counts only when the service plays this playlist;
                    // otherwise an empty item matches no row.
                    if (playingActivePlaylist) {
                        nowPlayingItem = activity.audioService.getCurrentItem();
                    } else {
                        nowPlayingItem = AudioItem.empty();
                    }
                    int length = activity.activePlaylist.size();
                    result = false;
                    for (int i = 0; (i < length) && !isCancelled(); i++) {
                        AudioItem item = activity.activePlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean nowPlayingItemIsPlaying;
                            // Rows are matched to the playing item by normalized uri, ignoring
                            // case.
                            if ((nowPlayingItem != null) &&
                                    (item.uri != null) && (nowPlayingItem.uri != null)) {
                                nowPlayingItemIsPlaying = AudioItem.normalizeUri(item.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(nowPlayingItem.uri));
                            } else {
                                nowPlayingItemIsPlaying = false;
                            }
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // An entry flagged cached whose file is gone, or whose storage is
                                // not mounted, is unflagged. A DOWNLOADED entry not yet flagged is
                                // flagged when its file exists, or reset to NONE when it does not.
                                if (cacheItem.cached) {
                                    if (!(mounted && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setCached(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (mounted && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // With a network connection, queued entries for cacheable tracks
                                // that are not live streams are sent to download.
                                if (networkAvailable && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (((status == CacheItem.CacheStatus.PLAYING)
                                        || (status == CacheItem.CacheStatus.STREAMING))
                                        && (!playingActivePlaylist || !nowPlayingItemIsPlaying)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    result = true;
                                }
                            }
                            // The playing row's entry gets STREAMING, PLAYING or PAUSED from the
                            // service state; when the service is neither playing nor paused the
                            // entry is left unchanged.
                            if (playingActivePlaylist && nowPlayingItemIsPlaying) {
                                CacheItem.CacheStatus newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, newStatus);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks run: cached entries must
                    // still have their file, and DOWNLOADED entries are flagged cached or reset to
                    // NONE.
                    int length = activity.activePlaylist.size();
                    result = false;
                    for (int i = 0; (i < length) && !isCancelled(); i++) {
                        AudioItem item = activity.activePlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (mounted && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (mounted && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task does not redraw; otherwise a true result makes the adapter refresh
            // every row.
            Boolean listChanged = (Boolean) result;
            if (!isCancelled() && listChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
