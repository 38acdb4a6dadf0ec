package com.ixtavio.Dugem.Offline.Dj.Nonstop;

/**
 * State of a playlist manager, kept in its preferences under "STATUS" and sent in its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Status is kept in preferences, so renaming or reordering constants can misread saved status.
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
