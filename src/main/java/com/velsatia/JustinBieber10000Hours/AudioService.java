/*
 * Plays a playlist's tracks through one MediaPlayer at a time. onStartCommand routes play, pause,
 * stop, next and previous intents to private handlers, and each change of state, track,
 * now-playing text, seek position or error is sent as a local broadcast. A play request for
 * another playlist is parked in the pending fields until a playlist manager calls
 * onPlaylistLoaded, which reaches the live instance through the static weak reference and
 * continues on the main thread. startTrack releases the old player and prepares a new one
 * asynchronously; onPrepared then seeks and starts it, and onCompletion advances the playlist.
 * setState copies the state into the playlist and moves the service into or out of the foreground.
 */
package com.velsatia.JustinBieber10000Hours;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the tracks of a playlist, one at a time, and reports every change as a local broadcast.
 * Screens bind it to read its state and start it with the play, pause, stop, next and previous
 * actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing lasts from startTrack until onPrepared. isPlaying counts it as playing, while
     * isPrepared counts only Playing and Paused, the states in which the player is queried.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Every action, extra and broadcast name below shares this prefix, so receivers must match the
     * full strings.
     */
    private static final String PREFIX = "com.velsatia.JustinBieber10000Hours.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * Each broadcast is sent with CATEGORY_DEFAULT added, so a receiving filter must list that
     * category to match.
     */
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set in onCreate and cleared in onDestroy. The static callbacks read it to find the live
     * instance without keeping it alive, and volatile makes the write visible to the playlist
     * managers' threads.
     */
    private static volatile WeakReference<AudioService> running;

    /**
     * Position in ms where the next freshly prepared track starts; used once.
     */
    public int startPosition;
    /**
     * When set, a track prepared with no requested position resumes from the position saved in
     * stoppedPositions.
     */
    private boolean autoResume;
    /**
     * Last position per track uri, saved by releasePlayer whenever a prepared player is released,
     * so that a replayed track can resume under autoResume; it gains one entry per distinct uri.
     */
    private final Map<String, Integer> stoppedPositions = new HashMap<>();

    /**
     * volatile so that a read from another thread sees the latest write.
     */
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile String nowPlayingText = "";
    /**
     * Answers only while no playlist is set: setRepeatMode writes both this field and the
     * playlist's mode, and getRepeatMode prefers the playlist's.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    /**
     * A seek asked for during Preparing, applied by onPrepared ahead of startPosition. The value
     * -1 means none, and releasePlayer resets it.
     */
    private int pendingSeek = -1;
    /**
     * Copied from each play request and sent with every state broadcast.
     */
    private int playerType;

    /**
     * The one waiting play request for a playlist not yet loaded, holding its id, index and title
     * plus the receiver for the manager's failure broadcasts. A null pendingPlaylistId means
     * nothing is waiting.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private String pendingTitle;
    private BroadcastReceiver pendingReceiver;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /**
     * Called on a playlist manager's thread when a playlist was loaded from its file; a play
     * request that waited for that playlist goes on with it.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Nothing happens when no service is running. Otherwise the work is posted to the
        // main-looper handler, so playlistLoaded touches the player and the pending fields on the
        // main thread.
        final AudioService service = running != null ? running.get() : null;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistLoaded(playlist);
                }
            });
        }
    }

    /**
     * Called on a playlist manager's thread with an expanded playlist. When the service holds the
     * playlist that was expanded, it goes on with the expanded one in the same modes, even when no
     * screen hears of the expansion.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        final AudioService service = running != null ? running.get() : null;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    final Playlist previous = service.playlist;
                    // Only an expanded copy of the held playlist replaces it. The old repeat and
                    // shuffle modes are copied over first, and setPlaylist then finds the current
                    // track again in the new list.
                    if (playlist.isSame(previous)) {
                        playlist.repeatMode = previous.repeatMode;
                        playlist.shuffleMode = previous.shuffleMode;
                        service.setPlaylist(playlist);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first so that the static callbacks can reach this instance.
        running = new WeakReference<>(this);
        // Posted work runs on the main thread, the same thread as the lifecycle callbacks.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The pending receiver is unregistered so it cannot fire after the service is gone, and
        // releasePlayer saves the last position.
        clearPendingRequest();
        releasePlayer();
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action is ignored. START_NOT_STICKY keeps a killed service
        // from being recreated only to receive a null intent.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            next();
        } else if (ACTION_PREVIOUS.equals(action)) {
            previous();
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the screen's playlist. A playlist with the id of the one playing takes over without
     * interrupting the track, whose position in it is found again.
     */
    public void setPlaylist(Playlist playlist) {
        // A null playlist is ignored, so the held one stays.
        if (playlist == null) {
            return;
        }
        final Playlist previous = this.playlist;
        this.playlist = playlist;
        final AudioItem item = currentItem;
        // Applies only to the same playlist with a current track. The track is looked up by item
        // first and then by uri, for example when the new list holds a different object for the
        // same track, and the playlist's index and state are set to match it.
        if (playlist.isSame(previous) && item != null) {
            int index = playlist.indexOf(item);
            if (index == -1) {
                index = playlist.indexOfUri(item.uri);
            }
            playlist.setCurrentIndex(index);
            playlist.playbackState = state;
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist.RepeatMode getRepeatMode() {
        final Playlist list = playlist;
        // The playlist's own mode wins over the field.
        return list != null ? list.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        final Playlist list = playlist;
        if (list != null) {
            list.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        final Playlist list = playlist;
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public boolean isPlaying() {
        // Preparing counts as playing here, but not in isPrepared.
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * True while the current track is read from the network.
     */
    public boolean isStreaming() {
        final AudioItem item = currentItem;
        // Any item that is not an asset is played from its uri by startTrack.
        return item != null && !item.isAsset();
    }

    public int getCurrentPosition() {
        // Returns -1 unless a prepared player exists, so callers need no check for Preparing or
        // Stopped.
        return isPrepared() && player != null ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() && player != null ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // While preparing, the position is kept for onPrepared. When stopped, or when the player
        // reports no positive duration, the seek is dropped.
        if (state == PlaybackState.Preparing) {
            pendingSeek = position;
        } else if (isPrepared() && player.getDuration() > 0) {
            player.seekTo(position);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * A play request names a track of the service's playlist, or of another playlist by id. For
     * another playlist the request waits until that playlist is loaded from its file.
     */
    private void play(Intent intent) {
        // The player type defaults to 0 and the index to -1, which playTrack reads as the
        // playlist's current track.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        final String title = intent.getStringExtra(EXTRA_TITLE);
        final Playlist list = playlist;
        // With no id, or the id of the held playlist, the track plays at once; titledIndex
        // corrects the index if the list changed since the request was made.
        if (playlistId == null || (list != null && playlistId.equals(list.id))) {
            playTrack(titledIndex(list, index, title));
            return;
        }
        // A newer request for another playlist replaces any waiting one and unregisters its
        // receiver.
        clearPendingRequest();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingTitle = title;
        // The requested title shows as now-playing text while the playlist loads.
        setNowPlayingText(title != null ? title : "");
        final String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (managerPrefix != null) {
            // Listens, under the manager's own prefix, for its not-loaded and error broadcasts;
            // either one drops the waiting request and reports a failure. Without a manager prefix
            // no receiver is registered, and the request waits for a matching load or a newer
            // request.
            final IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pendingReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    // The message is built before clearPendingRequest sets pendingTitle to null.
                    final String message = getString(R.string.unable_to_play, pendingTitle != null ? pendingTitle : "");
                    clearPendingRequest();
                    fail(message);
                }
            };
            broadcastManager.registerReceiver(pendingReceiver, filter);
        }
        // When present, the load intent asks the manager to load the playlist, and the result
        // comes back through onPlaylistLoaded. A cancelled intent fails the request at once.
        final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        try {
            if (loadIntent != null) {
                loadIntent.send();
            }
        } catch (PendingIntent.CanceledException e) {
            clearPendingRequest();
            fail(getString(R.string.unable_to_play, title != null ? title : ""));
        }
    }

    /**
     * The index of a request, checked against the title it was made for: after the list changed,
     * the track is looked up by that title.
     */
    private static int titledIndex(Playlist list, int index, String title) {
        // Example: a request made for index 2 with title X, where X now sits at 4. Item 2 does not
        // match, so the loop returns 4. With no list, no title or no matching title, the original
        // index is returned for playTrack to check.
        if (list == null || title == null) {
            return index;
        }
        final AudioItem item = list.getItem(index);
        if (item != null && title.equals(item.title)) {
            return index;
        }
        for (int i = 0; i < list.size(); i++) {
            if (title.equals(list.getItem(i).title)) {
                return i;
            }
        }
        return index;
    }

    private void playlistLoaded(Playlist loaded) {
        // Loads of other playlists are ignored, as is a load that arrives after the request was
        // cleared.
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) {
            return;
        }
        // Resolved before clearPendingRequest sets pendingTitle to null. setPlaylist must run
        // before playTrack, because playTrack reads the playlist field.
        final int index = titledIndex(loaded, pendingTrackIndex, pendingTitle);
        clearPendingRequest();
        setPlaylist(loaded);
        playTrack(index);
    }

    private void clearPendingRequest() {
        pendingPlaylistId = null;
        pendingTitle = null;
        if (pendingReceiver != null) {
            broadcastManager.unregisterReceiver(pendingReceiver);
            pendingReceiver = null;
        }
    }

    /**
     * Plays a track of the playlist; -1 means its current track. The paused current track resumes,
     * and a current track already playing goes on.
     */
    private void playTrack(int index) {
        final Playlist list = playlist;
        // An absent or empty playlist fails with an error broadcast instead of playing.
        if (list == null || list.size() == 0) {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        // An invalid index, including -1, falls back to the current index when that is valid, and
        // otherwise to the first track. Example: index -1 with current index 3 plays track 3; with
        // no valid current index it plays track 0.
        if (!list.isValidIndex(index)) {
            index = list.isValidIndex(list.getCurrentIndex()) ? list.getCurrentIndex() : 0;
        }
        final AudioItem item = list.getItem(index);
        // A matching track that is playing goes on without restarting, and a paused one resumes on
        // the same player. Stopped always starts the track afresh.
        if (item.matchesTrack(currentItem) && state != PlaybackState.Stopped) {
            list.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        // Set before startTrack, whose track-changed broadcast reads the current index.
        list.setCurrentIndex(index);
        startTrack(item);
    }

    private void startTrack(AudioItem item) {
        // Releasing first saves the old track's position and clears any seek meant for it.
        releasePlayer();
        currentItem = item;
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
        setNowPlayingText(describe(item));
        // Preparing lets seekTo hold a position until onPrepared runs.
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            // Assets are opened inside the playlist's audio folder when one is set; for example,
            // folder "music" and uri "a.mp3" give "music/a.mp3". The offset and length restrict
            // the player to that asset's bytes within the descriptor.
            if (item.isAsset()) {
                final String folder = playlist.audioFolder;
                final String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once, and onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.unable_to_play, item.title.length() > 0 ? item.title : item.uri));
        }
    }

    /**
     * "title (artist, album, year)" without the empty parts; the uri when there is no title.
     */
    private static String describe(AudioItem item) {
        // Example: title "Song", artist "A", album "B" and an empty year give "Song (A, B)".
        if (item.title.length() == 0) {
            return item.uri;
        }
        final StringBuilder details = new StringBuilder();
        for (String part : new String[]{item.artist, item.album, item.year}) {
            if (part != null && part.length() > 0) {
                details.append(details.length() > 0 ? ", " : "").append(part);
            }
        }
        return details.length() > 0 ? item.title + " (" + details + ")" : item.title;
    }

    private void pause() {
        // Only a playing track pauses; in Preparing or Stopped the request is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // releasePlayer reads currentItem to save the position, so it must run before currentItem
        // is cleared.
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        setNowPlayingText("");
    }

    /**
     * A user's next: with nothing playing only the current track moves.
     */
    private void next() {
        final Playlist list = playlist;
        if (list == null) {
            return;
        }
        // The playlist advances even while stopped, which moves only its current track, and the
        // Stopped state is broadcast again. A null next item stops playback.
        final AudioItem item = list.next(Playlist.AdvanceReason.MANUAL);
        if (state == PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        } else if (item == null) {
            stop();
        } else {
            startTrack(item);
        }
    }

    /**
     * More than three seconds into a track, previous starts it again.
     */
    private void previous() {
        final Playlist list = playlist;
        if (list == null) {
            return;
        }
        // Example: at 5000 ms, previous restarts the track through seekTo(0); at 2000 ms it moves
        // to the previous track. The position check is skipped when no player is prepared.
        if (isPrepared() && player.getCurrentPosition() > 3000) {
            seekTo(0);
            return;
        }
        // A null previous item leaves everything unchanged; while stopped, only the playlist's
        // current track moves.
        final AudioItem item = list.previous();
        if (item == null) {
            return;
        } else if (state == PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        } else {
            startTrack(item);
        }
    }

    /**
     * Stops as stop() does but keeps the now-playing text, then broadcasts the message; every
     * error path ends here.
     */
    private void fail(String message) {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        if (player != null) {
            // Positions are saved only from a prepared player, keyed by uri, so a track released
            // while preparing keeps its earlier saved position.
            if (isPrepared() && currentItem != null) {
                stoppedPositions.put(currentItem.uri, player.getCurrentPosition());
            }
            player.release();
            player = null;
        }
        // Cleared even without a player, since any pending seek belonged to the track being left.
        pendingSeek = -1;
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text));
    }

    private void setState(PlaybackState state) {
        // The playlist carries the state too, so anything reading the playlist sees it.
        this.state = state;
        final Playlist list = playlist;
        if (list != null) {
            list.playbackState = state;
        }
        // Playing puts the service in the foreground with a notification built from the current
        // now-playing text, and Stopped removes it. Paused and Preparing leave the foreground
        // status as it was.
        if (state == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (state == PlaybackState.Stopped) {
            stopForeground(true);
        }
        broadcastManager.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "extra.STATE", state.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    /**
     * The notification opens the playlist's screen, which then leaves playback as it is.
     */
    private Notification buildNotification() {
        final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        final Notification.Builder builder;
        // Android 8.0 (API 26) and later require a channel; creating an existing channel again is
        // allowed.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(nowPlayingText).setOngoing(true);
        final Playlist list = playlist;
        if (list != null && list.sourceActivity != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras each time.
            final Intent open = new Intent().setClassName(this, list.sourceActivity).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A seek made during preparing comes first, then startPosition, then, under autoResume,
        // the saved position. Example: no pending seek, startPosition 0, autoResume on and 42000
        // saved for this uri give a seek to 42000.
        int position = pendingSeek >= 0 ? pendingSeek : startPosition;
        if (autoResume && position == 0 && stoppedPositions.containsKey(currentItem.uri)) {
            position = stoppedPositions.get(currentItem.uri);
        }
        // Both values are single-use and are cleared so that the next track starts at 0.
        startPosition = 0;
        pendingSeek = -1;
        // The seek is skipped when the player reports no positive duration.
        if (position > 0 && mp.getDuration() > 0) {
            mp.seekTo(position);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        final Playlist list = playlist;
        // With COMPLETED as the reason, the playlist picks what follows. A null answer, or no
        // playlist, stops playback.
        final AudioItem item = list != null ? list.next(Playlist.AdvanceReason.COMPLETED) : null;
        if (item == null) {
            stop();
        } else {
            startTrack(item);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        final AudioItem item = currentItem;
        fail(getString(R.string.unable_to_play, item == null ? "" : item.title.length() > 0 ? item.title : item.uri));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Sent after every completed seek, including those from onPrepared and from previous.
        broadcastManager.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition()));
    }
}
