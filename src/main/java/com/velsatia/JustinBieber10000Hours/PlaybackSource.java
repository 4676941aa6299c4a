package com.velsatia.JustinBieber10000Hours;

/**
 * Where a podcast track is played from.
 */
public enum PlaybackSource {
    /**
     * STREAM is the only value, so every source is a stream.
     */
    STREAM
}
