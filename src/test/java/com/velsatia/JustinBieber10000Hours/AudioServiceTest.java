/*
 * Drives AudioService under Robolectric by calling onStartCommand directly and advancing the main
 * looper's clock, then checks the service's state, the playlist it shares with the test, and the
 * local broadcasts it sends. setUp fakes every media source, registers a receiver that turns each
 * broadcast into a short string in events, and only then creates the service, so broadcasts sent
 * from creation on are recorded. Each command or seek is followed by idling the looper, so queued
 * callbacks and broadcasts run before the assertions read them. The last test also runs the
 * playlist manager service by hand, passing it the load intent the audio service started.
 */
package com.velsatia.JustinBieber10000Hours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package-qualified prefix from which the test builds the service's action, extra and
     * broadcast names.
     */
    static final String PREFIX = "com.velsatia.JustinBieber10000Hours.";
    /**
     * registerMedia gives this source no media info, so the fake player cannot prepare it; the
     * tests expect playback to stop and an error to be broadcast.
     */
    static final String BAD = "http://127.0.0.1:9/bad.mp3";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * One entry per broadcast, in arrival order: the STATE extra if present, else the action's
     * last segment plus the error message, else the last segment alone.
     */
    private final List<String> events = new ArrayList<>();
    private AudioService service;

    /** The host's part: every track lasts ten seconds and prepares in 0.1 s, except BAD. */
    static void registerMedia() {
        // The provider is keyed by DataSource, so BAD is wrapped with toDataSource before
        // comparing; null marks the source as unplayable.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(BAD))
                ? null : new ShadowMediaPlayer.MediaInfo(10000, 100));
    }

    @Before
    public void setUp() {
        registerMedia();
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // Every category an intent carries must appear in the filter for it to match, so
        // broadcasts sent with the default category need it listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                final String action = intent.getAction();
                // For example, an action ending in "broadcast.TRACK_CHANGED" yields
                // "TRACK_CHANGED".
                final String name = action.substring(action.lastIndexOf('.') + 1);
                final String state = intent.getStringExtra(PREFIX + "extra.STATE");
                final String message = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
                // A STATE_CHANGED broadcast with state "Playing" records "Playing"; an ERROR
                // broadcast with message "Unable to play x" records "ERROR Unable to play x".
                events.add(state != null ? state : message != null ? name + " " + message : name);
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * Flags 0 and start id 1 are passed straight to onStartCommand; idle(0) then runs only tasks
     * already due, without moving the clock. Callers pass -1 where the index does not matter.
     */
    private void command(String action, int index) {
        service.onStartCommand(new Intent(action).putExtra(PREFIX + "extra.TRACK_INDEX", index), 0, 1);
        idle(0);
    }

    /**
     * Advances the fake clock, running delayed tasks that fall due, such as the 100 ms preparation
     * finishing or a 10000 ms track ending.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void boundServicePlaysPausesSeeksAndStops() {
        final Object binder = service.onBind(new Intent(PREFIX + "audio.action.START"));
        // The binder only holds a reference back to the service, which must be the same instance.
        assertSame(service, ((ServiceBinder) binder).serviceReference.get());
        final Playlist list = PlaylistTest.playlist("track1.mp3", "track2.mp3", "track3.mp3");
        list.getItem(1).artist = "Artist";
        service.setPlaylist(list);
        assertSame(list, service.getPlaylist());
        assertTrue(service.isStopped());

        // Right after the command the state is still Preparing, since preparation only completes
        // after 100 ms of looper time; the now-playing text combines the uri with the artist in
        // parentheses.
        command(service.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        assertEquals("track2.mp3 (Artist)", service.getNowPlayingText());
        // 200 ms covers the 100 ms preparation, after which the four broadcasts must have arrived
        // in exactly this order.
        idle(200);
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "Preparing", "Playing"), events);
        assertTrue(service.isPlaying() && service.isPrepared() && !service.isStreaming());
        assertEquals(10000, service.getDuration());
        // The service writes its playback state into the shared playlist object as well.
        assertEquals(AudioService.PlaybackState.Playing, list.playbackState);
        idle(2000);
        // The third argument is a tolerance of 100 ms around the expected position.
        assertEquals(2000, service.getCurrentPosition(), 100);

        service.seekTo(5000);
        idle(0);
        assertEquals("POSITION_CHANGED", events.get(events.size() - 1));
        command(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Play on the paused track resumes at the sought position instead of restarting it.
        command(service.getPlayAction(), 1);
        assertEquals("Playing", events.get(events.size() - 1));
        assertEquals(5000, service.getCurrentPosition(), 100);

        // About 5 s into track2, Previous rewinds to 0 and stays on the track; after Next moves to
        // track3, Previous near its start goes back a track.
        command(service.getPreviousAction(), -1);
        assertEquals(0, service.getCurrentPosition(), 100);
        command(service.getNextAction(), -1);
        assertEquals("track3.mp3", service.getCurrentItem().uri);
        command(service.getPreviousAction(), -1);
        assertEquals("track2.mp3", service.getCurrentItem().uri);

        // Stopping clears the current item and reports position -1 but keeps the playlist.
        command(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        assertEquals(-1, service.getCurrentPosition());
        assertSame(list, service.getPlaylist());
    }

    @Test
    public void endOfTrackFollowsRepeatAndShuffle() {
        final Playlist list = PlaylistTest.playlist("track1.mp3", "track2.mp3", "track3.mp3");
        service.setPlaylist(list);
        command(service.getPlayAction(), 2);
        // 10200 ms covers the 100 ms preparation plus the full 10000 ms track; with repeat off,
        // the end of the last track stops playback and leaves the index at 2.
        idle(10200);
        assertTrue(service.isStopped());
        assertEquals(2, list.getCurrentIndex());

        // setRepeatMode stores the mode in the playlist; with ALL_TRACKS the end of index 2 wraps
        // to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
        command(service.getPlayAction(), 2);
        idle(10200);
        assertEquals("track1.mp3", service.getCurrentItem().uri);

        // ONE_TRACK replays the same track when it ends instead of advancing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(10200);
        assertEquals("track1.mp3", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        final Set<String> played = new HashSet<>();
        // At most five track lengths are waited out; with shuffle and repeat off, each of the
        // three tracks is expected exactly once before playback stops.
        for (int i = 0; i < 5 && !service.isStopped(); i++) {
            played.add(service.getCurrentItem().uri);
            idle(10200);
        }
        assertEquals(3, played.size());
        assertTrue(service.isStopped());
    }

    @Test
    public void unplayableTrackStopsThenReportsTheError() {
        final Playlist list = PlaylistTest.playlist("track1.mp3", BAD);
        service.setPlaylist(list);
        // Preparation of BAD fails without any clock advance, and the Stopped state is broadcast
        // before the error naming the source.
        command(service.getPlayAction(), 1);
        assertTrue(service.isStopped());
        assertEquals(List.of("Stopped", "ERROR Unable to play " + BAD), events.subList(events.size() - 2, events.size()));
    }

    @Test
    public void anExpandedPlaylistTakesOverWithoutStopping() {
        final Playlist list = PlaylistTest.playlist("track1.mp3", "track2.mp3");
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(list);
        command(service.getPlayAction(), 1);
        idle(200);
        final Playlist other = PlaylistTest.playlist("track2.mp3");
        other.id = "other";
        // onPlaylistExpanded is static; idling lets it reach the running service. Here, other has
        // a different id and is ignored.
        AudioService.onPlaylistExpanded(other);
        idle(0);
        assertSame(list, service.getPlaylist());

        final Playlist expanded = PlaylistTest.playlist("track0.mp3", "track1.mp3", "track2.mp3");
        AudioService.onPlaylistExpanded(expanded);
        idle(0);
        assertSame(expanded, service.getPlaylist());
        assertTrue(service.isPlaying());
        // track2.mp3 moved from index 1 to 2 in the expanded list, so the current index follows
        // the playing track; state and repeat mode carry over.
        assertEquals(2, expanded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, expanded.playbackState);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
    }

    @Test
    public void playRequestForAnotherPlaylistWaitsForItsFile() throws Exception {
        final Playlist other = PlaylistTest.playlist("track1.mp3", "track2.mp3");
        other.id = "other";
        other.getItem(1).title = "Track 2";
        // A current timestamp keeps the saved copy recent enough to load.
        other.timestamp = System.currentTimeMillis();
        new Playlist.PlaylistLoader(other).save(context, "Audio596658_playlist.json");
        service.setPlaylist(PlaylistTest.playlist("track1.mp3"));
        final Audio596658_PlaylistManager manager = Robolectric.buildIntentService(Audio596658_PlaylistManager.class).create().get();

        // The request names a playlist the service does not hold, so it starts the manager through
        // the pending intent and shows the given title while waiting.
        service.onStartCommand(playOther("other", "Audio596658_playlist.json"), 0, 1);
        assertEquals("Track 2", service.getNowPlayingText());
        // getNextStartedService returns the load intent the service started; handing it to
        // onHandleIntent runs the load synchronously.
        manager.onHandleIntent(shadowOf(context).getNextStartedService());
        idle(200);
        assertEquals("other", service.getPlaylist().id);
        assertEquals("Track 2", service.getCurrentItem().title);
        assertTrue(service.isPrepared());

        // With no file to load, the service reports an error naming the requested title.
        service.onStartCommand(playOther("gone", "missing.json"), 0, 1);
        manager.onHandleIntent(shadowOf(context).getNextStartedService());
        idle(0);
        assertEquals("ERROR Unable to play Track 2", events.get(events.size() - 1));
    }

    /** The download-and-play request a screen sends for track 1 "Track 2" of another playlist. */
    private Intent playOther(String id, String file) {
        final Intent load = Audio596658_PlaylistManager.createLoadIntent(context, file);
        // With flags 0, Android hands back an existing PendingIntent unchanged when request code
        // and intent match apart from extras, which would keep an earlier file name; each call
        // takes its request code from RequestCodes.next().
        return new Intent(PREFIX + "audio.action.PLAY").putExtra(PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", id).putExtra(PREFIX + "extra.TITLE", "Track 2")
                .putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Audio596658_PlaylistManager.getActionPrefix())
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), load, 0));
    }
}
