package com.velsatia.JustinBieber10000Hours;

/**
 * What a bound audio cache offers its clients.
 */
public interface AudioCacheApi {

    interface StatusListener {
        /**
         * AudioCacheMap also calls this when only the download flag or the playback position
         * changed, passing the track's unchanged state.
         */
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isDownloaded(String fromUri);

    /**
     * Path in the cache folder for a track's uri or for a cached file's name.
     */
    String getFilePath(String fromUri);

    void switchFile(String file);

    void loadAndMerge(String file);

    boolean deleteItem(String fromUri);

    boolean enqueueDownload(String fromUri);

    void cancelDownload(String fromUri);

    void setPlaybackPosition(String fromUri, int percent);

    void setItemDownloaded(String fromUri, boolean isDownloaded);

    void setItemStatus(String fromUri, CacheItem.CacheState status);
}
