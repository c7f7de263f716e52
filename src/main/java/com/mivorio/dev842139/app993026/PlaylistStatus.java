package com.mivorio.dev842139.app993026;

/**
 * What a playlist manager is doing or last did. The managers store the constant's name() in
 * their preferences and read it back with valueOf, so renaming a constant breaks stored values.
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
