package com.draderen.queendailyoffical;

/**
 * What a playlist manager last did, kept in its preferences for the static status helpers.
 */
public enum PlaylistStatus {
    /**
     * Loading ends in FRESH, STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING.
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
