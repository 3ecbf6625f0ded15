/*
 * Only MEDIA_MOUNTED counts as writable; the read-only, unmounted, removed and shared states all
 * give false.
 */
package com.zenleren.classic_country_music_app;

import android.os.Environment;

final class StorageUtils {
    private StorageUtils() {
    }

    /**
     * True when the external storage that holds the audio cache is mounted for writing.
     */
    static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
