/*
 * Declares what a client bound to the cache service can do: pick the current cache file, ask
 * whether a URL is cached and where its file is, and request a download.
 */
package com.zenleren.classic_country_music_app;

import android.app.PendingIntent;

/**
 * What a client bound to {@link AudioCacheService} through {@link LocalBinder} calls.
 */
public interface AudioCacheApi {
    /**
     * Told of each status change of an item of the current cache.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setCurrentFile(String filename);

    boolean isCached(String key);

    String getFilePath(String key);

    /**
     * Returns false when the request is refused; AudioResolver then answers its listener with code
     * -1.
     */
    boolean requestDownload(String url, boolean overwrite, boolean autoplay, PendingIntent whenFoundIntent);
}
