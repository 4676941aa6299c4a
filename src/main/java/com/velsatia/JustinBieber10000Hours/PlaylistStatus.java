package com.velsatia.JustinBieber10000Hours;

/**
 * Outcome of a playlist manager's last operation. The names are stored in the managers'
 * preferences and sent in their broadcasts, and read back with valueOf.
 */
public enum PlaylistStatus {
    /**
     * Renaming a constant makes valueOf throw on names already stored or broadcast, so existing
     * names must stay as they are.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
