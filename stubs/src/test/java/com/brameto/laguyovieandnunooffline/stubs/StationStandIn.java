// Stand-in for a SHOUTCAST v1 live-stream station (the radio server a LIVE_STREAM track names),
// which tests cannot reach: on loopback it streams audio bytes to each client on "/" or "/stream"
// and answers the status page "/7.html" from its own live counts (open streams, their peak,
// distinct client addresses) and its configured max listeners, bitrate and song title.
package com.brameto.laguyovieandnunooffline.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StationStandIn {

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final int maxListeners;
    private final int bitrate;
    private final String songTitle;
    private final Map<InetAddress, Integer> openByAddress = new HashMap<>();
    private int open;
    private int peak;
    private volatile boolean up = true;

    public StationStandIn(int maxListeners, int bitrate, String songTitle) throws IOException {
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::stream);
        server.createContext("/7.html", this::status);
        server.setExecutor(executor);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String streamUrl() {
        return "http://127.0.0.1:" + port() + "/stream";
    }

    /** Takes the station down: its port then refuses connections. */
    public void stop() {
        up = false;
        server.stop(0);
        executor.shutdownNow();
    }

    private void stream(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"/".equals(path) && !"/stream".equals(path)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        InetAddress client = exchange.getRemoteAddress().getAddress();
        synchronized (this) {
            // Any number of listeners is accepted here, while a SHOUTCAST server refuses clients
            // beyond its max listeners; this stub only reports that limit on the status page.
            openByAddress.merge(client, 1, Integer::sum);
            peak = Math.max(peak, ++open);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            // Answers with an HTTP 200 status and WAV audio, unlike a SHOUTCAST v1 server, which
            // answers ICY 200 OK and sends MP3 or AAC.
            exchange.sendResponseHeaders(200, 0);
            // 8-bit mono PCM at bitrate kbit/s: a square-wave tone sent in tenths of a second.
            int rate = bitrate * 1000 / 8;
            out.write(wavHeader(rate));
            byte[] tenth = new byte[rate / 10];
            for (int i = 0; i < tenth.length; i++) {
                tenth[i] = (byte) ((i / 20) % 2 == 0 ? 0xA0 : 0x60);
            }
            while (up) {
                out.write(tenth);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left or the station went down.
        } finally {
            synchronized (this) {
                open--;
                openByAddress.computeIfPresent(client, (a, n) -> n > 1 ? n - 1 : null);
            }
        }
    }

    private void status(HttpExchange exchange) throws IOException {
        String body;
        synchronized (this) {
            // The song title stays as given to the constructor, whereas a SHOUTCAST server reports
            // what its source is playing at that moment.
            body = "<html><body>" + open + "," + (up ? 1 : 0) + "," + peak + "," + maxListeners
                    + "," + openByAddress.size() + "," + bitrate + "," + songTitle + "</body></html>";
        }
        byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] wavHeader(int rate) {
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        le(h, 4, -1);
        put(h, 8, "WAVEfmt ");
        le(h, 16, 16);
        h[20] = 1;
        h[22] = 1;
        le(h, 24, rate);
        le(h, 28, rate);
        h[32] = 1;
        h[34] = 8;
        put(h, 36, "data");
        le(h, 40, -1);
        return h;
    }

    private static void put(byte[] b, int at, String s) {
        System.arraycopy(s.getBytes(StandardCharsets.US_ASCII), 0, b, at, s.length());
    }

    private static void le(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }
}
