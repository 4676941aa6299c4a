package com.velsatia.JustinBieber10000Hours;

/**
 * What a live stream's server says about the stream on its status page.
 */
final class TrackMetadata {
    /**
     * The fields are mutable and this instance is shared, so callers must not change what empty()
     * returns.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    /**
     * 1 while a source feeds the stream.
     */
    int onlineStatus;
    /**
     * Starts as "" so an unfilled instance, such as EMPTY, reports no title as "" rather than
     * null.
     */
    String streamTitle = "";

    /**
     * The shared instance that stands for "no metadata".
     */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * The title of what the stream plays now, or "".
     */
    String getStreamTitle() {
        return streamTitle;
    }
}
