/*
 * Connects the shared player screen to Audioplayer_1595736542_5cf98ff601_PlaylistManager, whose
 * static methods keep the current playlist. A tap resolves the track through a listener adapter
 * that is handed this screen and the item. A long press opens dialog 3 while TrackInfo.read is
 * given the cached path and three callbacks. The static helpers take the screen as an argument, so
 * those adapters and callbacks can clear, fill and show the track info and pass resolved audio to
 * AudioService.
 */
package com.zenleren.classic_country_music_app;

import android.content.Intent;

/**
 * Player screen of version 1595736542_5cf98ff601.
 */
public class Audioplayer_1595736542_5cf98ff601 extends AudioplayerActivity {
    // Set by the listener when a track could not be resolved
    String lastErrorMessage;

    // What the track info dialog shows
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoYear = "";
    String trackInfoComment = "";
    String trackInfoDescription = "";
    /**
     * refreshViews shows the title only while this is true.
     */
    boolean showingTrackInfo;

    @Override
    String managerPrefix() {
        return Audioplayer_1595736542_5cf98ff601_PlaylistManager.getPrefix();
    }

    @Override
    Class<?> managerClass() {
        return Audioplayer_1595736542_5cf98ff601_PlaylistManager.class;
    }

    @Override
    Intent loadIntent() {
        return Audioplayer_1595736542_5cf98ff601_PlaylistManager.newLoadIntent(this, playlistFilename());
    }

    @Override
    PlaylistStatus playlistStatus() {
        return Audioplayer_1595736542_5cf98ff601_PlaylistManager.getStatus(this);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1595736542_5cf98ff601_PlaylistManager.getPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1595736542_5cf98ff601_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    void play(AudioItem item) {
        // A new adapter per tap carries the tapped item, so its answer refers to that track even
        // if another tap follows.
        resolver.resolve(item, new Audioplayer_1595736542_5cf98ff601_AudioListenerAdapter(this, item));
    }

    @Override
    void showTrackInfo(AudioItem item) {
        showDialog(3);
        // getCachedPath gives null for a track that is not cached yet, and TrackInfo.read then
        // receives null as the path.
        TrackInfo.read(resolver.getCachedPath(item),
                new Audioplayer_1595736542_5cf98ff601_TrackInfoLoadedCallback(this, item),
                new Audioplayer_1595736542_5cf98ff601_TrackInfoFallbackRunnable(this, item),
                new Audioplayer_1595736542_5cf98ff601_TrackInfoErrorRunnable(this));
    }

    // Resolved audio goes to AudioService
    static void handleResolvedAudio(Audioplayer_1595736542_5cf98ff601 player, AudioItem item, ResolvedAudio audio) {
        // Passes this screen's cache file, so the service resolves the following tracks from the
        // same cache.
        AudioService.play(player, player.cacheFilename(), audio);
    }

    // Clears the track info
    static void clearTrackInfo(Audioplayer_1595736542_5cf98ff601 player) {
        // All six fields become empty and showingTrackInfo false, so a later refreshViews clears
        // the title.
        player.trackInfoTitle = player.trackInfoArtist = player.trackInfoAlbum = "";
        player.trackInfoYear = player.trackInfoComment = player.trackInfoDescription = "";
        player.showingTrackInfo = false;
    }

    // Applies the track info to dialog 2
    static void applyTrackInfo(Audioplayer_1595736542_5cf98ff601 player) {
        // The title comes first, then artist, album, year, comment and description as lines, with
        // empty ones dropped.
        player.setTrackDetails(player.trackInfoTitle, player.trackInfoArtist, player.trackInfoAlbum,
                player.trackInfoYear, player.trackInfoComment, player.trackInfoDescription);
    }

    // Refreshes the screen's title
    static void refreshViews(Audioplayer_1595736542_5cf98ff601 player) {
        // Shows the title from the last applyTrackInfo call, so that call should come first.
        player.showTrackTitle(player.showingTrackInfo);
    }
}
