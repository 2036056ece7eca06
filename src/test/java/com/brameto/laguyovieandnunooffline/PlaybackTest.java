/*
 * Robolectric tests of playback as the user drives it through the screen's buttons, rows, options
 * menu and context menu, checked against AudioService and the visible controls. start launches
 * Host, keeps the activity and the service, records ERROR and POSITION_CHANGED broadcasts and
 * remembers the shadow of each MediaPlayer created from then on. Every action helper performs its
 * click and then idles Host, so any work the action posted has run before the test checks the
 * state. advance moves the main looper's clock forward, which ends tracks and drives timers; the
 * tests expect each track to last 3000 ms.
 */
package com.brameto.laguyovieandnunooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private static final String B = "com.brameto.laguyovieandnunooffline.broadcast.";
    private static final String E = "com.brameto.laguyovieandnunooffline.extra.";
    /**
     * Titles in row order, compared with the track title view.
     */
    private static final String[] TITLES = {"Track One", "Track Two", "Track Three"};

    private Host host;
    private Audio598419 a;
    private AudioService svc;
    private List<Intent> got;
    /**
     * Set by the create listener to the newest player, so a test can raise an error on the one now
     * playing.
     */
    private ShadowMediaPlayer lastPlayer;

    private void start(Intent intent) {
        host = Host.launch(intent);
        a = host.activity();
        svc = host.service(AudioService.class);
        got = Host.record(B + "ERROR", B + "POSITION_CHANGED");
        // The listener is static, so it is set again on each start.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
    }

    private void start() {
        start(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void tearDown() {
        host.finish();
    }

    private void tap(int row) {
        host.row(row).performClick();
        host.idle();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        host.idle();
    }

    private void menu(int id) {
        shadowOf(a).clickMenuItem(id);
        host.idle();
    }

    /**
     * Moving the main looper's clock is what makes completions and blinks happen; for example 3000
     * ms ends a 3 s track.
     */
    private void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.idle();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return a.findViewById(id).getVisibility();
    }

    /**
     * Searches from the newest recorded broadcast back, so it returns the latest one with that
     * action; it fails the test if none was sent.
     */
    private Intent last(String action) {
        for (int i = got.size() - 1; i >= 0; i--) {
            if ((B + action).equals(got.get(i).getAction())) {
                return got.get(i);
            }
        }
        throw new AssertionError("no " + action);
    }

    /**
     * Checks the service, the shown title and that only the pause button is visible.
     */
    private void assertPlaying(int track) {
        assertTrue(svc.isPlaying());
        assertEquals(track, svc.getPlaylist().getCurrentIndex());
        assertEquals(TITLES[track], text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
    }

    private void assertStopped() {
        assertTrue(svc.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
    }

    /**
     * A null typeface counts as not bold; the tests expect the selected row in bold.
     */
    private boolean bold(int row) {
        Typeface face = ((TextView) host.row(row)).getTypeface();
        return face != null && (face.getStyle() & Typeface.BOLD) != 0;
    }

    @Test
    public void tapPlaysPauseBlinksPlayResumesSeekBarSeeksMenuStops() {
        start();
        tap(0);
        assertPlaying(0);
        // 3000 ms is shown as 0:03.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(3000, svc.getDuration());

        click(R.id.pause);
        assertTrue(svc.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        // While paused the current time blinks: hidden after 500 ms and shown again after another
        // 500 ms.
        advance(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        advance(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        click(R.id.play);
        assertPlaying(0);
        SeekBar bar = a.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true; 1500 ms is shown as 0:01 because
        // seconds are truncated.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.idle();
        assertEquals(1500, last("POSITION_CHANGED").getIntExtra(E + "SEEK_POSITION", -1));
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(svc.getCurrentPosition() >= 1500);

        menu(R.id.stop);
        assertStopped();
        // After a stop both position and duration read -1.
        assertEquals(-1, svc.getCurrentPosition());
        assertEquals(-1, svc.getDuration());
    }

    @Test
    public void prevAndNextGoThroughTheServiceOrOnlyMoveTheSelection() {
        start();
        // While stopped, next and prev only move the selection: two clicks of next leave index 1
        // in bold and one prev goes back to 0, with nothing playing.
        click(R.id.next);
        click(R.id.next);
        assertStopped();
        assertEquals(1, svc.getPlaylist().getCurrentIndex());
        assertTrue(bold(1));
        click(R.id.prev);
        assertTrue(svc.isStopped());
        assertTrue(bold(0));

        // While playing they go through the service: from 0 next plays 1, then prev twice goes 1
        // to 0 and wraps to 2.
        tap(0);
        click(R.id.next);
        assertPlaying(1);
        click(R.id.prev);
        click(R.id.prev);
        assertPlaying(2);
    }

    @Test
    public void shuffleAndRepeatButtonsSwitchModesAndTheServiceFollowsTheShuffleOrder() {
        start();
        click(R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlayMode.SHUFFLE, svc.getPlayMode());
        // The chosen mode is also saved in the activity's preferences under PLAYLIST_MODE.
        assertEquals("SHUFFLE", a.getSharedPreferences("com.brameto.laguyovieandnunooffline.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));

        // Each repeat click moves one step through ONE_TRACK, ALL_TRACKS and OFF, with a toast for
        // each.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(a.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], svc.getRepeatMode());
        }
        // Two more clicks go from OFF through ONE_TRACK to ALL_TRACKS, so playback wraps around
        // the shuffle order.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        List<Integer> order = svc.getPlaylist().shuffleOrder;
        tap(order.get(0));
        // After each 3 s the next shuffled track plays; k % 3 wraps the third step back to
        // order[0].
        for (int k = 1; k <= 3; k++) {
            advance(3000);
            assertPlaying(order.get(k % 3));
        }

        click(R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlayMode.SEQUENTIAL, svc.getPlayMode());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        start();
        tap(1);
        // With repeat off, track 1 goes on to 2 and the end of track 2 stops playback on index 2.
        advance(3000);
        assertPlaying(2);
        advance(3000);
        assertStopped();
        assertEquals(2, svc.getPlaylist().getCurrentIndex());

        // One click sets ONE_TRACK, so track 1 starts again from near zero.
        click(R.id.indicator_repeat);
        tap(1);
        advance(3000);
        assertPlaying(1);
        assertTrue(svc.getCurrentPosition() < 1000);

        // A second click sets ALL_TRACKS, so the end of track 2 wraps to track 0.
        click(R.id.indicator_repeat);
        advance(3000);
        assertPlaying(2);
        advance(3000);
        assertPlaying(0);
    }

    @Test
    public void autoPlayTrackPlaysItShareSendsItGoToCurrentTrackToasts() {
        // The AutoPlayTrack extra makes the screen play track 2 at launch.
        start(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 2));
        assertPlaying(2);
        menu(R.id.share);
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(a.getString(R.string.listening_to, "Track Three"), sent.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.goto_current_track);
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRowsContextEntriesPlayPauseRewindAndStopIt() {
        start();
        // On row 1 entry 14 plays, 16 pauses, 15 plays again, 18 seeks to 0 and 17 stops.
        assertTrue(host.contextMenu(1, 14));
        assertPlaying(1);
        assertTrue(host.contextMenu(1, 16));
        assertTrue(svc.isPaused());
        assertTrue(host.contextMenu(1, 15));
        assertPlaying(1);
        advance(1200);
        assertTrue(svc.getCurrentPosition() >= 1000);
        assertTrue(host.contextMenu(1, 18));
        assertEquals(0, last("POSITION_CHANGED").getIntExtra(E + "SEEK_POSITION", -1));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(host.contextMenu(1, 17));
        assertStopped();
    }

    @Test
    public void aTrackThatCannotBePlayedGivesAnErrorAndSkipsOnlyWhileTracksRemain() {
        start();
        // A provider that returns null leaves every source unplayable, so the error message is
        // broadcast and also shown as the title.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        tap(2);
        String message = a.getString(R.string.audio_error_cannot_play, "Track Three");
        assertEquals(message, last("ERROR").getStringExtra(E + "ERROR_MESSAGE"));
        assertEquals(message, text(R.id.track_title));
        assertStopped();

        // Two clicks set ALL_TRACKS; with every track failing, each of the three tracks is tried
        // once, giving three ERROR broadcasts and an error count of 3 before playback stops.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        got.clear();
        tap(0);
        assertEquals(3, got.size());
        assertStopped();
        assertEquals(3, svc.errorCount);

        // Media info of 3000 ms makes tracks playable again.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        tap(0);
        assertPlaying(0);
        // An error on the playing track reports it, moves on to track 1 and resets the error count
        // to 0.
        lastPlayer.invokeErrorListener(1, 0);
        host.idle();
        assertEquals(a.getString(R.string.audio_error_cannot_play, "Track One"),
                last("ERROR").getStringExtra(E + "ERROR_MESSAGE"));
        assertPlaying(1);
        assertEquals(0, svc.errorCount);
    }

    @Test
    public void aPlayForAPlaylistNotHeldHasItLoadedThenPlaysIt() {
        start();
        String id = svc.getPlaylist().id;
        svc.setPlaylist(null); // as a restarted service holds nothing when a download's autoplay comes
        // The play intent carries the track index, the playlist id and a pending intent that loads
        // the saved file, so a service without that playlist can load it before playing.
        Intent load = Audio598419_PlaylistManager.createLoadIntent(a, "Audio598419_playlist.json");
        Intent play = new Intent(svc.getPlayAction(), null, a, AudioService.class)
                .putExtra(E + "TRACK_INDEX", 1).putExtra(E + "PLAYLIST_ID", id)
                .putExtra(E + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(a, 7, load, 0));
        a.startService(play);
        host.idle();
        assertEquals(id, svc.getPlaylist().id);
        assertPlaying(1);

        // With no saved file the screen has the arrays expanded, and the expanded playlist plays.
        menu(R.id.stop);
        svc.setPlaylist(null);
        // Without the file the load falls back to the expanded arrays, which hold three tracks.
        assertTrue(a.deleteFile("Audio598419_playlist.json"));
        a.startService(play);
        host.idle();
        assertEquals(3, svc.getPlaylist().size());
        assertPlaying(1);
    }
}
