/*
 * Runs on the IntentService worker thread, one request at a time. It loads the named cache file
 * into memory and hands the map to AudioCacheService. It always answers with exactly one local
 * broadcast, which carries the request's FILENAME and MERGE_AND_DELETE extras so the receiver can
 * tell which file and which kind of request the answer belongs to.
 */
package com.zenleren.classic_country_music_app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;

/**
 * Reads a cache file from the app's files folder into an {@link AudioCacheMap}, registers it with
 * {@link AudioCacheService#registerCache} under the file's name and answers LOADED,
 * FILE_NOT_FOUND or ERROR, handing MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the whole file from the app's private files folder and decodes it as UTF-8; a missing
     * file surfaces as NoSuchFileException, and AudioCacheUpdater relies on that too.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        byte[] text = Files.readAllBytes(context.getFileStreamPath(filename).toPath());
        return AudioCacheMap.fromJson(new String(text, StandardCharsets.UTF_8));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zenleren.classic_country_music_app.extra.FILENAME");
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.zenleren.classic_country_music_app.extra.FILENAME", filename);
        // Defaults to false when the request lacks the flag.
        result.putExtra("com.zenleren.classic_country_music_app.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.zenleren.classic_country_music_app.extra.MERGE_AND_DELETE", false));
        try {
            AudioCacheService.registerCache(filename, read(this, filename));
            result.setAction("com.zenleren.classic_country_music_app.AudioCacheLoader.broadcast.LOADED");
        }
        catch (NoSuchFileException e) {
            // This clause comes before the IOException clause because NoSuchFileException is an
            // IOException; in the other order, a missing file would be reported as ERROR.
            result.setAction("com.zenleren.classic_country_music_app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        }
        catch (IOException | JSONException | IllegalArgumentException e) {
            // IllegalArgumentException comes from fromJson when a stored status name is not a
            // CacheItem.Status constant; on any failure nothing is registered.
            result.setAction("com.zenleren.classic_country_music_app.AudioCacheLoader.broadcast.ERROR");
        }
        // Sent in every case, so a waiting receiver always gets an answer.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
