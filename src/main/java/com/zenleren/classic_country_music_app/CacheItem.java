/*
 * A new item starts READY with an empty fileName, downloaded false and value 0. empty() returns a
 * new instance on each call, so changing it affects no other item.
 */
package com.zenleren.classic_country_music_app;

/**
 * One track in an {@link AudioCacheMap}: the name of its audio file in the cache directory, its
 * download status, whether the file is downloaded, and an int value kept for the caller.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String fileName = "";
    public Status status = Status.READY;
    public boolean downloaded;
    public int value;

    /**
     * A fresh item that stands for a key the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
