/*
 * Load, expand and save each have in-progress, success and error values; load and expand also have
 * a cancelled value, and load adds FRESH, STALE and NOT_FOUND.
 */
package com.zenleren.classic_country_music_app;

/**
 * Where a PlaylistManager's last request stands; kept in its SharedPreferences by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
