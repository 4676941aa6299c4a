/*
 * Exercises AudioCacheService under Robolectric through an AppHost. Each test serves files from a
 * LocalServer and drives the service by direct calls or by intents that the host delivers to
 * onStartCommand. It then waits on item states, files on disk and the STATUS_CHANGE broadcasts
 * collected in states. setUp resets the cache for audio_cache.dat and gets the service through its
 * binder, so direct calls and intents reach the same instance. Downloads run in the background, so
 * each check after starting one goes through waitUntil rather than a plain assert.
 */
package com.velsatia.JustinBieber10000Hours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.velsatia.JustinBieber10000Hours.";
    private final AppHost host = new AppHost();
    private final List<String> states = new ArrayList<>();
    /**
     * The body served for audio files; its 50000-byte length is what the file-size and
     * progress-maximum asserts expect.
     */
    private final byte[] audio = new byte[50000];
    private LocalServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        server = new LocalServer();
        // Sets the static cache entry for audio_cache.dat to null before each test.
        AudioCacheService.setCache("audio_cache.dat", null);
        final IntentFilter filter = new IntentFilter(PREFIX + "AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Records the status extra of every status broadcast in arrival order; a state may arrive
        // more than once.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(PREFIX + "extra.STATUS"));
            }
        }, filter);
        final AudioCacheService service = host.service(AudioCacheService.class);
        // The binder holds the service weakly; getting the same object back shows that binds and
        // host.service share one instance.
        cache = (AudioCacheService) ((ServiceBinder) service.onBind(new Intent(PREFIX + "AudioCache.action.START")))
                .serviceReference.get();
        assertSame(service, cache);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void awaitState(String uri, CacheItem.CacheState state) {
        // Polls through host.waitUntil, which also delivers started intents and runs the main
        // looper between checks.
        host.waitUntil(() -> cache.getItem(uri).state == state);
    }

    @Test
    public void downloadIntentFetchesTheFileAndStartsTheAutoplayRequest() {
        Arrays.fill(audio, (byte) 7);
        // reply registers a path with a status, content type and body, and returns the address to
        // fetch it from.
        final String uri = server.reply("/a.mp3", 200, "audio/mpeg", audio);
        final Intent play = new Intent(PREFIX + "audio.action.PLAY", null, host.app, AudioService.class);
        AudioServiceTest.registerMedia();
        // The pending intent wraps a PLAY intent for AudioService; with AUTOPLAY set, the last
        // wait expects the cache to start it once the download ends.
        host.app.startService(new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", uri).putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", PendingIntent.getService(host.app, 1, play, 0)));
        awaitState(uri, CacheItem.CacheState.DOWNLOADED);
        // distinct collapses repeated broadcasts, so only the order of the states is compared.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states.stream().distinct().collect(Collectors.toList()));
        final File file = new File(cache.getFilePath(uri));
        assertEquals(50000, file.length());
        // The download is written to a .part file first; after success only the final file
        // remains.
        assertFalse(new File(file.getPath() + ".part").exists());
        assertTrue(cache.isDownloaded(uri));
        // getFilePath also accepts the stored file name and gives the same path as for the
        // address.
        assertEquals(file.getPath(), cache.getFilePath(cache.getItem(uri).fileName));
        host.waitUntil(() -> host.started.stream().anyMatch(i -> (PREFIX + "audio.action.PLAY").equals(i.getAction())));
    }

    @Test
    public void htmlRepliesAndHttpErrorsEndInError() {
        // A 200 reply with an HTML body must still end in ERROR and leave no final file.
        final String page = server.reply("/login", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        final String missing = server.reply("/missing.mp3", 404, "text/plain", "gone".getBytes());
        cache.enqueueDownload(page);
        // One download is queued and the other is started by a direct call, so both entry points
        // are covered.
        cache.download(missing, false, false, null);
        awaitState(page, CacheItem.CacheState.ERROR);
        awaitState(missing, CacheItem.CacheState.ERROR);
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertFalse(new File((cache.getFilePath(missing) + ".part")).exists());
        assertFalse(cache.isDownloaded(missing));
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        final CountDownLatch hold = new CountDownLatch(1);
        // Serves the first 20000 of the 50000 bytes and then blocks until hold is released, so the
        // download stays in DOWNLOADING with a partial file.
        final String uri = server.reply("/slow.mp3", 200, "audio/mpeg", audio, 20000, hold);
        cache.enqueueDownload(uri);
        awaitState(uri, CacheItem.CacheState.DOWNLOADING);
        host.waitUntil(() -> new File((cache.getFilePath(uri) + ".part")).length() == 20000);
        final Notification progress = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        // The notification's progress maximum is the full body length, known from the reply before
        // the body has arrived.
        assertEquals("Downloading", progress.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(50000, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The cancel happens while the server is still blocked; the server is released afterwards,
        // and the partial file must then be gone.
        cache.cancelDownload(uri);
        // Delivers any intent that cancelDownload started.
        host.deliver();
        hold.countDown();
        awaitState(uri, CacheItem.CacheState.CANCELLED);
        assertFalse(new File((cache.getFilePath(uri) + ".part")).exists());
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void onlyADownloadThatStartsHoldsTheForeground() {
        // An empty address is refused, and the service must not have entered the foreground.
        assertFalse(cache.download("", false, false, null));
        assertNull(shadowOf(cache).getLastForegroundNotification());
        final String uri = server.reply("/a.mp3", 200, "audio/mpeg", audio);
        cache.enqueueDownload(uri);
        awaitState(uri, CacheItem.CacheState.DOWNLOADED);
        // The foreground ends once the download finishes, and a download call for an item already
        // downloaded returns true without entering it again.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(cache.download(uri, false, false, null));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        final String uri = server.reply("/a.mp3", 200, "audio/mpeg", audio);
        final String other = server.reply("/b.mp3", 200, "audio/mpeg", audio);
        cache.enqueueDownload(uri);
        cache.enqueueDownload(other);
        awaitState(uri, CacheItem.CacheState.DOWNLOADED);
        awaitState(other, CacheItem.CacheState.DOWNLOADED);
        // One item is deleted by a direct call and the other through the DELETE intent; both must
        // return to READY with their files gone.
        assertTrue(cache.deleteItem(uri));
        host.app.startService(new Intent(PREFIX + "AudioCache.action.DELETE", null, host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", other));
        awaitState(uri, CacheItem.CacheState.READY);
        awaitState(other, CacheItem.CacheState.READY);
        assertFalse(new File(cache.getFilePath(uri)).exists() || new File(cache.getFilePath(other)).exists());
        // A second delete of the same item returns false.
        assertFalse(cache.isDownloaded(uri) || cache.deleteItem(uri));
    }

    @Test
    public void cacheFilesAreSavedLoadedAndMerged() throws IOException {
        final String uri = server.reply("/a.mp3", 200, "audio/mpeg", audio);
        // An item set before switchFile to the same file name must still be there afterwards.
        cache.setItemStatus("http://early/track.mp3", CacheItem.CacheState.STOPPED);
        cache.switchFile("audio_cache.dat");
        assertTrue(cache.hasItem("http://early/track.mp3"));
        cache.enqueueDownload(uri);
        cache.setPlaybackPosition(uri, 42);
        awaitState(uri, CacheItem.CacheState.DOWNLOADED);
        final File saved = host.app.getFileStreamPath("audio_cache.dat");
        // Saving happens in the background, so the test waits until the file exists and a fresh
        // load finds the new item.
        host.waitUntil(() -> saved.exists() && loads("audio_cache.dat", uri));

        // A separate map saved under another name stands for an older cache file; loadAndMerge
        // must add its items, keep the current ones and then delete that file.
        final AudioCacheMap legacy = new AudioCacheMap(null);
        legacy.setStatus("http://old/track.mp3", CacheItem.CacheState.STOPPED);
        legacy.save(host.app, "Audio596658_cache.dat");
        cache.loadAndMerge("Audio596658_cache.dat");
        host.waitUntil(() -> cache.hasItem("http://old/track.mp3"));
        assertTrue(cache.isDownloaded(uri));
        host.waitUntil(() -> !host.app.getFileStreamPath("Audio596658_cache.dat").exists());

        // Dropping the static cache and then sending SAVE_CACHE and LOAD_CACHE checks that the
        // file round-trips, including the playback position 42 set earlier.
        AudioCacheService.setCache("audio_cache.dat", null);
        host.app.startService(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.waitUntil(() -> loads("audio_cache.dat", "http://old/track.mp3"));
        host.app.startService(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class));
        host.waitUntil(() -> AudioCacheService.getCache("audio_cache.dat") != null);
        host.waitUntil(() -> cache.getItem(uri).progress == 42);
    }

    /**
     * Reads the file with a fresh AudioCacheMap; a missing or unreadable file counts as not
     * holding the address.
     */
    private boolean loads(String name, String uri) {
        try {
            return AudioCacheMap.load(host.app, name).hasItem(uri);
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void downloadFinishedForAnotherCacheFileIsRecordedThere() {
        final CountDownLatch hold = new CountDownLatch(1);
        // Serves only 100 bytes and then waits, so the download is still running when the cache
        // switches files.
        final String uri = server.reply("/slow.mp3", 200, "audio/mpeg", audio, 100, hold);
        cache.switchFile("first.dat");
        cache.enqueueDownload(uri);
        awaitState(uri, CacheItem.CacheState.DOWNLOADING);
        cache.switchFile("second.dat");
        hold.countDown();
        // The finished download is recorded in first.dat, where it started, while the cache now on
        // second.dat has no entry for it.
        host.waitUntil(() -> loads("first.dat", uri) && AudioCacheService.getCache("first.dat").isDownloaded(uri));
        assertFalse(cache.hasItem(uri));
    }

    @Test
    public void itemSettersAnswerFromTheMap() {
        final String uri = "http://host/track.mp3";
        assertFalse(cache.hasItem(uri));
        // A position of 0 for an unknown address creates no entry; the setters that follow do
        // create one.
        cache.setPlaybackPosition(uri, 0);
        assertFalse(cache.hasItem(uri));
        cache.setItemStatus(uri, CacheItem.CacheState.PAUSED);
        cache.setItemDownloaded(uri, true);
        cache.setPlaybackPosition(uri, 7);
        assertTrue(cache.hasItem(uri) && cache.isDownloaded(uri));
        assertEquals(CacheItem.CacheState.PAUSED, cache.getItem(uri).state);
        assertEquals(7, cache.getItem(uri).progress);
        assertTrue(cache.getFilePath(uri).endsWith(".mp3"));
        assertEquals(cache.getFilePath(uri), cache.getFilePath(cache.getItem(uri).fileName));
        // A null address gives an empty path, and an unknown address gives an item in state NONE
        // rather than null.
        assertEquals("", cache.getFilePath(null));
        assertEquals(CacheItem.CacheState.NONE, cache.getItem("http://host/unknown.mp3").state);
    }
}
