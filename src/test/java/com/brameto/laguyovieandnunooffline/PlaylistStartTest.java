/*
 * Robolectric tests of how the screen gets its playlist at launch and on refresh, checked through
 * the manager's broadcasts, its saved status and the JSON file in the app's files directory. With
 * no file the manager expands the resource arrays, shows them and saves them; a file that is 60
 * seconds old is loaded, while a file that is two days old or unreadable is reported and replaced
 * by a new expansion. listen turns short action names into full ones and records them through
 * Host, so each test checks the broadcasts it expects in order. Further tests cover refresh, a
 * rotated screen and a cancel that arrives before a load.
 */
package com.brameto.laguyovieandnunooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistStartTest {

    private static final String PREFIX = "com.brameto.laguyovieandnunooffline.Audio598419.PlaylistManager.";
    private static final String STATUS = "com.brameto.laguyovieandnunooffline.PlaylistManager.extra.STATUS";
    private static final String FILE = "Audio598419_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;

    /**
     * Rewrites the caller's array in place with the full broadcast names before recording.
     */
    private void listen(String... actions) {
        for (int i = 0; i < actions.length; i++) {
            actions[i] = PREFIX + "broadcast." + actions[i];
        }
        broadcasts = Host.record(actions);
    }

    /**
     * Collects row texts until host.row returns null.
     */
    private static List<String> rows(Host host) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; host.row(i) != null; i++) {
            titles.add(((TextView) host.row(i)).getText().toString());
        }
        return titles;
    }

    private JSONObject savedFile() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), FILE).toPath()),
                StandardCharsets.UTF_8));
    }

    private void writeFile(String text) throws Exception {
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Changes the first item's title and backdates the timestamp by age milliseconds, so the next
     * launch shows by its first row whether the file was loaded or expanded again.
     */
    private void writeSavedWithTitle(String title, long age) throws Exception {
        JSONObject json = savedFile();
        json.getJSONArray("items").getJSONObject(0).put("title", title);
        json.put("timestamp", System.currentTimeMillis() - age);
        writeFile(json.toString());
    }

    @Test
    public void firstStartExpandsTheArraysShowsAndSavesThem() throws Exception {
        listen("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        Host host = Host.launch();
        Audio598419 activity = host.activity();
        assertEquals(List.of(activity.getResources().getStringArray(R.array.Audio598419_track_titles)), rows(host));
        assertEquals(activity.getString(R.string.Audio598419_activity_title), activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(activity.getString(R.string.no_track),
                ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        // The first broadcast is PLAYLIST_NOT_LOADED with status NOT_FOUND, then PLAYLIST_EXPANDED
        // and PLAYLIST_SAVED follow in that order.
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(STATUS));
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(1).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(2).getAction());
        assertEquals(PlaylistStatus.SAVED, Audio598419_PlaylistManager.readStatus(app));
        assertEquals(3, savedFile().getJSONArray("items").length());
        host.finish();
    }

    @Test
    public void laterStartLoadsAFreshFileAndExpandsAStaleOne() throws Exception {
        // The first launch creates the saved file that the later launches edit.
        Host.launch().finish();
        writeSavedWithTitle("Saved title", 60_000L);
        listen("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED");
        Host host = Host.launch();
        assertEquals("Saved title", rows(host).get(0));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", broadcasts.get(0).getAction());
        host.finish();

        // A file two days old is reported as STALE and replaced, and the new save carries a
        // timestamp less than 60 s old.
        writeSavedWithTitle("Old title", 2 * 86_400_000L);
        listen("PLAYLIST_NOT_LOADED");
        host = Host.launch();
        assertEquals("STALE", broadcasts.get(0).getStringExtra(STATUS));
        assertNotEquals("Old title", rows(host).get(0));
        assertTrue(System.currentTimeMillis() - savedFile().getLong("timestamp") < 60_000L);
        host.finish();
    }

    @Test
    public void refreshReExpandsWithItsProgressShownThenHidden() throws Exception {
        Host host = Host.launch();
        Audio598419 activity = host.activity();
        long firstTimestamp = savedFile().getLong("timestamp");
        // The menu is built directly to reach the refresh item and its action view.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        listen("PLAYLIST_EXPANDED");
        // Waits 5 ms so the new save's timestamp is strictly later than the first.
        Thread.sleep(5);
        activity.onOptionsItemSelected(refresh);
        // The progress view shows before the queued work runs and is hidden once the expansion has
        // finished.
        assertEquals(View.VISIBLE, refresh.getActionView().getVisibility());
        host.idle();
        assertEquals(1, broadcasts.size());
        assertEquals(View.GONE, refresh.getActionView().getVisibility());
        assertTrue(savedFile().getLong("timestamp") > firstTimestamp);
        assertEquals(3, rows(host).size());
        host.finish();
    }

    @Test
    public void aScreenRecreatedAfterThePlaylistIsReadyShowsAndPlaysIt() {
        Host host = Host.launch();
        assertEquals(PlaylistStatus.SAVED, Audio598419_PlaylistManager.readStatus(app));
        // The recreated screen must show the playlist that is already saved and play from it.
        host.rotate();
        assertEquals(3, rows(host).size());
        host.row(1).performClick();
        host.idle();
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        host.finish();
    }

    @Test
    public void unreadableFileIsReportedAndTheArraysAreExpanded() throws Exception {
        // Text that is not JSON gives the status ERROR_LOADING, and the arrays are expanded
        // instead.
        writeFile("not a playlist");
        listen("PLAYLIST_NOT_LOADED");
        Host host = Host.launch();
        assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(STATUS));
        assertEquals(3, rows(host).size());
        host.finish();
    }

    @Test
    public void cancelDeliveredBeforeTheLoadGivesCancelledLoading() {
        Host host = Host.launch();
        Looper managerLooper = null;
        // Finds the manager's looper by its thread name; if several match, the last one is kept.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().contains("Audio598419_PlaylistManager")) {
                managerLooper = looper;
            }
        }
        // Pausing that looper lets both the load and the cancel queue up before either runs.
        shadowOf(managerLooper).pause();
        listen("ERROR", "PLAYLIST_LOADED");
        app.startService(Audio598419_PlaylistManager.createLoadIntent(app, FILE));
        app.startService(new Intent(PREFIX + "action.CANCEL", null, app, Audio598419_PlaylistManager.class));
        host.idle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio598419_PlaylistManager.readStatus(app));
        // Only one broadcast is expected, carrying CANCELLED_LOADING, and no load is reported.
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(STATUS));
        host.finish();
    }
}
