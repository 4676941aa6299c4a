/*
 * Tests the ringtone service by calling onHandleIntent directly with an item, a folder and a sound
 * type, then reading the result it broadcasts locally. set registers a one-shot receiver for the
 * two result actions, so results gets one entry per call, in call order. MediaStoreProvider is
 * registered at the media store authority and answers every insert with row 1. That is why the
 * sound URIs that get set end in /1.
 */
package com.velsatia.JustinBieber10000Hours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Action and extra names are built from this prefix. The receiver strips it, so results holds
     * only the suffix.
     */
    private static final String PREFIX = "com.velsatia.JustinBieber10000Hours.SetRingtoneService.";
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();

    /** The host's part: the device's media store, which numbers the rows it is given. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Every insert gets id 1 appended, whatever was inserted.
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void registerMediaStore() {
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
    }

    private void set(AudioItem item, int type) {
        final IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver unregisters itself after its first broadcast, so each call to set records
        // exactly one result.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getAction().substring(PREFIX.length()));
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            }
        }, filter);
        // The service is created, but its intent is handled on the test thread, so the work is
        // done when onHandleIntent returns.
        final SetRingtoneService service = Robolectric.buildIntentService(SetRingtoneService.class).create().get();
        service.onHandleIntent(new Intent(context, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "").putExtra(PREFIX + "RINGTONE_TYPE", type));
        // Idling the main looper delivers any queued local broadcast before the caller reads
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void copiesRegistersAndSetsEachKindOfSound() throws Exception {
        set(new AudioItem("track1.mp3", "Track 1", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_RINGTONE);
        final File ringtone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track1.mp3");
        // The copied asset must have the byte length the test expects. The first insert must
        // register that path as a ringtone.
        assertEquals(24266, ringtone.length());
        final ContentValues values = shadowOf(context.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(ringtone.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The default ringtone URI is the media content URI for the copied path, plus the id 1 the
        // provider returned.
        assertEquals(MediaStore.Audio.Media.getContentUriForPath(ringtone.getAbsolutePath()) + "/1",
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE).toString());

        // The server is closed only after set returns, since the download is finished by then.
        try (LocalServer server = new LocalServer()) {
            set(new AudioItem(server.reply("/tone.mp3", 200, "audio/mpeg", new byte[]{1, 2, 3, 4}), "Tone", "",
                    AudioItem.Type.REMOTE), RingtoneManager.TYPE_ALARM);
        }
        // The four served bytes land in the alarms folder under the URL's file name.
        assertEquals(4, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "tone.mp3").length());
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM) != null);
        set(new AudioItem("track2.mp3", "Track 2", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), results);
    }

    @Test
    public void refusesLiveStreamsAndReportsFailures() {
        set(new AudioItem("http://127.0.0.1:9/live", "Live", "", AudioItem.Type.STREAM), RingtoneManager.TYPE_NOTIFICATION);
        set(new AudioItem("missing.mp3", "Missing", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_NOTIFICATION);
        set(new AudioItem("track1.mp3", "Track 1", "", AudioItem.Type.ASSET), 3);
        // A live stream, an asset that does not exist, and the type value 3 each report ERROR, and
        // no notification sound is set.
        assertEquals(List.of("ERROR", "ERROR", "ERROR"), results);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }
}
