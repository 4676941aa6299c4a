/*
 * Copies one track into a public sound folder and makes it the system default for one kind of
 * sound, one request at a time on the IntentService worker thread. onHandleIntent reads the item,
 * audio folder and sound kind from the extras and maps the kind to a public directory. copy writes
 * the bytes to a file named after the last path segment of the item's address. register adds a
 * fresh media-store row for that file, and the content address it returns becomes the default. An
 * IOException or RuntimeException at any step leaves the result at ERROR, and a local broadcast
 * goes out for every request.
 */
package com.velsatia.JustinBieber10000Hours;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track to the public ringtone, notification or alarm folder, registers it with the media
 * store and makes it the default sound of that kind (RINGTONE_TYPE 1, 2 or 4, as in
 * RingtoneManager). The outcome is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra key and broadcast action is this prefix plus a short name, e.g. PREFIX +
     * "RINGTONE_SET".
     */
    private static final String PREFIX = "com.velsatia.JustinBieber10000Hours.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing kind reads as 0, which matches none of the three kinds below, so directory
        // becomes null and the request ends in ERROR.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
        final String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : null;
        // Starts as the failure action; only a run that reaches the end of the try block replaces
        // it.
        String result = "ERROR";
        if (item != null && directory != null && !item.type.isLiveStream()) {
            try {
                // The file takes the source's last path segment as its name, so setting the same
                // track twice writes over one file rather than adding another.
                final File file = new File(Environment.getExternalStoragePublicDirectory(directory),
                        Uri.parse(item.uri).getLastPathSegment());
                copy(item, folder, file);
                // Runs only after copy returned, so a failed copy throws before the default is
                // changed.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, register(item, file, type));
                result = "RINGTONE_SET";
            } catch (IOException | RuntimeException e) {
                Log.w("SetRingtoneService", "Unable to set " + item.uri, e);
            }
        }
        // Sent whether or not the work succeeded, with the requested kind echoed back so a
        // listener can tell which sound the outcome is for.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "RINGTONE_TYPE", type));
    }

    /**
     * An asset is read from the playlist's audio folder; a remote file is downloaded.
     */
    private void copy(AudioItem item, String folder, File file) throws IOException {
        // The result of mkdirs is ignored; a folder that cannot be made shows up as an IOException
        // when the output file is opened.
        file.getParentFile().mkdirs();
        HttpURLConnection connection = null;
        final InputStream in;
        // With a non-empty folder the asset path is folder/uri, e.g. folder "mp3" and uri "a.mp3"
        // open "mp3/a.mp3"; a null or empty folder opens the uri as it is.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            // Any status other than 200 aborts before the output file is opened, so an error reply
            // writes no file.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            in = connection.getInputStream();
        }
        // Both streams are closed when the copy ends or fails, and the finally block then drops
        // the HTTP connection, which stays null for assets.
        try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = source.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Replaces any media-store row for the file by one marked as a sound of the given kind.
     */
    private Uri register(AudioItem item, File file, int type) {
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // An empty title falls back to the file name, e.g. "a.mp3".
        values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // Exactly one of the three kind flags is true, since onHandleIntent only gets here for one
        // of the three kinds.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        final ContentResolver resolver = getContentResolver();
        final Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        // Removing rows with the same DATA path first keeps a repeated run for the same file from
        // leaving two rows for it.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        final Uri uri = resolver.insert(table, values);
        // A null insert becomes an IllegalStateException, which onHandleIntent catches as a
        // RuntimeException and reports as ERROR.
        if (uri == null) {
            throw new IllegalStateException("Not registered: " + file);
        }
        return uri;
    }
}
