/*
 * Records one finished download in a cache file that is not the current one. It takes the
 * in-memory map for that file if one is registered, or else reads the file, or else starts an
 * empty map. It sets the item's file name, downloaded flag and DOWNLOADED status, writes the file
 * back and broadcasts SAVED or ERROR. Requests are handled one after another on the IntentService
 * worker thread.
 */
package com.zenleren.classic_country_music_app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.nio.file.NoSuchFileException;

/**
 * SET_DOWNLOADED: marks the item KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME,
 * which is not the current one, and answers SAVED or ERROR with the request's extras.
 * Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zenleren.classic_country_music_app.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zenleren.classic_country_music_app.extra.KEY");
        String path = intent.getStringExtra("com.zenleren.classic_country_music_app.extra.PATH");
        // Starts as ERROR; only a finished write switches it to SAVED.
        Intent result = new Intent("com.zenleren.classic_country_music_app.AudioCacheUpdater.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers get KEY, PATH and the cache file name
        // back.
        result.putExtras(intent);
        try {
            // A cache still in memory is updated too, so it does not overwrite the file later.
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.read(this, filename);
                }
                catch (NoSuchFileException e) {
                    // A missing file is not an error here: the item goes into a new map with the
                    // default capacity, and writing it creates the file.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            // Only the last name of PATH is stored; getFilePath later rebuilds the path inside the
            // map's getDirectory().
            cache.setFileName(key, new File(path).getName());
            // Set before the status, so a status listener that hears DOWNLOADED already sees
            // isCached as true.
            cache.setDownloaded(key, true);
            cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cache);
            result.setAction("com.zenleren.classic_country_music_app.AudioCacheUpdater.broadcast.SAVED");
        }
        catch (IOException | JSONException | IllegalArgumentException e) {
            // IllegalArgumentException covers an unknown status name in a stored file.
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
