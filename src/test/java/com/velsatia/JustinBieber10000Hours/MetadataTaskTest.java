/*
 * Runs the metadata tasks against a local HTTP server and Robolectric's fake metadata retriever,
 * collecting each listener callback into results and waiting through AppHost until the expected
 * callbacks arrive. The HTTP task is expected to fetch /7.html on the stream's host, parse its
 * comma-separated fields, and on failure report the stream url with a negative code through
 * onHtmlError, followed by empty metadata. The file tasks read tags from an asset or a url and
 * pass a TrackInfo, or null when no usable tag exists. A cancelled lookup must deliver no callback
 * at all.
 */
package com.velsatia.JustinBieber10000Hours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    private final AppHost host = new AppHost();
    /**
     * Created in a field initializer, which is why the constructor declares IOException;
     * stopServer closes it after each test.
     */
    private final LocalServer server = new LocalServer();
    private final List<Object> results = new ArrayList<>();

    public MetadataTaskTest() throws IOException {
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** The host's part: file tags for the asset at its offset in the app package. */
    static void registerTags(AssetFileDescriptor asset, String artist, String album, String year) {
        // File-descriptor sources are keyed by their start offset, so a second descriptor for the
        // same asset opened later maps to the same "asset@" key and finds these tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        final String source = "asset@" + asset.getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    private final HttpMetadataTask.Listener httpListener = new HttpMetadataTask.Listener() {
        @Override
        public void onGetTrackMetadata(TrackMetadata metadata) {
            results.add(metadata);
        }

        @Override
        public void onHtmlError(String html, int statusCode) {
            results.add(html + " " + statusCode);
        }
    };

    /**
     * Waits for a TrackMetadata rather than any result because every error case ends with an empty
     * one after the error string.
     */
    private List<Object> lookUp(String streamUri) {
        results.clear();
        new HttpMetadataTask(httpListener).execute(streamUri);
        host.waitUntil(() -> results.stream().anyMatch(r -> r instanceof TrackMetadata));
        return results;
    }

    @Test
    public void statusPageGivesTheStreamsMetadata() {
        // Fields in order: 12 current, 1 online, 40 peak, 100 max, 9 unique listeners, 128
        // bitrate; everything after the sixth comma is the title, with the entity decoded and its
        // own comma kept.
        server.reply("/7.html", 200, "text/html",
                "<html><body>12,1,40,100,9,128,Song &amp; Title, live</body></html>".getBytes());
        final TrackMetadata metadata = (TrackMetadata) lookUp(server.url("/stream")).get(0);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.onlineStatus);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Song & Title, live", metadata.getStreamTitle());
    }

    @Test
    public void unreadableStatusPagesReportTheirErrorCode() throws IOException {
        final String stream = server.url("/stream");
        // With no context registered for /7.html the server answers 404, which the test expects as
        // -1; a page without the fields gives -3.
        assertEquals(List.of(stream + " -1", TrackMetadata.empty()), lookUp(stream));

        server.reply("/7.html", 200, "text/html", "<html><body>Icecast status</body></html>".getBytes());
        assertEquals(List.of(stream + " -3", TrackMetadata.empty()), lookUp(stream));

        // A second server so that closing it leaves the main one running; an audio content type
        // gives -1, and a refused connection after close gives -2.
        final LocalServer audio = new LocalServer();
        audio.reply("/7.html", 200, "audio/mpeg", new byte[10]);
        assertEquals(List.of(audio.url("/s") + " -1", TrackMetadata.empty()), lookUp(audio.url("/s")));
        audio.close();
        assertEquals(List.of(audio.url("/s") + " -2", TrackMetadata.empty()), lookUp(audio.url("/s")));
    }

    @Test
    public void fileTasksReportTagsOrNull() throws IOException {
        final TrackInfoListener listener = info -> results.add(info == null ? "none" : info);
        final AssetFileDescriptor asset = host.app.getAssets().openFd("track1.mp3");
        registerTags(asset, "Artist 1", "Album 1", "2001");
        new AssetMetadataTask(listener).execute(host.app.getAssets().openFd("track1.mp3"));
        host.waitUntil(() -> results.size() == 1);
        final TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Artist 1", info.artist);
        assertEquals("Album 1", info.album);
        assertEquals("2001", info.year);

        final String remote = server.url("/b.mp3");
        // Only an album artist tag is set, and it is expected to become the artist; the year stays
        // null.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        new StreamMetadataTask(listener).execute(remote);
        host.waitUntil(() -> results.size() == 2);
        assertEquals("Band", ((TrackInfo) results.get(1)).artist);
        assertNull(((TrackInfo) results.get(1)).year);

        // A file with only a duration tag counts as untagged and reports null.
        ShadowMediaMetadataRetriever.addMetadata(server.url("/untagged.mp3"), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        new StreamMetadataTask(listener).execute(server.url("/untagged.mp3"));
        host.waitUntil(() -> results.size() == 3);
        assertEquals("none", results.get(2));
    }

    @Test
    public void cancelledLookupReportsNothing() throws Exception {
        server.reply("/7.html", 200, "text/html", "1,1,1,1,1,1,x".getBytes());
        final HttpMetadataTask task = new HttpMetadataTask(httpListener);
        // cancel is called through the MetadataLoader type the task implements.
        final MetadataLoader loader = task;
        task.execute(server.url("/stream"));
        // cancel returns true because the task had not finished yet.
        assertTrue(loader.cancel(true));
        host.waitUntil(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
        // The sleep and one more waitUntil give any callback posted late time to reach results
        // before the count is checked.
        Thread.sleep(200);
        host.waitUntil(() -> true);
        assertEquals(0, results.size());
    }
}
