package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

/**
 * The status of the playlist manager. The names are stored in preferences and read back with
 * valueOf.
 */
public enum PlaylistStatus {
    /**
     * Renaming or removing a constant makes valueOf throw for a name already stored.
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
