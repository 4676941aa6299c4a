package com.velsatia.JustinBieber10000Hours;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Called on a playlist manager's thread when a playlist was loaded from its file.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /**
     * Called on a playlist manager's thread with the playlist as it was before an expansion.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
