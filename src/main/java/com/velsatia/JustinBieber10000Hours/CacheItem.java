package com.velsatia.JustinBieber10000Hours;

/**
 * The audio cache's record of one track: its file in the cache folder, whether the download
 * finished, and its download or playback state.
 */
public final class CacheItem {

    public enum CacheState {
        /**
         * Covers both download states and playback states of the track.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String uri = "";
    /**
     * File name inside the cache folder.
     */
    public String fileName = "";
    /**
     * Path of the unfinished download.
     */
    public String tempPath = "";
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    /**
     * Stored playback position.
     */
    public int progress;
    /**
     * Time of the last change; the newer record wins when two maps are merged.
     */
    public long modified;

    /**
     * A new record for an unknown track.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Field-by-field copy. The strings are immutable, so the copy can change independently of this
     * record.
     */
    CacheItem copy() {
        final CacheItem copy = new CacheItem();
        copy.uri = uri;
        copy.fileName = fileName;
        copy.tempPath = tempPath;
        copy.downloaded = downloaded;
        copy.state = state;
        copy.progress = progress;
        copy.modified = modified;
        return copy;
    }
}
