/*
 * Owns one MediaPlayer at a time and plays whatever play hands it. When a track ends, it finds the
 * finished URL in the last playlist a PlaylistManager reported and resolves the next track through
 * its own AudioResolver. The resolver calls back into onResolved to play that track. The resolver
 * uses the cache file given at the first start and lives until the service is destroyed.
 */
package com.zenleren.classic_country_music_app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;
import java.util.List;

/**
 * Plays resolved audio with the platform's MediaPlayer. When a track ends, the next track of the
 * playlist that the PlaylistManagers last handed over is resolved and played.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener, AudioResolver.AudioListener {
    private static final String EXTRA_PREFIX = "com.zenleren.classic_country_music_app.AudioService.extra.";

    /**
     * Static so PlaylistManagers can set it without a service instance; volatile so onCompletion
     * sees the latest value, which it reads once into a local.
     */
    private static volatile Playlist playlist;

    private MediaPlayer player;
    /**
     * The URL last given to the player, even if preparing it failed; onCompletion looks for it in
     * the playlist.
     */
    private String currentUrl;
    private AudioResolver resolver;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    /**
     * Hands resolved audio to the service to play; later tracks resolve through the same cache file.
     */
    static void play(Context context, String cacheFilename, ResolvedAudio audio) {
        context.startService(new Intent(context, AudioService.class)
                .putExtra(EXTRA_PREFIX + "URL", audio.url)
                .putExtra(EXTRA_PREFIX + "PATH", audio.path)
                .putExtra(EXTRA_PREFIX + "CACHE_FILENAME", cacheFilename));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the first start creates the resolver, so later starts with another CACHE_FILENAME
        // still resolve next tracks through the first file.
        if (resolver == null)
            resolver = new AudioResolver(this, intent.getStringExtra(EXTRA_PREFIX + "CACHE_FILENAME"));
        // The caller has already resolved this audio, so it goes straight to playing.
        onResolved(new ResolvedAudio(intent.getStringExtra(EXTRA_PREFIX + "URL"), intent.getStringExtra(EXTRA_PREFIX + "PATH")));
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onResolved(ResolvedAudio audio) {
        // The previous player is released before a new one is made, so only one plays at a time.
        if (player != null)
            player.release();
        currentUrl = audio.url;
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(audio.path);
            // prepare is synchronous and runs on the thread that called onResolved.
            player.prepare();
            player.start();
        }
        catch (IOException e) {
            e.printStackTrace();
            player.release();
            // Set to null after a failure, so neither the next onResolved nor onDestroy releases
            // it a second time.
            player = null;
        }
    }

    @Override
    public void onError(String id, int code) {
        // The next track could not be had: playback stops here.
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Playlist current = playlist;
        if (current == null)
            return;
        List<AudioItem> tracks = current.tracks;
        // Example: with tracks A, B, C and B playing, i = 1 matches and C is resolved. With C
        // playing, the loop stops after i = 1 without a match, so playback ends after the last
        // track, as it also does for a URL that is not in the playlist.
        for (int i = 0; i + 1 < tracks.size(); i++) {
            if (tracks.get(i).path.equals(currentUrl)) {
                // The resolved audio comes back to onResolved, or a failure to onError, because
                // this service is the listener.
                resolver.resolve(tracks.get(i + 1), this);
                return;
            }
        }
    }

    @Override
    public void onDestroy() {
        if (player != null)
            player.release();
        if (resolver != null)
            resolver.release();
        super.onDestroy();
    }
}
