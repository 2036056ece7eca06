/*
 * Checks how the ringtone, notification and alarm items (1, 2 and 3) of a row's context menu copy
 * that row's audio into a public folder and make the copy the system default. Each test runs on a
 * four-row playlist written before launch: row 0 is the bundled asset, row 1 a file on a loopback
 * server, row 2 a live stream and row 3 a path the server answers with 404. The service's success
 * and error broadcasts are recorded so each test can count outcomes. The refused cases must leave
 * the defaults and the broadcast list untouched.
 */
package com.brameto.laguyovieandnunooffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Action and extra names are this prefix plus RINGTONE_SET, ERROR or ERROR_MESSAGE.
     */
    private static final String SERVICE = "com.brameto.laguyovieandnunooffline.SetRingtoneService.";
    /**
     * Served as /song.wav; they differ from the asset's bytes, so comparing a copy shows which
     * source it came from.
     */
    private static final byte[] REMOTE_BYTES = {'R', 'I', 'F', 'F', 1, 2, 3};

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;
    private HttpServer files;
    private Host host;

    @Before
    public void launch() throws Exception {
        // The server starts first because the playlist URLs carry the port it was given.
        files = TrackInfoTest.serve("/song.wav", REMOTE_BYTES);
        // Item order fixes the row indices the tests pass to contextMenu: 0 bundled, 1 remote, 2
        // live stream, 3 missing file.
        TrackInfoTest.writePlaylist(TrackInfoTest.BUNDLED,
                new String[] {TrackInfoTest.url(files, "/song.wav"), "Remote", "On loopback", "REMOTE"},
                new String[] {"http://127.0.0.1:1/live", "Radio", "A live stream", "LIVE_STREAM"},
                new String[] {TrackInfoTest.url(files, "/missing.wav"), "Missing", "Not served", "REMOTE"});
        // The playlist file must exist before launch, as it is loaded then.
        host = Host.launch();
        // Collects the broadcasts of the two service actions; tests read its size and its last
        // entry.
        broadcasts = Host.record(SERVICE + "RINGTONE_SET", SERVICE + "ERROR");
    }

    @After
    public void finish() {
        host.finish();
        files.stop(0);
    }

    /**
     * Reads the whole bundled asset that row 0 plays, for a byte comparison with its copy.
     */
    private byte[] asset() throws Exception {
        try (InputStream in = app.getAssets().open("track1.wav")) {
            return in.readAllBytes();
        }
    }

    /** The default of the type is a copy in the public folder with these bytes. */
    private void assertDefaultIsCopy(int type, String folder, String name, byte[] bytes) throws Exception {
        // The expected default is a file URI for the name inside the type's public folder, for
        // example track1.wav in the ringtones folder for row 0's ringtone.
        File copy = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        // Robolectric's media store refuses file paths, so the service names the file itself.
        assertEquals(Uri.fromFile(copy), RingtoneManager.getActualDefaultRingtoneUri(app, type));
        // Equal bytes prove which source was copied: the asset, the served file or an offline
        // copy.
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
    }

    /**
     * Broadcasts are appended as they are delivered, so the last entry belongs to the latest menu
     * choice.
     */
    private Intent lastBroadcast() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void eachTypeMakesTheCopiedFileTheDefault() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // Item 1 on row 0 sets the ringtone; contextMenu returns true when the item is handled.
        assertTrue(host.contextMenu(0, 1));
        assertDefaultIsCopy(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "track1.wav", asset());
        assertTrue(host.contextMenu(0, 2));
        assertDefaultIsCopy(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "track1.wav",
                asset());
        assertTrue(host.contextMenu(0, 3));
        assertDefaultIsCopy(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "track1.wav", asset());
        // One RINGTONE_SET broadcast per item, and none of them is ERROR.
        assertEquals(3, broadcasts.size());
        assertEquals(SERVICE + "RINGTONE_SET", lastBroadcast().getAction());
    }

    @Test
    public void remoteFileComesFromItsUrlElseItsOfflineCopyAndAFailedCopyIsAnError() throws Exception {
        String remote = TrackInfoTest.url(files, "/song.wav");
        // Row 1's copy is named song.wav, as its URL ends, and holds the served bytes.
        assertTrue(host.contextMenu(1, 2));
        assertDefaultIsCopy(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "song.wav",
                REMOTE_BYTES);
        // The notification default now points at the song.wav copy; a failed copy must not change
        // it.
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertTrue(host.contextMenu(3, 2));
        assertEquals(SERVICE + "ERROR", lastBroadcast().getAction());
        // The server has no context for /missing.wav, so it answers 404, and the error message
        // carries that status.
        assertTrue(lastBroadcast().getStringExtra(SERVICE + "ERROR_MESSAGE").contains("404"));
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        // With an offline copy the URL is not read: its server is gone.
        files.stop(0);
        // The offline file gets bytes unlike the served ones, so an alarm copy matching them shows
        // the URL was not read.
        File offline = new File(app.getFilesDir(), "offline.wav");
        Files.write(offline.toPath(), new byte[] {9, 8, 7});
        AudioCacheMap map = new AudioCacheMap(null);
        // The map ties the remote URL to the offline path and marks it cached; registering it
        // under audio_cache.dat is what lets the next choice find the offline copy, as the
        // assertion below expects.
        map.setPath(remote, offline.getPath());
        map.setCached(remote, true);
        AudioCacheService.registerMap("audio_cache.dat", map);
        assertTrue(host.contextMenu(1, 3));
        // The copy keeps the URL's name, song.wav, not offline.wav.
        assertDefaultIsCopy(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "song.wav", new byte[] {9, 8, 7});
    }

    @Test
    public void refusedStoragePermissionSetsNothing() {
        // With storage writes denied, choosing an item asks for the permission instead of setting
        // anything.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio598419 activity = host.activity();
        assertTrue(host.contextMenu(0, 2));
        // The request code is 2 here, and the denial below must be answered under that same code.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        // Lets any posted work run, so a default set anyway would show in the asserts.
        host.idle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void noStorageAndALiveStreamShowTheirToasts() {
        Audio598419 activity = host.activity();
        // Without mounted storage the alarm item only shows a toast naming the alarm sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(host.contextMenu(0, 3));
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

        // Storage is mounted again so that the live-stream refusal is the toast that shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(host.contextMenu(2, 2));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void withoutWriteSettingsTheSystemScreenDecides() throws Exception {
        Audio598419 activity = host.activity();
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Each pass starts with write settings denied, so the item shows an explaining dialog
        // whose positive button opens the system screen. The first pass returns with access still
        // denied and sets nothing; the second returns allowed and sets the notification, hence
        // exactly one broadcast.
        for (int mode : new int[] {AppOpsManager.MODE_ERRORED, AppOpsManager.MODE_ALLOWED}) {
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                    AppOpsManager.MODE_ERRORED);
            assertTrue(host.contextMenu(0, 2));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            host.idle();
            Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", screen.getAction());
            // The user leaves the system screen with access granted or not.
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
            // The result code is cancelled in both passes, so only the app-op mode decides.
            shadowOf(activity).receiveResult(screen, android.app.Activity.RESULT_CANCELED, null);
            host.idle();
        }
        // Only the second pass, with MODE_ALLOWED, gets to set the default.
        assertEquals(1, broadcasts.size());
        assertDefaultIsCopy(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "track1.wav",
                asset());
    }
}
