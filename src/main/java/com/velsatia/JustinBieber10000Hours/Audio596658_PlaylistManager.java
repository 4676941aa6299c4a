package com.velsatia.JustinBieber10000Hours;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio596658_PlaylistManager extends IntentService {

  public static String getActionPrefix() {
    // Used as the action prefix. Extras use a different prefix, without the Audio596658 segment.
    return "com.velsatia.JustinBieber10000Hours.Audio596658.PlaylistManager.";
  }

  // Actions and broadcasts of this service
  private static final String          ACTION_PREFIX      = getActionPrefix();
  public static final String           ACTION_LOAD        =
                                         ACTION_PREFIX + "action.LOAD";
  public static final String           ACTION_EXPAND      =
                                         ACTION_PREFIX + "action.EXPAND";
  public static final String           ACTION_SAVE        =
                                         ACTION_PREFIX + "action.SAVE";
  public static final String           ACTION_CANCEL      =
                                         ACTION_PREFIX + "action.CANCEL";

  public static final String           BROADCAST_PREFIX   =
                                         ACTION_PREFIX + "broadcast.";
  public static final String           BROADCAST_LOADED   =
                                         BROADCAST_PREFIX + "PLAYLIST_LOADED";
  public static final String           BROADCAST_NOT_LOADED
                                                          =
                                         BROADCAST_PREFIX
                                             + "PLAYLIST_NOT_LOADED";
  public static final String           BROADCAST_EXPANDED =
                                         BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  public static final String           BROADCAST_SAVED    =
                                         BROADCAST_PREFIX + "PLAYLIST_SAVED";
  public static final String           BROADCAST_ERROR    =
                                         BROADCAST_PREFIX + "ERROR";

  // Prefix of the extras passed to or from this service
  private static final String          EXTRA_PREFIX       =
                                         "com.velsatia.JustinBieber10000Hours.PlaylistManager.";

  // Name of the preferences holding the last status
  private static final String          PREFERENCES_NAME   =
                                         "com.velsatia.JustinBieber10000Hours.Audio596658.PlaylistManager";

  // Publicly available extras passed to or from this service
  public static final String           EXTRA_PLAYLIST_ID  =
                                         EXTRA_PREFIX + "extra.PLAYLIST_ID";
  public static final String           EXTRA_FILENAME     =
                                         EXTRA_PREFIX + "extra.FILENAME";
  public static final String           EXTRA_STATUS       =
                                         EXTRA_PREFIX + "extra.STATUS";
  public static final String           EXTRA_SAVE_AFTER_EXPANDING =
                                         EXTRA_PREFIX
                                             + "extra.SAVE_AFTER_EXPANDING";
  public static final String           EXTRA_MAX_AGE_MILLISECS =
                                         EXTRA_PREFIX
                                             + "extra.MAX_AGE_MILLISECS";

  // Extras used only by this service
  private static final String          EXTRA_FILES_RES_ID =
                                         EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String          EXTRA_TITLES_RES_ID =
                                         EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String          EXTRA_DESCRIPTIONS_RES_ID =
                                         EXTRA_PREFIX
                                             + "extra.DESCRIPTIONS_RES_ID";
  private static final String          EXTRA_TRACK_TYPES_RES_ID =
                                         EXTRA_PREFIX
                                             + "extra.TRACK_TYPES_RES_ID";

  // Static class members
  private static Playlist              currentPlaylist    = null;

  // Instance members for the service
  private volatile Playlist.PlaylistLoader   loader       = null;
  private volatile Playlist.PlaylistExpander expander     = null;
  /**
   * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
   */
  private volatile boolean             cancelled          = false;
  private volatile PlaylistStatus      status             =
                                                          PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager localBroadcastManager = null;

  /**
   * Creates the service with the name of its worker thread.
   */
  public Audio596658_PlaylistManager() {
    super("Audio596658_PlaylistManager");
  }

  /**
   * Construct an Intent to load a playlist in the background.
   * 
   * @param context
   *          The context to use for creating the Intent
   * @param filename
   *          The filename of the Playlist to load
   * @return An Intent that will load the specified Playlist file when launched
   */
  static Intent createLoadIntent(Context context, String filename) {
    // Create the basic intent
    Intent loadIntent =
        new Intent(ACTION_LOAD, null, context, Audio596658_PlaylistManager.class);

    // Add the filename
    loadIntent.putExtra(EXTRA_FILENAME, filename);

    // Add a zero maximum age, so no age limit applies
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    // Return the intent
    return loadIntent;
  }

  /**
   * Load an individual Playlist file.
   * 
   * @param filename
   *          the filename of the Playlist file to load
   * @param oldestAllowed
   *          The maximum age a playlist file can have (or zero, for no limit)
   * @return the Playlist loaded (or null if an error occurs)
   */
  private Playlist loadPlaylist(String filename, long oldestAllowed) {
    // Returns null on cancel, failure, a stale file, a missing file or an I/O error. The status is
    // set only on the stale, missing-file and I/O paths.
    Playlist loadedPlaylist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader == null) {
      return loadedPlaylist;
    }

    try {
      long now = System.currentTimeMillis();
      // The time is read before loading, so load time counts toward the file's age.
      loader.load(this, filename);
      
      // Nothing is returned when loading was cancelled or failed
      if (loader.isCancelled() || loader.hasFailed()) {
        loadedPlaylist = null;
        return loadedPlaylist;
      }
      
      long age = (now - loader.timestamp);
      // A modification time in the future also counts as stale.
      if ((oldestAllowed > 0) && ((age < 0) || (age > oldestAllowed))) {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      
      // If things worked, hand the playlist to the audio service
      loadedPlaylist = loader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // The audio service is told before the caller broadcasts the result.
      AudioService.onPlaylistLoaded(loadedPlaylist);
      
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return loadedPlaylist;
  }

  /**
   * Retrieve the last playlist operation status for the context
   * 
   * @param context
   *          The context to retrieve the playlist operation status for
   * @return The status of the last status of the service
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences =
        context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    // The status is stored as the enum name. valueOf throws if the stored name no longer matches a
    // constant.
    if ((preferences != null) && preferences.contains("STATUS")) {
      status =
          PlaylistStatus.valueOf(preferences.getString("STATUS",
              PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  // Most recent playlist loaded by the service
  static void setCurrentPlaylist(Playlist playlist) {
    Audio596658_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * Save a Playlist to a file on the device's internal storage.
   * 
   * @param playlist
   *          the Playlist to save
   * @param filename
   *          the filename of the file to save
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or an empty filename falls through to the error status and broadcast.
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }

      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);

        // If things worked, send a broadcast notification
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
        return;

      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // Handle errors
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Set the status for the Service and store it in the preferences.
   * 
   * @param status
   *          the status for the Service
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences preferences =
        getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        // commit() writes synchronously, so other components reading getStatus see the new value
        // right away.
        editor.commit();
      }
    }
  }

  /**
   * Broadcast an error status.
   */
  private void broadcastError(String filename, String id) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends the service's current status, so setStatus must be called before broadcastError.
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (id != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
    }
    localBroadcastManager.sendBroadcast(broadcast);
  }

  /**
   * @return the most recent playlist to be loaded by the service
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * @param context
   *          The context to check on
   * @return true if the service is busy expanding, false otherwise
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }

  /**
   * @param context
   *          The context to check on
   * @return true if the service is either (a) busy loading or (b) busy
   *         expanding, false otherwise
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * @param context
   *          The context to check on
   * @return true if the service is either (a) busy saving or (b) busy
   *         expanding, false otherwise
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish, so the file is not left half written.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if ((loader.isPending()) || (loader.isRunning() == true)) {
          loader.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if ((expander.isPending()) || (expander.isRunning())) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Playlist playlist = null;
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Default maximum age is one day
        final long oldestAllowed = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
            86400000L);
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        playlist = loadPlaylist(filename, oldestAllowed);

        // Cancellation is checked first, so a cancelled load never broadcasts LOADED even if a
        // playlist came back.
        if ((cancelled)
            || ((loader != null) && (loader.isCancelled()))
            || ((expander != null) && (expander.isCancelled()))) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          
        } else if (playlist != null) {
          // Notify whoever cares that the playlist was loaded
          if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcast);
          }
        } else {
          // Notify whoever cares that the playlist was not loaded
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_NOT_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // The receiver can tell a stale playlist from a missing one by this status.
          broadcast.putExtra(EXTRA_STATUS, status.name());
          broadcast.putExtra(EXTRA_FILENAME, filename);
          localBroadcastManager.sendBroadcast(broadcast);
        }

      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Get the current playlist on which to run this operation
        Playlist toExpand = Audio596658_PlaylistManager.getCurrentPlaylist();
        if (toExpand != null) {
          playlist = null;
          // The id is kept so error broadcasts still name the playlist being expanded.
          String id = toExpand.id;
          boolean saveAfterExpanding = false;

          // Parse any parameters from the service intent
          int filesRes =
              intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesRes =
              intent.getIntExtra(
                  EXTRA_TITLES_RES_ID, 0);
          int descriptionsRes =
              intent.getIntExtra(
                  EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesRes =
              intent.getIntExtra(
                  EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(
              EXTRA_FILENAME);
          // A null filename passes the empty check here and is rejected later, inside
          // savePlaylist.
          saveAfterExpanding =
              ((!"".equals(filename)) && (intent.getBooleanExtra(
                  EXTRA_SAVE_AFTER_EXPANDING, false)));

          // Cancel pending expansion as needed
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, toExpand.id);
            return;
          } else {
            if (toExpand != null) {
              Resources resources = getResources();
              if (resources != null) {
                expander =
                    new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
                if (expander != null) {
                  // Copy the original playlist's data into the expander
                  final String[] filenames = resources.getStringArray(filesRes);
                  final String[] titles = resources.getStringArray(titlesRes);
                  final String[] descriptions = resources.getStringArray(descriptionsRes);
                  final String[] trackTypeNames = resources.getStringArray(trackTypesRes);
                  // The existing tracks are shared with the expander, and the new resource tracks
                  // are added after them.
                  expander.files = toExpand.files;
                  expander.titles = toExpand.titles;
                  expander.descriptions = toExpand.descriptions;
                  expander.trackTypes = toExpand.trackTypes;
                  playlist = expander.addTracks(filenames, titles, 
                      descriptions, trackTypeNames).build();
                }
              }
            }
          }

          if ((expander != null) && (expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
            
            // If otherwise successful, store the new playlist and broadcast
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // The audio service receives the expanded playlist, which also replaces the static
            // current playlist.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              localBroadcastManager.sendBroadcast(broadcast);
            }
            
            // Save after expanding, if requested
            if (saveAfterExpanding == true) {
              // Saving runs on the same worker thread right after expansion, and its own status
              // replaces EXPANDED.
              savePlaylist(playlist, filename);
            }

            // If not, return ID of the playlist being expanded, not new playlist
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          }

          // You have to have a current playlist before you can expand it
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

        // Save the current playlist
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent
            .getStringExtra(EXTRA_FILENAME);
        // Saves whatever playlist is current. If there is none, savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);

        // Cancelling is handled in onStartCommand()
      } else if (ACTION_CANCEL.equals(action)) {

      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // This runs on the main thread before the intent is queued, so it can interrupt work
        // running on the worker thread.
        cancelled = true;

        // Cancel a load already in-progress
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
        }

        // cancel expansion already in-progress
        if (expander != null) {
          expander.cancel();
        }

        // Shut down the service
        this.stopSelf();
      }
    }
    // The cancel intent is still queued to onHandleIntent, which ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
