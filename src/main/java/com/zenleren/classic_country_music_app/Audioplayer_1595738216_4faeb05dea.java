/*
 * A player screen built on AudioplayerActivity. Its overrides send playlist loading, status and
 * the current playlist to the static members of Audioplayer_1595738216_4faeb05dea_PlaylistManager.
 * play gives each item to the resolver with a listener that calls back into onResolved.
 * showTrackInfo opens dialog 3, then TrackInfo.read posts one of three helpers; each removes
 * dialog 3, and the success and no-cached-file helpers also refill the info fields, apply them and
 * open dialog 2. The static helpers take the player as an argument so those helper classes can
 * reach its state.
 */
package com.zenleren.classic_country_music_app;

import android.content.Intent;

/**
 * Player screen of version 1595738216_4faeb05dea.
 */
public class Audioplayer_1595738216_4faeb05dea extends AudioplayerActivity {
    // Set by the listener when a track could not be resolved
    String lastError;

    // What the track info dialog shows
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoDescription = "";
    /**
     * Becomes true once a helper has filled the info fields for dialog 2; clearTrackState resets
     * it to false.
     */
    boolean showingTrackInfo;

    @Override
    String managerPrefix() {
        return Audioplayer_1595738216_4faeb05dea_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> managerClass() {
        return Audioplayer_1595738216_4faeb05dea_PlaylistManager.class;
    }

    @Override
    Intent loadIntent() {
        return Audioplayer_1595738216_4faeb05dea_PlaylistManager.createLoadIntent(this, playlistFilename());
    }

    @Override
    PlaylistStatus playlistStatus() {
        return Audioplayer_1595738216_4faeb05dea_PlaylistManager.readStatus(this);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1595738216_4faeb05dea_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1595738216_4faeb05dea_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    void play(AudioItem item) {
        resolver.resolve(item, new Audioplayer_1595738216_4faeb05dea_AudioListenerAdapter(this, item));
    }

    @Override
    void showTrackInfo(AudioItem item) {
        showDialog(3);
        // When the cached path is null, TrackInfo.read posts the fallback helper instead of
        // reading any tags.
        TrackInfo.read(resolver.getCachedPath(item),
                new Audioplayer_1595738216_4faeb05dea_TrackInfoLoadedCallback(this, item),
                new Audioplayer_1595738216_4faeb05dea_TrackInfoFallbackRunnable(this, item),
                new Audioplayer_1595738216_4faeb05dea_TrackInfoErrorRunnable(this));
    }

    // Resolved audio goes to AudioService
    static void onResolved(Audioplayer_1595738216_4faeb05dea player, AudioItem item, ResolvedAudio audio) {
        AudioService.play(player, player.cacheFilename(), audio);
    }

    static void clearTrackState(Audioplayer_1595738216_4faeb05dea player) {
        // The chained assignment gives all three fields the same empty string.
        player.infoTitle = player.infoArtist = player.infoAlbum = "";
        player.infoGenre = player.infoComment = player.infoDescription = "";
        player.showingTrackInfo = false;
    }

    // Applies the track info to dialog 2
    static void applyTrackDetails(Audioplayer_1595738216_4faeb05dea player) {
        player.setTrackDetails(player.infoTitle, player.infoArtist, player.infoAlbum,
                player.infoGenre, player.infoComment, player.infoDescription);
    }

    // Refreshes the screen's title
    static void showTrackDetails(Audioplayer_1595738216_4faeb05dea player) {
        player.showTrackTitle(player.showingTrackInfo);
    }
}
