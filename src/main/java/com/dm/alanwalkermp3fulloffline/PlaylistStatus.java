package com.dm.alanwalkermp3fulloffline;

/**
 * The last step Audio615469_PlaylistManager took with the stored playlist. It is kept in shared
 * preferences under its name and sent in broadcasts as that name.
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
