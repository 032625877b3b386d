package com.mivorio.dev661033.app734710;

/**
 * What a PlaylistManager is doing or last did with its playlist. The managers keep the name() in
 * their shared preferences (key STATUS) and send it in the PlaylistManager.extra.STATUS extra;
 * readers turn it back with valueOf().
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** Loaded from a saved file no older than the requested maximum age. */
    FRESH,
    /** The saved file is older than the requested maximum age (or dated in the future). */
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
