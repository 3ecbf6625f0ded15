/*
 * TrackInfo.read calls onTrackInfo only after tag extraction succeeds, and at most once per read.
 */
package com.zenleren.classic_country_music_app;

/**
 * Receives a track's tags on the main thread.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
