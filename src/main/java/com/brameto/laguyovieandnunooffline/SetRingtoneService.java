/*
 * Handles one request per intent on the service's worker thread. It picks the public folder for
 * the sound type and copies the track there, taking it from the app's assets, the offline cache or
 * the network. It then registers the copy with the media store and sets it as the default sound of
 * that type. A request that has an intent ends with a local broadcast, either of success or of an
 * error with a message, and that broadcast carries category DEFAULT.
 */
package com.brameto.laguyovieandnunooffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, registers it with
 * the media store and makes it the system's default sound of that type.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The extras and actions share this prefix, which keeps their keys apart from those of other
     * components.
     */
    private static final String PREFIX = "com.brameto.laguyovieandnunooffline.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ACTION_ERROR = PREFIX + "ERROR";

    /**
     * This is the name under which AudioCacheService holds the map of offline copies, which open
     * consults before it downloads anything.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * The value is used for both the connect and the read timeout of a download, so a silent
     * server fails the request after 15 seconds instead of holding the worker.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no request, so nothing is copied and nothing is broadcast.
        if (intent == null) {
            return;
        }
        // A missing type counts as a ringtone, and the type chooses both the folder and the media
        // store flag.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // Failures from the parcel, the file system and the network all end in the error
            // broadcast, because the catch takes both IOException and RuntimeException.
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            if (item == null || item.uri == null) {
                throw new IOException("no track");
            }
            File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
            // mkdirs is tried only when the folder is missing, so a false result means the folder
            // could not be made.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            // The copy takes the last segment of the track's Uri, so "songs/intro.mp3" gives
            // "intro.mp3", and a Uri without one gives "track". An existing file of that name is
            // overwritten.
            String name = Uri.parse(item.uri).getLastPathSegment();
            File file = new File(dir, name != null ? name : "track");
            copy(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), file);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, register(file, item, type));
            result = new Intent(ACTION_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            result = new Intent(ACTION_ERROR);
            // getMessage may be null, which String.valueOf turns into the text "null" instead of
            // failing.
            result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_sound,
                    String.valueOf(e.getMessage())));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * An unknown type falls to the ringtones folder, which matches the default of the type extra.
     */
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Copies a bundled file from its playlist folder, a remote file from its offline copy when
     * there is one, else from its URL. A partial copy is deleted.
     */
    private void copy(AudioItem item, String folder, File to) throws IOException {
        try (InputStream in = open(item, folder)) {
            try (OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException | RuntimeException e) {
                // try-with-resources has already closed the output here. Deleting the file keeps a
                // truncated sound out of the public folder before the error goes on to
                // onHandleIntent.
                to.delete();
                throw e;
            }
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "pl" and uri "a.mp3" the asset "pl/a.mp3" is opened, while a null or
            // empty folder opens the uri from the asset root.
            boolean inFolder = folder != null && !folder.isEmpty();
            return getAssets().open(inFolder ? folder + "/" + item.uri : item.uri);
        }
        // When no map is registered under the name, when the track is not cached, or when the
        // cached path is not a regular file, the track is downloaded.
        AudioCacheMap map = AudioCacheService.getMap(CACHE_FILENAME);
        if (map != null && map.isCached(item.uri)) {
            File cached = new File(map.getPath(item.uri));
            if (cached.isFile()) {
                return new FileInputStream(cached);
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // Any status other than 200 fails the request, and the connection is dropped first. On
        // success, closing the returned stream in copy ends the connection.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    /**
     * Adds the file to the media store as a sound of the type and returns its content Uri, or the
     * file's Uri when the store takes no file paths (scoped storage) or gives none.
     */
    private Uri register(File file, AudioItem item, int type) {
        ContentValues values = new ContentValues();
        // This column takes the file path, which a scoped storage media store refuses, and that
        // case is handled below.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
        String mime = URLConnection.guessContentTypeFromName(file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/*");
        // The flag that matches the type is set true, so an unknown type sets none of the three.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = null;
        try {
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        } catch (IllegalArgumentException e) {
            // A media store that keeps to scoped storage refuses the file path.
        }
        // The result becomes the new default sound in onHandleIntent, so a store that returns null
        // still leaves a usable file Uri.
        return uri != null ? uri : Uri.fromFile(file);
    }
}
