/*
 * Tests the info dialog that item 6 of a row's context menu opens, and holds helpers RingtoneTest
 * shares: writePlaylist for the launch playlist, serve and url for a loopback file server, and
 * BUNDLED for the asset row. The title text joins the playlist title and the file's title tag with
 * a blank line. Metadata comes from ShadowMediaMetadataRetriever for files, and from a local
 * station for live streams, whose listener figures come from real socket connections. A progress
 * dialog stands during the fetch, and ManagedDialogs lets the finished dialog be saved and rebuilt
 * when the activity is recreated.
 */
package com.brameto.laguyovieandnunooffline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brameto.laguyovieandnunooffline.stubs.StationStandIn;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {

    /**
     * Robolectric's ShadowActivity keeps dialogs in a map of its own: removeDialog does not dismiss,
     * a second showDialog skips onPrepareDialog and nothing is saved for a recreate. This runs the
     * framework's managed dialogs instead, as a device does.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // Runs Activity's own showDialog on the shadowed activity, so onCreateDialog and
            // onPrepareDialog are called and the dialog is recorded by id as on a device.
            return reflector(Framework.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Framework.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Framework.class, realActivity).removeDialog(id);
        }

        /**
         * ForType binds these methods to Activity, and Direct calls its real body rather than the
         * shadowed one, so the shadow methods above do not call themselves again.
         */
        @ForType(Activity.class)
        interface Framework {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }

    /**
     * Row for the bundled asset, in the four-field order writePlaylist takes; RingtoneTest reuses
     * it as its row 0.
     */
    static final String[] BUNDLED = {"track1.wav", "Track One", "A short tone in A", "ASSET"};
    private static final Application app = RuntimeEnvironment.getApplication();

    /** Writes the playlist file the playlist manager loads at launch; items are {uri, title, description, type}. */
    static void writePlaylist(String[]... items) throws Exception {
        // Each item must have at least four entries, read as uri, title, description and type; a
        // shorter one throws ArrayIndexOutOfBoundsException.
        JSONArray list = new JSONArray();
        for (String[] i : items) {
            list.put(new JSONObject().put("uri", i[0]).put("title", i[1]).put("description", i[2]).put("type", i[3]));
        }
        // Playlist-level fields are fixed: sequential play, repeat off, stopped state, stamped
        // with the current time.
        JSONObject json = new JSONObject().put("id", "loopback").put("type", "AUTOMATIC")
                .put("playMode", "SEQUENTIAL").put("repeatMode", "OFF").put("playerState", "Stopped")
                .put("timestamp", System.currentTimeMillis()).put("items", list);
        // MODE_PRIVATE replaces any earlier file, so each call starts the playlist afresh.
        try (OutputStream out = RuntimeEnvironment.getApplication()
                .openFileOutput("Audio598419_playlist.json", Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A loopback file server with one file; other paths answer 404. */
    static HttpServer serve(String path, byte[] body) throws IOException {
        // Port 0 lets the system choose a free port, which url reads back; backlog 0 takes the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A context matches its path as a prefix; paths outside it get the server's own 404.
        server.createContext(path, exchange -> {
            // The length must be exact: a length of 0 would tell HttpServer to use chunked
            // encoding instead.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A listener's stream connection from the given loopback address, counted once audio arrives. */
    private static Socket tuneIn(StationStandIn station, String from) throws IOException {
        // Binding to the given loopback address first makes the connection come from that address,
        // so the station can tell listeners apart by address.
        Socket socket = new Socket();
        socket.bind(new InetSocketAddress(from, 0));
        socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), station.port()));
        socket.getOutputStream().write("GET /stream HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        // Returning only after bytes arrive keeps the count settled before the host launches.
        assertTrue(socket.getInputStream().read(new byte[64]) > 0);
        return socket;
    }

    /** A field's text, or null when it is hidden. */
    private static String field(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static Dialog shownInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return dialog;
    }

    @Test
    public void bundledAndRemoteFilesShowTheirTitleTags() throws Exception {
        HttpServer files = serve("/song.wav", new byte[] {1, 2, 3});
        String remote = url(files, "/song.wav");
        writePlaylist(BUNDLED, new String[] {remote, "Remote Track", "Served on loopback", "REMOTE"});
        // The shadow keys a descriptor source by the descriptor's identity and offset: key by offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Registering under the asset descriptor's start offset gives the same key the transform
        // produces when the app opens that asset.
        try (AssetFileDescriptor afd = app.getAssets().openFd("track1.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                    METADATA_KEY_TITLE, "Bundled Song");
        }
        // The remote file's tag is keyed by its URL string.
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_TITLE, "Remote Song");
        Host host = Host.launch();

        // Item 6 opens the info dialog; its title field is the playlist title, a blank line, then
        // the tag.
        assertTrue(host.contextMenu(0, 6));
        Dialog dialog = shownInfo();
        assertEquals("Track One\n\nBundled Song", field(dialog, R.id.title_text));
        assertEquals("A short tone in A", field(dialog, R.id.description_text));
        // A plain file has no station section, so that field is hidden.
        assertNull(field(dialog, R.id.shoutcast_text));
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after OK lets the dismissal finish before the next menu choice.
        host.idle();

        assertTrue(host.contextMenu(1, 6));
        dialog = shownInfo();
        assertEquals("Remote Track\n\nRemote Song", field(dialog, R.id.title_text));
        assertEquals("Served on loopback", field(dialog, R.id.description_text));
        host.finish();
        files.stop(0);
        // Clears the descriptor transform so that it does not carry into other tests.
        DataSource.reset();
    }

    @Test
    public void liveStreamShowsListenersCountedFromOpenStreamsAndSurvivesRotation() throws Exception {
        // The assertions below show 32 as the maximum listeners, 128 as the bitrate and the song
        // as the title tag.
        StationStandIn station = new StationStandIn(32, 128, "Loopback Song");
        writePlaylist(new String[] {station.streamUrl(), "Loopback Radio", "A station on loopback", "LIVE_STREAM"});
        List<Socket> listeners = List.of(tuneIn(station, "127.0.0.1"), tuneIn(station, "127.0.0.1"),
                tuneIn(station, "127.0.0.2"));
        Host host = Host.launch();
        Audio598419 activity = host.activity();

        assertTrue(host.contextMenu(0, 6));
        Dialog dialog = shownInfo();
        assertEquals("Loopback Radio\n\nLoopback Song", field(dialog, R.id.title_text));
        // Station lines appear in this order, one per line: status, current, peak, maximum,
        // bitrate.
        assertEquals(String.join("\n", activity.getString(R.string.metadata_status_online),
                activity.getString(R.string.metadata_current_listeners, 3, 2),
                activity.getString(R.string.metadata_peak_listeners, 3),
                activity.getString(R.string.metadata_max_listeners, 32),
                activity.getString(R.string.metadata_bitrate, 128)), field(dialog, R.id.shoutcast_text));

        // Rotating recreates the activity; the restored dialog is a new object that must keep its
        // texts, which relies on ManagedDialogs.
        host.rotate();
        Dialog restored = shownInfo();
        assertNotSame(dialog, restored);
        assertEquals("Loopback Radio\n\nLoopback Song", field(restored, R.id.title_text));
        assertEquals("A station on loopback", field(restored, R.id.description_text));
        host.finish();
        // The listener sockets stay open until the host has finished, so the counts hold for the
        // whole test.
        for (Socket socket : listeners) {
            socket.close();
        }
        station.stop();
    }

    @Test
    public void stationThatIsDownGivesTitleAndDescriptionOnly() throws Exception {
        StationStandIn station = new StationStandIn(32, 128, "Loopback Song");
        writePlaylist(new String[] {station.streamUrl(), "Loopback Radio", "A station on loopback", "LIVE_STREAM"});
        // Stopping the station before launch makes the fetch fail, leaving only the playlist title
        // and description.
        station.stop();
        Host host = Host.launch();

        assertTrue(host.contextMenu(0, 6));
        Dialog dialog = shownInfo();
        assertEquals("Loopback Radio", field(dialog, R.id.title_text));
        assertNull(field(dialog, R.id.shoutcast_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals("A station on loopback", field(dialog, R.id.description_text));
        host.finish();
    }

    @Test
    public void cancellingTheProgressCancelsTheFetchAndLeavesNoDialog() throws Exception {
        StationStandIn station = new StationStandIn(32, 128, "Loopback Song");
        writePlaylist(new String[] {station.streamUrl(), "Loopback Radio", "A station on loopback", "LIVE_STREAM"});
        Host host = Host.launch();
        // Hold the fetch so the progress dialog is still up when it is cancelled.
        List<Runnable> held = new ArrayList<>();
        // Async task runnables now go into held instead of running.
        ShadowPausedAsyncTask.overrideExecutor(held::add);

        assertTrue(host.contextMenu(0, 6));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // The cancel and its main-looper handlers run first; only then is the held fetch allowed
        // to finish, as a late result would.
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        held.forEach(Runnable::run);
        host.idle();

        // Every dialog shown, the progress one included, must be closed, so the late fetch result
        // opened no info dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
        host.finish();
        station.stop();
    }
}
