/*
 * Runs as a foreground IntentService. For each request it looks up the in-memory map registered
 * under FILENAME and writes it as JSON into the app's private files folder. It then broadcasts
 * SAVED or ERROR with FILENAME, so the requester can match the answer. startForeground is shared
 * with AudioCacheUpdater, which shows the same notification.
 */
package com.zenleren.classic_country_music_app;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the {@link AudioCacheMap} registered under FILENAME to that file in the app's files
 * folder and answers SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    static void write(Context context, String filename, AudioCacheMap cache) throws IOException, JSONException {
        // MODE_PRIVATE replaces any earlier contents of the file; try-with-resources closes the
        // stream even when writing fails.
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(cache.toJson().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A service started with startForegroundService calls this at once, as Android requires.
     */
    static void startForeground(Service service) {
        // Both services use the notification id R.id.audio_cache_file_notification and the channel
        // "audio_cache".
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.app_name))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate, so it runs once per service instance, before the first request is
        // handled.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zenleren.classic_country_music_app.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        // Stays ERROR unless a registered map is found and written without an exception.
        String result = "ERROR";
        // A name that is not registered is not written at all.
        if (cache != null) {
            try {
                write(this, filename, cache);
                result = "SAVED";
            }
            catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        // The action ends in SAVED or ERROR.
        Intent broadcast = new Intent("com.zenleren.classic_country_music_app.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenleren.classic_country_music_app.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
