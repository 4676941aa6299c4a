package com.velsatia.JustinBieber10000Hours;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;

    /**
     * The artist (or album artist), album and year of the retriever's file, or null when it has
     * none of them.
     */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        final TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // The album artist is used only when the artist tag is missing.
        if (info.artist == null) {
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Returning null instead of an all-null object lets the listener tell an untagged file
        // apart.
        return info.artist == null && info.album == null && info.year == null ? null : info;
    }

    /**
     * release declares IOException; a failed release is ignored because the retriever is not used
     * again.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing more to free
        }
    }
}
