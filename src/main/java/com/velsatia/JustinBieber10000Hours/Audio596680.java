/*
 * Lists one audio collection, plays a tapped track and shows a track's details. onCreate registers
 * a local receiver for Audio596680_PlaylistManager's broadcasts, then asks the manager to load the
 * saved playlist or builds it from the track resource arrays; a PLAYLIST_NOT_LOADED broadcast
 * triggers expandPlaylist and the others install the manager's current playlist. AudioService is
 * bound between onStart and onStop. Track info runs through two managed dialogs that share
 * pendingTrackInfoItem and pendingTrackInfoTask: showing dialog 3 starts a background lookup whose
 * inline listener fills the trackInfo fields and shows dialog 2.
 */
package com.velsatia.JustinBieber10000Hours;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;

/**
 * Playlist screen for one audio collection. Its playlist comes from Audio596680_PlaylistManager,
 * or from the track arrays when nothing needs expanding. A tapped track plays through
 * AudioService, and a row's context menu shows the track's info.
 */
public class Audio596680 extends AndromoActivity implements AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {
    /**
     * Texts for dialog 2; every lookup path that opens it sets all six, using empty strings for
     * unknown artist, album, year and stats.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset for TrackInfoViews.fill, reset to 0 by prepareTrackInfoDialog.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 shows current info; its OK and cancel listeners clear it, and
     * onPrepareDialog refreshes the view only while it is set.
     */
    boolean trackInfoShown;
    /**
     * Set by onHtmlError for codes -1 and -3; a live stream whose uri equals it skips the HTTP
     * lookup. Volatile, so a value written on another thread is seen by that check.
     */
    volatile String lastMetadataMessage;
    /**
     * Running lookup or null; onDestroy and dialog 3's cancel listener cancel it.
     */
    private MetadataLoader pendingTrackInfoTask;
    /**
     * Track picked in the context menu, read when dialog 3 is prepared.
     */
    private AudioItem pendingTrackInfoItem;
    /**
     * Inflated with dialog 2; while null, updateTrackInfoViews does nothing.
     */
    private View trackInfoView;
    /**
     * Bound to the main thread's looper, as the activity is created there; lookups post their
     * dialog changes through it.
     */
    private final Handler uiHandler = new Handler();
    private Playlist playlist;
    private AudioListAdapter audioListAdapter;
    private AudioService audioService;
    private boolean serviceBound;

    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // serviceReference of the ServiceBinder gives the AudioService; taps are ignored until
            // it is set.
            Audio596680.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio596680.this.serviceBound = true;
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Clearing the flag lets the next onStart bind again.
            Audio596680.this.serviceBound = false;
        }
    };

    /**
     * A playlist that could not be loaded is expanded; a loaded or expanded one is shown.
     */
    private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Read before the action is checked, so the PLAYLIST_NOT_LOADED branch ignores it;
            // LOADED and EXPANDED take it only when it is not null.
            final Playlist currentPlaylist = Audio596680_PlaylistManager.getCurrentPlaylist();
            if ((Audio596680_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                Audio596680.this.expandPlaylist();
            } else if (currentPlaylist != null) {
                Audio596680.this.playlist = currentPlaylist;
                Audio596680.this.audioListAdapter.setPlaylist(currentPlaylist);
            }
        }
    };

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio596680_activity_title);
        final RecyclerView recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets its playlist later, from setPlaylist below or from the receiver.
        this.audioListAdapter = new AudioListAdapter(this, this, this, null, R.layout.audio_list_row_audio596680);
        recyclerView.setAdapter(this.audioListAdapter);
        final IntentFilter intentFilter = new IntentFilter(Audio596680_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
        intentFilter.addAction(Audio596680_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intentFilter.addAction(Audio596680_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the LOAD request below, so the manager's reply is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistManagerReceiver, intentFilter);
        // If the manager is already loading or expanding, its broadcast will bring the playlist.
        if (Audio596680_PlaylistManager.isLoadingOrExpanding(this)) {
            return;
        }
        if (Playlist.isExpandable(this, R.array.Audio596680_track_types, R.array.Audio596680_track_files)) {
            // The LOAD request names the playlist file and the manager's default maximum age; a
            // PLAYLIST_NOT_LOADED reply leads to expandPlaylist.
            this.startService(new Intent(Audio596680_PlaylistManager.getPrefix() + Audio596680_PlaylistManager.ACTION_LOAD, null, this, Audio596680_PlaylistManager.class)
                    .putExtra(Audio596680_PlaylistManager.EXTRA_FILENAME, "Audio596680_playlist.json")
                    .putExtra(Audio596680_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio596680_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS));
        } else {
            // Otherwise the four parallel arrays become the playlist at once, with no service
            // round trip.
            this.playlist = this.newPlaylistBuilder().fromResources(this, R.array.Audio596680_track_files, R.array.Audio596680_track_titles, R.array.Audio596680_track_descriptions, R.array.Audio596680_track_types).build();
            this.audioListAdapter.setPlaylist(this.playlist);
        }
    }

    private Playlist.Builder newPlaylistBuilder() {
        // One fixed id and this class's name as source go into every playlist built here, whether
        // direct or as the expansion skeleton.
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio596680/playlist_1036897_715513_596680";
        builder.sourceActivity = this.getClass().getName();
        return builder;
    }

    /**
     * The manager rebuilds the playlist from the track resource arrays onto this skeleton and
     * saves it.
     */
    private void expandPlaylist() {
        // The skeleton becomes the manager's current playlist before EXPAND goes out, since that
        // request carries only the resource ids, the file name and the save flag.
        Audio596680_PlaylistManager.setCurrentPlaylist(this.newPlaylistBuilder().build());
        this.startService(new Intent(Audio596680_PlaylistManager.getPrefix() + Audio596680_PlaylistManager.ACTION_EXPAND, null, this, Audio596680_PlaylistManager.class)
                .putExtra(Audio596680_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio596680_track_files)
                .putExtra(Audio596680_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio596680_track_titles)
                .putExtra(Audio596680_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio596680_track_descriptions)
                .putExtra(Audio596680_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio596680_track_types)
                .putExtra(Audio596680_PlaylistManager.EXTRA_FILENAME, "Audio596680_playlist.json")
                .putExtra(Audio596680_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag keeps a repeated onStart from binding a second time.
        if (!this.serviceBound) {
            this.bindService(new Intent("com.velsatia.JustinBieber10000Hours.audio.action.START", null, this, AudioService.class), this.playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.serviceBound) {
            // unbindService throws IllegalArgumentException for a connection that is not bound, so
            // it runs only while the flag is set.
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before the screen goes, so a late manager broadcast no longer reaches the
        // adapter.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistManagerReceiver);
        if (this.pendingTrackInfoTask != null) {
            // A lookup still running is cancelled so its listener does not touch a destroyed
            // screen.
            this.pendingTrackInfoTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public final void onItemClick(final int position) {
        // Taps with a negative position, or before the playlist is set or the service connected,
        // are ignored.
        if (position < 0 || this.playlist == null || this.audioService == null) {
            return;
        }
        // The shared playlist's index is set, then the service gets the playlist, start offset 0
        // and auto-resume off before the play intent carries the same index as TRACK_INDEX.
        this.playlist.setCurrentIndex(position);
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startPosition = 0;
        this.audioService.setAutoResume(false);
        final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra("com.velsatia.JustinBieber10000Hours.extra.TRACK_INDEX", position);
        this.startService(intent);
        // Redraws every row after the current index changed.
        this.audioListAdapter.notifyDataSetChanged();
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        // The menu item id is the track position; group 6 is track info.
        final AudioItem item = this.playlist != null ? this.playlist.getItem(position) : null;
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // Other groups, or an id with no track, go to the superclass; otherwise the item is stored
        // before showDialog(3) reads it.
        final AudioItem item = this.playlist != null ? this.playlist.getItem(menuItem.getItemId()) : null;
        if (menuItem.getGroupId() != 6 || item == null) {
            return super.onContextItemSelected(menuItem);
        }
        this.pendingTrackInfoItem = item;
        this.showDialog(3);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                // Managed dialogs are created once per id until removeDialog, so the inflated view
                // is kept in trackInfoView for later refreshes.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Closing either way clears the flag so a later prepare does not refresh
                        // stale info.
                        Audio596680.this.trackInfoShown = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio596680.this.trackInfoShown = false;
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
                        // With a lookup pending, cancelling stops and forgets it and removes
                        // dialog 3, so the next request builds a new one.
                        if (Audio596680.this.pendingTrackInfoTask != null) {
                            Audio596680.this.pendingTrackInfoTask.cancel(true);
                            Audio596680.this.clearPendingTrackInfo();
                            Audio596680.this.removeDialog(3);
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
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog; dialog 2 is refreshed only while
        // trackInfoShown is set, and only dialog 3 goes on to start a lookup.
        if (id == 2 && this.trackInfoShown) {
            this.updateTrackInfoViews();
        }
        if (id != 3) {
            return;
        }
        final AudioItem item = this.pendingTrackInfoItem;
        if (item == null) {
            // With no item stored, dialog 3 is removed on the main thread and a long toast shows
            // R.string.unable_to_get_track_info.
            this.uiHandler.post(new Runnable() {
                final Audio596680 activity = Audio596680.this;

                @Override
                public final void run() {
                    activity.removeDialog(3);
                    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                }
            });
        } else if (item.type.isLiveStream()) {
            // Live streams are fetched over HTTP unless their uri equals lastMetadataMessage; then
            // the info dialog opens with empty metadata.
            if (item.uri != null && !item.uri.equals(this.lastMetadataMessage)) {
                final HttpMetadataTask httpTask = new HttpMetadataTask(new HttpMetadataTask.Listener() {
                    final Audio596680 activity = Audio596680.this;

                    @Override
                    public final void onGetTrackMetadata(TrackMetadata result) {
                        activity.showTrackInfo(item, result);
                    }

                    @Override
                    public final void onHtmlError(String message, int code) {
                        // Codes -3 and -1 store the message and fall through to the return; -2 and
                        // every other code store nothing.
                        switch (code) {
                            case -3:
                            case -1:
                                activity.lastMetadataMessage = message;
                            case -2:
                            default:
                                return;
                        }
                    }
                });
                // Stored before execute so the cancel listener and onDestroy can reach it.
                this.pendingTrackInfoTask = httpTask;
                httpTask.execute(new String[]{item.uri});
            } else {
                this.showTrackInfo(item, TrackMetadata.empty());
            }
        } else {
            final TrackInfoListener trackInfoListener = new TrackInfoListener() {
                final Audio596680 activity = Audio596680.this;

                @Override
                public final void onGetTrackInfo(TrackInfo trackInfo) {
                    // Runs when the task delivers its result: dialog 3 goes, the lookup is
                    // forgotten, and a null TrackInfo leaves artist, album and year empty.
                    activity.removeDialog(3);
                    activity.clearPendingTrackInfo();
                    activity.trackInfoTitle = item.title;
                    if (trackInfo != null) {
                        activity.trackInfoArtist = trackInfo.artist;
                        activity.trackInfoAlbum = trackInfo.album;
                        activity.trackInfoYear = trackInfo.year;
                    } else {
                        activity.trackInfoArtist = "";
                        activity.trackInfoAlbum = "";
                        activity.trackInfoYear = "";
                    }
                    activity.trackInfoShoutcast = "";
                    activity.trackInfoDescription = item.description;
                    // The view is filled here with the previous scroll offset;
                    // prepareTrackInfoDialog then sets it to 0, and showDialog(2)'s
                    // onPrepareDialog fills the view again with 0.
                    activity.updateTrackInfoViews();
                    activity.trackInfoShown = true;
                    activity.prepareTrackInfoDialog();
                    activity.showDialog(2);
                }
            };
            // Assets are opened under the playlist's audioFolder when it is set: folder "music"
            // and uri "a.mp3" give "music/a.mp3"; a null or empty folder uses the uri alone.
            if (item.isAsset()) {
                final AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoListener);
                this.pendingTrackInfoTask = assetTask;
                try {
                    final String folder = this.playlist.audioFolder;
                    final String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                    // openFd runs on the main thread; if it throws, the task never runs and the
                    // info falls back to the item's own title and description.
                    assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                } catch (IOException ex) {
                    this.clearPendingTrackInfo();
                    this.uiHandler.post(new Runnable() {
                        final Audio596680 activity = Audio596680.this;

                        @Override
                        public final void run() {
                            activity.removeDialog(3);
                            activity.clearPendingTrackInfo();
                            // Same result as a lookup with no TrackInfo, except the scroll offset
                            // is reset before the view is filled.
                            activity.prepareTrackInfoDialog();
                            activity.trackInfoTitle = item.title;
                            activity.trackInfoArtist = "";
                            activity.trackInfoAlbum = "";
                            activity.trackInfoYear = "";
                            activity.trackInfoShoutcast = "";
                            activity.trackInfoDescription = item.description;
                            activity.updateTrackInfoViews();
                            activity.trackInfoShown = true;
                            activity.showDialog(2);
                        }
                    });
                }
            } else {
                // Non-asset, non-live tracks have their tags read from the uri by
                // StreamMetadataTask.
                final StreamMetadataTask streamTask = new StreamMetadataTask(trackInfoListener);
                this.pendingTrackInfoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
            }
        }
    }

    /**
     * Called from the HTTP lookup; the dialogs are switched on uiHandler: dialog 3 is removed
     * before dialog 2 shows the stream's info.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The lookup is forgotten at once on the calling thread; the dialog work is posted to
        // uiHandler's thread.
        this.clearPendingTrackInfo();
        this.uiHandler.post(new Runnable() {
            @Override
            public final void run() {
                // Only the shared TrackMetadata.empty() instance counts as no data, as this
                // compares references.
                final boolean hasMetadata = metadata != null && metadata != TrackMetadata.empty();
                final String lineSeparator = System.getProperty("line.separator");
                Audio596680.this.removeDialog(3);
                // E.g. item "Radio" with stream title "Song" shows "Radio", two line separators,
                // then "Song"; an empty stream title leaves "Radio" alone.
                Audio596680.this.trackInfoTitle = hasMetadata && metadata.getStreamTitle().length() > 0
                        ? item.title + lineSeparator + lineSeparator + metadata.getStreamTitle() : item.title;
                Audio596680.this.trackInfoShoutcast = hasMetadata ? TrackInfoViews.stats(Audio596680.this, metadata) : "";
                Audio596680.this.trackInfoArtist = "";
                Audio596680.this.trackInfoAlbum = "";
                Audio596680.this.trackInfoYear = "";
                Audio596680.this.trackInfoDescription = item.description;
                // Scroll is reset before the flag is raised and the view filled; on the first
                // showing trackInfoView is still null, so the fill happens in onPrepareDialog
                // after onCreateDialog inflates it.
                Audio596680.this.prepareTrackInfoDialog();
                Audio596680.this.trackInfoShown = true;
                Audio596680.this.updateTrackInfoViews();
                Audio596680.this.showDialog(2);
            }
        });
    }

    /**
     * The lookup is over: it is forgotten.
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
     * Copies the track info fields into the rows of dialog 2 once its view exists.
     */
    void updateTrackInfoViews() {
        if (this.trackInfoView != null) {
            TrackInfoViews.fill(this.trackInfoView, this.trackInfoTitle, this.trackInfoArtist, this.trackInfoAlbum, this.trackInfoYear, this.trackInfoShoutcast, this.trackInfoDescription, this.trackInfoScrollY);
        }
    }

    @Override
    protected void setContentView() {
        // AndromoActivity.onCreate calls this before findViewById, so audio_main must contain
        // R.id.recycler.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio596680_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
}
