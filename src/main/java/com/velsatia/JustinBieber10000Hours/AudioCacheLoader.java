/*
 * Requests are handled one at a time on the IntentService worker thread. The file is read under
 * the lock from AudioCacheMap.fileLock for that name, so a write of the same file by
 * AudioCacheSaver or AudioCacheUpdater cannot overlap the read. The outcome is sent only as a
 * local broadcast.
 */
package com.velsatia.JustinBieber10000Hours;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new map, registers it with AudioCacheService under the file's name
 * and answers LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.velsatia.JustinBieber10000Hours.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String name = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result = "LOADED";
        try {
            if (name == null || name.length() == 0) {
                throw new FileNotFoundException("No cache file name");
            }
            synchronized (AudioCacheMap.fileLock(name)) {
                AudioCacheService.setCache(name, AudioCacheMap.load(this, name));
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // putExtras copies all of the request's extras, so the receiver can match the answer to
        // the request it sent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
