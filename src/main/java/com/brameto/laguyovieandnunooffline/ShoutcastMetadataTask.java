/*
 * Fetches the SHOUTCAST status page "7.html" from the host and port of a stream URL and turns its
 * comma-separated fields into a TrackResult. It returns the shared empty result when the URL is
 * missing, the response is not 200, any exception occurs, or the page has fewer than seven fields
 * or a number that does not parse.
 */
package com.brameto.laguyovieandnunooffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's station status from its SHOUTCAST status page "7.html", whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class ShoutcastMetadataTask extends MetadataTask<String> {

    private static final int TIMEOUT_MILLIS = 10000;
    /**
     * Reading stops once this many bytes are collected, so a server that sends audio instead of
     * the page cannot fill memory. The last read may go past the limit by up to one buffer.
     */
    private static final int MAX_PAGE_BYTES = 16384;

    public ShoutcastMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackResult doInBackground(String... urls) {
        if (urls == null || urls.length == 0 || urls[0] == null) {
            return TrackResult.empty();
        }
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTCAST v1 sends the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackResult.empty();
            }
            return parse(read(connection.getInputStream()));
        } catch (IOException | RuntimeException e) {
            return TrackResult.empty();
        } finally {
            if (connection != null) {
                // Disconnecting in finally covers every exit, including the early return on a
                // non-200 status.
                connection.disconnect();
            }
        }
    }

    private String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // A cancelled task stops reading and parses what it has, which usually gives the empty
            // result.
            while (out.size() < MAX_PAGE_BYTES && !isCancelled() && (n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // ISO-8859-1 maps every byte to one character, so any bytes decode without error.
            return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * Parses the page's text without its tags; the song title is last and may hold commas.
     */
    static TrackResult parse(String page) {
        // Tags are stripped first, and the limit of seven keeps commas in the title, so
        // "1,1,5,100,3,128,A, B" gives the title "A, B".
        String[] f = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (f.length < 7) {
            return TrackResult.empty();
        }
        try {
            // Page order differs from constructor order: the status is field 1, current listeners
            // field 0, unique listeners field 4, peak field 2, max field 3 and bitrate field 5.
            return new TrackResult(number(f[1]), number(f[0]), number(f[4]), number(f[2]),
                    number(f[3]), number(f[5]), f[6].trim());
        } catch (NumberFormatException e) {
            return TrackResult.empty();
        }
    }

    private static int number(String s) {
        // Surrounding spaces are allowed, but any other non-digit throws NumberFormatException,
        // which parse turns into the empty result.
        return Integer.parseInt(s.trim());
    }
}
