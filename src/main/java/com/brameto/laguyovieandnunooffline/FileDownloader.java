/*
 * Callers start this service with an intent that carries a source URL, a target path and a request
 * time. onStartCommand records cancels as each intent arrives, while onHandleIntent runs the
 * queued downloads in order on the worker thread. The cancels map is shared by the two threads, so
 * a cancel can be seen during a transfer. A transfer that gets past the checks sends DOWNLOADING,
 * then PROGRESS at most every 250 ms, then DOWNLOADED, CANCELLED or ERROR. Every broadcast echoes
 * the request's URL, path, file name and autoplay extras so a receiver can match it.
 */
package com.brameto.laguyovieandnunooffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads files one after another on a worker thread into a temporary file that is renamed to
 * the target when complete, and reports each step by local broadcast. A CANCEL is noted at once
 * and stops the transfers of that URL requested before it, running or queued, at their next read.
 */
public class FileDownloader extends IntentService {

    /**
     * Prefix of every extra name, both those read from requests and those put on broadcasts.
     */
    private static final String E = "com.brameto.laguyovieandnunooffline.extra.";
    private static final String ACTION_CANCEL = "com.brameto.laguyovieandnunooffline.FileDownloader.action.CANCEL";
    /**
     * Each broadcast action is this prefix plus the step name, for example the prefix followed by
     * PROGRESS.
     */
    private static final String BROADCAST = "com.brameto.laguyovieandnunooffline.FileDownloader.broadcast.";
    /**
     * Minimum gap between two PROGRESS broadcasts, measured on the uptime clock.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /** The time of the latest cancel of each URL; downloads requested up to then stop. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }

    /**
     * Runs on the main thread as each intent arrives, before it joins the worker queue, so a
     * cancel is recorded while the worker is still busy with an earlier download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(E + "FROM_URI");
            if (uri != null) {
                // A cancel without a TIMESTAMP uses the current time, which stops every request of
                // that URL made up to now; a newer put replaces the stored time.
                cancels.put(uri, intent.getLongExtra(E + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // A cancel is queued too (and skipped there), so the service stops after the last intent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Example: with a cancel stored at 1000, a request stamped 1000 or 900 is cancelled and one
     * stamped 1200 is not.
     */
    private boolean isCancelled(String uri, long timestamp) {
        Long cancelled = cancels.get(uri);
        return cancelled != null && cancelled >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra(E + "FROM_URI");
        String to = intent.getStringExtra(E + "TO_PATH");
        // A request without a time gets the moment it is handled, so only a cancel stored at that
        // moment or later stops it.
        long timestamp = intent.getLongExtra(E + "TIMESTAMP", System.currentTimeMillis());
        if (from == null || to == null || from.isEmpty() || to.isEmpty()) {
            broadcast(intent, "ERROR", 0, 0, "No URL or path");
            return;
        }
        File target = new File(to);
        // OVERWRITE defaults to false, so an existing target is reported as done without any
        // network access.
        if (target.exists() && !intent.getBooleanExtra(E + "OVERWRITE", false)) {
            // Only finished downloads are renamed into place, so the file is whole.
            broadcast(intent, "DOWNLOADED", target.length(), target.length(), null);
            return;
        }
        broadcast(intent, "DOWNLOADING", 0, 0, null);
        // Bytes go to this sibling file, so a partial download never sits at the target path.
        File temp = new File(to + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            // A timeout surfaces as an IOException and ends in the ERROR broadcast below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(E + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 fails, with a message built from a string resource
            // using the code and the reason phrase.
            if (code / 100 != 2) {
                throw new IOException(getString(R.string.audio_cache_http_error, code, connection.getResponseMessage()));
            }
            String type = connection.getContentType();
            // Drops parameters and lowercases, so "Text/HTML; charset=utf-8" becomes "text/html";
            // list entries must use that form, and a missing type becomes "".
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            List<String> unacceptable = intent.getStringArrayListExtra(E + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException(getString(R.string.audio_cache_refused_type, type));
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            // Starting one interval back makes the first chunk report at once.
            long lastReport = -PROGRESS_INTERVAL_MS;
            File dir = temp.getParentFile();
            if (dir != null) {
                // The result is ignored; a directory that cannot be made shows up as an exception
                // when the output stream opens.
                dir.mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // Checked before writing, so the chunk read after a cancel is discarded.
                    if (isCancelled(from, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = SystemClock.uptimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        broadcast(intent, "PROGRESS", done, total, null);
                    }
                }
            }
            // Checked again after the streams close, because a break leaves the loop the same way
            // as end of stream; a cancel that arrives just after the last read also ends here.
            if (isCancelled(from, timestamp)) {
                temp.delete();
                broadcast(intent, "CANCELLED", done, total, null);
                return;
            }
            // The target exists here only when OVERWRITE was set; it is removed first because
            // File.renameTo may fail onto an existing file on some systems.
            target.delete();
            if (!temp.renameTo(target)) {
                throw new IOException("Cannot write " + to);
            }
            broadcast(intent, "DOWNLOADED", done, total, null);
        } catch (IOException | RuntimeException e) {
            temp.delete();
            // An error reports 0 of 0 bytes, whatever was transferred.
            broadcast(intent, "ERROR", 0, 0, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Missing string extras are copied as null, so receivers always find the same keys;
     * ERROR_MESSAGE is added only for errors.
     */
    private void broadcast(Intent request, String what, long progress, long total, String error) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            intent.putExtra(E + name, request.getStringExtra(E + name));
        }
        intent.putExtra(E + "AUTOPLAY", request.getBooleanExtra(E + "AUTOPLAY", false));
        Parcelable autoplay = request.getParcelableExtra(E + "AUTOPLAY_INTENT");
        // The parcelable is passed back as is, null when the request had none.
        intent.putExtra(E + "AUTOPLAY_INTENT", autoplay);
        intent.putExtra(E + "PROGRESS_BYTES", progress);
        intent.putExtra(E + "TOTAL_BYTES", total);
        if (error != null) {
            intent.putExtra(E + "ERROR_MESSAGE", error);
        }
        // A local broadcast reaches only receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
