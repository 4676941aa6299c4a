package com.velsatia.JustinBieber10000Hours;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a cache file's name to that file, and
 * answers SAVED or ERROR with FILENAME. It runs in the foreground, as it is started.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.velsatia.JustinBieber10000Hours.";
    static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache's foreground work, in the channel AudioCacheService made.
     */
    static Notification notification(Context context) {
        // The channel id must match the channel AudioCacheService creates.
        return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel)).build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the request is queued, so the service is in the foreground
        // for as long as work is waiting.
        startForeground(NOTIFICATION_ID, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String name = intent.getStringExtra(PREFIX + "extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCache(name);
        String result = "ERROR";
        // Without a map registered under the name, the file is not touched and the answer is
        // ERROR.
        if (map != null) {
            try {
                // The file's lock keeps the loader and updater off the file while it is written.
                synchronized (AudioCacheMap.fileLock(name)) {
                    map.save(this, name);
                }
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "extra.FILENAME", name));
    }

    @Override
    public void onDestroy() {
        // Runs once the queue is empty, removing the notification with the service.
        stopForeground(true);
        super.onDestroy();
    }
}
