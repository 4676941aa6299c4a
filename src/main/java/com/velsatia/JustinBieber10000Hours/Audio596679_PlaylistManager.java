/*
 * Runs playlist load, expand, save and cancel requests as an IntentService, reporting each outcome
 * through local broadcasts and a status persisted in SharedPreferences. onHandleIntent dispatches
 * on the intent action to loadPlaylist and savePlaylist, or builds an expanded playlist itself.
 * All three paths share the static currentPlaylist: load and expand replace it, and save and
 * expand read it. onStartCommand handles cancel requests on the main thread by flagging the
 * running loader or expander, so the volatile fields are shared across threads.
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

/**
 * Intents are handled one at a time on the worker thread, while cancel arrives through
 * onStartCommand on the main thread; the volatile fields carry state between the two.
 */
public class Audio596679_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names all begin with the value getActionPrefix returns; the extra keys
     * below use a shorter prefix without the Audio596679 segment.
     */
    private static final String ACTION_LOAD = "com.velsatia.JustinBieber10000Hours.Audio596679.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.velsatia.JustinBieber10000Hours.Audio596679.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.velsatia.JustinBieber10000Hours.Audio596679.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.velsatia.JustinBieber10000Hours.Audio596679.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.velsatia.JustinBieber10000Hours.Audio596679.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.velsatia.JustinBieber10000Hours.Audio596679.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.velsatia.JustinBieber10000Hours.Audio596679.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velsatia.JustinBieber10000Hours.Audio596679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_FILENAME = "com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String BROADCAST_ERROR = "com.velsatia.JustinBieber10000Hours.Audio596679.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.STATUS";
    /**
     * Persisting status under this preferences file lets other components query it through the
     * static helpers while the service is not running.
     */
    private static final String PREFS_NAME = "com.velsatia.JustinBieber10000Hours.Audio596679.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance; a successful load or expand replaces it, and
     * ACTION_SAVE and ACTION_EXPAND read it.
     */
    private static Playlist currentPlaylist = null;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the persisted status, kept in step by setStatus; broadcastError reads it,
     * so callers set the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never cleared, so once it is set every later load or expand
     * on this instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0 makes loadPlaylist skip its age check, whereas an intent without this extra
     * gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio596679_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Lets receivers match the action and broadcast names, which all share this prefix.
     */
    public static String getActionPrefix() {
        return "com.velsatia.JustinBieber10000Hours.Audio596679.PlaylistManager.";
    }

    /**
     * Returns null and leaves status at LOADING when the loader is cancelled or fails without
     * throwing. With maxAge 86400000 and a file stamped 90000000 ms before now, the age exceeds
     * the limit, so status becomes STALE and null is returned; a timestamp in the future, a
     * negative age, is treated as stale too.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Now is captured before loading, so the age is measured from when this request
                // began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisecs = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sets currentPlaylist and
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Falls back to UNKNOWN when no status has ever been stored.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus call even when called from
     * outside the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * carrying that filename. Otherwise a loader wrapping the playlist writes it, and success
     * sends PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Storing the saving loader in the field lets onDestroy see it; because status is
            // SAVING, onDestroy leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent saved = new Intent();
                    saved.setAction(BROADCAST_PLAYLIST_SAVED);
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(saved);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so a getStoredStatus call made right after this returns sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers learn why the request failed; null filename or
     * id extras are simply omitted.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public Audio596679_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio596679_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast here goes through it and so stays
        // inside the app process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags a pending or running loader as cancelled unless a save is in progress, and cancels
        // a pending or running expander.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING, without creating a
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // The result is reported only if neither the service flag, the loader nor a
                    // leftover expander shows cancellation; otherwise the request ends as
                    // CANCELLED_LOADING.
                    if (!this.cancelled && (loader == null || !loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            final Intent loaded = new Intent();
                            loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = loadedPlaylist;
                            loaded.putExtra(EXTRA_FILENAME, filename);
                            loaded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(loaded);
                            return;
                        }
                        final Intent loaded = new Intent();
                        loaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING if the loader failed or was cancelled
                        // quietly.
                        loaded.putExtra(EXTRA_STATUS, status.name());
                        loaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(loaded);
                        return;
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist from the last load or expand, so without one it
                // fails with ERROR_EXPANDING.
                Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = current.id;
                // Each extra names a string-array resource; a missing extra gives id 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty check, so the flag alone decides; savePlaylist
                // then reports ERROR_SAVING for it.
                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (this.cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else if (current == null) {
                    playlist = null;
                } else {
                    final Resources resources = getResources();
                    if (resources == null) {
                        playlist = null;
                    } else {
                        // Copies id, name, category, version, author and language from the current
                        // playlist, then adds tracks from four string arrays read from resources.
                        expander = new Playlist.PlaylistExpander(current.id, current.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.category = current.category;
                            expander.version = current.version;
                            expander.author = current.author;
                            expander.language = current.language;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    }
                }
                // Cancellation is checked before the null result, so a cancelled build reports
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist; currentPlaylist is replaced by it just below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent expanded = new Intent();
                        expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expanded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers see the expanded playlist.
                        currentPlaylist = playlist;
                        expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expanded);
                    }
                    if (saveAfterExpanding) {
                        // Reuses savePlaylist, so a SAVED or error broadcast follows the EXPANDED
                        // one and the final status becomes SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                        return;
                    } else {
                        return;
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist; with none loaded, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
