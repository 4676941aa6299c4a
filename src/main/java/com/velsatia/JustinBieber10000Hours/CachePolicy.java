package com.velsatia.JustinBieber10000Hours;

/**
 * The rules of the audio cache: caching is on, so downloads and deletions are allowed and cached
 * files count; tracks left queued are not downloaded again without the user asking.
 */
final class CachePolicy {
    private CachePolicy() {
    }

    static boolean isAllowed() {
        return true;
    }

    static boolean isCachingEnabled() {
        // Follows isAllowed, which is always true.
        return isAllowed();
    }

    /**
     * Always false, so queued tracks are never resumed on their own.
     */
    static boolean isAutoDownloadEnabled() {
        return false;
    }
}
