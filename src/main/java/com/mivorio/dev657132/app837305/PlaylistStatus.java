package com.mivorio.dev657132.app837305;

/**
 * The steps of a playlist manager's load, expand and save requests. The managers store the name of
 * the latest one in their preferences and send it with their broadcasts.
 */
public enum PlaylistStatus {
    /**
     * The names are stored, so a renamed constant no longer matches a value stored before.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
