/*
 * Lists one audio collection, plays a tapped track and shows a track's details. onCreate registers
 * a local receiver for the playlist manager's broadcasts, then either asks the manager to load the
 * saved playlist or builds it from the track arrays; the receiver requests expansion when loading
 * failed and otherwise takes the manager's current playlist. AudioService is bound from onStart to
 * onStop, and a tap hands it the playlist and index. Track info uses two dialogs sharing
 * pendingItem and pendingTask: showing dialog 3 starts a background lookup, and for a live stream
 * showTrackInfo then fills the trackInfo fields and opens dialog 2.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import java.io.IOException;

/**
 * Playlist screen for one audio collection. Its playlist comes from Audio596679_PlaylistManager,
 * or from the track arrays when nothing needs expanding. A tapped track plays through
 * AudioService, and a row's context menu shows the track's info.
 */
public class Audio596679 extends AndromoActivity implements AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuCreator {

    private static final String PREFIX = "com.velsatia.JustinBieber10000Hours.";
    /**
     * Manager extras are this plus a key, so FILENAME becomes
     * com.velsatia.JustinBieber10000Hours.PlaylistManager.extra.FILENAME.
     */
    private static final String MANAGER_EXTRA = PREFIX + "PlaylistManager.extra.";
    /**
     * Sent with both the LOAD and the EXPAND request, so loading and saving name the same file.
     */
    private static final String PLAYLIST_FILE = "Audio596679_playlist.json";

    /**
     * Texts for dialog 2, set by the lookups and copied into its view by updateTrackInfoViews;
     * empty strings stand for unknown values.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Raised once dialog 2 has current info and cleared by its OK and cancel listeners;
     * onPrepareDialog refreshes dialog 2's view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * onPrepareDialog skips the HTTP lookup for a live stream whose uri equals this value and
     * shows empty metadata instead; volatile makes a write from another thread visible to that
     * check.
     */
    volatile String lastBadHtml;
    /**
     * Track picked from the context menu; it must be set before showDialog(3), whose
     * onPrepareDialog reads it, and clearPendingTrackInfo sets it back to null.
     */
    private AudioItem pendingItem;
    /**
     * The running lookup, null when none runs; onDestroy and dialog 3's cancel listener cancel it.
     */
    private MetadataLoader pendingTask;
    private View trackInfoView;

