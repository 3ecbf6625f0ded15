/*
 * read runs each lookup on a new thread with its own MediaMetadataRetriever. It then posts exactly
 * one of callback, noInfo or onFailure to the main looper, so those handlers may touch views.
 */
package com.zenleren.classic_country_music_app;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * A track's tags, read from its cached audio file.
 */
public class TrackInfo {
    /**
     * Each tag is null when the file lacks it, because extractMetadata returns null for an absent
     * key.
     */
    public String artist;
    public String album;
    public String year;
    public String genre;

    /**
     * Reads the tags of the file at path off the main thread, then runs on the main thread the
     * callback with them, noInfo when path is null (no cached audio), or onFailure when reading
     * fails.
     */
    static void read(final String path, final TrackInfoCallback callback, Runnable noInfo, final Runnable onFailure) {
        final Handler mainThread = new Handler(Looper.getMainLooper());
        // No thread is started for a null path. noInfo is posted rather than run directly, so it
        // always runs after read returns.
        if (path == null) {
            mainThread.post(noInfo);
            return;
        }
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                final TrackInfo info = new TrackInfo();
                info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                mainThread.post(() -> callback.onTrackInfo(info));
            }
            catch (RuntimeException e) {
                mainThread.post(onFailure);
            }
            finally {
                try {
                    // The retriever is released on both success and failure, after the result has
                    // been posted.
                    retriever.release();
                }
                catch (IOException e) {
                    // Nothing left to release
                }
            }
        }).start();
    }
}
