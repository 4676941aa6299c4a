/*
 * Exercises the playlist manager intent services by calling onHandleIntent directly with LOAD,
 * EXPAND and SAVE intents, and onStartCommand with CANCEL, then reads the local broadcasts they
 * send and their static state. Each manager's actions and broadcasts carry its own name in their
 * prefix, while extra keys share one namespace. The current playlist and status are read and set
 * through static methods on each manager class, so a test sets the playlist before SAVE or EXPAND
 * and clears it before LOAD to prove the file was read. cycle walks one manager through a missing
 * file, expansion with a player attached, saving and reloading.
 */
package com.velsatia.JustinBieber10000Hours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String PREFIX = "com.velsatia.JustinBieber10000Hours.";
    /**
     * Extra keys are the same for every manager, unlike the action and broadcast names.
     */
    static final String EXTRA = PREFIX + "PlaylistManager.";
    private static final String FILE = "test_playlist.json";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * All broadcasts received from any listened-to manager, in arrival order; last() reads the
     * newest.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    /** Records the broadcasts of one manager, named as in its action prefix. */
    private void listen(String manager) {
        // Each call registers another receiver, so listening to the same manager twice would
        // record each broadcast twice.
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + manager + ".PlaylistManager.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent last() {
        // Idling delivers broadcasts still queued on the main looper; if none was ever received,
        // get(-1) throws.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static String name(Intent broadcast) {
        final String action = broadcast.getAction();
        // For example, an action ending in "broadcast.PLAYLIST_SAVED" gives "PLAYLIST_SAVED".
        return action.substring(action.lastIndexOf('.') + 1);
    }

    /**
     * maxAge is in milliseconds; 86400000 is 24 × 60 × 60 × 1000, one day.
     */
    static Intent load(String manager, String file, long maxAge) {
        return new Intent(PREFIX + manager + ".PlaylistManager.action.LOAD")
                .putExtra(EXTRA + "extra.FILENAME", file).putExtra(EXTRA + "extra.MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Every manager is given the same Audio596658 resource arrays, and saving is requested, so one
     * EXPAND is expected to broadcast PLAYLIST_EXPANDED then PLAYLIST_SAVED.
     */
    static Intent expand(String manager, String file) {
        return new Intent(PREFIX + manager + ".PlaylistManager.action.EXPAND")
                .putExtra(EXTRA + "extra.FILES_RES_ID", R.array.Audio596658_track_files)
                .putExtra(EXTRA + "extra.TITLES_RES_ID", R.array.Audio596658_track_titles)
                .putExtra(EXTRA + "extra.DESCRIPTIONS_RES_ID", R.array.Audio596658_track_descriptions)
                .putExtra(EXTRA + "extra.TRACK_TYPES_RES_ID", R.array.Audio596658_track_types)
                .putExtra(EXTRA + "extra.FILENAME", file)
                .putExtra(EXTRA + "extra.SAVE_AFTER_EXPANDING", true);
    }

    static Intent save(String manager, String file) {
        return new Intent(PREFIX + manager + ".PlaylistManager.action.SAVE").putExtra(EXTRA + "extra.FILENAME", file);
    }

    /**
     * Builds a playlist with only its id set; the cancel test expects such a playlist to have no
     * tracks.
     */
    private Playlist skeleton(String id) {
        final Playlist.Builder builder = new Playlist.Builder(context);
        builder.id = id;
        return builder.build();
    }

    private static Audio596658_PlaylistManager manager58() {
        return Robolectric.buildIntentService(Audio596658_PlaylistManager.class).create().get();
    }

    /** The screens' cycle: LOAD finds no file, EXPAND builds, expands the feed and saves, LOAD reads it back. */
    private void cycle(String manager, Consumer<Playlist> setCurrent, Supplier<Playlist> current,
                       Consumer<Intent> handle) {
        final String file = manager + "_playlist.json";
        listen(manager);
        // The file does not exist yet, so the first LOAD reports NOT_FOUND.
        handle.accept(load(manager, file, 86400000L));
        assertEquals("PLAYLIST_NOT_LOADED", name(last()));
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "extra.STATUS"));

        final Playlist skeleton = skeleton(manager + "/playlist");
        // A player holding the skeleton lets the test check that expansion hands the new playlist
        // to it.
        final AudioService player = Robolectric.buildService(AudioService.class).create().get();
        player.setPlaylist(skeleton);
        setCurrent.accept(skeleton);
        handle.accept(expand(manager, file));
        // broadcasts.get does not idle by itself, so the looper is run before reading the
        // next-to-last entry.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("PLAYLIST_EXPANDED", name(broadcasts.get(broadcasts.size() - 2)));
        assertEquals("PLAYLIST_SAVED", name(last()));
        final Playlist expanded = current.get();
        // The player that held the playlist goes on with the expanded one.
        assertSame(expanded, player.getPlaylist());
        player.onDestroy();
        // Four tracks, matching the four entries read from the resource arrays.
        assertEquals(4, expanded.size());
        assertEquals("track3.mp3", expanded.getItem(2).uri);
        assertEquals("Track 4", expanded.getItem(3).title);

        // Clearing the current playlist makes the following LOAD prove it rebuilt the playlist
        // from the file.
        setCurrent.accept(null);
        handle.accept(load(manager, file, 86400000L));
        assertEquals("PLAYLIST_LOADED", name(last()));
        assertEquals(manager + "/playlist", last().getStringExtra(EXTRA + "extra.PLAYLIST_ID"));
        assertEquals(expanded.getTrackUri(3), current.get().getTrackUri(3));
    }

    @Test
    public void eachManagerLoadsExpandsSavesAndReloads() {
        // The managers run one after another and each cycle listens on its own prefix, so last()
        // sees the broadcasts of the manager just handled.
        final Audio596658_PlaylistManager m58 = manager58();
        cycle("Audio596658", Audio596658_PlaylistManager::setCurrentPlaylist,
                Audio596658_PlaylistManager::getCurrentPlaylist, m58::onHandleIntent);
        final Audio596679_PlaylistManager m79 = Robolectric.buildIntentService(Audio596679_PlaylistManager.class).create().get();
        cycle("Audio596679", Audio596679_PlaylistManager::setCurrentPlaylist,
                Audio596679_PlaylistManager::getCurrentPlaylist, m79::onHandleIntent);
        final Audio596680_PlaylistManager m80 = Robolectric.buildIntentService(Audio596680_PlaylistManager.class).create().get();
        cycle("Audio596680", Audio596680_PlaylistManager::setCurrentPlaylist,
                Audio596680_PlaylistManager::getCurrentPlaylist, m80::onHandleIntent);
        final Audio596684_PlaylistManager m84 = Robolectric.buildIntentService(Audio596684_PlaylistManager.class).create().get();
        cycle("Audio596684", Audio596684_PlaylistManager::setCurrentPlaylist,
                Audio596684_PlaylistManager::getCurrentPlaylist, m84::onHandleIntent);
    }

    @Test
    public void saveThenLoadKeepsTracksIdModesAndCurrentTrack() {
        listen("Audio596658");
        final Audio596658_PlaylistManager manager = manager58();
        final Playlist playlist = new Playlist.Builder(context).fromResources(context, R.array.Audio596658_track_files,
                R.array.Audio596658_track_titles, R.array.Audio596658_track_descriptions, R.array.Audio596658_track_files).build();
        playlist.id = "saved";
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Index 1, shuffle and ONE_TRACK are set so the round trip can show all three survive.
        playlist.setCurrentIndex(1);
        Audio596658_PlaylistManager.setCurrentPlaylist(playlist);
        manager.onHandleIntent(save("Audio596658", FILE));
        assertEquals("PLAYLIST_SAVED", name(last()));
        // Status becomes SAVED after SAVE and FRESH after a successful LOAD.
        assertEquals(PlaylistStatus.SAVED, Audio596658_PlaylistManager.getStatus(manager));

        Audio596658_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(load("Audio596658", FILE, 0));
        final Playlist loaded = Audio596658_PlaylistManager.getCurrentPlaylist();
        assertEquals("saved", loaded.id);
        assertEquals(3, loaded.size());
        assertEquals("Second track", loaded.getItem(1).description);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(PlaylistStatus.FRESH, Audio596658_PlaylistManager.getStatus(manager));
    }

    @Test
    public void loadReportsStaleUnreadableAndUnnamedFiles() throws Exception {
        listen("Audio596658");
        final Audio596658_PlaylistManager manager = manager58();
        final Playlist old = skeleton("old");
        // Two days old against a one-day limit, so LOAD reports STALE.
        old.timestamp = System.currentTimeMillis() - 2 * 86400000L;
        Audio596658_PlaylistManager.setCurrentPlaylist(old);
        manager.onHandleIntent(save("Audio596658", FILE));
        manager.onHandleIntent(load("Audio596658", FILE, 86400000L));
        assertEquals("PLAYLIST_NOT_LOADED", name(last()));
        assertEquals("STALE", last().getStringExtra(EXTRA + "extra.STATUS"));
        // Saving again keeps the age of the tracks, so the file stays stale.
        manager.onHandleIntent(save("Audio596658", FILE));
        manager.onHandleIntent(load("Audio596658", FILE, 86400000L));
        assertEquals("STALE", last().getStringExtra(EXTRA + "extra.STATUS"));

        // Overwrites the saved file with text that is not JSON, which LOAD reports as
        // ERROR_LOADING.
        try (FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("not json".getBytes());
        }
        manager.onHandleIntent(load("Audio596658", FILE, 0));
        assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "extra.STATUS"));

        // An empty file name gives an ERROR broadcast rather than PLAYLIST_NOT_LOADED, with the
        // same status, and the manager must not stay marked as busy.
        manager.onHandleIntent(load("Audio596658", "", 0));
        assertEquals("ERROR", name(last()));
        assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "extra.STATUS"));
        assertFalse(Audio596658_PlaylistManager.isLoadingOrExpanding(manager));
    }

    @Test
    public void cancelStopsLaterLoadsAndExpansions() {
        listen("Audio596684");
        final Audio596684_PlaylistManager manager = Robolectric.buildIntentService(Audio596684_PlaylistManager.class).create().get();
        // CANCEL goes through onStartCommand; the test expects it to make the later EXPAND and
        // LOAD fail as cancelled.
        manager.onStartCommand(new Intent(PREFIX + "Audio596684.PlaylistManager.action.CANCEL"), 0, 1);
        Audio596684_PlaylistManager.setCurrentPlaylist(skeleton("cancelled"));
        manager.onHandleIntent(expand("Audio596684", FILE));
        assertEquals("ERROR", name(last()));
        // Exactly one broadcast means the cancelled expansion did not save; the current playlist
        // stays the empty skeleton.
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "extra.STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio596684_PlaylistManager.readStatus(manager));
        assertNotNull(Audio596684_PlaylistManager.getCurrentPlaylist());
        assertEquals(0, Audio596684_PlaylistManager.getCurrentPlaylist().size());

        // The cancel still applies to the following LOAD, and neither success broadcast appears at
        // any point.
        manager.onHandleIntent(load("Audio596684", FILE, 0));
        assertEquals("CANCELLED_LOADING", last().getStringExtra(EXTRA + "extra.STATUS"));
        assertTrue(broadcasts.stream().noneMatch(b -> name(b).equals("PLAYLIST_LOADED") || name(b).equals("PLAYLIST_EXPANDED")));
    }
}
