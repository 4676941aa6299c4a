package com.velsatia.JustinBieber10000Hours;

/**
 * Receives the tags of a file on the main thread, or null when there are none.
 */
interface TrackInfoListener {
    /**
     * Also called with null when reading the file failed.
     */
    void onGetTrackInfo(TrackInfo trackInfo);
}
