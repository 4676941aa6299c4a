/*
 * Runs playlist load, expand, save and cancel requests for the app on the IntentService worker
 * thread. It keeps the resulting playlist in a static field shared by every instance and reports
 * each outcome through in-process broadcasts whose actions all start with one prefix.
 * onHandleIntent dispatches on the action. Load reads a file through a PlaylistLoader with an
 * optional age limit; expand builds a larger playlist from string-array resources named in the
 * intent and can then save it; save writes the current playlist. Every step records a
 * PlaylistStatus in a volatile field and in private shared preferences, so the static readStatus
 * helpers can report progress to other components. Cancel is handled on the main thread in
 * onStartCommand.
 */
package com.velsatia.JustinBieber10000Hours;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio596680_PlaylistManager extends IntentService {
    /**
     * A new loader is created for each load or save. It is volatile because onStartCommand and
     * onDestroy read it on the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance. It is replaced only after a successful
     * load or expand, and both expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by onStartCommand and never reset within an instance. The worker checks it after a
     * load and before an expand.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus. Error and not-loaded broadcasts send its name, so
     * setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Builds an explicit intent for this service with the prefixed load action, ready for
     * startService.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent i = new Intent(getPrefix() + ACTION_LOAD, null, context,
                Audio596680_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 disables the age check.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null unless the load finishes without cancellation or failure and passes the age
     * check. If the loader is cancelled or fails, the status is left at LOADING, as set by the
     * caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;
        try {
            // Captured before the load call, so the time spent loading does not count toward the
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed())
                return playlist;
            long age = now - loader.timestamp;
            // Example: with the default max age of 86,400,000 ms and a timestamp 25 hours old, the
            // age is 90,000,000 ms, so the result is STALE. A negative age, meaning a timestamp in
            // the future, is also STALE.
            if (maxAgeMS > 0 && (age < 0 || age > maxAgeMS)) { // Age checking is enabled.
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, before the caller stores the playlist as current and
            // broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    public Audio596680_PlaylistManager() {
        super("Audio596680_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * EXPANDING counts as busy for both this check and isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously, so the status is already stored when this returns. A readStatus
     * call right after then sees the new value.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, s.name());
                editor.commit();
            }
        }
    }

    /**
     * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast
     * without a playlist id. Success gives SAVED and a saved broadcast carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared field so cancel handling can reach it, but onDestroy leaves it
        // alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent local = new Intent();
            local.setAction(getPrefix() + BROADCAST_PLAYLIST_SAVED);
            local.addCategory(Intent.CATEGORY_DEFAULT);
            local.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(local);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The status extra comes from the field, so callers set the error status first. The file name
     * and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent local = new Intent();
        local.setAction(getPrefix() + BROADCAST_ERROR);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            local.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            local.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(local);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Every action is this prefix plus a short name, for example the prefix followed by
     * action.LOAD.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled. Broadcasts sent through it stay inside the app
        // process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();

        if ((getPrefix() + ACTION_LOAD).equals(action)) {
            // LOADING is set before the file name is validated, so observers see activity at once.
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day when the extra is absent. createLoadIntent always passes 0,
            // which turns the age check off.
            final long maxAgeMS = intent
                    .getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                            DEFAULT_MAX_AGE_MILLISECS);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAgeMS);
            // Any cancellation overrides the load result, and a loaded playlist is then dropped
            // without becoming current.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent local = new Intent();
                    local.setAction(getPrefix() + BROADCAST_PLAYLIST_LOADED);
                    local.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced only here and after a successful expand.
                    currentPlaylist = playlist;
                    local.putExtra(EXTRA_FILENAME, fileName);
                    local.putExtra(EXTRA_PLAYLIST_ID,
                            playlist.id);
                    broadcastManager.sendBroadcast(local);
                }
            } else {
                Intent local = new Intent();
                local.setAction(getPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
                local.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here can be STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
                // loader was cancelled or failed.
                local.putExtra(EXTRA_STATUS, status.name());
                local.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(local);
            }
        } else if ((getPrefix() + ACTION_EXPAND).equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on a snapshot of the current playlist and needs a prior load or
            // expand.
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;
            final String fileName = intent
                    .getStringExtra(EXTRA_FILENAME);
            // Saving is skipped when the extra is false or absent, or when the file name is empty.
            // A null file name passes this test, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(fileName)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The id and name go through the constructor; the remaining metadata is copied
                    // below so the built playlist keeps it.
                    this.expander = new Playlist.PlaylistExpander(playlist.id,
                            playlist.name);
                    if (this.expander != null) {
                        final int filesResId = intent
                                .getIntExtra(EXTRA_FILES_RES_ID,
                                        0);
                        final int titlesResId = intent
                                .getIntExtra(EXTRA_TITLES_RES_ID,
                                        0);
                        final int descriptionsResId = intent
                                .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int trackTypesResId = intent
                                .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res
                                .getStringArray(titlesResId);
                        final String[] descriptions = res
                                .getStringArray(descriptionsResId);
                        final String[] trackTypeStrings = res
                                .getStringArray(trackTypesResId);
                        this.expander.author = playlist.author;
                        this.expander.imageUrl = playlist.imageUrl;
                        this.expander.description = playlist.description;
                        this.expander.linkUrl = playlist.linkUrl;
                        // The four resource arrays are handed to addTracks together, and build
                        // produces the expanded playlist.
                        expandedPlaylist = this.expander.addTracks(files, titles, descriptions,
                                trackTypeStrings).build();
                    }
                }
            }
            // A cancel that arrives while addTracks or build runs is detected here and overrides a
            // built result.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before the broadcast and before currentPlaylist is
                // replaced.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent local = new Intent();
                    local.setAction(getPrefix() + BROADCAST_PLAYLIST_EXPANDED);
                    local.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    local.putExtra(EXTRA_PLAYLIST_ID,
                            expandedPlaylist.id);
                    broadcastManager.sendBroadcast(local);
                }
                // The save runs on the same worker thread right after the expanded broadcast. The
                // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, fileName);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ((getPrefix() + ACTION_SAVE).equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current when this intent is handled. That can be null,
            // which savePlaylist reports as ERROR_SAVING.
            final Playlist playlist = currentPlaylist;
            final String fileName = intent
                    .getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, fileName);
        } else if ((getPrefix() + ACTION_CANCEL).equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless a save is underway, so a save in
        // progress is not interrupted.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPrefix() + ACTION_CANCEL).equals(action)) {
                // This flag persists, so requests already queued on this instance also see the
                // cancellation.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Asks the service to stop, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Name of the private preferences file that stores the status under KEY_STATUS.
     */
    private static final String PREFS_NAME = "com.velsatia.JustinBieber10000Hours.Audio596680.PlaylistManager";
    private static final String PREFIX = "com.velsatia.JustinBieber10000Hours.Audio596680.PlaylistManager.";
    private static final String KEY_STATUS = "STATUS";
    private static final String BROADCAST_ERROR = "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";

    static final String ACTION_LOAD = "action.LOAD";

    static final String EXTRA_FILENAME = "com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String ACTION_EXPAND = "action.EXPAND";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String ACTION_SAVE = "action.SAVE";
    static final String ACTION_CANCEL = "action.CANCEL";
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, or one day. The product fits in an int before it is
     * widened to long.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

}