    private final Handler handler = new Handler();
    private Playlist playlist;
    private AudioListAdapter adapter;
    private AudioService audioService;
    private boolean serviceBound;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder is a ServiceBinder whose serviceReference yields the AudioService;
            // onItemClick ignores taps until this is set.
            Audio596679.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio596679.this.serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            Audio596679.this.serviceBound = false;
        }
    };

    /**
     * A playlist that could not be loaded is expanded; a loaded or expanded one is shown.
     */
    private BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Of the three registered actions only PLAYLIST_NOT_LOADED expands; LOADED and
            // EXPANDED both fall to the second branch.
            if ((Audio596679_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                Audio596679.this.expandPlaylist();
            } else if (Audio596679_PlaylistManager.getCurrentPlaylist() != null) {
                Audio596679.this.playlist = Audio596679_PlaylistManager.getCurrentPlaylist();
                Audio596679.this.adapter.setPlaylist(Audio596679.this.playlist);
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio596679_activity_title);
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.adapter = new AudioListAdapter(this, this, this, null, R.layout.audio_list_row_audio596679);
        recyclerView.setAdapter(this.adapter);

        // The receiver is registered before any LOAD request below is sent, so the manager's
        // answer has somewhere to arrive.
        final IntentFilter filter = new IntentFilter(Audio596679_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(Audio596679_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(Audio596679_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);

        // While the manager is busy with this playlist, its broadcast brings it.
        if (Audio596679_PlaylistManager.isLoadingOrExpanding(this)) {
            return;
        }
        // The LOAD request carries PLAYLIST_FILE and a maximum age of DateUtils.DAY_IN_MILLIS,
        // 86,400,000 ms; a PLAYLIST_NOT_LOADED reply makes the receiver call expandPlaylist.
        if (Playlist.isExpandable(this, R.array.Audio596679_track_types, R.array.Audio596679_track_files)) {
            startService(new Intent(Audio596679_PlaylistManager.getActionPrefix() + "action.LOAD", null, this,
                    Audio596679_PlaylistManager.class).putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE)
                    .putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS));
        } else {
            this.playlist = playlistBuilder().fromResources(this, R.array.Audio596679_track_files,
                    R.array.Audio596679_track_titles, R.array.Audio596679_track_descriptions,
                    R.array.Audio596679_track_types).build();
            this.adapter.setPlaylist(this.playlist);
        }
    }

    /**
     * Every playlist built here gets the same fixed id and this activity's class name as its
     * source, whether it is built directly or as the expansion skeleton.
     */
    private Playlist.Builder playlistBuilder() {
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio596679/playlist_1036897_715513_596679";
        builder.sourceActivity = getClass().getName();
        return builder;
    }

    /**
     * The manager builds the playlist from the track arrays onto this skeleton, and saves it.
     */
    private void expandPlaylist() {
        // The skeleton must be current before EXPAND is sent, because the request carries only
        // resource ids, the file name and the save flag, not the playlist's id or source.
        Audio596679_PlaylistManager.setCurrentPlaylist(playlistBuilder().build());
        startService(new Intent(Audio596679_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this,
                Audio596679_PlaylistManager.class)
                .putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio596679_track_files)
                .putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio596679_track_titles)
                .putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio596679_track_descriptions)
                .putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio596679_track_types)
                .putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE)
                .putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!this.serviceBound) {
            bindService(new Intent(PREFIX + "audio.action.START", null, this, AudioService.class),
                    this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.serviceBound) {
            // unbindService throws IllegalArgumentException for a connection that is not bound,
            // hence the check above and the reset here.
            unbindService(this.serviceConnection);
            this.serviceBound = false;
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
        if (this.pendingTask != null) {
            // Cancelling a still running lookup keeps its result from arriving after the screen is
            // gone.
            this.pendingTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Plays the tapped track of this playlist.
     */
    @Override
    public void onItemClick(final int position) {
        // Taps before the playlist is set or the service is connected, or with a negative
        // position, are ignored.
        if ((position < 0) || (this.playlist == null) || (this.audioService == null)) {
            return;
        }
        // The index is set on the playlist the service receives and also sent as the TRACK_INDEX
        // extra; startPosition 0 and auto-resume off are set before the play intent goes out.
        this.playlist.setCurrentIndex(position);
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startPosition = 0;
        this.audioService.setAutoResume(false);
        startService(new Intent(this.audioService.getPlayAction(), null, this, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", position));
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        final AudioItem item = (this.playlist != null) ? this.playlist.getItem(position) : null;

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 is track info; the item id carries the list position.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final AudioItem clickedItem = (this.playlist != null) ? this.playlist.getItem(item.getItemId()) : null;

        if ((item.getGroupId() == 6) && (clickedItem != null)) {
            // Stored before showDialog(3), since dialog 3's onPrepareDialog reads it to start the
            // lookup.
            this.pendingItem = clickedItem;
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Dialog 2 shows the track info, dialog 3 the progress of the lookup.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        if (id == 2) {
            // A managed dialog is created once per id until removeDialog, so this view is kept in
            // trackInfoView for later updates.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            final DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // Both ways of closing clear the flag, so onPrepareDialog no longer refreshes
                    // dialog 2 with old info.
                    Audio596679.this.showingTrackInfo = false;
                }
            };
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, close)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            Audio596679.this.showingTrackInfo = false;
                        }
                    }).create();
        }
        if (id == 3) {
            final ProgressDialog progressDialog = new ProgressDialog(this);

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    // With a lookup pending, cancelling stops and forgets it and removes dialog 3
                    // so the next request builds it anew; with none pending, nothing else happens.
                    if (Audio596679.this.pendingTask != null) {
                        Audio596679.this.pendingTask.cancel(true);
                        Audio596679.this.clearPendingTrackInfo();
                        Audio596679.this.removeDialog(3);
                    }
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 3 starts the lookup: a live stream's status page over HTTP, or the tags of an
     * asset or remote file.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // onPrepareDialog runs on every showDialog, so each showing of dialog 3 starts a new
        // lookup for pendingItem.
        if ((id == 2) && this.showingTrackInfo) {
            updateTrackInfoViews();
        } else if (id == 3) {
            final AudioItem clickedItem = this.pendingItem;

            if (clickedItem == null) {
                this.handler.post(new Audio596679ErrorRunnable(this));
            } else if (clickedItem.type.isLiveStream()) {
                // A null uri, or one equal to lastBadHtml, skips HTTP and shows the item with
                // TrackMetadata.empty(), which showTrackInfo treats as no metadata.
                if ((clickedItem.uri != null) && !clickedItem.uri.equals(this.lastBadHtml)) {
                    final HttpMetadataTask task = new HttpMetadataTask(new Audio596679MetadataCallback(this, clickedItem));

                    // pendingTask is set before execute so the cancel listener and onDestroy can
                    // reach the task.
                    this.pendingTask = task;
                    task.execute(clickedItem.uri);
                } else {
                    showTrackInfo(clickedItem, TrackMetadata.empty());
                }
            } else {
                final Audio596679TrackInfoCallback callback = new Audio596679TrackInfoCallback(this, clickedItem);

                if (clickedItem.isAsset()) {
                    final AssetMetadataTask task = new AssetMetadataTask(callback);
                    // Assets sit under the playlist's audioFolder when one is set: folder "music"
                    // and uri "a.mp3" open "music/a.mp3"; a null or empty folder opens the uri as
                    // given.
                    final String audioFolder = this.playlist.audioFolder;

                    this.pendingTask = task;
                    try {
                        task.execute(getAssets().openFd(((audioFolder != null) && !"".equals(audioFolder))
                                ? audioFolder + '/' + clickedItem.uri : clickedItem.uri));
                    } catch (final IOException exc) {
                        // The unexecuted task is forgotten before Audio596679ShowInfoRunnable is
                        // posted for the item.
                        clearPendingTrackInfo();
                        this.handler.post(new Audio596679ShowInfoRunnable(this, clickedItem));
                    }
                } else {
                    final StreamMetadataTask task = new StreamMetadataTask(callback);

                    this.pendingTask = task;
                    task.execute(clickedItem.uri);
                }
            }
        }
    }

    /**
     * Shows a live stream's info, with the server's status when there is any.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The lookup is forgotten at once on the calling thread; the dialog changes are posted so
        // they run on the main thread.
        clearPendingTrackInfo();
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // Reference test: only the shared TrackMetadata.empty() instance means no data.
                final boolean known = (metadata != null) && (metadata != TrackMetadata.empty());
                final String separator = System.getProperty("line.separator");

                // Removed rather than dismissed, so the next showDialog(3) builds a fresh progress
                // dialog.
                Audio596679.this.removeDialog(3);
                // With a stream title, e.g. item "Radio" and stream "Song", the title becomes
                // "Radio", two line separators, then "Song"; otherwise the item title alone.
                Audio596679.this.trackInfoTitle = (known && (metadata.getStreamTitle().length() > 0))
                        ? item.title + separator + separator + metadata.getStreamTitle() : item.title;
                Audio596679.this.trackInfoShoutcast = known ? TrackInfoViews.stats(Audio596679.this, metadata) : "";
                Audio596679.this.trackInfoArtist = "";
                Audio596679.this.trackInfoAlbum = "";
                Audio596679.this.trackInfoYear = "";
                Audio596679.this.trackInfoDescription = item.description;
                Audio596679.this.prepareTrackInfoDialog();
                Audio596679.this.showingTrackInfo = true;
                // On the first showing trackInfoView is still null, so the view is filled only in
                // onPrepareDialog after onCreateDialog inflates it.
                Audio596679.this.updateTrackInfoViews();
                Audio596679.this.showDialog(2);
            }
        });
    }

    /**
     * The lookup is over: it is forgotten.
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
     * Copies the track info fields into the rows of dialog 2 once its view exists.
     */
    void updateTrackInfoViews() {
        if (this.trackInfoView != null) {
            TrackInfoViews.fill(this.trackInfoView, this.trackInfoTitle, this.trackInfoArtist, this.trackInfoAlbum,
                    this.trackInfoYear, this.trackInfoShoutcast, this.trackInfoDescription, this.trackInfoScrollY);
        }
    }

    @Override
    protected void setContentView() {
        // AndromoActivity.onCreate calls this before the recycler is looked up, so audio_main must
        // hold R.id.recycler.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio596679_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
}
