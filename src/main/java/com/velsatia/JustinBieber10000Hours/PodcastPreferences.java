package com.velsatia.JustinBieber10000Hours;

import android.content.Context;

/**
 * The user's podcast settings.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The stored playback source, or STREAM when none is stored.
     */
    static PlaybackSource getPlaybackSource(Context context) {
        final String name = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PlaybackSource", null);
        // Matching by name instead of calling valueOf lets a missing or unknown stored name fall
        // back to STREAM without throwing.
        for (PlaybackSource source : PlaybackSource.values()) {
            if (source.name().equals(name)) {
                return source;
            }
        }
        return PlaybackSource.STREAM;
    }
}
