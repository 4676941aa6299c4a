package com.velsatia.JustinBieber10000Hours;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio596684_PlaylistManager extends IntentService {

    // Holds a String corresponding to one of the enum constants in the PlaylistStatus enum.
    private static final String STATUS            = "STATUS";
    private static final String SHARED_PREFS_KEY  = "com.velsatia.JustinBieber10000Hours.Audio596684.PlaylistManager";

    // The ACTIONs that can be sent to invoke the Service
    private static final String ACTION_LOAD       = "action.LOAD";
    private static final String ACTION_EXPAND     = "action.EXPAND";
    private static final String ACTION_SAVE       = "action.SAVE";
    private static final String ACTION_CANCEL     = "action.CANCEL";

    // Broadcasts sent by this Service
    // See the Javadocs for broadcastError() for the Broadcast sent if an error occurs.
    private static final String BROADCAST_PLAYLIST_LOADED       = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED   = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED     = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED        = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR                 = "broadcast.ERROR";

    // Extras used by Intents that accompany the ACTIONs sent to the IntentService.
    private static final String EXTRA_FILENAME                  = "com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS         = "com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID              = "com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID             = "com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID       = "com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID        = "com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID               = "com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS                    = "com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING      = "com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Other Constants
    private static final int NO_RESOURCE            = 0;

    // Instance variables associated with the status of the PlaylistManager
    private volatile PlaylistStatus                  status   = PlaylistStatus.UNKNOWN;
    private volatile boolean                         cancelled;
    private volatile Playlist.PlaylistLoader         store;
    private volatile Playlist.PlaylistExpander       expander;

    private LocalBroadcastManager broadcaster;

    /**
     * This field is static, so the current Playlist outlives each service instance and is shared
     * with callers of getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an Intent that asks the Service to load the Playlist stored in the given file,
     * regardless of its age.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {

        final Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null, context, Audio596684_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, fileName);

        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }

    /**
     * Loads a Playlist from the given file.
     * 
     * @param fileName The full file name (including the path).
     * @param maxAgeMillis The maximum age, in milliseconds, of a Playlist.  A value of 0 or less
     * accepts a Playlist of any age.
     * @return The loaded Playlist, or null if it could not be loaded or was too old.
     */
    private Playlist loadPlaylist(final String fileName,
                                  final long maxAgeMillis) {
        
        this.store = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        // Make sure that the loader is enabled.
        if (null != this.store) {

            try {
                
                // Time of the load, used to check the age of the stored Playlist.
                final long currentTimeMillis = System.currentTimeMillis();
                
                // Load the playlist (might take a long time).
                this.store.load(this, fileName);
                
                // A cancelled or failed load leaves playlist as null without changing the status,
                // so it stays at whatever the caller set, normally LOADING.
                if (!this.store.isCancelled() 
                 && !this.store.hasFailed()) {
                    
                    // Don't load the PlayList if it's too old.
                    final long ageMillis = currentTimeMillis - this.store.timestamp;
                    if (0 < maxAgeMillis) {
                        // A negative age means the stored timestamp lies in the future, for
                        // instance after a clock change. It is treated as stale instead of as
                        // fresh.
                        if (0 > ageMillis
                         || maxAgeMillis < ageMillis) {
                            this.setStatus(PlaylistStatus.STALE);
                            // Returning here skips toPlaylist and AudioService.onPlaylistLoaded,
                            // so a stale Playlist is never handed on.
                            return null;
                        }
                    }
                    
                    playlist = this.store.getPlaylist(this);
                    
                    this.setStatus(PlaylistStatus.FRESH);
                    
                    AudioService.onPlaylistLoaded(playlist);
                }
            }

            catch (final FileNotFoundException fnfe) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }

            catch (final IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the last stored PlaylistStatus from the app's SharedPreferences.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The status is kept in SharedPreferences rather than only in the field, so the static
        // is... methods can query it from any component without a reference to the running
        // service.
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
        if (null != prefs
         && prefs.contains(STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string no longer matches a
            // PlaylistStatus constant, for example after an enum constant has been renamed.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Prefix used for every Action Intent.
     */
    public static String getActionPrefix() {
        return SHARED_PREFS_KEY + ".";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the given Playlist to the given file.  This overwrites any existing file with that name.
     * 
     * @param fileName The full file name (including the path).
     */
    private void savePlaylist(final Playlist playlist, 
                              final String fileName) {
        
        // If the Playlist or the filename is missing, return an error.
        if (null == playlist
         || null == fileName
         || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }

        // SAVING must be set before the store is replaced, because onDestroy checks this status to
        // leave a save in progress uncancelled.
        this.setStatus(PlaylistStatus.SAVING);

        // Create the store, using the Playlist that has been passed in.
        this.store = new Playlist.PlaylistLoader(playlist);
        
        if (null == this.store) {
            return;
        }
        
        try {
            
            // Save the Playlist (might take a long time).
            this.store.save(this, fileName);

            this.setStatus(PlaylistStatus.SAVED);
            
            final Intent broadcast = new Intent();
            broadcast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, fileName);
            this.broadcaster.sendBroadcast(broadcast);
        }

        // If there's an error when saving the Playlist, send an error status.
        catch (final IOException ioe) {
            ioe.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        
    }

    /**
     * Kept private because changing the status may require updating other things.
     */
    private void setStatus(final PlaylistStatus status) {
        // The volatile field is updated first, because onDestroy reads it on the main thread to
        // decide whether a save may be cancelled.
        this.status = status;

        // Write the status to the app's SharedPreferences.
        SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(STATUS, status.name());
                // commit writes synchronously, so a readStatus call made immediately afterwards
                // from another component sees the new value.
                editor.commit();
            }
        }

    }

    /**
     * Sends a local broadcast of the most recent error that occurred.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent broadcastError = new Intent();
        broadcastError.setAction(getActionPrefix() + BROADCAST_ERROR);
        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries the current status, so setStatus must run before broadcastError
        // for the receiver to see the matching reason.
        broadcastError.putExtra(EXTRA_STATUS, this.status.name());
        if (null != fileName) {
            broadcastError.putExtra(EXTRA_FILENAME, fileName);
        }
        if (null != playlistId) {
            broadcastError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(broadcastError);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (PlaylistStatus.EXPANDING == readStatus(context));
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((PlaylistStatus.LOADING  == status)
             || (PlaylistStatus.EXPANDING  == status));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((PlaylistStatus.SAVING  == status)
             || (PlaylistStatus.EXPANDING  == status));
    }

    public Audio596684_PlaylistManager() {
        super("Audio596684_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is not cancelled.
        if (PlaylistStatus.SAVING != this.status
         && null != this.store
         && (this.store.isRunning()
          || this.store.isPending())) {
            this.store.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
        }

        if (null != this.expander
         && (this.expander.isRunning()
          || this.expander.isPending())) {
            this.expander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        Resources r;
        Playlist playlist;

        final Intent broadcast = new Intent();

        if (null != intent) {
            final String action = intent.getAction();

            if ((getActionPrefix() + ACTION_LOAD).equals(action)) {

                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A LOAD intent without this extra defaults to one day. createLoadIntent always
                // sends 0L, which accepts a Playlist of any age.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (null == fileName
                 || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }

                playlist = loadPlaylist(fileName, maxAgeMillis);

                // Make sure that the user hasn't cancelled the request.
                if (this.cancelled
                 || (null != this.store && this.store.isCancelled())
                 || (null != this.expander && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }


                // If a Playlist could not be loaded, send a broadcast with the status.  The receiver
                // can then see whether the Playlist was STALE or ERROR_LOADING, etc. and act
                // accordingly.
                if (null == playlist) {
                    broadcast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    this.broadcaster.sendBroadcast(broadcast);
                    return;
                }

                // Publish the loaded Playlist and announce it.
                if (null != playlist) {

                    broadcast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is published before the broadcast is sent, so receivers that
                    // call getCurrentPlaylist already see the new Playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcaster.sendBroadcast(broadcast);
                }
            }
            
            else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
                
                this.setStatus(PlaylistStatus.EXPANDING);

                final Playlist toExpand = currentPlaylist;
                if (null == toExpand) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                // The id is captured before expansion, so the error broadcasts below refer to the
                // Playlist that was requested even when expansion produced no result.
                final String playlistId = toExpand.id;

                // NO_RESOURCE (0) is not a valid resource id, so getStringArray throws
                // Resources.NotFoundException when one of these extras is missing.
                final int filesResId         = intent.getIntExtra(EXTRA_FILES_RES_ID, NO_RESOURCE);
                final int titlesResId        = intent.getIntExtra(EXTRA_TITLES_RES_ID, NO_RESOURCE);
                final int descriptionsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, NO_RESOURCE);
                final int trackTypesResId    = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, NO_RESOURCE);
                final String fileName        = intent.getStringExtra(EXTRA_FILENAME);
                // A null fileName passes this test, so saveAfterExpanding can be true with no file
                // name. In that case savePlaylist reports ERROR_SAVING.
                final boolean saveAfterExpanding = !("".equals(fileName))
                                                 && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, toExpand.id);
                    playlist = null;
                    return;
                }
                else {

                    // The Playlist will be null if there were any errors along the way.
                    playlist = toExpand;
                    
                    if (null != playlist) {
                        
                        r = this.getResources();

                        if (null != r) {

                            this.expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
                            if (null != this.expander) {

                                // Add the Audio to the Playlist.
                                final String[] files         = r.getStringArray(filesResId);
                                final String[] titles        = r.getStringArray(titlesResId);
                                final String[] descriptions  = r.getStringArray(descriptionsResId);
                                final String[] trackTypes    = r.getStringArray(trackTypesResId);

                                // These fields are copied from the current Playlist so the
                                // expanded Playlist keeps its metadata, and only the tracks are
                                // added.
                                expander.description  = toExpand.description;
                                expander.version      = toExpand.version;
                                expander.category     = toExpand.category;
                                expander.creationTime = toExpand.creationTime;

                                playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }
                }
                
                // If the user has requested cancelling the request, send an error Broadcast.
                if (null != this.expander
                 && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }

                // Make sure that the Playlist was successfully expanded before sending a
                // Broadcast notifying the App of the fact.
                if (null == playlist) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                else {
                    this.setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is notified with the expanded Playlist, which currentPlaylist is
                    // also set to.
                    AudioService.onPlaylistExpanded(playlist);


                    // Send a Broadcast to the app informing it that the Playlist has been
                    // expanded.
                    broadcast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcaster.sendBroadcast(broadcast);

                }

                // If the playlist is supposed to be saved after expansion, save it now.
                if (saveAfterExpanding) {
                    this.savePlaylist(playlist, fileName);
                }

            }

            else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {

                // Save the current Playlist, which has already been set.

                this.setStatus(PlaylistStatus.SAVING);
                // The status is set to SAVING before savePlaylist runs, even if its checks then
                // fail and set ERROR_SAVING.
                this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            }

            else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {

                // Nothing to do here.  Cancelling is handled in onStartCommand(...). 
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // A cancel request is handled here on the main thread rather than in onHandleIntent,
        // because queued intents run one at a time on the worker thread. If cancelling waited its
        // turn in that queue, it would only take effect after the load or expand it was meant to
        // stop had already finished.
        if (null != intent
         && (getActionPrefix() + ACTION_CANCEL).equals(intent.getAction())) {
            // The cancelled flag is never reset on this instance, so every later LOAD that reaches
            // the cancel check and every later EXPAND reports a cancellation until the service is
            // destroyed and recreated.
            this.cancelled = true;

            if (null != this.store) {
                this.store.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
            }

            if (null != this.expander) {
                this.expander.cancel();
            }

            this.stopSelf();
        }

        // Even a cancel intent is passed to the superclass, so it is queued and later reaches
        // onHandleIntent, where the ACTION_CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
