package com.gallelor.acv;

/**
 * Where a playlist manager's work stands, kept in its preferences and sent with its broadcasts.
 * FRESH and STALE tell a loaded file that is young enough from one that is too old.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED, ERROR_EXPANDING,
    CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
