/*
 * Connects the shared player screen to Audioplayer_1595671761_1eb15c4b5f_PlaylistManager, whose
 * static methods keep the current playlist. A tap resolves the track through a listener adapter
 * that is handed this screen and the item; handleResolvedAudio then passes the audio to
 * AudioService. A long press opens dialog 3 while TrackInfo.read is given the cached path and
 * three callbacks. The package-private track fields and helpers are left for those adapters and
 * callbacks to fill the dialog and title.
 */
package com.zenleren.classic_country_music_app;

import android.content.Intent;

/**
 * Player screen of version 1595671761_1eb15c4b5f.
 */
public class Audioplayer_1595671761_1eb15c4b5f extends AudioplayerActivity {
    // Set by the listener when a track could not be resolved
    String failedAudioId;

    // What the track info dialog shows
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackYear = "";
    String trackComment = "";
    String trackPath = "";
    /**
     * refreshViews shows the title only while this is true.
     */
    boolean trackInfoLoaded;

    @Override
    String managerPrefix() {
        return Audioplayer_1595671761_1eb15c4b5f_PlaylistManager.getPrefix();
    }

    @Override
    Class<?> managerClass() {
        return Audioplayer_1595671761_1eb15c4b5f_PlaylistManager.class;
    }

    @Override
    Intent loadIntent() {
        return Audioplayer_1595671761_1eb15c4b5f_PlaylistManager.loadIntent(this, playlistFilename());
    }

    @Override
    PlaylistStatus playlistStatus() {
        return Audioplayer_1595671761_1eb15c4b5f_PlaylistManager.getStatus(this);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1595671761_1eb15c4b5f_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1595671761_1eb15c4b5f_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void play(AudioItem item) {
        // A new adapter per tap carries the tapped item, so its answer refers to that track even
        // if another tap follows.
        resolver.resolve(item, new Audioplayer_1595671761_1eb15c4b5f_AudioListenerAdapter(this, item));
    }

    @Override
    void showTrackInfo(AudioItem item) {
        showDialog(3);
        // getCachedPath gives null for a track that is not cached yet, and TrackInfo.read then
        // receives null as the path.
        TrackInfo.read(resolver.getCachedPath(item),
                new Audioplayer_1595671761_1eb15c4b5f_TrackInfoLoadedCallback(this, item),
                new Audioplayer_1595671761_1eb15c4b5f_TrackInfoFallbackRunnable(this, item),
                new Audioplayer_1595671761_1eb15c4b5f_TrackInfoErrorRunnable(this));
    }

    void handleResolvedAudio(AudioItem item, ResolvedAudio audio) {
        // The screen's own cache file goes along, so the service resolves the following tracks
        // from the same cache.
        AudioService.play(this, cacheFilename(), audio);
    }

    void clearPreviousTrack() {
        // Empties every field and marks the info as not loaded, so a following refreshViews clears
        // the title.
        trackTitle = trackArtist = trackAlbum = trackYear = trackComment = trackPath = "";
        trackInfoLoaded = false;
    }

    void applyTrackDetails() {
        // Sets dialog 2's title, then its lines in this order: artist, album, year, comment, path;
        // empty fields are left out.
        setTrackDetails(trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackPath);
    }

    void refreshViews() {
        // Shows the title from the last applyTrackDetails call, so that call should come first.
        showTrackTitle(trackInfoLoaded);
    }
}
