/*
 * Unit tests, run under Robolectric, for the playlist model: its navigation rules, the item type
 * rules, saving and loading as JSON, and expanding feed entries into tracks. Lists come from the
 * playlist helper, built from bare URIs. The expander tests serve RSS bodies from a LocalServer.
 * The serve helper keeps that server in a field so stopServer can close it after each test. The
 * cancel test runs build on a second thread and orders the race with two latches: it waits on the
 * server's requested latch, cancels, and only then counts down hold.
 */
package com.velsatia.JustinBieber10000Hours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private LocalServer server;

    @After
    public void stopServer() {
        // Not every test starts a server, so the field may still be null here.
        if (server != null) {
            server.close();
        }
    }

    /**
     * Starts a fresh server for the one path and stores it so stopServer closes it. The returned
     * string is what the tests use as the feed address.
     */
    private String serve(String path, int status, String body) throws IOException {
        server = new LocalServer();
        return server.reply(path, status, "text/xml", body.getBytes());
    }

    static Playlist playlist(String... uris) {
        final Playlist playlist = new Playlist("list", "List");
        for (String uri : uris) {
            playlist.add(new AudioItem(uri, uri, "", AudioItem.Type.parse(null, uri)));
        }
        return playlist;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        final Playlist list = playlist("a.mp3", "b.mp3", "c.mp3");
        // Starts on the last of three tracks. With the repeat mode the list is built with, a
        // completed track at the end returns null and leaves the index at 2.
        list.setCurrentIndex(2);
        assertNull(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        // ALL_TRACKS wraps both ways: next from c gives a, and previous from a gives c again.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals("a.mp3", list.next(Playlist.AdvanceReason.COMPLETED).uri);
        assertEquals("c.mp3", list.previous().uri);
        // ONE_TRACK repeats only on completion. A manual advance still moves on, here wrapping
        // from c to a.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals("c.mp3", list.next(Playlist.AdvanceReason.COMPLETED).uri);
        assertEquals("a.mp3", list.next(Playlist.AdvanceReason.MANUAL).uri);
        // With OFF, previous on the first track stays on a instead of wrapping to c.
        list.repeatMode = Playlist.RepeatMode.OFF;
        assertEquals("a.mp3", list.previous().uri);
        assertEquals("b.mp3", list.next(Playlist.AdvanceReason.MANUAL).uri);
    }

    @Test
    public void shuffleVisitsEveryTrackOnceWithoutMovingThem() {
        final Playlist list = playlist("a.mp3", "b.mp3", "c.mp3", "d.mp3", "e.mp3");
        // The starting index and four advances must give five distinct indexes, so each track is
        // visited once. The advance after that returns null because no repeat mode is set.
        list.setCurrentIndex(3);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        final Set<Integer> visited = new HashSet<>();
        visited.add(list.getCurrentIndex());
        for (int i = 0; i < 4; i++) {
            list.next(Playlist.AdvanceReason.COMPLETED);
            visited.add(list.getCurrentIndex());
        }
        assertEquals(5, visited.size());
        assertNull(list.next(Playlist.AdvanceReason.COMPLETED));
        // Shuffling only changes the visiting order; item 0 is still a.
        assertEquals("a.mp3", list.getItem(0).uri);
        assertTrue(list.hasSameOrder(list));
    }

    @Test
    public void indexesAndIdentityRules() {
        final Playlist list = playlist("a.mp3", "http://host/b.mp3");
        assertNull(list.getItem(2));
        assertNull(list.getItem(-1));
        // An index past the end is not kept; the list falls back to 0.
        list.setCurrentIndex(5);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.isCurrentIndex(0));
        assertEquals(1, list.indexOfUri("http://host/b.mp3"));
        assertEquals(-1, list.indexOf(null));

        // copy is a separate list with the same URIs. isSame holds for it, but matches holds only
        // while both current indexes agree, as moving copy to 1 shows.
        final Playlist copy = playlist("a.mp3", "http://host/b.mp3");
        assertTrue(list.isSame(copy));
        assertFalse(list.isSame(null));
        assertTrue(list.matches(copy));
        copy.setCurrentIndex(1);
        assertFalse(list.matches(copy));

        // The http item counts as the same track across the two lists and is both cacheable and
        // streamable. The plain file name is an asset that is not streamable.
        assertTrue(AudioItem.isSameTrack(list.getItem(1), copy.getItem(1)));
        assertFalse(list.getItem(0).matchesTrack(AudioItem.empty()));
        assertFalse(AudioItem.isSameTrack(null, list.getItem(0)));
        assertTrue(list.getItem(1).isCacheable() && list.getItem(1).isStreamable());
        assertTrue(list.getItem(0).isAsset() && !list.getItem(0).isStreamable());
    }

    @Test
    public void expandableOnlyWithAFeedEntry() {
        // Only the screen's track types array makes the pair expandable. Passing the files array
        // as the types, or a types id of 0, gives false.
        assertTrue(Playlist.isExpandable(context, R.array.Audio596658_track_types, R.array.Audio596658_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio596658_track_files, R.array.Audio596658_track_files));
        assertFalse(Playlist.isExpandable(context, 0, R.array.Audio596658_track_files));
    }

    @Test
    public void jsonRoundTripKeepsEveryField() throws IOException {
        // Fields are set on the list and on its remote item before saving to the app's private
        // file round.json. Each assertion below checks that one of them survived the round trip.
        final Playlist list = playlist("a.mp3", "http://host/b.mp3");
        list.getItem(1).artist = "Artist";
        list.getItem(1).year = "1999";
        list.description = "About";
        list.sourceActivity = "Screen";
        list.timestamp = 1234L;
        list.playbackState = AudioService.PlaybackState.Paused;
        list.setCurrentIndex(1);
        new Playlist.PlaylistLoader(list).save(context, "round.json");

        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "round.json");
        final Playlist loaded = loader.getPlaylist(context);
        // The timestamp is read from the loader itself, and files mirrors the item URIs by index.
        assertEquals(1234L, loader.timestamp);
        assertEquals("list", loaded.id);
        assertEquals("List", loaded.name);
        assertEquals("About", loaded.description);
        assertEquals("Screen", loaded.sourceActivity);
        assertEquals(AudioService.PlaybackState.Paused, loaded.playbackState);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals("Artist", loaded.getItem(1).artist);
        assertEquals("1999", loaded.getItem(1).year);
        assertEquals(AudioItem.Type.REMOTE, loaded.getItem(1).type);
        assertEquals("http://host/b.mp3", loaded.files[1]);
    }

    @Test
    public void loaderReportsMissingAndBrokenFiles() throws IOException {
        final Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
        try {
            missing.load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(missing.hasFailed());
        }
        // Mode 0 is Context.MODE_PRIVATE. The file holds JSON with only an id, which load must
        // reject with an IOException while marking the loader failed.
        try (FileOutputStream out = context.openFileOutput("broken.json", 0)) {
            out.write("{\"id\":\"x\"}".getBytes());
        }
        final Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        try {
            broken.load(context, "broken.json");
            fail();
        } catch (IOException expected) {
            assertTrue(broken.hasFailed());
        }
    }

    @Test
    public void expanderReplacesAnHttpFeedByItsItems() throws IOException {
        // The feed has three items: one with an absolute enclosure, one with none, and one whose
        // relative enclosure comes before its title.
        final String feed = serve("/feed.xml", 200, "<rss><channel><title>Feed</title><language>en</language>"
                + "<item><title>One</title><enclosure url=\"http://127.0.0.1/one.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>No audio</title></item>"
                + "<item><enclosure url=\"two.mp3\"/><title>Two</title><description>Second</description></item>"
                + "</channel></rss>");
        // Types pair with files by index, so intro.mp3 is an asset and the served feed is a
        // podcast. Only one title is given, and it goes to the first file.
        final String[] files = {"intro.mp3", feed};
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name")
                .addTracks(files, new String[]{"Intro"}, null, new String[]{"asset", "podcast"});
        // The caller's files array is left as it was, with the feed still at index 1.
        assertEquals(feed, files[1]);
        final Playlist expanded = expander.build();
        // Three tracks: the intro plus the two feed items that have an enclosure. The item without
        // audio is dropped, the relative two.mp3 becomes an asset, and the channel language passes
        // to the list.
        assertEquals(3, expanded.size());
        assertEquals("Intro", expanded.getItem(0).title);
        assertEquals(AudioItem.Type.REMOTE, expanded.getItem(1).type);
        assertEquals("Two", expanded.getItem(2).title);
        assertEquals("Second", expanded.getItem(2).description);
        assertEquals(AudioItem.Type.ASSET, expanded.getItem(2).type);
        assertEquals("en", expanded.language);
        assertTrue(expanded.timestamp > 0);
        assertFalse(expander.isRunning());
    }

    @Test
    public void expanderFailsOnAMissingFeed() throws IOException {
        // A 404 reply for the only feed makes build return null.
        final String feed = serve("/feed.xml", 404, "gone");
        assertNull(new Playlist.PlaylistExpander("id", "name")
                .addTracks(new String[]{feed}, null, null, new String[]{"podcast"}).build());
    }

    @Test
    public void cancelStopsAnExpansionInProgress() throws Exception {
        final CountDownLatch hold = new CountDownLatch(1);
        server = new LocalServer();
        // hold goes to the server with the reply and is counted down only after cancel(), so the
        // build is still waiting on the feed when it is cancelled.
        final String feed = server.reply("/slow.xml", 200, "text/xml",
                "<rss><channel><item><enclosure url=\"a.mp3\"/></item></channel></rss>".getBytes(), 30, hold);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name")
                .addTracks(new String[]{feed}, null, null, new String[]{"podcast"});
        assertTrue(expander.isPending());
        // result starts non-null, so the final assertSame proves that build itself returned null.
        final Playlist[] result = {playlist("x")};
        final Thread worker = new Thread(() -> result[0] = expander.build());
        worker.start();
        assertTrue(server.requested.await(5, TimeUnit.SECONDS));
        expander.cancel();
        hold.countDown();
        // The join is bounded at five seconds, so a build that ignores cancel fails the isAlive
        // check instead of hanging the test.
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertTrue(expander.isCancelled());
        assertSame(null, result[0]);
    }
}
