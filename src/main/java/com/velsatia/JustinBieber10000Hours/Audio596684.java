/*
 * Runs a screen that lists one fixed playlist of audio tracks and drives playback through a bound
 * AudioService, while a second bound AudioCacheService tracks downloaded copies of the tracks.
 * onCreate either builds the playlist from resource arrays or asks Audio596684_PlaylistManager to
 * load it; the manager answers through local broadcasts that replace the playlist field and pass
 * it to the player. onStart binds both services and registers three receivers, and onStop saves,
 * unbinds and unregisters them, so each start and stop pair must stay balanced. Track context
 * menus set ringtones after permission steps, share text, manage cached files and open a track
 * info dialog.
 */
package com.velsatia.JustinBieber10000Hours;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Audio596684 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {
    /**
     * These six strings feed the rows of track info dialog 2. onSaveInstanceState stores them and
     * onCreate reads them back, so an open dialog shows the same text after the activity is
     * recreated. Empty or null values hide their row in updateTrackInfoViews.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog 2 scroll view. onSaveInstanceState reads it from the
     * view only while the dialog is showing, and updateTrackInfoViews reapplies it after the
     * description row is filled. It is reset to 0 whenever the dialog gets new content.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is up; its OK and cancel listeners clear it. When it is true on
     * recreation, onCreate asks the playlist manager for a load with max age 0 instead of
     * 86400000.
     */
    boolean showingTrackInfo;
    /**
     * Background lookup that feeds dialog 3. Cancelling dialog 3 or destroying the activity
     * cancels it; a finished lookup clears it through showTrackInfo or clearPendingTrackInfo.
     */
    MetadataLoader pendingTrackInfoTask;
    /**
     * Track whose info is being fetched. onSaveInstanceState parcels it and onCreate restores it,
     * so when dialog 3 is shown again after recreation, onPrepareDialog still knows which track to
     * look up.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Uri of the last live stream whose metadata request reported status -3 or -1. hasNewHtml
     * compares against it, and a match makes dialog 3 show the track with empty metadata instead
     * of asking the network again. Being volatile, a write from any thread is seen by the main
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * Created once in the static block and shared by every instance; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    private static boolean defaultEnabled;
    /**
     * -1 marks the accent colour as not yet known; onCreate then reads it from AppInfo. The value
     * is also passed to AppInfo.getLabel when share text falls back to the app label.
     */
    int accentColor;
    /**
     * Background colour of the music controls bar, taken from the toolbar swatch when that swatch
     * reports a colour other than -1.
     */
    private int toolbarColor;
    /**
     * pendingRequestCode and pendingTrackIndex carry a ringtone request (code 1, 2 or 3) and its
     * track position across the write-settings dialog, the system settings screen, the storage
     * permission dialog and onRequestPermissionsResult. -1 in either means nothing is pending, and
     * every exit path resets both.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Obtained in onCreate; onStart registers all three receivers with it, so onCreate must have
     * run before onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while registered: onStart creates and registers it,
     * onStop unregisters it and sets it back to null, so the null checks keep a receiver from
     * being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private View trackInfoView;
    /**
     * A new sync task is started every time the cache service connects; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Null until playerConnection connects and again after onDestroy. Almost every control path
     * checks it before calling the service.
     */
    private AudioService audioService;
    /**
     * Null until cacheConnection connects. Most cache actions fall back to starting the cache
     * service with an explicit intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheHandle;
    /**
     * The list this screen shows. It is replaced by PLAYLIST_LOADED and PLAYLIST_EXPANDED
     * broadcasts, and onServiceConnected may replace it with the service's own instance, so this
     * screen and the service can then share one object and its current index.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlaybackSource playerType;
    /**
     * True for a fresh launch that did not come from the notification. The first of
     * onServiceConnected and refreshPlaylistView that has both a playlist and a service plays
     * track 0, subject to the service not already playing this list, and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; when set, it
     * takes priority over autoPlayPending.
     */
    private int autoPlayTrack;
    /**
     * Whether the track resources must be expanded by the playlist manager. It decides between
     * loading through the manager and building in place, and whether onStop and onRestart touch
     * the saved playlist file.
     */
    private boolean playlistExpandable;
    /**
     * These view fields are filled lazily by the setters that use them. onStop clears seekBar and
     * trackTitleView, and playTrack clears trackTitleView, so they are looked up again on next
     * use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBound is set only when the connection actually arrives; serviceBindRequested marks
     * that bindService was called. Together they keep onStart and playTrack from binding twice
     * while a connection is still on its way.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private boolean cacheBound;
    /**
     * The four menu flags start true in the constructor. They gate both adding the context menu
     * entries and acting on the chosen entry.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    /**
     * When true, onCreateOptionsMenu forces the share item into the action bar with its icon; when
     * false, the item is removed from the menu.
     */
    private boolean shareMenuItemShown;
    /**
     * Phase of the elapsed-time blink: the next timer tick shows the time view when true and hides
     * it when false, then flips the value.
     */
    private boolean titleBlinkOn;
    /**
     * A Handler created with no looper argument binds to the constructing thread, which for an
     * activity is the main thread, so every runnable posted here touches views on that thread.
     */
    private final Handler uiHandler;
    /**
     * Set when a non-configuration instance is retained and cleared in onPause.
     */
    private boolean configurationChanging;
    /**
     * The refresh menu item once the options menu is built, null before that or when refresh is
     * not offered. startRefreshAnimation and stopRefreshAnimation swap its action view.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item. It follows playlistExpandable and survives
     * recreation through the saved state.
     */
    private boolean refreshNeeded;
    /**
     * One Toast instance reused by showToast.
     */
    private Toast toast;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Comparisons with
     * the no_track string use it to tell an idle title from a real one, and it is saved across
     * recreation.
     */
    private String statusText;
    /**
     * themeColor colours the play controls and times; iconColor is the muted colour of the shuffle
     * and repeat icons. applyThemeColors sets both.
     */
    private int themeColor;
    private int iconColor;
    /**
     * Rotation of the default display when created, -1 if no display was found.
     */
    private int displayRotation;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer titleBlinkTimer;
    private Runnable progressUpdater;

    /**
     * Only defaults and callbacks are set up here. No view or service exists yet, so the callbacks
     * look their views up lazily and check every reference before use.
     */
    public Audio596684() {
        super();
        // -1 is the unset marker for accentColor and both pending values, and later code compares
        // against -1 explicitly.
        this.accentColor = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlaybackSource.STREAM;
        this.toast = null;
        // Placeholder colours until applyThemeColors runs at the end of onCreate and again when
        // the toolbar swatch is ready.
        this.themeColor = 0xDFFFFFFF;
        this.iconColor = 0xDFFFFFFF;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareMenuItemShown = true;
        this.titleBlinkOn = false;
        this.uiHandler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Player connection: records the service, refreshes the controls, reconciles the two
        // playlists and runs any pending auto-play.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The service comes from the binder's serviceReference. The later code still tests
                // audioService for null before every use.
                Audio596684.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Audio596684.this.serviceBound = true;
                // Controls are refreshed before the playlists are reconciled, so the seek bar and
                // buttons show the service's state at once.
                Audio596684.this.updatePlaybackControls();
                // After a rebind to a service paused on this screen's list, the elapsed time
                // starts blinking again, matching what the Paused broadcast does.
                if (Audio596684.this.audioService != null && Audio596684.this.isCurrentPlaylistPlaying()
                        && Audio596684.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Audio596684.this.startTitleBlink();
                }
                // When the service already holds the same list, this screen adopts the service's
                // object so both share one index and state. When the service holds nothing or an
                // empty list, it is given this screen's list instead.
                if (Audio596684.this.playlist != null && Audio596684.this.audioService != null) {
                    final Playlist servicePlaylist = Audio596684.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // A non-empty but different service list is left alone, and this screen
                        // keeps its own list.
                        if (Audio596684.this.playlist.isSame(servicePlaylist)) {
                            Audio596684.this.playlist = servicePlaylist;
                            // The three-step handoff of list, startPosition 0 and no auto resume
                            // also appears in playTrack and the context menu actions; keep the
                            // copies in step when changing one.
                            Audio596684.this.audioService.startPosition = 0;
                            Audio596684.this.audioService.setAutoResume(false);
                            // The adapter still points at the old object; switching it to the
                            // service's list keeps the highlighted rows in line with the player.
                            final AudioListAdapter audioListAdapter = (AudioListAdapter) Audio596684.this.recyclerView.getAdapter();
                            if (audioListAdapter != null) {
                                audioListAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio596684.this.audioService.setPlaylist(Audio596684.this.playlist);
                        Audio596684.this.audioService.startPosition = 0;
                        Audio596684.this.audioService.setAutoResume(false);
                    }
                    // A track index from the launching intent wins over the generic auto-play,
                    // which always starts at track 0. Both flags are cleared so the play happens
                    // only once. As in refreshPlaylistView, auto-play never interrupts playback:
                    // it runs only if the service is stopped, or paused on a different playlist.
                    final boolean mayAutoPlay = Audio596684.this.audioService.isStopped()
                            || (Audio596684.this.audioService.isPaused() && !Audio596684.this.isCurrentPlaylistPlaying());
                    if (Audio596684.this.autoPlayTrack >= 0) {
                        if (mayAutoPlay) {
                            Audio596684.this.playTrack(Audio596684.this.autoPlayTrack);
                        }
                        Audio596684.this.autoPlayTrack = -1;
                        Audio596684.this.autoPlayPending = false;
                    } else if (Audio596684.this.autoPlayPending) {
                        if (mayAutoPlay) {
                            Audio596684.this.playTrack(0);
                        }
                        Audio596684.this.autoPlayPending = false;
                    }
                }
                // The icons read the stored preferences, so they are right even before any
                // playlist exists.
                Audio596684.this.updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only serviceBound drops; audioService keeps its last reference until the next
                // connection or onDestroy.
                Audio596684.this.serviceBound = false;
            }
        };
        // Cache connection: records the service, prepares its data and starts a sync of the
        // playlist's cache states.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio596684.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Audio596684.this.cacheBound = true;
                // Order matters here: switchFile, then loadAndMerge, and only after both return
                // does the sync task start reading cache items.
                Audio596684.this.audioCacheService.switchFile("audio_cache.dat");
                Audio596684.this.audioCacheService.loadAndMerge("Audio596684_cache.dat");
                // An AsyncTask can execute only once, so a new one is made for each connection;
                // its activity field must be set before execute.
                Audio596684.this.cacheSyncTask = new CacheSyncTask();
                Audio596684.this.cacheSyncTask.activity = Audio596684.this;
                Audio596684.this.cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio596684.this.cacheBound = false;
                // Drops the handle with the binding, so nothing keeps using it after the
                // connection is lost.
                Audio596684.this.cacheHandle = null;
            }
        };
        // Blinks the elapsed time while playback is paused
        this.titleBlinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Until currentTimeView has been looked up, ticks of the blink timer do nothing
                // and the phase does not change.
                if (Audio596684.this.currentTimeView != null) {
                    Audio596684.this.currentTimeView.setVisibility(Audio596684.this.titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                    Audio596684.this.titleBlinkOn = !Audio596684.this.titleBlinkOn;
                }
            }
        });
        // Polls the service once a second while it plays. Each run moves the seek bar and time
        // text to the current position, then reposts itself only if the service still reports
        // playing, so a pause or stop ends the loop.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio596684.this.audioService == null) {
                    return;
                }
                if (Audio596684.this.seekBar == null) {
                    return;
                }
                final int position = Audio596684.this.audioService.getCurrentPosition();
                // -1 means the service has no position. The bar then gets -1, which a ProgressBar
                // clamps to its lower bound, and the text shows 0:00.
                if (position != -1) {
                    Audio596684.this.seekBar.setProgress(position);
                    Audio596684.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio596684.this.seekBar.setProgress(position);
                    Audio596684.this.setCurrentTimeText("0:00");
                }
                if (Audio596684.this.audioService.isPlaying()) {
                    // postDelayed on the seek bar runs the next poll on the main thread, one
                    // second after this one.
                    Audio596684.this.seekBar.postDelayed(Audio596684.this.progressUpdater, 1000L);
                }
            }
        };
    }

    static {
        // Runs once per class load, before any instance exists.
        Audio596684.defaultEnabled = true;
        Audio596684.parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Builds the share text for a track. With a title it becomes title (artist, album, year),
     * leaving out empty parts, and the brackets too when all three are empty; streamable items
     * then get the uri appended. Without a title the uri alone is used. Example: title T, no
     * artist, album B, year Y gives T (B, Y). With no item, title or uri, the format gets an empty
     * argument.
     */
    private String describeTrack(final AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // title is non-empty at this point, so the length test always picks the title plus
                // a space before the uri.
                if (audioItem.isStreamable()) {
                    description = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    description = title;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                description = audioItem.uri;
            }
        }
        // Every path goes through the listening_to format, even when the description is empty.
        return this.getString(R.string.listening_to, description);
    }

    /**
     * Second step of setting a ringtone, notification or alarm sound. The request code and track
     * are stored first so later callbacks can find them. Without storage permission it explains
     * and then asks, or asks directly, and onRequestPermissionsResult finishes the job. With
     * permission it maps codes 1, 2 and 3 to ringtone types 1, 2 and 4 and clears the pending
     * pair.
     */
    private void checkStoragePermissionThenSet(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other result means write access to
        // external storage is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // -1 is the positive button and -2 the negative one. The request reuses
                        // the stored code so the result comes back under it; any other button
                        // clears the pending pair, as Cancel does.
                        switch (which) {
                            case -1:
                                ActivityCompat.requestPermissions(Audio596684.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio596684.this.pendingRequestCode);
                                break;
                            default:
                                Audio596684.this.pendingRequestCode = -1;
                                Audio596684.this.pendingTrackIndex = -1;
                                break;
                            case -2:
                                Audio596684.this.pendingRequestCode = -1;
                                Audio596684.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio596684.this.pendingRequestCode = -1;
                        Audio596684.this.pendingTrackIndex = -1;
                    }
                });
                return;
            } else {
                // Passing requestCode lets onRequestPermissionsResult pick the ringtone type
                // later; the pending pair stays set until that callback clears it.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
                return;
            }
        }
        // Example: code 3 with track 5 calls startSetRingtoneService(5, 4), the alarm type in
        // getRingtoneTypeName. Unknown codes do nothing but still clear the pending pair.
        switch (requestCode) {
            case 1:
                this.startSetRingtoneService(trackIndex, 1);
                break;
            case 2:
                this.startSetRingtoneService(trackIndex, 2);
                break;
            case 3:
                this.startSetRingtoneService(trackIndex, 4);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Before API 23 (M) apps need no runtime consent to change system settings, so true is
     * returned; from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Used both to hide the ringtone context entry and to refuse type 1 requests in
     * startSetRingtoneService.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means the device has no phone radio. A missing TelephonyManager is treated
        // as having a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing maxAgeMillis as
     * the MAX_AGE_MILLISECS extra. onCreate passes 0 while track info is showing and 86400000
     * otherwise. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
     * receiver expand the playlist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.velsatia.JustinBieber10000Hours.Audio596684.PlaylistManager.action.LOAD", null, this, Audio596684_PlaylistManager.class);
        intent.putExtra("com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.FILENAME", "Audio596684_playlist.json");
        intent.putExtra("com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the dialog 2 fields for a live stream. With real metadata the title gets a blank line
     * and the stream title appended, and the stats text lists status, listeners, peak, maximum and
     * bitrate on separate lines. With null or empty metadata only the item title is used and the
     * stats row hides. Artist, album and year are always cleared, so those rows stay hidden for
     * streams.
     */
    private void fillTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        String shoutcastText;
        // The second test is a reference comparison with the object that TrackMetadata.empty()
        // returns, the value passed when the stream uri was marked bad.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getStreamTitle() : item.title;
            // A non-zero onlineStatus picks the online text; zero picks the offline text.
            shoutcastText = this.getString(metadata.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator + this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + lineSeparator + this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + lineSeparator + this.getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + lineSeparator + this.getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * First step when the app may not write system settings. It stores the request, and on OK
     * opens the system write-settings screen for this package under request code 50.
     * onActivityResult then checks again and moves on to the storage step. Cancel, back or any
     * other button clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -1:
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // A package: uri makes the settings screen open directly on this app's own
                        // entry.
                        intent.setData(Uri.parse("package:" + Audio596684.this.getPackageName()));
                        Audio596684.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio596684.this.pendingRequestCode = -1;
                        Audio596684.this.pendingTrackIndex = -1;
                        break;
                    case -2:
                        Audio596684.this.pendingRequestCode = -1;
                        Audio596684.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio596684.this.pendingRequestCode = -1;
                Audio596684.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Receives live stream metadata. The pending task and item are dropped at once, so a later
     * rotation neither saves nor restarts the lookup. The dialog swap is posted through uiHandler,
     * so it runs on the main thread whichever thread calls this.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.pendingTrackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog destroys managed dialog 3 instead of only hiding it, so the
                    // next showDialog(3) builds a fresh progress dialog and runs onPrepareDialog
                    // again.
                    Audio596684.this.removeDialog(3);
                    Audio596684.this.fillTrackInfo(item, metadata);
                    Audio596684.this.trackInfoScrollY = 0;
                    Audio596684.this.showingTrackInfo = true;
                    Audio596684.this.showDialog(2);
                    Audio596684.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The lookup is over: it is forgotten, so it is neither saved nor started again after a
     * rotation.
     */
    void clearPendingTrackInfo() {
        this.pendingTrackInfoTask = null;
        this.pendingTrackInfoItem = null;
    }

    /**
     * New content for dialog 2 starts at the top.
     */
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL resets the icon and uses the muted icon colour, while SHUFFLE keeps the icon and
     * uses the theme colour. Any other value resets to the muted look and returns early.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.iconColor;
                    break;
                case SHUFFLE:
                    color = this.themeColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's list, to the service's list and to the preferences.
     * A shuffle of the local list happens first; the service list is shuffled too only when this
     * screen has no list or hasSameOrder reports a different order. A non-empty message shows as a
     * toast, and menu choices pass null for none.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Example: both sides hold the same object, so after the local shuffle hasSameOrder
            // sees the same order and the service list is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE as the enum name, which getShuffleMode parses back
                // with valueOf. commit writes synchronously, so the value is on disk before the
                // toast shows.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the muted colour, ONE_TRACK the repeat-one icon in the
     * theme colour, and ALL_TRACKS the plain icon in the theme colour. Any other value resets to
     * the muted plain icon and returns early.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.iconColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.themeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    color = this.themeColor;
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode to the service first, then to the local list, the icon and the REPEAT_MODE
     * preference. A non-empty message shows as a toast; the options menu passes null and shows
     * none.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One listener serves both buttons, so it must tell them apart by its which argument; back or
     * a touch outside reaches the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this screen's list, so playback of another list leaves the play button showing
     * here. Both buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose path, as the cache service
     * resolves it, exists on disk.
     */
    private boolean isCachedFilePresent(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for null and for the uri last marked bad; any other uri gets a fresh metadata request.
     */
    private boolean hasNewHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    // Hands the given playlist to the player service, keeping the track the service is currently on
    private void mergePlaylistWithService(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                // When the service list already matches this screen's current list, the index
                // search is skipped and only the playback state and handoff below run.
                if (!servicePlaylist.matches(this.playlist)) {
                    // A service list that is not even the same playlist is left playing, and
                    // nothing is handed over.
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only while it still points at the
                    // item the service plays. Otherwise that item is searched in the new list,
                    // first as an equal item, then by uri. Example: the service is on index 3, but
                    // its item sits at index 5 in the new list, so index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carrying the playback state over lets the new list report the same playing,
                // paused or stopped state as the player.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so a quick series of messages replaces the shown text instead of
     * queueing several toasts.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Sets themeColor from the argument, or from the toolbar theme's foreground when given -1,
     * then derives iconColor from the theme's secondary foreground. Play, pause, previous, next,
     * title and times get themeColor; the shuffle and repeat icons get iconColor. It runs at the
     * end of onCreate with -1 and again with the toolbar swatch's foreground.
     */
    private void applyThemeColors(int color) {
        // -1 with no toolbar theme keeps the previous themeColor, at first the constructor's
        // placeholder.
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.obtainStyle(this, toolbarTheme));
                this.themeColor = color;
            }
        } else {
            this.themeColor = color;
        }
        // iconColor equals themeColor unless a toolbar theme resolves and supplies its secondary
        // foreground.
        this.iconColor = this.themeColor;
        final int toolbarTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.iconColor = ThemeUtils.getSecondaryForegroundColor(ThemeUtils.obtainStyle(this, toolbarTheme), this.themeColor);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.themeColor);
        }
        final TextView currentView = (TextView) this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.themeColor);
        }
        final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.themeColor);
        }
    }

    /**
     * Last step of setting a sound, reached once permissions are in place. It refuses with a long
     * toast when external storage is not mounted, there is no playlist, the index is invalid, the
     * item is a live stream, or a ringtone (type 1) is asked on a device with no phone radio.
     * Otherwise it starts SetRingtoneService with the item, the audio folder and the type.
     */
    private void startSetRingtoneService(final int trackIndex, final int ringtoneType) {
        // mounted is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.velsatia.JustinBieber10000Hours.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.velsatia.JustinBieber10000Hours.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                    intent.putExtra("com.velsatia.JustinBieber10000Hours.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looked up lazily and cached; with no view in the layout the text is dropped.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Moves the list's current index, hands the list to the service with the usual reset and sends
     * the play action with TRACK_INDEX. Nothing is sent when the adapter has no item at index or
     * the service is missing, although the index has already moved by then.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((audioListAdapter != null ? audioListAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.velsatia.JustinBieber10000Hours.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view lets the next updatePlaybackControls replace the
            // title with the new track's text.
            this.trackTitleView = null;
            // With the connection flag down it binds again, and onServiceConnected then refreshes
            // the controls; otherwise the controls refresh at once.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlaybackControls();
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only 1, 2 and 4 are valid; any other value throws, so callers must pass a type from the 1,
     * 2, 4 mapping used for request codes 1, 2 and 3.
     */
    private String getRingtoneTypeName(final int type) {
        switch (type) {
            case 1:
                return this.getString(R.string.ringtone);
            case 2:
                return this.getString(R.string.notification_sound);
            case 4:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and later comparisons
     * see the latest text.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays and save it
     * afterwards. A bare playlist with the fixed id, current modes and this class name becomes the
     * manager's current playlist before the service starts. The spinner starts; PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.velsatia.JustinBieber10000Hours.Audio596684.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio596684_PlaylistManager.class);
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio596684/playlist_1036897_715513_596684";
        builder.creator = Playlist.Creator.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.sourceActivity = this.getClass().getName();
        // Set before startService, so the manager's current playlist is in place when the expand
        // request is handled.
        Audio596684_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596684_track_files);
        intent.putExtra("com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596684_track_titles);
        intent.putExtra("com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio596684_track_descriptions);
        intent.putExtra("com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596684_track_types);
        intent.putExtra("com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.FILENAME", "Audio596684_playlist.json");
        intent.putExtra("com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows the current list: creates the adapter on the first call, otherwise swaps its list,
     * then scrolls to the listIndex saved by savePlaybackState, or 0. It then runs a pending
     * auto-play once a list and a service both exist, following the rules in onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio596684));
        } else {
            final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is private to this activity, unlike the named file from
        // getAppPreferences.
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean isServicePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With neither auto-play pending, the method ends here and no flag changes.
                if (!autoPlayPending) {
                    return;
                }
                final boolean isServicePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(0);
                }
            }
            // Reached after either branch, so a pending track 0 is dropped even when nothing
            // started because the service was already busy with this list.
            autoPlayPending = false;
        }
    }

    /**
     * Named preference file that holds the shuffle and repeat modes; any activity opening the same
     * name shares it.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.velsatia.JustinBieber10000Hours.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. Because getString falls back to the OFF name, the
     * result is non-null whenever preferences exist, so the list and service fallbacks run only
     * when getAppPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences appPreferences = this.getAppPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (appPreferences != null) {
            // Enum valueOf throws IllegalArgumentException for a stored name that is not a
            // RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(appPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        } else {
            return repeatMode;
        }
    }

    /**
     * Same pattern as getRepeatMode: PLAYLIST_MODE defaults to SEQUENTIAL, and the list and
     * service fallbacks apply only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences appPreferences = this.getAppPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (appPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(appPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        } else {
            return shuffleMode;
        }
    }

    /**
     * Writes the activity's own preferences: the first fully visible row, and with a list its
     * playback state name and current index. refreshPlaylistView reads listIndex back. It runs in
     * onPause and before a refresh, and does nothing without a layout manager.
     */
    private void savePlaybackState() {
        if (this.layoutManager == null) {
            return;
        }
        // -1 means no row is fully visible, for example an empty list; 0 is stored then.
        int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == -1) {
            firstVisible = 0;
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        final SharedPreferences.Editor edit = preferences.edit();
        if (edit == null) {
            return;
        }
        edit.putInt("listIndex", firstVisible);
        if (this.playlist != null) {
            edit.putString("playerState", this.playlist.playbackState.name());
            edit.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        edit.commit();
    }

    /**
     * True whenever the service is bound and holds the same list as this screen, whether playing,
     * paused or stopped. Most controls and the service receiver use it to ignore other lists.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist());
    }

    /**
     * Replaces the refresh item with a progress view. If the menu is not built yet,
     * refreshInProgress stays true and onCreateOptionsMenu calls this again; once applied, the
     * flag drops back to false.
     */
    private void startRefreshAnimation() {
        this.refreshInProgress = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.refreshInProgress = false;
        }
    }

    /**
     * Seek bar to 0 and time text to 0:00; the bar is looked up if onStop cleared it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Restores the plain refresh item and clears the pending spinner request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.refreshInProgress = false;
    }

    /**
     * Rebuilds the control bar from the service. With the service on this list the bar is enabled;
     * once prepared, its max becomes the duration, position and times are shown, the title is
     * filled if still idle, and polling starts while playing. Otherwise everything returns to
     * zeros and the no_track title, the blink stops and the list redraws.
     */
    private void updatePlaybackControls() {
        // Looked up fresh every time, since onStop clears it and the layout may have changed.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when the view is not cached, nothing was shown,
                    // or the idle text is up, so an error text from the service stays until
                    // playTrack drops the cached view.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    String durationText;
                    if (duration != -1) {
                        durationText = TimeFormatter.format(duration);
                    } else {
                        durationText = "0:00";
                    }
                    this.setTotalTimeText(durationText);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is attached on each refresh. Only user drags act: they seek when
                // the service is on this list, and move the time text in any case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio596684.this.audioService != null) {
                            if (Audio596684.this.isCurrentPlaylistPlaying()) {
                                Audio596684.this.audioService.seekTo(progress);
                            }
                            Audio596684.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTitleBlink();
                // recyclerView is used without a check here, so this must not run before onCreate
                // assigns it.
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current list to the manager and asks it to write the JSON file; the PLAYLIST_SAVED
     * answer changes nothing here.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.velsatia.JustinBieber10000Hours.Audio596684.PlaylistManager.action.SAVE", null, this, Audio596684_PlaylistManager.class);
        intent.putExtra("com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.FILENAME", "Audio596684_playlist.json");
        Audio596684_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Starts the blink timer that hides and shows the elapsed time while paused.
     */
    private void startTitleBlink() {
        if (this.titleBlinkTimer != null) {
            this.titleBlinkTimer.start();
        }
    }

    /**
     * Stopping also forces the time view visible, so a blink ended mid-cycle never leaves it
     * hidden; before the view is looked up nothing happens.
     */
    private void stopTitleBlink() {
        if (this.titleBlinkTimer != null && this.currentTimeView != null) {
            this.titleBlinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons follow the stored preferences rather than the list's own fields.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions from the adapter are ignored; any other position plays that track.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio596684.getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        // Each entry's item id is the track position and its group is the action: 1 ringtone, 2
        // notification, 3 alarm, 4 share, 6 track info, decoded in onContextItemSelected. Invalid
        // positions get no entries at all.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in
            // startSetRingtoneService.
            if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The adapter adds the playback and cache entries, given the list and both services,
            // either of which may be null.
            AudioListAdapter.addPlaybackAndCacheEntries(contextMenu, position, this.playlist, this.audioService, this.audioCacheService);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio596684_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The static checker decides reachability for this activity with the material argument.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio596684.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request 50 comes back from the system write-settings screen. The result code is ignored
        // and the permission is checked afresh: granted with a pending request moves on to the
        // storage step, refused clears the pending pair. Every request still reaches the
        // superclass.
        switch (requestCode) {
            case 50:
                if (this.canWriteSettings()) {
                    if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                        this.checkStoragePermissionThenSet(this.pendingRequestCode, this.pendingTrackIndex);
                        break;
                    }
                    break;
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingTrackIndex = -1;
                    break;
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
        // Dispatches the control bar buttons by view id; clicks on views with other ids do
        // nothing.
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // Starts at the list's current index, or 0 without a list. Unlike playTrack, auto
                // resume is not touched here.
                intent.putExtra("com.velsatia.JustinBieber10000Hours.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.velsatia.JustinBieber10000Hours.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio596684.getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // isCurrentPlaylistPlaying implies audioService is non-null here. Without it, previous
            // and next only move the local index and redraw the rows, so the choice takes effect
            // on the next play.
            if (this.isCurrentPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isCurrentPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                // MANUAL tells the list the move came from the user rather than from the end of a
                // track.
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes, reading the stored mode rather than the list
            // field.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast.
            switch (this.getRepeatMode()) {
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id is the track position set in onCreateItemContextMenu; -1 means no track and goes
        // to the default handling.
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Groups 1 to 6 come from onCreateItemContextMenu. Groups 11 to 19 are handled in the inner
        // switch, and every inner branch returns, so control never falls through to case 4.
        switch (groupId) {
            default: {
                switch (groupId) {
                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                    // Group 11 downloads the track and plays it when done. The play intent carries
                    // the index, playlist id, manager prefix, title and a PendingIntent that
                    // reloads the saved playlist, and is wrapped in a PendingIntent the cache
                    // service receives for after the download. Live streams and items that cannot
                    // be cached are ignored.
                    case 11: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code, so a second
                                // download does not reuse an earlier PendingIntent that has the
                                // same action and component.
                                final int requestCode = RequestCodes.next();
                                final Playlist currentPlaylist = this.playlist;
                                final String title = item.title;
                                final Intent playIntent = new Intent("com.velsatia.JustinBieber10000Hours.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.velsatia.JustinBieber10000Hours.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.velsatia.JustinBieber10000Hours.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.velsatia.JustinBieber10000Hours.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.velsatia.JustinBieber10000Hours.extra.PLAYLIST_MANAGER_PREFIX", Audio596684_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.velsatia.JustinBieber10000Hours.extra.TITLE", title);
                                }
                                final Intent loadIntent = Audio596684_PlaylistManager.createLoadIntent(this, "Audio596684_playlist.json");
                                // The reload PendingIntent gets yet another request code for the
                                // same reason.
                                playIntent.putExtra("com.velsatia.JustinBieber10000Hours.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (service == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with the same uri, the autoplay flag and the play
                                // PendingIntent starts the cache service.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(item.uri, false, true, service);
                                } else {
                                    final Intent downloadIntent = new Intent("com.velsatia.JustinBieber10000Hours.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.velsatia.JustinBieber10000Hours.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.velsatia.JustinBieber10000Hours.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.velsatia.JustinBieber10000Hours.extra.AUTOPLAY_INTENT", service);
                                    this.startService(downloadIntent);
                                }
                                Audio596684.getEventName();
                                this.getActivityTitleForAnalytics();
                                return true;
                            }
                        }
                        return true;
                    }
                    // Group 12 only queues the download, without autoplay, under the same
                    // cacheable and not-live rules.
                    case 12: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.enqueueDownload(item.uri);
                                    return true;
                                }
                                final Intent downloadIntent = new Intent("com.velsatia.JustinBieber10000Hours.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.velsatia.JustinBieber10000Hours.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.velsatia.JustinBieber10000Hours.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                                return true;
                            }
                        }
                        return true;
                    }
                    // Group 13 cancels a download and needs a bound cache service; otherwise
                    // nothing happens.
                    case 13: {
                        if (this.playlist != null && this.audioCacheService != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                this.audioCacheService.cancelDownload(item.uri);
                                return true;
                            }
                        }
                        return true;
                    }
                    // Groups 14 and 15 both simply play the track.
                    case 14:
                    case 15: {
                        this.playTrack(itemId);
                        Audio596684.getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                    // Group 16 pauses, but only when the item is the service's current track on
                    // this list.
                    case 16: {
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        return true;
                    }
                    // Group 17 stops under the same condition as pause.
                    case 17: {
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        return true;
                    }
                    // Group 18 rewinds. For the service's current track it seeks to 0 and clears
                    // the cached position; for any other track only the cached position resets,
                    // which needs the cache service. The rows redraw only when something changed.
                    case 18: {
                        if (this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            if (this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.startPosition = 0;
                                this.audioService.setAutoResume(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setPlaybackPosition(this.playlist.getTrackUri(itemId), 0);
                                }
                                changed = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setPlaybackPosition(this.playlist.getTrackUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        return true;
                    }
                    // Group 19 deletes the cached copy, directly or through a DELETE intent when
                    // the cache service is not bound.
                    case 19: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteItem(item.uri);
                                    return true;
                                }
                                final Intent deleteIntent = new Intent("com.velsatia.JustinBieber10000Hours.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.velsatia.JustinBieber10000Hours.extra.FROM_URI", item.uri);
                                this.startService(deleteIntent);
                                return true;
                            }
                        }
                        return true;
                    }
                }
            }
            // Share for one track: its description text, or the app label when that text is empty,
            // goes out through a plain text ACTION_SEND.
            case 4: {
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String text = this.describeTrack(item);
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, AppInfo.getLabel(this, this.accentColor));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
                return true;
            }
            // Alarm (3), notification (2) and ringtone (1) first need write-settings consent, then
            // storage permission; the group number doubles as the request code.
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermissionThenSet(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                return true;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermissionThenSet(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                return true;
            }
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermissionThenSet(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                return true;
            }
            // Stores the item and opens progress dialog 3; onPrepareDialog then starts the lookup
            // itself.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        this.pendingTrackInfoItem = item;
                        this.showDialog(3);
                    }
                }
                return true;
            }
        }
    }

    @Override
    public void onCreate(final Bundle bundle) {
        // The order below matters: the controls stub is inflated before buttons are looked up, the
        // list and layout manager exist before refreshPlaylistView, and saved state is read before
        // the playlist decision uses showingTrackInfo.
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio596684_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID (-1) keeps the inflated layout's own id instead of replacing it.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // recyclerView must exist in the layout; it is used without a check here and later.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // accentColor starts at -1, so this always loads the accent colour on a new instance.
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getAccentColor(this);
        }
        boolean restoringTrackInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // The LastBad7Html key must match the one written in onSaveInstanceState exactly.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // Restored so onCreateOptionsMenu can replay a spinner that was running before
            // recreation.
            this.refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the intent carries no AutoPlayTrack extra.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Track 0 auto-plays only on a first creation not launched from the notification;
        // recreation after rotation never auto-plays it.
        this.autoPlayPending = (bundle == null && !fromNotification);
        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the list, and only the spinner is restored.
        if (!Audio596684_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio596684_track_types, R.array.Audio596684_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long maxAge = 0L;
                // Max age 0 while track info is showing or being fetched; otherwise 86400000,
                // which as milliseconds is 24 hours.
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    maxAge = 86400000L;
                }
                this.loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once.
                final Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio596684/playlist_1036897_715513_596684";
                final Playlist.Builder resBuilder = builder.fromResources(this, R.array.Audio596684_track_files, R.array.Audio596684_track_titles, R.array.Audio596684_track_descriptions, R.array.Audio596684_track_types);
                resBuilder.creator = Playlist.Creator.AUTOMATIC;
                resBuilder.shuffleMode = this.getShuffleMode();
                resBuilder.repeatMode = this.getRepeatMode();
                resBuilder.sourceActivity = this.getClass().getName();
                this.playlist = resBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                // On a fresh start while the manager is busy, expandability is computed again;
                // after recreation the saved values stand.
                this.refreshNeeded = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio596684_track_types, R.array.Audio596684_track_files));
            }
            if (Audio596684_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Hardware volume keys then control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The window service is cast without a check; only the display itself is tested for null.
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take its colours from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog 2 is the track info dialog, whose view is kept in trackInfoView for later
        // updates; dialog 3 is an indeterminate progress dialog whose cancel aborts the lookup.
        switch (id) {
            case 2: {
                // Inflated without a parent because the AlertDialog supplies the container.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio596684.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio596684.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling after the lookup already finished finds no task, and leaves
                        // dialog 3 to the framework's own dismissal.
                        if (Audio596684.this.pendingTrackInfoTask != null) {
                            Audio596684.this.pendingTrackInfoTask.cancel(true);
                            Audio596684.this.pendingTrackInfoTask = null;
                            Audio596684.this.pendingTrackInfoItem = null;
                            Audio596684.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The super call at the end passes the inflater and false to the base class's own menu
        // handling.
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuItemShown) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists, and a spinner requested before the
        // menu existed is applied now.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // cancel(true) may interrupt the lookup's worker; dropping audioService leaves no
        // reference to the service after destruction.
        if (this.pendingTrackInfoTask != null) {
            this.pendingTrackInfoTask.cancel(true);
            this.pendingTrackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // Unhandled items, and the shuffle entries, also go to the superclass.
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // Always just a toast; no scrolling happens.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The scroll position and state are saved before the list is rebuilt, so
            // refreshPlaylistView can return to the same row.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                Audio596684.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat entries act only with a playlist; without one they fall through to the
            // superclass.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // With a prepared service the text comes from its now-playing line, skipped when it
            // equals the no_track text, plus the uri for streamable items. Otherwise it comes from
            // the list's current item, and an empty result falls back to the app label. Example:
            // now playing X with streamable uri U gives the listening_to text of X, a space, then
            // U.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    // The no_track text counts as nothing playing, so it never appears in shared
                    // text.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStreamable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeTrack(this.playlist.getCurrentItem());
                }
                final String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppInfo.getLabel(this, this.accentColor)) : text;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // handled stays false here, so the superclass also sees these items after the mode is
            // applied.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Stop counts as handled even when no service is bound.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Saving in onPause keeps the scroll row and state even when the process ends before
        // onStop.
        super.onPause();
        this.savePlaybackState();
        this.configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 3 starts a lookup every time it is shown: live streams query the stream unless
        // their uri is marked bad, assets are read through an AssetFileDescriptor, and other items
        // go through StreamMetadataTask. Dialog 2 only refreshes its rows, and only while track
        // info is showing.
        if (id != 2) {
            if (id == 3) {
                final AudioItem item = this.pendingTrackInfoItem;
                // With no pending item, for example after the activity was recreated, the progress
                // dialog is closed right after it shows, and the user is told there is no info.
                if (item == null) {
                    if (this.uiHandler != null) {
                        this.uiHandler.post(new Runnable() {
                            final Audio596684 owner = Audio596684.this;

                            @Override
                            public final void run() {
                                owner.removeDialog(3);
                                Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } else if (item.type.isLiveStream()) {
                    // A uri marked bad skips the network and goes straight to showTrackInfo with
                    // empty metadata.
                    if (this.hasNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        // Results reach showTrackInfo; status -3 or -1 marks the uri so the next
                        // request for it skips the network.
                        final HttpMetadataTask httpTask = new HttpMetadataTask(new HttpMetadataTask.Listener() {
                            final Audio596684 owner = Audio596684.this;
                            final AudioItem track = item;

                            @Override
                            public final void onGetTrackMetadata(TrackMetadata loaded) {
                                owner.showTrackInfo(track, loaded);
                            }

                            @Override
                            public final void onHtmlError(String html, int status) {
                                // Only status codes -3 and -1 keep the stream's uri as bad; other errors are ignored.
                                switch (status) {
                                  case -3:
                                  case -1:
                                    owner.lastBadHtml = html;
                                    break;
                                }
                            }
                        });
                        // Stored so that cancelling dialog 3 or destroying the activity can cancel
                        // the running task.
                        this.pendingTrackInfoTask = httpTask;
                        httpTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    // Shared by the asset and stream lookups: closes dialog 3, clears the pending
                    // state, copies the title, the tags when present and the description, then
                    // opens dialog 2 scrolled to the top.
                    final TrackInfoListener trackInfoListener = new TrackInfoListener() {
                        final Audio596684 owner = Audio596684.this;
                        final AudioItem track = item;

                        @Override
                        public final void onGetTrackInfo(TrackInfo output) {
                            owner.removeDialog(3);
                            owner.clearPendingTrackInfo();
                            owner.trackInfoTitle = track.title;
                            if (output != null) {
                              owner.trackInfoArtist = output.artist;
                              owner.trackInfoAlbum = output.album;
                              owner.trackInfoYear = output.year;
                            } else {
                              owner.trackInfoArtist = "";
                              owner.trackInfoAlbum = "";
                              owner.trackInfoYear = "";
                            }
                            owner.trackInfoShoutcast = "";
                            owner.trackInfoDescription = track.description;
                            owner.updateTrackInfoViews();
                            owner.showingTrackInfo = true;
                            owner.prepareTrackInfoDialog();
                            owner.showDialog(2);
                        }
                    };
                    // The asset path is folder/uri when the playlist has a non-empty audio folder,
                    // else the uri alone. Example: folder music and uri a.mp3 give music/a.mp3.
                    if (item.isAsset()) {
                        final AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoListener);
                        this.pendingTrackInfoTask = assetTask;
                        try {
                            final String uri = item.uri;
                            final String folder = this.playlist != null ? this.playlist.audioFolder : null;
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws an IOException for a missing asset or one stored
                            // compressed, which leads to the fallback below.
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.pendingTrackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.uiHandler != null) {
                                // Without the file's tags, dialog 2 shows the item's own title and description.
                                this.uiHandler.post(new Runnable() {
                                    final Audio596684 owner = Audio596684.this;
                                    final AudioItem track = item;

                                    @Override
                                    public final void run() {
                                        owner.removeDialog(3);
                                        owner.clearPendingTrackInfo();
                                        owner.prepareTrackInfoDialog();
                                        owner.trackInfoTitle = track.title;
                                        owner.trackInfoArtist = "";
                                        owner.trackInfoAlbum = "";
                                        owner.trackInfoYear = "";
                                        owner.trackInfoShoutcast = "";
                                        owner.trackInfoDescription = track.description;
                                        owner.updateTrackInfoViews();
                                        owner.showingTrackInfo = true;
                                        owner.showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset, non-live items are read from their uri by StreamMetadataTask.
                        final StreamMetadataTask streamTask = new StreamMetadataTask(trackInfoListener);
                        this.pendingTrackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            }
            return;
        }
        // Dialog 2 is prepared only while track info is meant to show and its view exists.
        if (!this.showingTrackInfo || this.trackInfoView == null) {
            return;
        }
        this.updateTrackInfoViews();
    }

    /**
     * Copies the track info fields into the rows of dialog 2 once its view exists.
     */
    void updateTrackInfoViews() {
        if (this.trackInfoView == null) {
            return;
        }
        // Every view below is looked up in the dialog view and checked for null, so a layout
        // without a row simply skips it.
        final TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
            String text;
            if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                text = this.trackInfoTitle;
            } else {
                text = this.getString(R.string.track_has_no_title);
            }
            titleView.setText(text);
        }
        final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        // Each optional row, artist, album, year, stats and description, shows its heading,
        // divider and text together only when the value is non-empty; otherwise all three go GONE.
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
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
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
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
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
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
        final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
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
        final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        // An empty description returns early, so the scroll restore below runs only when this row
        // is shown.
        if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
            }
            return;
        }
        if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
        }
        if (descriptionText != null) {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after layout has measured the new text; scrolling
            // before that would be cut short.
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.post(new Runnable() {
                    @Override
                    public final void run() {
                        scrollView.scrollTo(0, Audio596684.this.trackInfoScrollY);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries matching the stored modes each time the menu opens.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // Repeat defaults to the off entry for OFF and any unknown mode.
                int checkedId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Finishes the storage step: codes 1, 2 and 3 become types 1, 2 and 4 for the track stored
        // earlier, only when permission was granted. Other codes go to the superclass, and the
        // pending pair is cleared in every case.
        switch (requestCode) {
            case 1:
                // An empty results array means the request was interrupted, and it is treated as a
                // refusal.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtoneService(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtoneService(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtoneService(this.pendingTrackIndex, 4);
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
        // On returning to the screen an expandable list is refreshed from the manager's last
        // status: EXPANDED expands again and SAVED reloads with the 86400000 max age; other
        // statuses do nothing.
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus = Audio596684_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag again.
        this.configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item is saved only while a lookup is pending, so onCreate restores null otherwise.
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // Scroll is saved only while dialog 2 is up; otherwise onCreate restores the default 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        // The playback source is read again on every start, so preference changes made elsewhere
        // take effect.
        super.onStart();
        this.playerType = PodcastPreferences.getPlaybackSource(this);
        // Binds only when no connection exists or is on its way, so repeated starts do not bind
        // twice.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.velsatia.JustinBieber10000Hours.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velsatia.JustinBieber10000Hours.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start without it, and its connection starts a new
        // cache sync.
        if (!this.cacheBound) {
            this.bindService(new Intent("com.velsatia.JustinBieber10000Hours.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // One receiver for the player's state, now-playing text, position, track and error
        // broadcasts.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.velsatia.JustinBieber10000Hours.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.velsatia.JustinBieber10000Hours.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.velsatia.JustinBieber10000Hours.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.velsatia.JustinBieber10000Hours.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.velsatia.JustinBieber10000Hours.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.velsatia.JustinBieber10000Hours.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.velsatia.JustinBieber10000Hours.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.velsatia.JustinBieber10000Hours.Audio596684.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.velsatia.JustinBieber10000Hours.Audio596684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.velsatia.JustinBieber10000Hours.Audio596684.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.velsatia.JustinBieber10000Hours.Audio596684.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.velsatia.JustinBieber10000Hours.Audio596684.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // With no service yet this shows the idle state; onServiceConnected refreshes the controls
        // again.
        this.updatePlaybackControls();
    }

    @Override
    protected void onStop() {
        // The list is saved unless the manager is already saving or expanding, which would deliver
        // its own result.
        super.onStop();
        if (this.playlistExpandable && !Audio596684_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding clears both flags so onStart binds again, also when the connection has not
        // come yet or was lost.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        // The cache binding is released only when connected; cacheBound then lets onStart bind
        // again.
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so the first lookups after the next start find the current
        // views.
        this.trackTitleView = null;
        this.seekBar = null;
        // The spinner is taken down, so onCreateOptionsMenu does not replay it on a later start.
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
        // A background of -1 leaves the controls bar colour unchanged; the foreground still
        // recolours the controls, and -1 there makes applyThemeColors use the toolbar theme.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.velsatia.JustinBieber10000Hours.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.velsatia.JustinBieber10000Hours.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist, reapply the stored modes, merge with the service and redraw; LOADED also saves and
     * refreshes the controls, and EXPANDED stops the spinner. NOT_LOADED triggers an expand, and
     * an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.velsatia.JustinBieber10000Hours.Audio596684.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap, against the old list: the service follows the new list
                // if it holds none or holds the list being replaced.
                final boolean serviceUsesPlaylist = Audio596684.this.audioService != null && (Audio596684.this.audioService.getPlaylist() == null || Audio596684.this.audioService.getPlaylist().isSame(Audio596684.this.playlist));
                // The stored modes are read first and written onto the new list, so the user's
                // choice wins over what the loaded list carried.
                final Playlist.RepeatMode repeatMode = Audio596684.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio596684.this.getShuffleMode();
                final Playlist currentPlaylist = Audio596684_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio596684.this.playlist = currentPlaylist;
                    Audio596684.this.playlist.repeatMode = repeatMode;
                    Audio596684.this.playlist.shuffleMode = shuffleMode;
                    // mergePlaylistWithService runs before the redraw, so the adapter sees the
                    // index the service is on.
                    Audio596684.this.mergePlaylistWithService(Audio596684.this.playlist);
                    Audio596684.this.refreshPlaylistView();
                    Audio596684.this.updateModeIcons();
                    Audio596684.this.savePlaylist();
                    // The service then receives the new list again, with startPosition 0, even
                    // after the merge.
                    if (serviceUsesPlaylist) {
                        Audio596684.this.audioService.setPlaylist(Audio596684.this.playlist);
                        Audio596684.this.audioService.startPosition = 0;
                    }
                    Audio596684.this.updatePlaybackControls();
                    if (Audio596684.this.audioService != null && Audio596684.this.isCurrentPlaylistPlaying() && Audio596684.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio596684.this.startTitleBlink();
                    }
                }
                return;
            }
            // No saved copy could be loaded, so the list is built from resources instead.
            if ("com.velsatia.JustinBieber10000Hours.Audio596684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio596684.this.expandPlaylist();
                return;
            }
            // Unlike LOADED, this branch neither saves again nor refreshes the controls.
            if ("com.velsatia.JustinBieber10000Hours.Audio596684.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean serviceUsesPlaylist = Audio596684.this.audioService != null && (Audio596684.this.audioService.getPlaylist() == null || Audio596684.this.audioService.getPlaylist().isSame(Audio596684.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio596684.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio596684.this.getShuffleMode();
                final Playlist currentPlaylist = Audio596684_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio596684.this.playlist = currentPlaylist;
                    Audio596684.this.playlist.repeatMode = repeatMode;
                    Audio596684.this.playlist.shuffleMode = shuffleMode;
                    Audio596684.this.mergePlaylistWithService(Audio596684.this.playlist);
                    Audio596684.this.refreshPlaylistView();
                    Audio596684.this.updateModeIcons();
                    if (serviceUsesPlaylist) {
                        Audio596684.this.audioService.setPlaylist(Audio596684.this.playlist);
                        Audio596684.this.audioService.startPosition = 0;
                    }
                }
                Audio596684.this.stopRefreshAnimation();
                return;
            }
            // Only ERROR with a STATUS extra acts; saving and loading errors are ignored, and an
            // expanding error stops the spinner.
            if (!"com.velsatia.JustinBieber10000Hours.Audio596684.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.velsatia.JustinBieber10000Hours.Audio596684.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio596684.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors the player's broadcasts in the controls, but only while the service holds this
     * screen's list; anything about another list is dropped before any action is handled.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Also ends here when no service is bound.
            if (!Audio596684.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.velsatia.JustinBieber10000Hours.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.velsatia.JustinBieber10000Hours.extra.STATE");
                intent.getIntExtra("com.velsatia.JustinBieber10000Hours.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the now-playing text and the pause button, stops the blink
                    // and resets the position to 0:00.
                    case Preparing: {
                        if (Audio596684.this.audioService != null) {
                            Audio596684.this.setTrackTitle(Audio596684.this.audioService.getNowPlayingText());
                        }
                        Audio596684.this.updatePlayPauseButtons(true);
                        Audio596684.this.stopTitleBlink();
                        if (Audio596684.this.seekBar != null) {
                            Audio596684.this.seekBar.setProgress(0);
                        }
                        Audio596684.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the bar and buttons and blanks a real title, leaving the
                    // no_track text as it is.
                    case Stopped: {
                        Audio596684.this.resetSeekBar();
                        Audio596684.this.updatePlayPauseButtons(false);
                        Audio596684.this.stopTitleBlink();
                        if (Audio596684.this.statusText != null && !Audio596684.this.statusText.equals(Audio596684.this.getString(R.string.no_track))) {
                            Audio596684.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing runs the full refresh, which also restarts the once-a-second
                    // position polling.
                    case Playing: {
                        Audio596684.this.updatePlaybackControls();
                        Audio596684.this.updatePlayPauseButtons(true);
                        Audio596684.this.stopTitleBlink();
                        break;
                    }
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused: {
                        Audio596684.this.updatePlayPauseButtons(false);
                        Audio596684.this.startTitleBlink();
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the adapter can show the new state.
                final RecyclerView.Adapter adapter = Audio596684.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.velsatia.JustinBieber10000Hours.broadcast.POSITION_CHANGED".equals(action)) {
                // The service's position is shown as is, 0 when the extra is missing.
                if (Audio596684.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.velsatia.JustinBieber10000Hours.extra.SEEK_POSITION", 0);
                    Audio596684.this.seekBar.setProgress(position);
                    Audio596684.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.velsatia.JustinBieber10000Hours.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. While stopped with a real title up, a new
                // non-empty text blanks the title instead.
                String nowPlaying = intent.getStringExtra("com.velsatia.JustinBieber10000Hours.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio596684.this.audioService != null && Audio596684.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio596684.this.statusText != null && !Audio596684.this.statusText.equals(Audio596684.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio596684.this.getString(R.string.no_track);
                }
                Audio596684.this.setTrackTitle(nowPlaying);
            } else if (!"com.velsatia.JustinBieber10000Hours.broadcast.TRACK_CHANGED".equals(action) && "com.velsatia.JustinBieber10000Hours.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.velsatia.JustinBieber10000Hours.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio596684.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of each playlist item in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute. The task reads the activity's playlist and both
         * services from its worker thread.
         */
        Audio596684 activity;

        /**
         * Returns whether any cache entry changed. With the player bound it also corrects stale
         * play marks and writes the current item's live state; without the player only the
         * downloaded flags are checked against the disk. The loops stop early once the task is
         * cancelled.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean cachingEnabled = CachePolicy.isCachingEnabled();
                final boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean isServicePlaylist = this.activity.playlist.isSame(this.activity.audioService.getPlaylist());
                    // When the service holds another list, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    final AudioItem currentItem = isServicePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        // Computed for every item, then used both to clear stale play marks and to
                        // write the current item's live state.
                        final boolean isCurrentItem = item.matchesTrack(currentItem);
                        if (this.activity.audioCacheService.hasItem(uri)) {
                            final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                            // A downloaded entry whose file is gone, or with caching turned off,
                            // is marked not downloaded. A DOWNLOADED state without the flag is
                            // marked downloaded if the file exists, or reset to NONE if not.
                            if (cacheItem.downloaded) {
                                if (!(cachingEnabled && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                    this.activity.audioCacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            final CacheItem.CacheState state = cacheItem.state;
                            // With auto download on, QUEUED items that may be cached are queued
                            // again; a PLAYING or STREAMING mark on anything but the service's
                            // current item becomes STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    this.activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrentItem)) {
                                this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item gets STREAMING or PLAYING while the service plays and
                        // PAUSED while it is paused; a stopped service leaves the item as set
                        // above.
                        if (isServicePlaylist && isCurrentItem) {
                            CacheItem.CacheState playbackState;
                            if (this.activity.audioService.isPlaying()) {
                                playbackState = this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!this.activity.audioService.isPaused()) {
                                    continue;
                                }
                                playbackState = CacheItem.CacheState.PAUSED;
                            }
                            this.activity.audioCacheService.setItemStatus(uri, playbackState);
                            changed = true;
                        }
                    }
                } else {
                    // Without the player only the file checks run; continue skips entries needing
                    // no change, so changed is set only after a real write.
                    final int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        if (this.activity.audioCacheService.hasItem(uri)) {
                            final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (cachingEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                this.activity.audioCacheService.setItemDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            // Redraws only when the task was not cancelled and an entry changed; the adapter and
            // list may already be gone.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
