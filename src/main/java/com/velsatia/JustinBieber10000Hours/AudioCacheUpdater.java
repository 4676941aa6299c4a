package com.velsatia.JustinBieber10000Hours;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: the track KEY
 * becomes downloaded in that file's map, which is written back. It answers SAVED or ERROR with
 * the request's extras, and runs in the foreground, as it is started.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.velsatia.JustinBieber10000Hours.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses a different id from the saver's, so the two services' notifications do not replace
        // each other.
        startForeground(AudioCacheSaver.NOTIFICATION_ID + 1, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String name = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String result = "SAVED";
        try {
            // The whole read-change-write runs under the file's lock, so no save of the same file
            // can land between reading and writing it.
            synchronized (AudioCacheMap.fileLock(name)) {
                // A map already registered under the name is changed in place, so its own later
                // saves keep the change.
                AudioCacheMap map = AudioCacheService.getCache(name);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, name);
                    } catch (FileNotFoundException e) {
                        // With no file yet, a new file is written that holds only this track.
                        map = new AudioCacheMap(null);
                    }
                }
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.save(this, name);
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
