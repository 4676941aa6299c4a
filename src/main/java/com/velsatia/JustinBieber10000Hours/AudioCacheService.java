/*
 * Keeps one current in-memory audio cache map, keyed by source URI, and drives downloads,
 * deletions, loads and saves of it through helper services. Requests arrive as onStartCommand
 * intents or as AudioCacheApi calls through the binder. Work goes to FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, whose results return as local
 * broadcasts to the four inner receivers registered in onCreate. Those receivers update the map,
 * the queued set and the download count, then rebroadcast AudioCache events. A static registry
 * links file names to maps, and the lastChangeTime/lastSaveTime stamps decide when a save is due.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the cache file that the cache field belongs to. An empty name means no file has been
     * chosen yet, and switchFile then merges the collected entries into the first file it is
     * given.
     */
    private String currentFile = "";
    /**
     * A file to load once the running save ends. All three saver outcomes start it and then clear
     * it, and startLoading clears it when that file is the one being loaded.
     */
    private String pendingFile = "";
    /**
     * Set only when a SAVED broadcast arrives for the save being tracked. hasUnsavedChanges
     * compares it with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Stamped by every status change of the current map and by applied loads. Example: a change at
     * 1000 after a save at 900 means a save is due; a save stamped at 1200 clears that until the
     * next change.
     */
    private long lastChangeTime;
    /**
     * Name whose save is running, or empty. startSaver refuses a second save of the same name
     * until the saver receiver clears this.
     */
    private String savingFile;
    /**
     * Name whose load is running, or empty. startLoading skips this name, and the loader receiver
     * clears it when the load ends.
     */
    private String loadingFile;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of started downloads that have not reported completion. Each completion handler
     * lowers it, clamps it at zero and, at zero, saves and leaves the foreground.
     */
    private int activeDownloadCount;
    /**
     * URIs whose downloads this service is waiting on. The set is created lazily and reset to null
     * whenever a removal empties it, so membership is checked through isQueued.
     */
    private Set<String> queuedItems;
    /**
     * Attached to each map that becomes current. It turns the result of a deletion the map
     * performs itself into a DELETED broadcast on success, or an ERROR broadcast with a message on
     * failure.
     */
    private AudioCacheMap.ItemDeleteListener mapDeleteListener = (fromUri, toPath, success) -> {
        if (success) {
            broadcastDeleted(fromUri, toPath);
        } else {
            broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };
    /**
     * The current map, which every API method reads. setCurrentCache and the loader receiver
     * replace it, and onDestroy sets it to null, which is why each accessor checks for null.
     */
    AudioCacheMap cache = new AudioCacheMap(mapDeleteListener);
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Static registry from cache file name to map, shared by all instances of this service and
     * created on first use. The saver and loader exchange maps with this service through it by
     * name.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Each change stamps lastChangeTime, so the map counts as unsaved. It then broadcasts
     * STATUS_CHANGE with the status enum name and the URI, and forwards the change to the external
     * listener when one is set.
     */
    private AudioCacheApi.StatusListener statusListener = (file, status) -> {
        lastChangeTime = System.currentTimeMillis();
        AudioCacheService.this.broadcastManager.sendBroadcast(new Intent("com.velsatia.JustinBieber10000Hours.AudioCache.broadcast.STATUS_CHANGE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.velsatia.JustinBieber10000Hours.extra.STATUS", status.name())
                .putExtra("com.velsatia.JustinBieber10000Hours.extra.FILE", file));
        if (AudioCacheService.this.externalStatusListener != null)
            AudioCacheService.this.externalStatusListener.onStatusChanged(file, status);
    };
    private AudioCacheApi.StatusListener externalStatusListener;
    LocalBroadcastManager broadcastManager;

    /**
     * Registers or unregisters a map under a file name. A null or empty name is ignored, and a
     * null map removes the entry. Example: setCache("a", m) then setCache("a", null) leaves no
     * entry for "a".
     */
    public static void setCache(String file, AudioCacheMap cache) {
        if (file != null && file.length() > 0) {
            if (caches == null)
                caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (cache != null)
                    caches.put(file, cache);
                else
                    caches.remove(file);
            }
        }
    }

    /**
     * Returns null when the name is empty or no map has ever been registered, so callers treat
     * null as "not loaded yet".
     */
    public static AudioCacheMap getCache(String file) {
        if (file != null && file.length() > 0 && caches != null) {
            return caches.get(file);
        }
        return null;
    }

    /**
     * Starts a save of the current file only when the stamps show a change. It is called when the
     * last active download finishes and in onDestroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFile, cache);
        }
    }

    /**
     * Records in the private preferences named after this class that the file need not be merged.
     * loadAndMerge reads the same "notfound_" key and then never starts a loader for that file
     * again.
     */
    private static void markNotFound(@NonNull Context context, @Nullable String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The guard skips an empty name, a missing map, or a name already being saved. A save of a
     * different name can start while another is running, and it replaces savingFile.
     */
    private void startSaver(String currentFile, AudioCacheMap cache) {
        if (currentFile != null && currentFile.length() > 0 && cache != null && !currentFile.equals(savingFile)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The saver receives only the file name in its intent, so the map must be in the
            // registry under that name before the service starts.
            setCache(currentFile, cache);
            saverIntent.putExtra("com.velsatia.JustinBieber10000Hours.extra.FILENAME", currentFile);
            savingFile = currentFile;
            // ContextCompat starts the saver as a foreground service on API 26 and later, and as a
            // plain started service below that.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Makes the named file current. If no map is registered for it, an empty map is installed at
     * once, or with merge set the current map is kept, and a load is started; the loaded data
     * takes over later through the loader receiver, merging the installed map's entries.
     * If a map is registered, it takes over this service's listeners, and with merge set it first
     * absorbs the entries of the map it replaces.
     */
    private void setCurrentCache(String file, boolean merge) {
        final AudioCacheMap aCache = getCache(file);
        if (aCache == null) {
            if (!merge || cache == null)
                cache = new AudioCacheMap(mapDeleteListener);
            cache.statusListener = statusListener;
            setCache(file, cache);
            // If a load of this name is already running, startLoading does nothing, so a repeated
            // switch starts no second loader.
            startLoading(file);
        } else {
            aCache.deleteListener = mapDeleteListener;
            aCache.statusListener = statusListener;
            // The identity check stops a map from merging into itself when the registered map is
            // already current.
            if (merge && cache != null && aCache != cache)
                aCache.mergeFrom(cache);
            cache = aCache;
        }
        currentFile = file;
    }

    /**
     * Both stamps start at zero, so nothing counts as unsaved until the first status change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and then reused, so progress updates only change its text and bar. The
     * "audio_cache" channel id matches the channel created in onCreate, and setOnlyAlertOnce keeps
     * repeated updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet ignores duplicates, so a URI appears at most once however often it is marked.
     */
    private void markQueued(String fromUri) {
        if (queuedItems == null)
            queuedItems = new ArraySet<>();
        queuedItems.add(fromUri);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @CallSuper
    @Override
    public void onCreate() {
        super.onCreate();
        // Every receiver registration and every broadcast in this class goes through this
        // in-process manager, so it must be set before any of them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Sets the storage directory for all maps to "audio_cache" under the app's files
        // directory. download creates that directory on demand.
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache"));
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Low importance with no lights, vibration,
        // badge or lock-screen display keeps the download notification unobtrusive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The EMPTY instance is replaced, so status changes and writes go to a real map that has
        // this service's listeners.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(mapDeleteListener);
        }
        cache.statusListener = statusListener;

        IntentFilter filter;

        // Each receiver is registered only if its field is null. onDestroy unregisters it and sets
        // the field to null, so a new create cycle registers it exactly once again.
        if (downloaderReceiver == null) {
            filter = new IntentFilter("com.velsatia.JustinBieber10000Hours.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.velsatia.JustinBieber10000Hours.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.velsatia.JustinBieber10000Hours.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.velsatia.JustinBieber10000Hours.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.velsatia.JustinBieber10000Hours.FileDownloader.broadcast.ERROR");
            // Every broadcast this class handles or sends carries CATEGORY_DEFAULT, and an
            // intent's categories must all be listed in the filter for it to match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            filter = new IntentFilter("com.velsatia.JustinBieber10000Hours.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.velsatia.JustinBieber10000Hours.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.velsatia.JustinBieber10000Hours.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starting from an empty name ensures that no old save name blocks startSaver.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            filter = new IntentFilter("com.velsatia.JustinBieber10000Hours.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.velsatia.JustinBieber10000Hours.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.velsatia.JustinBieber10000Hours.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.velsatia.JustinBieber10000Hours.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            filter = new IntentFilter("com.velsatia.JustinBieber10000Hours.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.velsatia.JustinBieber10000Hours.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.velsatia.JustinBieber10000Hours.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @CallSuper
    @Override
    public void onDestroy() {
        // Receivers are removed first, so no late helper result can change the map while the
        // service is being torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must run before the cache field is set to null, because startSaver registers the
        // current map and starts saving it.
        saveIfChanged();
        if (cache != null) {
            // The map stays in the static registry, so its listeners are detached to stop it
            // calling back into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @CallSuper
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @CallSuper
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM do nothing beyond making sure the service
        // is created.
        final String action = intent.getAction();
        if (action.equals("com.velsatia.JustinBieber10000Hours.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.velsatia.JustinBieber10000Hours.AudioCache.action.SAVE_CACHE")) {
            String currFile = intent.getStringExtra("com.velsatia.JustinBieber10000Hours.extra.FILENAME");
            // A missing file name falls back to the current file. If both are empty, startSaver
            // ignores the request.
            if ((currFile == null || currFile.length() == 0) && currentFile != null && currentFile.length() > 0) {
                currFile = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save happens only if the stamps show a change; without
            // it, the current map is saved unconditionally.
            boolean wontSaveIfNothingChanged = intent.getBooleanExtra("com.velsatia.JustinBieber10000Hours.extra.ONLY_IF_CHANGED", false);
            if (!wontSaveIfNothingChanged || (hasUnsavedChanges())) {
                saveCache(currFile);
            }
        } else if (action.equals("com.velsatia.JustinBieber10000Hours.AudioCache.action.LOAD_CACHE")) {
            String loadFile = intent.getStringExtra("com.velsatia.JustinBieber10000Hours.extra.FILENAME");
            // Same fallback as SAVE_CACHE. An empty result reaches startLoading, which returns at
            // once.
            if ((loadFile == null || loadFile.length() == 0) && currentFile != null && currentFile.length() > 0)
                loadFile = currentFile;
            startLoading(loadFile);
        } else if (action.equals("com.velsatia.JustinBieber10000Hours.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.velsatia.JustinBieber10000Hours.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.velsatia.JustinBieber10000Hours.extra.FROM_URI");
            boolean force = intent.getBooleanExtra("com.velsatia.JustinBieber10000Hours.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.velsatia.JustinBieber10000Hours.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.velsatia.JustinBieber10000Hours.extra.AUTOPLAY_INTENT");
            download(fromUri, force, autoplay, autoplayIntent);
        } else if (action.equals("com.velsatia.JustinBieber10000Hours.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.velsatia.JustinBieber10000Hours.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // unless a new start intent arrives.
        return START_NOT_STICKY;
    }

    @CallSuper
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @CallSuper
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true means later binds call onRebind rather than onBind.
        return true;
    }

    @SuppressWarnings("unused")
    @Override
    public final CacheItem getItem(@Nullable String fromUri) {
        // After onDestroy the field is null, so an empty item is returned instead of querying the
        // map.
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    @SuppressWarnings("unused")
    @Override
    public final boolean hasItem(@Nullable String fromUri) {
        return cache != null ? cache.hasItem(fromUri) : false;
    }

    @SuppressWarnings("unused")
    @Override
    public final boolean isDownloaded(@Nullable String fromUri) {
        return cache != null ? cache.isDownloaded(fromUri) : false;
    }

    @Override
    public final String getFilePath(@Nullable String fromUri) {
        // An empty path means there is no map to ask.
        return cache != null ? cache.getFilePath(fromUri) : "";
    }

    @Override
    public final void switchFile(String file) {
        if (file.length() > 0) {
            if (cache != null) {
                if (file.equals(currentFile))
                    return;

                if (currentFile != null && currentFile.length() > 0) {
                    setCache(currentFile, cache);
                    saveCache(currentFile);
                } else {
                    setCurrentCache(file, true);
                    return;
                }
            }
            setCurrentCache(file, false);
        }
    }

    @Override
    public final void loadAndMerge(String file) {
        if (file.length() > 0) {
            boolean isKnownNotFound = false;
            if (file.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(),
                    MODE_PRIVATE);
                if (prefs != null) {
                    isKnownNotFound = prefs.getBoolean("notfound_" + file, false);
                }
            }
            // Unlike startLoading, this does not set loadingFile, so merge loads are not
            // deduplicated and the loader receiver handles their results on a separate path.
            if (!isKnownNotFound && !file.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.velsatia.JustinBieber10000Hours.extra.FILENAME", file);
                intent.putExtra("com.velsatia.JustinBieber10000Hours.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Starts a plain load of a cache file into the registry. Its result is applied by the loader
     * receiver only if the name is still current when LOADED arrives.
     */
    final void startLoading(String file) {
        if (file == null || file.length() <= 0 || file.equals(loadingFile))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.velsatia.JustinBieber10000Hours.extra.FILENAME", file);
        loadingFile = file;
        startService(intent);
        // Clears the pending name so the saver receiver does not start the same load a second
        // time.
        if (file.equals(pendingFile)) {
            pendingFile = "";
        }
    }

    @Override
    public final boolean deleteItem(@Nullable final String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        if (!CachePolicy.isAllowed()) {
            return false;
        }
        if (!cache.isDownloaded(fromUri)) {
            return false;
        }
        final String toPath = cache.getFilePath(fromUri);

        if (toPath == null || toPath.length() <= 0) {
            return true;
        }
        if (new File(toPath).exists()) {
            // The callback writes to the map captured here, so the result lands in the map that
            // was current at request time even if a switch happens meanwhile.
            final AudioCacheMap itemCache = cache;
            new DeleteFileTask((success) -> {
                if (success) {
                    itemCache.setDownloaded(fromUri, false);
                    itemCache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastDeleted(fromUri, toPath);
                } else {
                    broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, toPath));
                }
            }).execute(toPath);
        } else {
            // When the file is already gone, the flags are reset at once and no DELETED broadcast
            // is sent.
            cache.setDownloaded(fromUri, false);
            cache.setStatus(fromUri, CacheItem.CacheState.READY);
        }
        return true;
    }

    @Override
    public final boolean enqueueDownload(@Nullable String fromUri) {
        // Queues a download with no overwrite and no autoplay, and returns what download returns.
        return download(fromUri, false, false, null);
    }

    @Override
    public final void cancelDownload(@Nullable String fromUri) {
        // Only a QUEUED or DOWNLOADING item is cancelled. The queued set and the download count
        // are updated later, when the downloader's CANCELLED broadcast returns, not here.
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }
        final CacheItem.CacheState status = cache.getStatus(fromUri);
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.velsatia.JustinBieber10000Hours.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class)
                    .putExtra("com.velsatia.JustinBieber10000Hours.extra.FROM_URI", fromUri)
                    .putExtra("com.velsatia.JustinBieber10000Hours.extra.TIMESTAMP", System.currentTimeMillis())
                    .putExtra("com.velsatia.JustinBieber10000Hours.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
        }
    }

    @Override
    public final void setPlaybackPosition(@Nullable String fromUri, int percent) {
        // The percent is stored on the item through setProgress. Without a map the call does
        // nothing.
        if (cache != null)
            cache.setProgress(fromUri, percent);
    }

    @Override
    public final void setItemDownloaded(@Nullable String fromUri, boolean isDownloaded) {
        if (cache != null)
            cache.setDownloaded(fromUri, isDownloaded);
    }

    @Override
    public final void setItemStatus(@Nullable String fromUri, CacheItem.CacheState status) {
        if (cache != null)
            cache.setStatus(fromUri, status);
    }

    /**
     * Returns true if the URI is already queued, so it is not counted twice, or if the item is
     * cached and its file exists. It returns false when there is no map, the URI is empty, or the
     * policy refuses. Otherwise it starts a download and returns true.
     */
    public final boolean download(@Nullable String fromUri, boolean overwrite, boolean autoPlay,
                             PendingIntent autoplayIntent) {
        // isQueued accepts null, so this check can come before the argument checks.
        if (isQueued(fromUri)) {
            return true;
        }
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // With overwrite set, this shortcut is skipped. A download flagged as done whose file is
        // missing also falls through to a new download.
        if (!overwrite && cache.isDownloaded(fromUri)) {
            String toPath = cache.getFilePath(fromUri);
            if ((new File(toPath)).exists()) {
                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                broadcastManager.sendBroadcast(new Intent("com.velsatia.JustinBieber10000Hours.AudioCache.broadcast.ALREADY_IN_CACHE")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.velsatia.JustinBieber10000Hours.extra.FROM_URI", fromUri)
                        .putExtra("com.velsatia.JustinBieber10000Hours.extra.TO_PATH", toPath));
                return true;
            }
        }
        if (CachePolicy.isAllowed()) {
            Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
            // Each counted download must be matched by exactly one decrement in a completion
            // handler; the service leaves the foreground only when the count drops to zero. Only a
            // download that starts is counted.
            activeDownloadCount++;

            // Every started download calls startForeground with the same id, so the one
            // notification is replaced rather than duplicated.
            startForeground(R.id.audio_download_notification, notification);
            cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
            // mkdirs returns false when the directory already exists, and its result is not
            // checked.
            final File cacheDir = new File(cache.getDirectory());
            cacheDir.mkdirs();
            final String partialFilePath = cache.getTempPath(fromUri);
            // The temporary path is stored on the entry before the downloader starts.
            cache.setTempPath(fromUri, partialFilePath);
            final Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.velsatia.JustinBieber10000Hours.extra.FROM_URI", fromUri);
            intent.putExtra("com.velsatia.JustinBieber10000Hours.extra.TO_PATH", cache.getFilePath(fromUri));
            intent.putExtra("com.velsatia.JustinBieber10000Hours.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.velsatia.JustinBieber10000Hours.extra.AUTOPLAY", autoPlay);
            // Tags the download with the cache file that was current when it started. The
            // downloader receiver compares this tag with currentFile to decide which map the
            // result belongs to.
            intent.putExtra("com.velsatia.JustinBieber10000Hours.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("com.velsatia.JustinBieber10000Hours.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.velsatia.JustinBieber10000Hours.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            intent.putExtra("com.velsatia.JustinBieber10000Hours.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            // Listed as unacceptable, so a server answering with an HTML page instead of audio is
            // not stored as the file.
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.velsatia.JustinBieber10000Hours.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(intent);
            // The URI is marked only after the service is started, and its completion handlers
            // later remove it again.
            markQueued(fromUri);
            return true;
        }
        return false;
    }

    /**
     * Applies loader results. Plain loads take effect only if their file is still current. Merge
     * loads fold another file into the current one and retire that file. Errors and cancellations
     * count only for the load being tracked.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.velsatia.JustinBieber10000Hours.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFile = intent.getStringExtra("com.velsatia.JustinBieber10000Hours.extra.FILENAME");
                if (loadedFile != null && loadedFile.length() > 0) {
                    if (intent.getBooleanExtra("com.velsatia.JustinBieber10000Hours.extra.MERGE_AND_DELETE", false)) {
                        // The loaded map, found in the registry by name, absorbs the current
                        // entries and becomes current under currentFile. The merged file's stream
                        // is then deleted, marked as not found, and dropped from the registry, and
                        // the change stamp makes the next save persist the merge.
                        if (loadedFile != null && loadedFile.length() > 0 && !loadedFile.equals(currentFile)) {
                            final AudioCacheMap thatCache = getCache(loadedFile);
                            // If no map was registered under that name, nothing is merged and no
                            // LOADED broadcast is sent.
                            if (thatCache != null) {
                                thatCache.deleteListener = mapDeleteListener;
                                thatCache.statusListener = statusListener;
                                if (thatCache != cache && cache != null) {
                                    thatCache.mergeFrom(cache);
                                }
                                cache = thatCache;
                                setCache(currentFile, cache);
                                // The merged cache lives as a file of that name in the app's
                                // private files directory.
                                File thatCacheFile = getFileStreamPath(loadedFile);
                                String cacheFilePath = thatCacheFile.getAbsolutePath();
                                if (thatCacheFile.exists()) {
                                    // the result of deleting the merged cache file is not used
                                    new DeleteFileTask(success -> {
                                    }).execute(cacheFilePath);
                                }
                                markNotFound(AudioCacheService.this, loadedFile);
                                if (loadedFile != null && loadedFile.length() > 0 && caches != null)
                                    caches.remove(loadedFile);

                                lastChangeTime = System.currentTimeMillis();

                                broadcastLoaded(loadedFile);
                                return;
                            }
                        }
                    } else {
                        // setCurrentCache with merge finds the map the loader registered and
                        // merges into it the entries collected while the load ran. The change
                        // stamp then makes the result count as unsaved.
                        if (loadedFile.equals(currentFile)) {
                            setCurrentCache(loadedFile, true);
                            if (loadedFile.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFile);
                            loadingFile = "";
                        } else if (loadedFile.equals(loadingFile)) {
                            // Not the current file: the result is not applied, but its load is over.
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.velsatia.JustinBieber10000Hours.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cancelledFile = intent.getStringExtra("com.velsatia.JustinBieber10000Hours.extra.FILENAME");
                // Cancellations for a load other than the tracked one are ignored and leave
                // loadingFile unchanged.
                if (cancelledFile != null && cancelledFile.equals(loadingFile)) {
                    broadcastCancelled(cancelledFile);
                    loadingFile = "";
                } else {
                    // ignore cancelled file event
                }
            } else if ("com.velsatia.JustinBieber10000Hours.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String notFoundFile = intent.getStringExtra("com.velsatia.JustinBieber10000Hours.extra.FILENAME");
                // In merge mode a missing file is not an error. It is only marked, so loadAndMerge
                // stops requesting it.
                if (intent.getBooleanExtra("com.velsatia.JustinBieber10000Hours.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, notFoundFile);
                } else {
                    if (notFoundFile != null && notFoundFile.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    } else {
                        // ignore not found file event
                    }
                }
            } else if ("com.velsatia.JustinBieber10000Hours.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String errorFile = intent.getStringExtra("com.velsatia.JustinBieber10000Hours.extra.FILENAME");
                // Errors from merge loads are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.velsatia.JustinBieber10000Hours.extra.MERGE_AND_DELETE", false)) {
                    if (errorFile != null && errorFile.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    } else {
                        // ignore error file event
                    }
                }
            }
        }
    }

    /**
     * Handles saver results for the tracked save only. SAVED, CANCELLED and ERROR each clear
     * savingFile and start any pending load, but only SAVED stamps lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.velsatia.JustinBieber10000Hours.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFile = intent.getStringExtra("com.velsatia.JustinBieber10000Hours.extra.FILENAME");
                if (savedFile != null && savedFile.equals(savingFile)) {
                    // This stamp makes hasUnsavedChanges false until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastManager.sendBroadcast(new Intent("com.velsatia.JustinBieber10000Hours.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.velsatia.JustinBieber10000Hours.extra.FILENAME", savedFile));
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                } else {
                    // ignore saved file event
                }
                return;
            }
            if ("com.velsatia.JustinBieber10000Hours.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cancelledFile = intent.getStringExtra("com.velsatia.JustinBieber10000Hours.extra.FILENAME");
                if (cancelledFile != null && cancelledFile.equals(savingFile)) {
                    broadcastCancelled(cancelledFile);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                } else {
                    // ignore cancelled file event
                }
                return;
            }
            if ("com.velsatia.JustinBieber10000Hours.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String errorFile = intent.getStringExtra("com.velsatia.JustinBieber10000Hours.extra.FILENAME");
                if (errorFile != null && errorFile.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                } else {
                    // ignore error file event
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into a cache file other than the
     * current one, where KEY is the source URI. Each result dequeues the URI and lowers the
     * download count only if the URI was queued here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velsatia.JustinBieber10000Hours.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.velsatia.JustinBieber10000Hours.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.velsatia.JustinBieber10000Hours.extra.PATH");
                    // Autoplay is fired before the bookkeeping below. A PendingIntent that was
                    // already cancelled is skipped.
                    if (intent.getBooleanExtra("com.velsatia.JustinBieber10000Hours.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.velsatia.JustinBieber10000Hours.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                                // ignore
                            }
                        }
                    }
                    if (isQueued(key)) {
                        if (queuedItems != null) {
                            queuedItems.remove(key);
                            if (queuedItems.isEmpty()) {
                                queuedItems = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloadCount--;
                        // The clamp to zero keeps completions that were never counted from driving
                        // the count negative. Reaching zero saves, and stopForeground(true) also
                        // removes the notification.
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                } else {
                    return;
                }
                return;
            }
            if ("com.velsatia.JustinBieber10000Hours.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.velsatia.JustinBieber10000Hours.extra.KEY");
                if (key != null && key.length() > 0 && isQueued(key)) {
                    if (queuedItems != null) {
                        queuedItems.remove(key);
                        if (queuedItems.isEmpty()) {
                            queuedItems = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.velsatia.JustinBieber10000Hours.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.velsatia.JustinBieber10000Hours.extra.KEY");
                if (key != null && key.length() > 0 && isQueued(key)) {
                    if (queuedItems != null) {
                        queuedItems.remove(key);
                        if (queuedItems.isEmpty()) {
                            queuedItems = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Safe to call with null or before any download, because both cases return false.
     */
    final boolean isQueued(String fromUri) {
        return queuedItems != null && fromUri != null && queuedItems.contains(fromUri);
    }

    /**
     * Handles downloader events. An event applies to the current map if its AUDIO_CACHE_FILENAME
     * equals currentFile, or if the current map already holds the URI. Otherwise it is ignored,
     * except for DOWNLOADED, which is passed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String cacheFile = intent.getStringExtra("com.velsatia.JustinBieber10000Hours.extra.AUDIO_CACHE_FILENAME");
            boolean isForCurr = cacheFile != null && cacheFile.equals(currentFile);
            if ("com.velsatia.JustinBieber10000Hours.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.velsatia.JustinBieber10000Hours.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isForCurr || cache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.velsatia.JustinBieber10000Hours.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Marking the URI here means a later completion for it is handled as one this
                    // service waits for, even if it was started elsewhere.
                    markQueued(fromUri);
                    broadcastDownloading(fromUri, toPath);
                } else {
                    // ignore downloading file event
                }
                return;
            }
            if ("com.velsatia.JustinBieber10000Hours.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velsatia.JustinBieber10000Hours.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isForCurr || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.velsatia.JustinBieber10000Hours.extra.TO_PATH");
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.velsatia.JustinBieber10000Hours.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.velsatia.JustinBieber10000Hours.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                    // ignore
                                }
                            }
                        }
                        // Computed before the removal below, because removing the URI changes what
                        // isQueued returns.
                        boolean wasQueued = isForCurr || isQueued(fromUri);
                        if (queuedItems != null) {
                            queuedItems.remove(fromUri);
                            if (queuedItems.isEmpty()) {
                                queuedItems = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (wasQueued) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result tagged with another cache file is handed to AudioCacheUpdater with
                    // all original extras, plus file, key and path, so it can be recorded in that
                    // file. When the current map also holds the URI, both paths run.
                    if (!isForCurr) {
                        String path = intent.getStringExtra("com.velsatia.JustinBieber10000Hours.extra.TO_PATH");
                        if (cacheFile != null && cacheFile.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent("com.velsatia.JustinBieber10000Hours.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                AudioCacheService.this.getApplicationContext(),
                                AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.velsatia.JustinBieber10000Hours.extra.AUDIO_CACHE_FILENAME", cacheFile);
                            updaterIntent.putExtra("com.velsatia.JustinBieber10000Hours.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.velsatia.JustinBieber10000Hours.extra.PATH", path);
                            ContextCompat.startForegroundService(
                                AudioCacheService.this,
                                updaterIntent);
                        }
                    }
                }
                return;
            }
            if ("com.velsatia.JustinBieber10000Hours.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.velsatia.JustinBieber10000Hours.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isForCurr || cache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.velsatia.JustinBieber10000Hours.extra.TO_PATH");
                    // Keeps only the last path segment for the notification text. Example:
                    // "/x/audio_cache/a.mp3" gives "a.mp3"; backslashes are tried only if no slash
                    // is found, and a path with no separator is shown whole.
                    String filename = "";
                    if (toPath != null) {
                        filename = toPath;
                        int lastSlashIndex = toPath.lastIndexOf('/');
                        if (lastSlashIndex < 0) {
                            lastSlashIndex = toPath.lastIndexOf('\\');
                        }
                        if (lastSlashIndex >= 0) {
                            lastSlashIndex++;
                            filename = toPath.substring(lastSlashIndex);
                        }
                    }
                    long currentSize = intent.getLongExtra("com.velsatia.JustinBieber10000Hours.extra.PROGRESS_BYTES", 0);
                    long fileSize = intent.getLongExtra("com.velsatia.JustinBieber10000Hours.extra.TOTAL_BYTES", 0);
                    // Example: 5,000,000 of 10,000,000 bytes fills the bar halfway. Missing extras
                    // default to zero.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) fileSize, (int) currentSize, false)
                            .build();
                    // Using the same id as startForeground updates the foreground notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                } else {
                    // ignore progress event
                }
                return;
            }
            if ("com.velsatia.JustinBieber10000Hours.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velsatia.JustinBieber10000Hours.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isForCurr || cache.hasItem(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isForCurr || isQueued(fromUri)) {
                        if (queuedItems != null) {
                            queuedItems.remove(fromUri);
                            if (queuedItems.isEmpty()) {
                                queuedItems = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                } else {
                    // ignore cancelled event
                }
                return;
            }
            if ("com.velsatia.JustinBieber10000Hours.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.velsatia.JustinBieber10000Hours.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isForCurr || cache.hasItem(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.velsatia.JustinBieber10000Hours.extra.ERROR_MESSAGE");
                    // Without a message, the generic error broadcast is sent with an empty FILE
                    // extra. Otherwise the message itself is sent in the FILE extra.
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        broadcastError();
                    } else {
                        broadcastManager.sendBroadcast(new Intent("com.velsatia.JustinBieber10000Hours.AudioCache.broadcast.ERROR")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.velsatia.JustinBieber10000Hours.extra.FILE", errorMessage));
                    }
                    if (isForCurr || isQueued(fromUri)) {
                        if (queuedItems != null) {
                            queuedItems.remove(fromUri);
                            if (queuedItems.isEmpty()) {
                                queuedItems = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * All AudioCache events go through the local broadcast manager with CATEGORY_DEFAULT, so only
     * receivers in this process whose filters list that category get them. DOWNLOADED and
     * DOWNLOADING carry the URI and the target path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        broadcastManager.sendBroadcast(new Intent("com.velsatia.JustinBieber10000Hours.AudioCache.broadcast.DOWNLOADED")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.velsatia.JustinBieber10000Hours.extra.FROM_URI", fromUri)
            .putExtra("com.velsatia.JustinBieber10000Hours.extra.TO_PATH", toPath));
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        broadcastManager.sendBroadcast(new Intent("com.velsatia.JustinBieber10000Hours.AudioCache.broadcast.DOWNLOADING")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.velsatia.JustinBieber10000Hours.extra.FROM_URI", fromUri)
            .putExtra("com.velsatia.JustinBieber10000Hours.extra.TO_PATH", toPath));
    }

    /**
     * Puts the URI under FILE and the text under ERROR_MESSAGE. The deletion callbacks use it.
     */
    final void broadcastFileError(String fromUri, String errorMessage) {
        broadcastManager.sendBroadcast(new Intent("com.velsatia.JustinBieber10000Hours.AudioCache.broadcast.ERROR")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.velsatia.JustinBieber10000Hours.extra.ERROR_MESSAGE", errorMessage)
            .putExtra("com.velsatia.JustinBieber10000Hours.extra.FILE", fromUri));
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        broadcastManager.sendBroadcast(new Intent("com.velsatia.JustinBieber10000Hours.AudioCache.broadcast.DELETED")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.velsatia.JustinBieber10000Hours.extra.FROM_URI", fromUri)
            .putExtra("com.velsatia.JustinBieber10000Hours.extra.TO_PATH", toPath));
    }

    /**
     * Sends an ERROR broadcast with an empty FILE extra, for failures that have no URI or message.
     */
    final void broadcastError() {
        broadcastManager.sendBroadcast(new Intent("com.velsatia.JustinBieber10000Hours.AudioCache.broadcast.ERROR")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.velsatia.JustinBieber10000Hours.extra.FILE", ""));
    }

    /**
     * LOADED and CANCELLED carry the cache file name under FILENAME.
     */
    final void broadcastLoaded(String file) {
        broadcastManager.sendBroadcast(new Intent("com.velsatia.JustinBieber10000Hours.AudioCache.broadcast.LOADED")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.velsatia.JustinBieber10000Hours.extra.FILENAME", file));
    }

    final void broadcastCancelled(String file) {
        broadcastManager.sendBroadcast(new Intent("com.velsatia.JustinBieber10000Hours.AudioCache.broadcast.CANCELLED")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.velsatia.JustinBieber10000Hours.extra.FILENAME", file));
    }

    /**
     * Saves the current map under whatever name is given, even if that name differs from
     * currentFile.
     */
    private void saveCache(String file) {
        startSaver(file, cache);
    }
}
