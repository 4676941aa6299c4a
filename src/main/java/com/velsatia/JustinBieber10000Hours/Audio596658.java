/*
 * Shows a playlist of audio tracks with a bar of playback controls, and drives playback by binding
 * to AudioService and sending it intents named by its own action getters. The playlist comes from
 * resource arrays or, when expandable, from Audio596658_PlaylistManager, which loads, expands and
 * saves it and answers by local broadcast to PlaylistManagerReceiver; AudioServiceReceiver keeps
 * seek bar, title and buttons in step with the player. onStart binds both services and registers
 * the receivers, and onStop undoes all of it. Row context menus open track info dialogs, set
 * ringtone, notification or alarm sounds after permission checks, share, and manage
 * AudioCacheService downloads, whose states CacheSyncTask reconciles after each cache connection.
 */
package com.velsatia.JustinBieber10000Hours;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio596658 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuCreator {

    /**
     * Accent color passed to AppInfo.getLabel for the share fallback text; -1 means not read yet,
     * and onCreate fills it from AppInfo.getAccentColor only in that case.
     */
    int accentColor = -1;

    /**
     * Sound request waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, the same
     * codes as the context menu groups and the permission request codes; -1 when nothing waits.
     * Every grant, denial and cancel path resets it together with pendingTrackIndex.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row the pending sound request is for, or -1. onActivityResult and
     * onRequestPermissionsResult read it later, so it must be set before any dialog or permission
     * request is shown.
     */
    private int pendingTrackIndex = -1;

    private static boolean enabledByDefault = true;
    /**
     * One checker shared by all instances; isParentReachable asks it about the string "material".
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlaybackSource playerSource = PlaybackSource.STREAM;

    private int toolbarColor;
    private Toast toast = null;

    /**
     * Color for the active controls (play, pause, skip, both times, title) and for shuffle or
     * repeat while switched on; applyToolbarColors replaces this starting value from the toolbar
     * theme or from a swatch color.
     */
    private int playingTint = 0xDFFFFFFF;
    /**
     * Dimmer color for shuffle and repeat while off; applyToolbarColors derives it from the
     * toolbar theme and playingTint, or copies playingTint when the theme attribute is absent.
     */
    private int tint = 0xDFFFFFFF;

    /**
     * Gates for the row context menu entries and their handlers: a false flag both leaves the
     * entry out and makes its handler fall through. shareMenuEnabled instead decides whether the
     * options menu keeps its share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Last text handed to setTrackTitle, stored even when no title view exists, so it can be saved
     * under "StatusText" and compared with the no_track string by updatePlaybackControls and the
     * service receiver.
     */
    private String statusText;
    /**
     * View inflated for dialog 2 by onCreateDialog; updateTrackInfoViews and onSaveInstanceState
     * look up its rows and scroll view, so it stays null until that dialog is first built.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info scroll view, captured in onSaveInstanceState while dialog
     * 2 is open and applied again once the description has been laid out.
     */
    int trackInfoScrollY;
    /**
     * Text for the sections of dialog 2. showTrackInfo fills them, onSaveInstanceState saves them
     * and onCreate restores them, so a dialog open during recreation shows the same content; a
     * null or empty section is hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running or about to start. onContextItemSelected sets it before
     * showDialog(3), onPrepareDialog starts the lookup from it, and it is saved as
     * "GettingTrackInfo" so a restored instance looks it up again.
     */
    AudioItem pendingItem;
    /**
     * Running metadata lookup, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    MetadataLoader pendingTask;
    /**
     * Stream uri that isNewHtml compares against: a live stream whose uri equals it gets empty
     * metadata at once instead of an HTTP fetch. Saved and restored under "LastBad7Html";
     * volatile, so a write on one thread is seen by reads on others.
     */
    volatile String lastBadHtml;

    /**
     * True from the moment bindService is called for AudioService until onStop unbinds; it stops
     * onStart from binding a second time while the connection is still on its way or after it was
     * lost.
     */
    private boolean bindRequested = false;
    /**
     * Service object taken from the binder; it survives onServiceDisconnected and is cleared only
     * in onDestroy, so callers test it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop; playTrackAt
     * binds again while it is false.
     */
    private boolean serviceBound = false;

    /**
     * Whether the resource arrays describe a playlist the playlist manager must expand. When true
     * the playlist lives in "Audio596658_playlist.json", a refresh action appears, onRestart may
     * reload or expand, and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both the playlist and the service are known; true only
     * for a fresh launch that did not come from a notification, and cleared by whichever of
     * refreshAdapter and onServiceConnected acts on it first.
     */
    private boolean autoPlayPending;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item that gets a progress action view while the playlist expands; null before
     * the menu is built or when the refresh action was removed.
     */
    private MenuItem refreshItem;
    /**
     * A progress request made while refreshItem was still null; onCreateOptionsMenu applies it
     * once the item exists. Saved under "StartProgressWhenActionReady".
     */
    private boolean progressWanted;
    /**
     * Whether the options menu keeps the refresh item; set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open; its OK button and cancel clear it, and onPrepareDialog fills
     * the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Views looked up lazily with findViewById and then cached; onStop clears seekBar and
     * trackTitleView so they are looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The playlist this activity shows. onServiceConnected may replace it with the service's copy
     * when both are the same list, and PlaylistManagerReceiver replaces it with the manager's
     * result.
     */
    private Playlist playlist;

    private LocalBroadcastManager localBroadcast;
    /**
     * Local broadcast receivers registered in onStart and unregistered in onStop; null means not
     * registered, which is how onStart knows to register again.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Next visibility for the current time view; the blink runnable flips it on every tick.
     */
    private boolean titleVisible = false;
    /**
     * While this playlist is paused the timer makes the current time blink: each tick shows or
     * hides the time view according to titleVisible and then flips the flag. stopBlinking stops
     * the timer and forces the view visible, since a tick may have left it hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Audio596658.this.timeCurrentView != null) {
                Audio596658.this.timeCurrentView.setVisibility(Audio596658.this.titleVisible
                        ? View.VISIBLE
                        : View.INVISIBLE);
                Audio596658.this.titleVisible = !Audio596658.this.titleVisible;
            }
        }
    });

    /**
     * True between cacheConnection's onServiceConnected and onServiceDisconnected or onStop;
     * cacheService itself is never cleared here, so callers test it for null.
     */
    private boolean cacheBound = false;
    private AudioCacheService cacheService;
    private AudioCacheApi cacheTask;
    /**
     * Cache reconciliation started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created with the activity, so it posts to the main thread's looper; the track info paths
     * post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Row index from the "AutoPlayTrack" launch extra, or -1. When set it overrides the generic
     * auto-play flag and is consumed once, by refreshAdapter or onServiceConnected.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceReference read; the null checks
            // that follow allow that reference to yield null.
            Audio596658.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio596658.this.serviceBound = true;
            // Controls are brought in line with the service first, before any playlist is swapped,
            // so seek bar and buttons show what the player is doing now.
            Audio596658.this.updatePlaybackControls();
            // A connection that finds this playlist paused starts the blink, matching what
            // AudioServiceReceiver does on a Paused broadcast.
            if ((Audio596658.this.audioService != null) && Audio596658.this.isPlayingThisPlaylist()
                    && (Audio596658.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (Audio596658.this.blinkTimer != null) {
                    Audio596658.this.blinkTimer.start();
                }
            }
            // Reconciles the two playlists. If the service already holds a non-empty list that
            // isSame ours, the activity adopts the service's object so rows, current index and
            // shuffle order follow the player; if it holds none or an empty one, it gets ours; if
            // it holds another non-empty list, both stay as they are.
            if ((Audio596658.this.playlist != null) && (Audio596658.this.audioService != null)) {
                Playlist copy = Audio596658.this.audioService.getPlaylist();

                if ((copy != null) && (copy.size() != 0)) {
                    if (Audio596658.this.playlist.isSame(copy)) {
                        Audio596658.this.playlist = copy;
                        // Start at position 0 without auto-resume, the same settings playTrackAt
                        // makes before playing.
                        Audio596658.this.audioService.startPosition = 0;
                        Audio596658.this.audioService.setAutoResume(false);

                        // The rows are switched to the adopted copy only when an adapter already
                        // exists.
                        final AudioListAdapter adapter = (AudioListAdapter) Audio596658.this.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(copy);
                        }
                    }
                } else {
                    Audio596658.this.audioService.setPlaylist(Audio596658.this.playlist);
                    Audio596658.this.audioService.startPosition = 0;
                    Audio596658.this.audioService.setAutoResume(false);
                }
                // An explicit AutoPlayTrack index wins over the generic auto-play flag. Both are
                // cleared here so the connection callback and refreshAdapter never each start
                // playback for the same request. As in refreshAdapter, auto-play starts a track
                // only when the service is stopped, or is paused on a different playlist.
                final boolean mayAutoPlay = Audio596658.this.audioService.isStopped()
                        || (Audio596658.this.audioService.isPaused() && !Audio596658.this.isPlayingThisPlaylist());
                // Example: launched with AutoPlayTrack 3 while the service is stopped, row 3
                // plays; if the service is playing something, nothing starts, yet both requests
                // are still dropped.
                if (Audio596658.this.autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        Audio596658.this.playTrackAt(Audio596658.this.autoPlayTrack);
                    }
                    Audio596658.this.autoPlayTrack = -1;
                    Audio596658.this.autoPlayPending = false;
                } else if (Audio596658.this.autoPlayPending) {
                    if (mayAutoPlay) {
                        Audio596658.this.playTrackAt(0);
                    }
                    Audio596658.this.autoPlayPending = false;
                }
            }
            // The indicators show the modes saved in preferences, which getSavedShuffleMode and
            // getSavedRepeatMode read before any playlist or service value.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag changes: audioService stays set and bindRequested stays true, so
            // onStart does not bind again until onStop has reset both.
            Audio596658.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // Same pattern as the audio connection: the binder yields the service and the flag is
            // set before the service is used.
            Audio596658.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio596658.this.cacheBound = true;
            // The service is switched to the common cache file first, then this activity's own
            // cache file is merged in; the sync task starts only after both calls.
            Audio596658.this.cacheService.switchFile("audio_cache.dat");
            Audio596658.this.cacheService.loadAndMerge("Audio596658_cache.dat");
            // A new task on every connection, since an AsyncTask instance runs only once; it gets
            // the activity before execute and reads the playlist and both services from its worker
            // thread.
            Audio596658.this.cacheSyncTask = new CacheSyncTask();
            Audio596658.this.cacheSyncTask.activity = Audio596658.this;
            Audio596658.this.cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Clearing the flag lets onStart bind again; cacheService keeps its last value.
            Audio596658.this.cacheBound = false;
            Audio596658.this.cacheTask = null;
        }
    };

    /**
     * Seek bar updater: each run reads the service position and, only while the service is
     * playing, posts itself again after one second, so the chain ends by itself on pause or stop,
     * or when onStop clears seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (Audio596658.this.audioService == null) {
                return;
            }
            if (Audio596658.this.seekBar == null) {
                return;
            }

            final int seekPosition = Audio596658.this.audioService.getCurrentPosition();

            // -1 from the service means no position; the bar receives that value and the text
            // falls back to "0:00".
            if (seekPosition != -1) {
                Audio596658.this.seekBar.setProgress(seekPosition);
                Audio596658.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
            } else {
                Audio596658.this.seekBar.setProgress(seekPosition);
                Audio596658.this.setCurrentTimeText("0:00");
            }
            if (Audio596658.this.audioService.isPlaying()) {
                Audio596658.this.seekBar.postDelayed(Audio596658.this.progressRunnable, 1000L);
            }
        }
    };

    /**
     * Builds the "listening to" text for an item.
     */
    private String buildNowPlayingText(final AudioItem item) {
        // A null item leaves the text empty, so the result is the listening_to string with an
        // empty argument.
        String text = "";

        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                text = item.title;

                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);

                // Details go in parentheses after the title, joined by ", " and skipping empty
                // parts. Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)"; with
                // only an album "B" it gives "T (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                final String url = item.uri;

                // Streamable items also carry their uri after a space, so the text names where the
                // audio is; an item without a title uses its uri alone, or nothing when that is
                // empty too.
                if (item.isStreamable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += url;
                }
            } else {
                final String url = item.uri;

                if ((url != null) && (url.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        // The assembled text becomes the argument of the listening_to format string.
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request before any check, because the rationale dialog and the permission result
     * come back later and read only these fields. Request codes 1, 2 and 3 double as the
     * permission request code and later map to sound types 1, 2 and 4.
     */
    private void checkStorageAndSetSound(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the platform reports an earlier denial; OK
            // requests the permission under the stored code, while Cancel or dismissing forget the
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface di, final int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio596658.this, new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, Audio596658.this.pendingRequestCode);
                                        break;
                                    default:
                                        Audio596658.this.pendingRequestCode = -1;
                                        Audio596658.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface di) {
                                Audio596658.this.pendingRequestCode = -1;
                                Audio596658.this.pendingTrackIndex = -1;
                            }
                        });
            } else {
                // First request without a rationale: the answer arrives in
                // onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(Audio596658.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already held: the request code is mapped to its sound type and the
            // service started at once. Example: an alarm request arrives as code 3 and starts type
            // 4.
            switch (requestCode) {
                case 1:
                    startSetRingtoneService(pendingTrackIndex, 1);
                    break;
                case 2:
                    startSetRingtoneService(pendingTrackIndex, 2);
                    break;
                case 3:
                    startSetRingtoneService(pendingTrackIndex, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAge as
     * MAX_AGE_MILLISECS. onCreate passes 0 when a lookup or open dialog is being restored and one
     * day otherwise, as onRestart does. The outcome returns as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED; the latter starts expandPlaylist.
     */
    private void loadPlaylistFile(final long maxAge) {
        final Intent intent = new Intent("com.velsatia.JustinBieber10000Hours.Audio596658.PlaylistManager.action.LOAD",
                null, this, Audio596658_PlaylistManager.class);

        intent.putExtra("com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.FILENAME",
                "Audio596658_playlist.json");
        intent.putExtra("com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * A null uri is never new, and neither is one equal to lastBadHtml.
     */
    private boolean isNewHtml(final String url) {
        return (url != null) && !url.equals(this.lastBadHtml);
    }

    /**
     * Ends the pending lookup at once, then posts the dialog work to handler, which first removes
     * progress dialog 3 and then shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.pendingTask = null;
        this.pendingItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio596658.this.removeDialog(3);

                    String stats;

                    // Null metadata, or the very object TrackMetadata.empty() returns (compared by
                    // reference), gives a dialog with the item title and no statistics.
                    if ((metadata == null) || (metadata == TrackMetadata.empty())) {
                        Audio596658.this.trackInfoTitle = item.title;
                        stats = "";
                    } else {
                        final String separator = System.getProperty("line.separator");

                        // A non-empty stream title goes under the item title after two line
                        // separators, leaving a blank line between them.
                        Audio596658.this.trackInfoTitle = (metadata.getStreamTitle().length() > 0)
                                ? item.title + separator + separator + metadata.getStreamTitle()
                                : item.title;
                        // Statistics block: online or offline from onlineStatus, any non-zero
                        // value counting as online, then current and unique listeners, peak,
                        // maximum and bitrate, each on its own line.
                        stats = (metadata.onlineStatus != 0)
                                ? Audio596658.this.getString(R.string.metadata_status_online)
                                : Audio596658.this.getString(R.string.metadata_status_offline);
                        stats += separator + Audio596658.this.getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                                + separator + Audio596658.this.getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + separator
                                + Audio596658.this.getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + separator
                                + Audio596658.this.getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    }
                    Audio596658.this.trackInfoShoutcast = stats;
                    // Artist, album and year are blanked so their sections hide; only title,
                    // statistics and the item description can appear.
                    Audio596658.this.trackInfoArtist = "";
                    Audio596658.this.trackInfoAlbum = "";
                    Audio596658.this.trackInfoYear = "";
                    Audio596658.this.trackInfoDescription = item.description;
                    Audio596658.this.trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog(2), because onPrepareDialog
                    // fills the views only while it is set.
                    Audio596658.this.showingTrackInfo = true;
                    Audio596658.this.showDialog(2);

                    // The result is unused; the call does not change lastBadHtml.
                    Audio596658.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The lookup is over: it is forgotten, so it is neither saved nor started again after a
     * rotation.
     */
    void clearPendingTrackInfo() {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    /**
     * New content for dialog 2 starts at the top.
     */
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Sets the states of the shuffle indicator button.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        // Looked up on each call, so nothing happens until the controls layout exists.
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int iconTint;

            switch (mode) {
                // Shuffle on keeps the current drawable and takes the active color; off, and any
                // other mode, reset the shuffle drawable and take the dim color.
                case SHUFFLE:
                    iconTint = this.playingTint;
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    iconTint = this.tint;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    iconTint = this.tint;
                    shuffleButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the one the service holds,
     * shuffling when turning shuffle on, then redraws the icon, saves the mode and optionally
     * shows a toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        final Playlist playlist = (this.audioService != null) ? this.audioService.getPlaylist()
                : null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            // The service's playlist is shuffled only when hasSameOrder reports it differs from
            // ours, so a list whose order already matches the rows is not shuffled a second time.
            if ((mode == Playlist.ShuffleMode.SHUFFLE)
                    && ((this.playlist == null) || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        // The mode is stored by enum name under PLAYLIST_MODE in getPrefs, where
        // getSavedShuffleMode reads it; commit writes synchronously.
        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu paths pass null and stay silent; the shuffle button passes a confirming message.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the states of the repeat indicator button.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        // Looked up on each call. ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS and
        // ONE_TRACK take the active color, while OFF and any other mode get the plain repeat
        // drawable in the dim color.
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            int iconTint;

            switch (mode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColorFromAttr(
                            this, R.attr.colorPrimary));
                    iconTint = this.playingTint;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    iconTint = this.playingTint;
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    iconTint = this.tint;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    iconTint = this.tint;
                    repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and to the activity's playlist, redraws the indicator,
     * and stores the enum name under REPEAT_MODE for getSavedRepeatMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both buttons, so it must tell them apart by which; the cancel
     * listener covers the back key or a touch outside.
     */
    private void showPermissionDialog(final String rationale,
                                      final DialogInterface.OnClickListener onClick, final DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(rationale)
                .setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // The pause button shows only when the service is playing and holds this playlist;
        // otherwise the play button shows, so when both buttons exist exactly one is visible.
        final boolean playing = isPlaying && isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton
                    .setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stores the request, then offers the system screen for changing system settings for this
     * package, launched with request code 50. onActivityResult checks the grant again and, on
     * success, continues with the storage check using the stored values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface di, final int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                final Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                settingsIntent.setData(Uri.parse(
                                        "package:com.velsatia.JustinBieber10000Hours"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            default:
                                Audio596658.this.pendingRequestCode = -1;
                                Audio596658.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface di) {
                        Audio596658.this.pendingRequestCode = -1;
                        Audio596658.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Transfers the track index and the playback state from the service's
     * playlist to the given playlist, then hands it to the service.
     */
    private void mergePlaylist(final Playlist thatPlaylist) {
        if ((this.audioService != null) && (thatPlaylist != null)) {
            final Playlist serviceList = this.audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.logState();

                int selectedIndex;

                // When the service's list does not match ours but isSame the new one, the new
                // playlist's current index comes from the service. Example: service index 2 still
                // points at the playing item, so the new list gets index 2; if it is -1 or points
                // elsewhere, the playing item is searched in the new list by item, then by uri,
                // and a miss leaves the index unchanged.
                if (!serviceList.matches(this.playlist)) {
                    if (!serviceList.isSame(thatPlaylist)) {
                        // The service holds an unrelated playlist: return without handing it ours,
                        // so its playback is left alone.
                        return;
                    }
                    selectedIndex = serviceList.getCurrentIndex();
                    if ((selectedIndex == -1)
                            || !AudioItem.isSameTrack(serviceList.getItem(selectedIndex),
                            this.audioService.getCurrentItem())) {
                        final AudioItem currentTrack = this.audioService.getCurrentItem();

                        if (currentTrack != null) {
                            selectedIndex = thatPlaylist.indexOf(currentTrack);
                            if (selectedIndex == -1) {
                                selectedIndex = thatPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            selectedIndex = -1;
                        }
                    }
                    if (thatPlaylist.isValidIndex(selectedIndex)) {
                        thatPlaylist.setCurrentIndex(selectedIndex);
                    }
                }
                // The playback state is copied whenever the service has a list, so the new rows
                // show the player's state.
                thatPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist at all; ours is then handed over
            // without any player state.
            this.audioService.setPlaylist(thatPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    private void showToast(final String message) {
        if ((message != null) && (message.length() > 0)) {
            // One Toast is created lazily and reused; each message replaces its text and shows it
            // again.
            if (this.toast == null) {
                this.toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Sets the tints of the music controls; -1 derives them from the toolbar theme.
     */
    private void applyToolbarColors(int playingTint) {
        // -1 asks for the theme: the foreground color of the toolbar_theme style becomes
        // playingTint. Without that attribute the previous playingTint stays.
        if (playingTint == -1) {
            final int bottomBarTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);

            if (bottomBarTheme != 0) {
                playingTint = ThemeUtils.getForegroundColor(ThemeUtils.obtainStyle(this,
                        bottomBarTheme));
                this.playingTint = playingTint;
            }
        } else {
            this.playingTint = playingTint;
        }
        // tint starts equal to playingTint and becomes the theme's secondary foreground color,
        // computed against playingTint, when the theme attribute exists.
        this.tint = this.playingTint;

        final int bottomBarTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);

        if (bottomBarTheme != 0) {
            this.tint = ThemeUtils.getSecondaryForegroundColor(ThemeUtils.obtainStyle(this,
                    bottomBarTheme), this.playingTint);
        }

        // Play, pause, skip buttons, title and both time labels get playingTint; only the shuffle
        // and repeat indicators get tint, and updateShuffleIcon or updateRepeatIcon recolor those
        // again for modes that are on.
        final ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(this.playingTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(this.playingTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView statusText = (TextView) findViewById(R.id.track_title);

        if (statusText != null) {
            statusText.setTextColor(this.playingTint);
        }
        final TextView currentTimeText = (TextView) findViewById(R.id.time_current);

        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.playingTint);
        }
        final ImageView prevView = (ImageView) findViewById(R.id.prev);

        if (prevView != null) {
            prevView.setColorFilter(this.playingTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) findViewById(R.id.next);

        if (nextView != null) {
            nextView.setColorFilter(this.playingTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.tint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.tint, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) findViewById(R.id.time_total);

        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.playingTint);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * for a ringtone (type 1) a phone radio; each failure shows a long toast. Only then does
     * SetRingtoneService receive the item, the playlist's audio folder and the type.
     */
    private void startSetRingtoneService(final int position, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.isValidIndex(position)
                        ? this.playlist.getItem(position)
                        : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // The toast names the sound type through getRingtoneTypeLabel, so type
                        // must be 1, 2 or 4 on this path.
                        android.widget.Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(type)), android.widget.Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == 1)) {
                        android.widget.Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, android.widget.Toast.LENGTH_LONG).show();
                    } else {
                        final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                        ringtoneIntent.putExtra("com.velsatia.JustinBieber10000Hours.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.velsatia.JustinBieber10000Hours.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.audioFolder);
                        ringtoneIntent.putExtra("com.velsatia.JustinBieber10000Hours.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            android.widget.Toast.LENGTH_LONG).show();
                }
            } else {
                android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
            }
        } else {
            android.widget.Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(type)), android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the overall time (duration) display.
     */
    private void setTotalTimeText(final String text) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }

    /**
     * The playlist index moves first even when no item follows; the item comes from the adapter,
     * so refreshAdapter must have run. Nothing plays while the service object is missing.
     */
    private void playTrackAt(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if (item != null) {
            if (this.audioService != null) {
                // Our playlist becomes the service's before the play intent names a row index in
                // it.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                this.audioService.setAutoResume(false);

                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                        this.audioService.getClass());

                intent.putExtra("com.velsatia.JustinBieber10000Hours.extra.TRACK_INDEX", index);

                startService(intent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                this.trackTitleView = null;

                // audioService can still be set after a lost connection, so the same intent is
                // used to bind again; otherwise the controls are refreshed now.
                if (!this.serviceBound) {
                    this.bindRequested = true;
                    bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackControls();
                }
            }
        }
    }

    /**
     * Sets the current time display.
     */
    private void setCurrentTimeText(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String buildEventName() {
        final String typeStr = "Audio";

        return typeStr.toLowerCase() + "_event";
    }

    /**
     * Valid types are 1 ringtone, 2 notification sound and 4 alarm sound; the alarm request code 3
     * must be mapped to 4 before calling, because any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(final int type) {
        int label;

        switch (type) {
            case 1:
                label = R.string.ringtone;
                break;
            case 2:
                label = R.string.notification_sound;
                break;
            case 4:
                label = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(label);
    }

    private void setTrackTitle(final String title) {
        // statusText is stored even when the view is missing, so the text survives to be saved and
        // compared.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager: a skeleton
     * playlist with the fixed id, saved modes and this class name becomes the manager's current
     * one, then EXPAND carries the array ids and file name with SAVE_AFTER_EXPANDING true. The
     * refresh spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.velsatia.JustinBieber10000Hours.Audio596658.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio596658_PlaylistManager.class);

        final Playlist.Builder builder = new Playlist.Builder(this);

        // Same id as the playlist built from resources in onCreate.
        builder.id = "Audio596658/playlist_1036897_715513_596658";
        builder.creator = Playlist.Creator.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.sourceActivity = getClass().getName();

        Audio596658_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio596658_track_files);
        intent.putExtra("com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio596658_track_titles);
        intent.putExtra("com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio596658_track_descriptions);
        intent.putExtra("com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio596658_track_types);
        intent.putExtra("com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.FILENAME",
                "Audio596658_playlist.json");
        intent.putExtra("com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        updateRefreshProgress();
    }

    /**
     * The adapter is created once, with this activity as click listener and context menu creator,
     * and afterwards only handed the current playlist.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        final AudioListAdapter adapter;

        if (this.recyclerView.getAdapter() == null) {
            adapter = new AudioListAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio596658);
            this.recyclerView.setAdapter(adapter);
        } else {
            adapter = (AudioListAdapter) this.recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Restores the first row saved by savePlaybackState in this activity's private
        // preferences.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            final int firstVisible = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstVisible);
            }
        }
        // Auto-play needs both playlist and service; while either is missing the flags stay for
        // onServiceConnected or a later call.
        if ((this.playlist != null) && (this.audioService != null)) {
            if (this.autoPlayTrack >= 0) {
                // Example: launched with AutoPlayTrack 2 while the service is paused on another
                // playlist, row 2 plays; while the service plays anything, the request is only
                // dropped.
                final boolean playlistsMatch = this.playlist.isSame(this.audioService.getPlaylist());

                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistsMatch)) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (!this.autoPlayPending) {
                return;
            } else {
                final boolean playlistsMatch = this.playlist.isSame(this.audioService.getPlaylist());

                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistsMatch)) {
                    playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, separate from the per-activity file that getPreferences returns;
     * it holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.velsatia.JustinBieber10000Hours.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // A missing key reads as OFF. valueOf throws IllegalArgumentException for a stored
            // name that is not a RepeatMode and never returns null, so the fallbacks below run
            // only when getPrefs returns null.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // Same pattern as getSavedRepeatMode, with SEQUENTIAL as the value for a missing key.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, for example with an empty list, and is stored as
            // 0.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1) {
                firstVisible = 0;
            }

            // List position and playlist state go to this activity's private preferences, which
            // refreshAdapter reads back.
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (this.playlist != null) {
                        // Only with a playlist are its state name and current index written.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when service and playlist both exist and isSame holds; it says the service holds
     * this list, not that it is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (this.audioService != null)
                && (this.playlist != null)
                && this.playlist.isSame(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        // Settings.System.canWrite exists only from Android M; earlier versions count as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private boolean hasTelephony() {
        final TelephonyManager telManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);

        // No TelephonyManager counts as having telephony; PHONE_TYPE_NONE, a device without a
        // phone radio, hides the ringtone entry and blocks setting a ringtone.
        return (telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Shows the spinner on the refresh item when it exists; otherwise remembers the wish for
     * onCreateOptionsMenu.
     */
    private void updateRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.progressWanted = false;
        } else {
            this.progressWanted = true;
        }
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Removes the spinner and forgets any pending wish for one.
     */
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.progressWanted = false;
    }

    private void updatePlaybackControls() {
        // The seek bar is looked up again on every call, and without it nothing else is updated.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (this.seekBar == null) {
            return;
        }

        boolean isPlaying = false;
        boolean playlistsMatch = false;

        // isPlaying here only means the service holds this playlist; actual playback is checked
        // separately below.
        if ((this.audioService != null) && (this.playlist != null)) {
            playlistsMatch = this.playlist.isSame(this.audioService.getPlaylist());
            if (playlistsMatch) {
                isPlaying = true;
            }
        }
        if (isPlaying) {
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service's text replaces the title only when nothing meaningful is shown yet,
                // so titles set by broadcasts are not overwritten.
                if ((this.trackTitleView == null) || (this.statusText == null)
                        || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }

                final int seekPosition = this.audioService.getCurrentPosition();

                if (seekPosition != -1) {
                    this.seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                final int duration = this.audioService.getDuration();

                // A duration of -1 shows "0:00".
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                // Starts the once-a-second progress updates only while audio is actually playing.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    // Only drags by the user seek, and only when the service holds this playlist;
                    // the time text follows the thumb either way.
                    if (fromUser && (Audio596658.this.audioService != null)) {
                        if (Audio596658.this.isPlayingThisPlaylist()) {
                            Audio596658.this.audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });

            final boolean playingNow = this.audioService.isPlaying();

            updatePlayPauseButtons(playingNow);
        } else {
            // The service is missing or is not playing this playlist.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Rows are redrawn so none keeps a playing state; recyclerView must already exist
            // here.
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands our playlist to the playlist manager as its current one and asks it to write
     * "Audio596658_playlist.json"; the answer arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.velsatia.JustinBieber10000Hours.Audio596658.PlaylistManager.action.SAVE",
                null, this, Audio596658_PlaylistManager.class);

        intent.putExtra("com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.FILENAME",
                "Audio596658_playlist.json");
        Audio596658_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void stopBlinking() {
        // Acts only once the time view has been looked up.
        if ((this.blinkTimer != null) && (this.timeCurrentView != null)) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio596658_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared themeHelper about "material".
        return Audio596658.themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final android.content.Intent intent) {
        // Request 50 is the settings screen opened by requestWriteSettingsPermission. Its result
        // code is not used: the grant is read again with canWriteSettings, and a grant continues
        // into the storage check with the stored request and row.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
                    checkStorageAndSetSound(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.indicator_shuffle: {
                    // Toggles from the saved mode, not from the playlist: SEQUENTIAL becomes
                    // SHUFFLE and any other mode becomes SEQUENTIAL, each with a confirming toast.
                    final Playlist.ShuffleMode mode = getSavedShuffleMode();

                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    final Playlist.RepeatMode mode = getSavedRepeatMode();

                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a
                    // toast.
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                }
                case R.id.play: {
                    // Play hands our playlist to the service and plays its current index, or 0
                    // without a playlist. Unlike playTrackAt it neither binds nor does anything
                    // while the service object is missing.
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startPosition = 0;

                        final Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                                this.audioService.getClass());

                        intent.putExtra("com.velsatia.JustinBieber10000Hours.extra.TRACK_INDEX",
                                this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.velsatia.JustinBieber10000Hours.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this,
                                this.audioService.getClass()));
                    }
                    break;
                }
                case R.id.stop: {
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this,
                                this.audioService.getClass()));
                    }
                    break;
                }
                case R.id.next: {
                    // When the service holds this playlist it skips; otherwise only the playlist's
                    // current index moves and the rows are redrawn, without playback.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this,
                                this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);

                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this,
                                this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.previous();

                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        Audio596658.buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Entries exist only for a valid row. Each uses its group id as the command code and the
        // row position as its item id, which onContextItemSelected reads back.
        if ((this.playlist != null) && this.playlist.isValidIndex(position)) {
            final AudioItem clickedItem = this.playlist.getItem(position);

            if (clickedItem != null) {
                menu.setHeaderTitle(clickedItem.title);
                // The track info entry (group 6) needs an item; without one only the generic
                // header is set.
                menu.add(6, position,
                        0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio.
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, position,
                        0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position,
                        0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position,
                        0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position,
                        0, R.string.audio_context_menu_share);
            }
            // Further entries come from AudioListAdapter.addPlaybackAndCacheEntries;
            // onContextItemSelected handles groups 11 to 19 for cache and playback commands.
            AudioListAdapter.addPlaybackAndCacheEntries(menu, position, this.playlist, this.audioService, this.cacheService);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        // The item id is the row position set when the menu was built; -1 goes to the base class.
        // A break in any listed group still reaches the return true after the switch, so only
        // unknown groups reach the superclass.
        if (id != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        // Write settings comes first, then storage. Example on Android M with
                        // neither granted: alarm on row 4 calls requestWriteSettingsPermission(3,
                        // 4), onActivityResult(50) then calls checkStorageAndSetSound(3, 4), and a
                        // granted result for code 3 runs startSetRingtoneService(4, 4).
                        if (canWriteSettings()) {
                            checkStorageAndSetSound(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStorageAndSetSound(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStorageAndSetSound(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        Intent sendIntent = null;

                        // Share text is built from the row's item, falling back to the
                        // listening_to string with the app label when it comes out empty.
                        if (this.playlist != null) {
                            final AudioItem clickedItem = this.playlist.getItem(id);

                            if (clickedItem != null) {
                                String nowPlaying = buildNowPlayingText(clickedItem);

                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            AppInfo.getLabel(this, this.accentColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                android.widget.Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
                            }
                        } else {
                            android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        final AudioItem clickedItem = this.playlist.getItem(id);

                        if (clickedItem != null) {
                            clickedItem.type.isLiveStream();
                            // The item is stored before showDialog(3), whose onPrepareDialog
                            // starts the lookup from pendingItem.
                            this.pendingItem = clickedItem;
                            showDialog(3);
                        }
                    }
                    return true;
                case 11: {
                    boolean startedCacheDownload = false;

                    if (this.playlist != null) {
                        final AudioItem clickedItem = this.playlist.getItem(id);

                        if (clickedItem != null) {
                            // Download then play, only for cacheable items that are not live
                            // streams. A PLAY intent for AudioService names the row, playlist id,
                            // manager prefix and title, and carries a PendingIntent that reloads
                            // the playlist file; wrapped in a PendingIntent it goes to the cache
                            // service, directly or as AUTOPLAY_INTENT of a DOWNLOAD intent with
                            // AUTOPLAY true.
                            if (clickedItem.isCacheable() && !clickedItem.type.isLiveStream()) {
                                // Two separate RequestCodes values give the play and load
                                // PendingIntents distinct request codes, so one does not replace
                                // the other.
                                final int requestCode = RequestCodes.next();
                                final Playlist queuePlaylist = this.playlist;
                                final String title = clickedItem.title;
                                final Intent queueIntent = new Intent("com.velsatia.JustinBieber10000Hours.audio.action.PLAY",
                                        null, this, AudioService.class);

                                queueIntent.putExtra("com.velsatia.JustinBieber10000Hours.extra.TRACK_INDEX",
                                        id);
                                queueIntent.putExtra("com.velsatia.JustinBieber10000Hours.extra.PLAYER_TYPE",
                                        0);
                                if (queuePlaylist != null) {
                                    queueIntent.putExtra("com.velsatia.JustinBieber10000Hours.extra.PLAYLIST_ID",
                                            queuePlaylist.id);
                                }
                                queueIntent.putExtra("com.velsatia.JustinBieber10000Hours.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio596658_PlaylistManager.getActionPrefix());
                                if ((title != null) && !title.isEmpty()) {
                                    queueIntent.putExtra("com.velsatia.JustinBieber10000Hours.extra.TITLE", title);
                                }
                                final Intent plmLoadIntent = Audio596658_PlaylistManager.createLoadIntent(this,
                                        "Audio596658_playlist.json");

                                queueIntent.putExtra("com.velsatia.JustinBieber10000Hours.extra.PLAYLIST_LOAD_INTENT", PendingIntent
                                        .getService(this, RequestCodes.next(), plmLoadIntent, 0));

                                final PendingIntent queuePendingIntent = PendingIntent.getService(this, requestCode, queueIntent, 0);

                                if (queuePendingIntent != null) {
                                    if (this.cacheService != null) {
                                        this.cacheService.download(clickedItem.uri, false, true,
                                                queuePendingIntent);
                                    } else {
                                        final Intent downloadIntent = new Intent("com.velsatia.JustinBieber10000Hours.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra(
                                                "com.velsatia.JustinBieber10000Hours.extra.FROM_URI", clickedItem.uri);
                                        downloadIntent.putExtra("com.velsatia.JustinBieber10000Hours.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.velsatia.JustinBieber10000Hours.extra.AUTOPLAY_INTENT",
                                                queuePendingIntent);
                                        startService(downloadIntent);
                                    }
                                    startedCacheDownload = true;
                                } else {
                                    android.widget.Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service, android.widget.Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    if (startedCacheDownload) {
                        Audio596658.buildEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    break;
                }
                case 12: {
                    boolean startedCacheDownload = false;

                    if (this.playlist != null) {
                        final AudioItem clickedItem = this.playlist.getItem(id);

                        if (clickedItem != null) {
                            if (clickedItem.isCacheable() && !clickedItem.type.isLiveStream()) {
                                // Download only: the bound service queues it, or a DOWNLOAD intent
                                // with AUTOPLAY false starts the cache service.
                                if (this.cacheService != null) {
                                    this.cacheService.enqueueDownload(clickedItem.uri);
                                    startedCacheDownload = true;
                                } else {
                                    final Intent downloadIntent = new Intent("com.velsatia.JustinBieber10000Hours.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.velsatia.JustinBieber10000Hours.extra.FROM_URI", clickedItem.uri);
                                    downloadIntent.putExtra("com.velsatia.JustinBieber10000Hours.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                    startedCacheDownload = true;
                                }
                            }
                        }
                    }
                    if (startedCacheDownload) {
                        return true;
                    }
                    break;
                }
                case 13: {
                    boolean canceledCacheDownload = false;

                    // Cancelling needs the bound cache service; there is no intent path for it.
                    if ((this.playlist != null) && (this.cacheService != null)) {
                        final AudioItem clickedItem = this.playlist.getItem(id);

                        if (clickedItem != null) {
                            this.cacheService.cancelDownload(clickedItem.uri);
                            canceledCacheDownload = true;
                        }
                    }
                    if (canceledCacheDownload) {
                        return true;
                    }
                    break;
                }
                // Both play commands start the row through playTrackAt.
                case 14:
                case 15:
                    playTrackAt(id);
                    Audio596658.buildEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        // Pause, like stop and restart below, acts only on the row that is current
                        // in the playlist the service holds.
                        boolean playlistsMatch = this.playlist.isSame(this.audioService.getPlaylist());

                        playlistsMatch = playlistsMatch ? this.playlist.isCurrentIndex(id)
                                : false;
                        if (playlistsMatch) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this,
                                    this.audioService.getClass());

                            startService(pauseIntent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean playlistsMatch = this.playlist.isSame(this.audioService.getPlaylist());

                        playlistsMatch = playlistsMatch ? this.playlist.isCurrentIndex(id)
                                : false;
                        if (playlistsMatch) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
                                    this.audioService.getClass());

                            startService(stopIntent);
                            return true;
                        }
                    }
                    break;
                case 18:
                    // Restart from the beginning: for the current row the service seeks to 0 and
                    // the cached position is reset; for any other row only the cached position is
                    // reset, which needs the cache service. Rows are redrawn when anything
                    // changed.
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean changePerformed = false;
                        boolean playlistsMatch = this.playlist.isSame(this.audioService.getPlaylist());

                        playlistsMatch = playlistsMatch ? this.playlist.isCurrentIndex(id)
                                : false;
                        if (playlistsMatch) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setPlaybackPosition(this.playlist.getTrackUri(id), 0);
                            }
                            changePerformed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setPlaybackPosition(this.playlist.getTrackUri(id), 0);
                            changePerformed = true;
                        }
                        if (changePerformed) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19: {
                    boolean deletedCacheDownload = false;

                    if (this.playlist != null) {
                        final AudioItem clickedItem = this.playlist.getItem(id);

                        if (clickedItem != null) {
                            // Deletion goes to the bound service or, without one, to a DELETE
                            // intent.
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(clickedItem.uri);
                                deletedCacheDownload = true;
                            } else {
                                final Intent deleteIntent = new Intent("com.velsatia.JustinBieber10000Hours.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.velsatia.JustinBieber10000Hours.extra.FROM_URI", clickedItem.uri);
                                this.startService(deleteIntent);
                                deletedCacheDownload = true;
                            }
                        }
                    }
                    if (deletedCacheDownload) {
                        return true;
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio596658_activity_title);

        // The music controls stub is inflated from R.layout.music_controls; an inflated id of -1
        // (View.NO_ID) leaves the root with the id from its layout.
        final ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(-1);

            final View stubView = musicStub.inflate();

            if (stubView == null) {
                musicStub.setVisibility(View.GONE);
            }
        }
        // Each control gets this activity as click listener; onClick dispatches on the view id.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The next line throws if the layout lacks R.id.recycler, and many methods use
        // recyclerView without a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getAccentColor(this);
        }
        boolean refreshing = false;

        // Restores track info, title and menu state saved by onSaveInstanceState; a restored
        // pendingItem sets refreshing, so the playlist file is loaded with a maximum age of 0.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                refreshing = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean autoPlay = false;
        final Intent intent = getIntent();

        if (intent != null) {
            // AutoPlayTrack names a row to play; fromNotification suppresses the generic
            // auto-play.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            autoPlay = intent.getBooleanExtra("fromNotification", false);
        }
        // Generic auto-play only on a fresh launch that did not come from a notification;
        // recreation never auto-plays through this flag.
        this.autoPlayPending = (savedInstanceState == null) && !autoPlay;
        // With the manager idle, an expandable playlist is loaded from its file with the result
        // coming by broadcast, and a fixed one is built from resources at once. With the manager
        // busy its result arrives by broadcast; a fresh launch still works out expandability, and
        // a running expansion shows the spinner.
        if (!Audio596658_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio596658_track_types, R.array.Audio596658_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Age 0 when a lookup or open dialog must be restored, otherwise one day.
                loadPlaylistFile(refreshing || this.showingTrackInfo ? 0
                        : DateUtils.DAY_IN_MILLIS);
            } else {
                final Playlist.Builder builder = new Playlist.Builder(this);

                builder.id = "Audio596658/playlist_1036897_715513_596658";

                final Playlist.Builder resBuilder = builder.fromResources(this, R.array.Audio596658_track_files,
                        R.array.Audio596658_track_titles,
                        R.array.Audio596658_track_descriptions,
                        R.array.Audio596658_track_types);

                resBuilder.creator = Playlist.Creator.AUTOMATIC;
                resBuilder.shuffleMode = getSavedShuffleMode();
                resBuilder.repeatMode = getSavedRepeatMode();
                resBuilder.sourceActivity = getClass().getName();

                this.playlist = resBuilder.build();
                // The rows appear now; auto-play waits for onServiceConnected if the service is
                // not bound yet.
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio596658_track_types, R.array.Audio596658_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio596658_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }
        // Volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.showContentAd(this, adContentLayout);

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Initial tints from the toolbar theme; onToolbarSwatchReady may apply a swatch color
        // later.
        applyToolbarColors(-1);
    }

    /**
     * Creates the track info dialog and its progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                // Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its rows.
                this.trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                final AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(
                        R.string.track_info_dialog_title).setView(this.trackInfoView);

                // OK and cancel both clear showingTrackInfo, so a closed dialog is neither
                // refilled nor saved as open.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        Audio596658.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        Audio596658.this.showingTrackInfo = false;
                    }
                });
                return builder.create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));

                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup, forgets the item and removes
                // dialog 3 so it is not restored.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (Audio596658.this.pendingTask != null) {
                            Audio596658.this.pendingTask.cancel(true);
                            Audio596658.this.pendingTask = null;
                            Audio596658.this.pendingItem = null;
                            Audio596658.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return (super.onCreateDialog(id));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share item always shows as an action with the share icon; otherwise
        // it is removed.
        if (this.shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when needed, and a spinner requested before the menu existed
        // is applied now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWanted) {
                updateRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.showContentAd(this, adContentLayout);
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled and the service reference dropped; unbinding has already
        // happened in onStop.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int menuItemId = item.getItemId();

        boolean itemHandled = false;

        switch (menuItemId) {
            // Refresh saves the list position, then expands the playlist again from resources.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                Audio596658.buildEventName();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;
            }
            case R.id.goto_current_track:
                android.widget.Toast.makeText(this,
                        R.string.no_current_track, android.widget.Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            case R.id.stop: {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
                itemHandled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat entries count as handled only with a playlist; otherwise the base class
                // gets the item.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            }
            case R.id.share: {
                String nowPlaying = "";

                // Share text: with a prepared service, its now-playing text unless that is
                // no_track, plus the current uri for streamable tracks; otherwise the playlist's
                // current item; and if still empty, the app label.
                if ((this.audioService != null)
                        && this.audioService.isPrepared()) {
                    final String title = this.audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentTrack = this.audioService.getCurrentItem();

                    if ((currentTrack != null) && currentTrack.isStreamable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentTrack.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    nowPlaying = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppInfo.getLabel(this, this.accentColor));
                }

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                itemHandled = true;
                break;
            }
            // Shuffle entries do not set itemHandled, so the base class also receives them and its
            // answer decides the return value.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
        }
        if (!itemHandled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // List position and playlist state are saved on every pause.
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only while showingTrackInfo is set and its view exists.
        if (id == 2) {
            if (this.showingTrackInfo && (this.trackInfoView != null)) {
                updateTrackInfoViews();
            }
        } else if (id == 3) {
            // onPrepareDialog runs on every showDialog, so each display of dialog 3 starts a new
            // lookup for pendingItem; with none, an error runnable is posted instead.
            final AudioItem clickedItem = this.pendingItem;

            if (clickedItem != null) {
                if (clickedItem.type.isLiveStream()) {
                    // Stream metadata is fetched over HTTP only when isNewHtml says the uri
                    // differs from lastBadHtml. Otherwise the dialog opens with empty metadata.
                    if (isNewHtml(clickedItem.uri)) {
                        this.pendingItem = clickedItem;
                        final Audio596658MetadataCallback callback = new Audio596658MetadataCallback(this, clickedItem);
                        final HttpMetadataTask task = new HttpMetadataTask(callback);

                        this.pendingTask = task;
                        task.execute(new String[]{
                                clickedItem.uri
                        });
                    } else {
                        showTrackInfo(clickedItem, TrackMetadata.empty());
                    }
                } else {
                    // Non-stream items: assets are read through a file descriptor, anything else
                    // by its uri.
                    this.pendingItem = clickedItem;

                    final Audio596658TrackInfoCallback callback = new Audio596658TrackInfoCallback(this, clickedItem);

                    if (clickedItem.isAsset()) {
                        final AssetMetadataTask task = new AssetMetadataTask(callback);

                        this.pendingTask = task;

                        // The asset path is the uri, prefixed with the playlist's audio folder
                        // when one is set. Example: folder "a" and uri "b.mp3" open "a/b.mp3".
                        String volumeName = clickedItem.uri;
                        // A restored pending item may come before the playlist is loaded again.
                        final String audioFolder = (this.playlist != null) ? this.playlist.audioFolder : null;

                        if ((audioFolder != null) && !"".equals(audioFolder)) {
                            volumeName = audioFolder + '/' + volumeName;
                        }

                        AssetFileDescriptor fd = null;

                        try {
                            fd = getAssets().openFd(volumeName);
                            task.execute(new AssetFileDescriptor[]{
                                    fd
                            });
                        } catch (final IOException exc) {
                            // An asset that cannot be opened ends the lookup and posts
                            // Audio596658ShowInfoRunnable for the item instead.
                            exc.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio596658ShowInfoRunnable(this, clickedItem));
                            }
                        }
                    } else {
                        final StreamMetadataTask task = new StreamMetadataTask(callback);

                        this.pendingTask = task;
                        task.execute(new String[]{
                                clickedItem.uri
                        });
                    }
                }
            } else if (this.handler != null) {
                // Without a pending item, Audio596658ErrorRunnable is posted.
                this.handler.post(new Audio596658ErrorRunnable(this));
            }
        }
    }

    /**
     * Copies the track info fields into the rows of dialog 2 once its view exists. Each section
     * with empty text hides its heading, line and text together.
     */
    void updateTrackInfoViews() {
        if (this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title string; the title row
                    // itself is never hidden.
                    titleText.setText(((this.trackInfoTitle == null) || (this.trackInfoTitle.length() <= 0))
                            ? getString(R.string.track_has_no_title)
                            : this.trackInfoTitle);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(
                        R.id.shoutcast_text);

                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id
                        .description_text);

                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll is applied in a posted runnable, after the new text has
                        // been laid out, and only when a description is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio596658.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Each time the menu is shown, the radio items are checked from the saved modes; a missing
        // submenu or item is skipped.
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null) {
            final SubMenu subMenu = shuffleModeItem.getSubMenu();

            if (subMenu != null) {
                MenuItem menuItem = null;

                menuItem = subMenu.findItem((getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            final SubMenu subMenu = repeatModeItem.getSubMenu();

            if (subMenu != null) {
                MenuItem menuItem = null;
                final Playlist.RepeatMode mode = getSavedRepeatMode();
                int menuItemId = R.id.repeat_mode_off;

                switch (mode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                }
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // Granted codes 1, 2 and 3 start sound types 1, 2 and 4 for the stored row, and a denial
        // does nothing. The pending request is cleared afterwards for every code, including those
        // passed to the base class.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: EXPANDED expands again, SAVED
        // reloads the file with a one-day age, and other statuses do nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Audio596658_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained across a configuration change.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending lookup item is saved so onCreate can restore it and load the playlist with
        // age 0.
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the view only while dialog 2 is open; otherwise nothing
        // is saved and onCreate restores 0.
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            final View trackInfoScrollView = this.trackInfoView.findViewById(R.id.scrollview);

            if (trackInfoScrollView != null) {
                this.trackInfoScrollY = trackInfoScrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressWanted);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        this.playerSource = PodcastPreferences.getPlaybackSource(this);

        // Binds AudioService once per start; bindRequested blocks another bind until onStop resets
        // it.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;

            final Intent intent = new Intent("com.velsatia.JustinBieber10000Hours.audio.action.START", null, this,
                    AudioService.class);

            intent.putExtra("com.velsatia.JustinBieber10000Hours.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever no cache connection is recorded.
        if (!this.cacheBound) {
            bindService(new Intent("com.velsatia.JustinBieber10000Hours.AudioCache.action.START", null, this,
                    AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only when null; onStop unregisters and nulls them, so each
        // start registers one of each.
        if (this.serviceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.velsatia.JustinBieber10000Hours.broadcast.STATE_CHANGED");

            filter.addAction("com.velsatia.JustinBieber10000Hours.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velsatia.JustinBieber10000Hours.broadcast.POSITION_CHANGED");
            filter.addAction("com.velsatia.JustinBieber10000Hours.broadcast.TRACK_CHANGED");
            filter.addAction("com.velsatia.JustinBieber10000Hours.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                this.localBroadcast.registerReceiver(this.serviceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.velsatia.JustinBieber10000Hours.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.velsatia.JustinBieber10000Hours.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.velsatia.JustinBieber10000Hours.Audio596658.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.velsatia.JustinBieber10000Hours.Audio596658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velsatia.JustinBieber10000Hours.Audio596658.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velsatia.JustinBieber10000Hours.Audio596658.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velsatia.JustinBieber10000Hours.Audio596658.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Controls are refreshed with whatever service object is still held, before the new
        // connection arrives.
        updatePlaybackControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written to its file unless the manager is already saving or
        // expanding.
        if (this.playlistExpandable && !Audio596658_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding resets both flags so that onStart binds again next time, also when the
        // connection has not come yet or was lost.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        // The cache service is unbound only when a connection is recorded.
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.serviceReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping the cached views makes a pending progressRunnable return at its null check,
        // ending its chain, and makes the next start look the views up again.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int bgColor, final int titleColor) {
        // -1 means no swatch color and leaves the background; titleColor goes to
        // applyToolbarColors, where -1 means the theme color.
        if (bgColor != -1) {
            this.toolbarColor = bgColor;

            final LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (musicLayout != null) {
                musicLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, ignoring every broadcast while the
     * service does not hold this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!Audio596658.this.isPlayingThisPlaylist()) {
                return;
            }

            int positionValue = 0;
            String trackTitle = "";

            if ("com.velsatia.JustinBieber10000Hours.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.velsatia.JustinBieber10000Hours.extra.STATE");

                intent.getIntExtra("com.velsatia.JustinBieber10000Hours.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing: new title, pause button, no blinking, progress reset.
                    case Preparing:
                        if (Audio596658.this.audioService != null) {
                            Audio596658.this.setTrackTitle(Audio596658.this.audioService.getNowPlayingText());
                        }
                        Audio596658.this.updatePlayPauseButtons(true);
                        Audio596658.this.stopBlinking();
                        if (Audio596658.this.seekBar != null) {
                            Audio596658.this.seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped: progress reset, play button, no blinking, and the title blanked
                    // unless it already reads no_track.
                    case Stopped:
                        Audio596658.this.resetProgress();
                        Audio596658.this.updatePlayPauseButtons(false);
                        Audio596658.this.stopBlinking();
                        if ((Audio596658.this.statusText != null)
                                && !Audio596658.this.statusText.equals(getString(R.string.no_track))) {
                            Audio596658.this.setTrackTitle("");
                        }
                        break;
                    // Playing: a full refresh, which also restarts the progress updates.
                    case Playing:
                        Audio596658.this.updatePlaybackControls();
                        Audio596658.this.updatePlayPauseButtons(true);
                        Audio596658.this.stopBlinking();
                        break;
                    // Paused: play button and a blinking time.
                    case Paused:
                        Audio596658.this.updatePlayPauseButtons(false);
                        if (Audio596658.this.blinkTimer != null) {
                            Audio596658.this.blinkTimer.start();
                        }
                        break;
                }
                // Rows are redrawn only after state changes.
                final RecyclerView.Adapter adapter = Audio596658.this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.velsatia.JustinBieber10000Hours.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio596658.this.seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    positionValue = intent.getIntExtra(
                            "com.velsatia.JustinBieber10000Hours.extra.SEEK_POSITION", 0);
                    Audio596658.this.seekBar.setProgress(positionValue);
                    setCurrentTimeText(TimeFormatter.format(positionValue));
                }
            } else if ("com.velsatia.JustinBieber10000Hours.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String title = intent.getStringExtra(
                        "com.velsatia.JustinBieber10000Hours.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track; while stopped with a real title showing, the title
                // is blanked instead of replaced.
                if ((title == null) || (title.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if ((Audio596658.this.audioService != null)
                            && (Audio596658.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (Audio596658.this.statusText != null)
                            && !Audio596658.this.statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    } else {
                        trackTitle = title;
                    }
                }
                Audio596658.this.setTrackTitle(trackTitle);
            } else if (!"com.velsatia.JustinBieber10000Hours.broadcast.TRACK_CHANGED".equals(action)
                    && "com.velsatia.JustinBieber10000Hours.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches here, TRACK_CHANGED being excluded; its message, when
                // present, becomes the title.
                final String message = intent.getStringExtra(
                        "com.velsatia.JustinBieber10000Hours.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles playlist manager results: LOADED and EXPANDED install the manager's current
     * playlist, NOT_LOADED falls back to expanding from resources, and ERROR hides the spinner
     * only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context,
                              final Intent intent) {
            final String action = intent.getAction();

            if ("com.velsatia.JustinBieber10000Hours.Audio596658.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service exists and holds
                // no playlist or the old one, in which case it gets the new one afterwards.
                final boolean wasPlaying = (Audio596658.this.audioService != null)
                        && ((Audio596658.this.audioService.getPlaylist() == null)
                        || Audio596658.this.audioService.getPlaylist()
                        .isSame(Audio596658.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio596658.this.getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio596658.this.getSavedShuffleMode();
                final Playlist thatPlaylist = Audio596658_PlaylistManager.getCurrentPlaylist();

                if (thatPlaylist != null) {
                    Audio596658.this.playlist = thatPlaylist;
                    // Saved modes override whatever the loaded playlist carried.
                    Audio596658.this.playlist.repeatMode = repeatMode;
                    Audio596658.this.playlist.shuffleMode = shuffleMode;
                    // Order: merge the service's index and state into the new list, show it,
                    // redraw the indicators, save it, hand it to the service, then refresh the
                    // controls and the blink.
                    Audio596658.this.mergePlaylist(Audio596658.this.playlist);
                    Audio596658.this.refreshAdapter();
                    Audio596658.this.updateShuffleIcon(Audio596658.this.getSavedShuffleMode());
                    Audio596658.this.updateRepeatIcon(Audio596658.this.getSavedRepeatMode());
                    Audio596658.this.savePlaylist();
                    if (wasPlaying) {
                        Audio596658.this.audioService.setPlaylist(Audio596658.this.playlist);
                        Audio596658.this.audioService.startPosition = 0;
                    }
                    Audio596658.this.updatePlaybackControls();
                    if ((Audio596658.this.audioService != null)
                            && Audio596658.this.isPlayingThisPlaylist()
                            && (Audio596658.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (Audio596658.this.blinkTimer != null) {
                            Audio596658.this.blinkTimer.start();
                        }
                    }
                }
            } else if ("com.velsatia.JustinBieber10000Hours.Audio596658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: expand from resources instead.
                expandPlaylist();
            } else if ("com.velsatia.JustinBieber10000Hours.Audio596658.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean wasPlaying = (Audio596658.this.audioService != null)
                        && ((Audio596658.this.audioService.getPlaylist() == null)
                        || Audio596658.this.audioService.getPlaylist()
                        .isSame(Audio596658.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio596658.this.getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio596658.this.getSavedShuffleMode();
                final Playlist thatPlaylist = Audio596658_PlaylistManager.getCurrentPlaylist();

                if (thatPlaylist != null) {
                    Audio596658.this.playlist = thatPlaylist;
                    Audio596658.this.playlist.repeatMode = repeatMode;
                    Audio596658.this.playlist.shuffleMode = shuffleMode;
                    // Same as LOADED but without saving again, since the expansion was started
                    // with SAVE_AFTER_EXPANDING.
                    Audio596658.this.mergePlaylist(Audio596658.this.playlist);
                    Audio596658.this.refreshAdapter();
                    Audio596658.this.updateShuffleIcon(Audio596658.this.getSavedShuffleMode());
                    Audio596658.this.updateRepeatIcon(Audio596658.this.getSavedRepeatMode());
                    if (wasPlaying) {
                        Audio596658.this.audioService.setPlaylist(Audio596658.this.playlist);
                        Audio596658.this.audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.velsatia.JustinBieber10000Hours.Audio596658.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.velsatia.JustinBieber10000Hours.Audio596658.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusKey = intent.getStringExtra(
                        "com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.STATUS");

                if (statusKey != null) {
                    // valueOf throws for an unknown status name; loading and saving errors change
                    // nothing here.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusKey);

                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context,
                              final Intent intent) {
            final String action = intent.getAction();

            if ("com.velsatia.JustinBieber10000Hours.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.velsatia.JustinBieber10000Hours.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Brings the cache item states in line with the files on disk and the player state.
     */
    final class CacheSyncTask
            extends AsyncTask {
        /**
         * Set by cacheConnection before execute; every read of playlist and services goes through
         * it.
         */
        Audio596658 activity;

        @Override
        protected Object doInBackground(final Object[] params) {
            boolean dirty = false;

            // Runs only with both a playlist and a bound cache service; otherwise it reports no
            // change.
            if ((this.activity.playlist != null) && (this.activity.cacheService != null)) {
                final boolean cachingEnabled = CachePolicy.isCachingEnabled();
                final boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                if (this.activity.audioService != null) {
                    // currentItem is the player's item only when the service holds this playlist,
                    // and AudioItem.empty() otherwise.
                    final boolean playlistsMatch = this.activity.playlist.isSame(this.activity.audioService.getPlaylist());
                    final AudioItem currentItem = playlistsMatch ? this.activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int size = this.activity.playlist.size();

                    // Stops early once cancelled.
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);

                        if (item != null) {
                            final String src = item.uri;
                            final boolean current = item.matchesTrack(currentItem);

                            // If the item is in the cache, but the file is missing, clear the cached status.
                            if (this.activity.cacheService.hasItem(src)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(src);

                                // A downloaded flag whose file is gone, or any flag while caching
                                // is disabled, is cleared.
                                if (cacheItem.downloaded) {
                                    // A file counts as present only when caching is enabled
                                    // and a named file exists in the cache directory.
                                    boolean exists = cachingEnabled
                                            && (this.activity.cacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && new File(this.activity.cacheService.getFilePath(cacheItem.fileName))
                                            .exists();

                                    if (!exists) {
                                        this.activity.cacheService.setItemDownloaded(src, false);
                                        dirty = true;
                                    }
                                } else {
                                    // A DOWNLOADED state without the flag is settled by the file:
                                    // the flag is set when it exists, the state becomes NONE
                                    // otherwise.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = cachingEnabled
                                                && (this.activity.cacheService != null)
                                                && (cacheItem.fileName != null)
                                                && (cacheItem.fileName.length() > 0)
                                                && new File(this.activity.cacheService.getFilePath(cacheItem.fileName))
                                                .exists();

                                        if (exists) {
                                            this.activity.cacheService.setItemDownloaded(src, true);
                                        } else {
                                            this.activity.cacheService.setItemStatus(src, CacheItem.CacheState.NONE);
                                        }
                                        dirty = true;
                                    }
                                }

                                final CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, QUEUED cacheable non-stream items are
                                // queued again; PLAYING or STREAMING items that are not the
                                // player's current item become STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!playlistsMatch || !current)) {
                                    this.activity.cacheService.setItemStatus(src, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The player's current item gets STREAMING, PLAYING or PAUSED from the
                            // service; any other player state leaves its entry as it is.
                            if (playlistsMatch && current) {
                                final CacheItem.CacheState status;

                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                } else {
                                    status = null;
                                }
                                if (status != null) {
                                    this.activity.cacheService.setItemStatus(src, status);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run.
                    final int size = this.activity.playlist.size();

                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);

                        if (item != null) {
                            final String src = item.uri;

                            // If the item is in the cache, but the file is missing, clear the cached status.
                            if (this.activity.cacheService.hasItem(src)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(src);

                                if (cacheItem.downloaded) {
                                    boolean exists = cachingEnabled
                                            && (this.activity.cacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && new File(this.activity.cacheService.getFilePath(cacheItem.fileName))
                                            .exists();

                                    if (!exists) {
                                        this.activity.cacheService.setItemDownloaded(src, false);
                                        dirty = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = cachingEnabled
                                                && (this.activity.cacheService != null)
                                                && (cacheItem.fileName != null)
                                                && (cacheItem.fileName.length() > 0)
                                                && new File(this.activity.cacheService.getFilePath(cacheItem.fileName))
                                                .exists();

                                        if (exists) {
                                            this.activity.cacheService.setItemDownloaded(src, true);
                                        } else {
                                            this.activity.cacheService.setItemStatus(src, CacheItem.CacheState.NONE);
                                        }
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.cacheService;
            }
            // dirty tells onPostExecute whether any cache entry changed.
            return dirty;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Object result) {
            // Runs on the main thread; a cancelled task or an unchanged cache leaves the list as
            // it is.
            final Boolean dirty = (Boolean) result;

            if (!isCancelled() && dirty.booleanValue()) {
                if (this.activity.recyclerView != null) {
                    final RecyclerView.Adapter recyclerAdapter = this.activity.recyclerView.getAdapter();

                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
