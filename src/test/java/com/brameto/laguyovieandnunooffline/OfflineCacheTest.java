/*
 * Robolectric tests of the offline audio cache, driven through the screen that Host launches and
 * checked against the cache service's files, entries and status broadcasts. setUp starts a
 * loopback HTTP server that serves a generated WAV file, an HTML page for any .mp3 path and a WAV
 * file that arrives in two parts. It writes the saved playlist file that lists those three URLs
 * and records every STATUS extra broadcast by the cache. The accepts list gets one entry for each
 * request the server answers, so its size counts downloads. Each test launches its own Host and
 * finishes it before returning.
 */
package com.brameto.laguyovieandnunooffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {

    /**
     * Name of the cache map file in the app's files directory; tests expect it after a download
     * and pass it to AudioCacheService.getMap.
     */
    private static final String SHARED = "audio_cache.dat";
    /**
     * Name of an older cache file kept for this screen only; a launch is expected to merge it into
     * the shared map and delete it.
     */
    private static final String OLD = "Audio598419_cache.dat";
    /**
     * 40000 one-byte samples at 8000 Hz make five seconds of audio, and with the header the body
     * is 40044 bytes.
     */
    private static final byte[] AUDIO = wav(40000);

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> statuses = new ArrayList<>();
    /**
     * The server runs its handlers on its own thread while the test reads this list, so a
     * copy-on-write list is used here; statuses is filled by a receiver on the main looper.
     */
    private final List<String> accepts = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String track;

    /** 8-bit mono 8 kHz PCM: a short tone. */
    private static byte[] wav(int samples) {
        // The canonical WAV header takes 44 bytes before the sample data.
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8, that is 36 + samples; the fmt chunk gives PCM,
        // one channel, 8000 Hz, 8000 bytes per second, 1-byte blocks and 8 bits per sample.
        b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
        for (int i = 0; i < samples; i++) {
            // 8-bit PCM is unsigned with silence at 128, so an amplitude of 60 keeps samples
            // between 68 and 188; one period is 8π, about 25 samples, which is roughly 318 Hz at
            // 8000 Hz.
            b.put((byte) (128 + 60 * Math.sin(i / 4.0)));
        }
        return b.array();
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            // Any path ending in .mp3 gets an HTML page with status 200, so only the content type
            // marks it as not audio.
            boolean html = path.endsWith(".mp3");
            byte[] body = html ? "<html><body>Not found</body></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/wav");
            // The fixed length is sent as Content-Length before any body bytes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // For /slow paths only the first 4096 bytes go out, then a 500 ms pause, then the
                // rest; for example slow.wav sends 4096 bytes and then the remaining 35948.
                int first = path.startsWith("/slow") ? 4096 : body.length;
                out.write(body, 0, first);
                out.flush();
                if (first < body.length) {
                    Thread.sleep(500);
                    out.write(body, first, body.length - first);
                }
            } catch (IOException | InterruptedException e) {
                // The client went away.
            }
        });
        server.start();
        // The port comes from the started server, so the URLs are only known after start.
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        track = base + "track.wav";
        // Row order follows this list: row 0 is track.wav, row 1 is page.mp3 and row 2 is
        // slow.wav.
        writePlaylist(track, base + "page.mp3", base + "slow.wav");
        IntentFilter filter = new IntentFilter("com.brameto.laguyovieandnunooffline.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver appends each status in delivery order, so tests can compare the whole
        // sequence.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra("com.brameto.laguyovieandnunooffline.extra.STATUS"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Stops at once; every test gets a new server on a new port.
        server.stop(0);
    }

    /**
     * Writes the playlist file the screen reads at launch, with the current time as its timestamp
     * so the file is fresh rather than stale.
     */
    private void writePlaylist(String... urls) throws IOException {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Audio598419/playlist_1038747_804629_598419";
        builder.ownerClassName = Audio598419.class.getName();
        builder.timestamp = System.currentTimeMillis();
        builder.items = new ArrayList<>();
        for (String url : urls) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = url;
            // The title is the last path segment, for example "track.wav".
            item.title = url.substring(url.lastIndexOf('/') + 1);
            item.type = AudioItem.Type.REMOTE;
            builder.items.add(item.build());
        }
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio598419_playlist.json", 0))) {
            new Playlist.PlaylistFile(builder.build()).write(out);
        }
    }

    private static AudioCacheService cache(Host host) {
        return host.service(AudioCacheService.class);
    }

    /** Downloads the first row's track through its context menu; gives the copy. */
    private File download(Host host) {
        // Context entry 12 on row 0 starts the download; the copy's path is then read from the
        // service's map.
        assertTrue(host.contextMenu(0, 12));
        return new File(cache(host).getPath(track));
    }

    @Test
    public void downloadGivesTheFileAndACachedEntryThenDeleteRemovesIt() throws Exception {
        Host host = Host.launch();
        File copy = download(host);
        assertArrayEquals(AUDIO, Files.readAllBytes(copy.toPath()));
        // The copy is stored in the directory reported by the empty map.
        assertEquals(new File(AudioCacheMap.EMPTY.getDirectory()), copy.getParentFile());
        // The download request asks for any audio type.
        assertEquals("audio/*", accepts.get(0));
        CacheItem item = cache(host).getItem(track);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        // The shared map file exists once the download has finished.
        assertTrue(new File(app.getFilesDir(), SHARED).exists());

        // Asked again, the copy is only announced as there, and the service leaves the foreground.
        assertTrue(cache(host).download(track));
        // A second download of a track that is already cached ends the foreground state right
        // away.
        assertTrue(shadowOf(cache(host)).isForegroundStopped());

        // Entry 19 removes the copy; the entry stays tracked, but it is uncached and back to
        // READY.
        assertTrue(host.contextMenu(0, 19));
        assertFalse(copy.exists());
        assertFalse(cache(host).getItem(track).cached);
        assertEquals(CacheItem.CacheStatus.READY, cache(host).getItem(track).status);
        host.finish();
    }

    @Test
    public void downloadAndPlayPlaysFromTheCopy() {
        Host host = Host.launch();
        // Entry 11 downloads and then plays; isStreaming being false shows the player uses the
        // local copy.
        assertTrue(host.contextMenu(0, 11));
        AudioService player = host.service(AudioService.class);
        assertTrue(cache(host).getItem(track).cached);
        assertTrue(player.isPlaying());
        assertEquals(track, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
        host.finish();
    }

    @Test
    public void cancelDuringADownloadLeavesNoCopy() {
        Host host = Host.launch();
        // Both entries are chosen before the host runs the download (the host waits for it), so
        // the cancel lands while the slow answer is still coming.
        assertTrue(host.select(2, 12));
        assertTrue(host.select(2, 13));
        // Runs the queued download and the cancel in turn.
        host.idle();
        String slow = track.replace("track.wav", "slow.wav");
        AudioCacheMap map = AudioCacheService.getMap(SHARED);
        // Only the slow request was made, and its statuses end in CANCELLED.
        assertEquals(1, accepts.size());
        assertEquals(List.of("QUEUED", "DOWNLOADING", "CANCELLED"), statuses);
        assertFalse(map.isCached(slow));
        assertFalse(new File(map.getPath(slow)).exists());
        // Neither the final file nor its ".part" partial file remains.
        assertFalse(new File(map.getPath(slow) + ".part").exists());
        host.finish();
    }

    @Test
    public void htmlAnswerIsRefusedAndNoNetworkQueuesNothing() {
        Host host = Host.launch();
        // Row 1 answers with HTML, which gives ERROR and no file.
        assertTrue(host.contextMenu(1, 12));
        String page = track.replace("track.wav", "page.mp3");
        assertEquals(CacheItem.CacheStatus.ERROR, cache(host).getItem(page).status);
        assertFalse(new File(cache(host).getPath(page)).exists());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a download request adds no entry and sends no request, so
        // accepts still holds the single request for the page.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertTrue(host.contextMenu(0, 12));
        assertFalse(cache(host).isTracked(track));
        assertEquals(1, accepts.size());
        assertTrue(shadowOf(cache(host)).isForegroundStopped());

        // The refused attempt leaves no download counted, so the next one ends the foreground.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A Wi-Fi connection is restored before this download.
        download(host);
        assertTrue(cache(host).getItem(track).cached);
        assertTrue(shadowOf(cache(host)).isForegroundStopped());
        host.finish();
    }

    @Test
    public void savedCacheIsLoadedByANewService() {
        Host host = Host.launch();
        File copy = download(host);
        // The second launch must read the cache state saved by the first.
        host.finish();
        host = Host.launch();
        assertTrue(cache(host).getItem(track).cached);
        assertEquals(copy.getPath(), cache(host).getPath(track));
        host.finish();
    }

    @Test
    public void olderScreenFileIsMergedAndDeleted() throws Exception {
        // The file an older version kept for this screen, with its copy.
        AudioCacheMap old = new AudioCacheMap(null);
        File copy = new File(old.makePath(track));
        assertTrue(copy.getParentFile().mkdirs());
        Files.write(copy.toPath(), AUDIO);
        old.setPath(track, copy.getPath());
        old.setCached(track, true);
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(OLD, 0))) {
            old.write(out);
        }
        Host host = Host.launch();
        // After launch the shared map marks the track cached at the old path, and the old file is
        // gone.
        assertTrue(AudioCacheService.getMap(SHARED).isCached(track));
        assertEquals(copy.getPath(), cache(host).getPath(track));
        assertFalse(new File(app.getFilesDir(), OLD).exists());
        host.finish();
    }

    @Test
    public void syncTaskUnmarksACopyWhoseFileWasRemoved() {
        Host host = Host.launch();
        File copy = download(host);
        assertTrue(copy.delete());
        // Restarting runs the sync task, which finds the copy missing and unmarks the entry.
        host.restart();
        assertFalse(cache(host).getItem(track).cached);
        host.finish();
    }
}
