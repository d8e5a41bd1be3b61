package com.mivorio.dev130378.app230055;

/**
 * What a playlist manager is doing or last did, kept by name in its shared preferences.
 * FRESH, STALE and NOT_FOUND tell how a LOAD ended.
 */
public enum PlaylistStatus {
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
