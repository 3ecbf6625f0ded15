/*
 * Handles the no-tags path of the track-info flow. Dialog 3 is removed, the owner's track-info
 * fields are reset and refilled from the item alone, the owner's views are refreshed, and dialog 2
 * opens.
 */
package com.zenleren.classic_country_music_app;

/**
 * Runnable that shows dialog 2 with only the item's title and description and blanks the other
 * fields.
 */
final class Audioplayer_1595736542_5cf98ff601_TrackInfoFallbackRunnable
    implements Runnable
{

    final AudioItem item;


    final Audioplayer_1595736542_5cf98ff601 owner;

    Audioplayer_1595736542_5cf98ff601_TrackInfoFallbackRunnable(Audioplayer_1595736542_5cf98ff601 audioPlayer, AudioItem audioItem)
    {
        owner = audioPlayer;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed first so it never stays open under dialog 2.
        owner.removeDialog(3);
        // Every field is also written below, so the values shown do not depend on what
        // clearTrackInfo resets.
        Audioplayer_1595736542_5cf98ff601.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoComment = "";
        owner.trackInfoDescription = item.description;
        Audioplayer_1595736542_5cf98ff601.applyTrackInfo(owner);
        // The flag is set before refreshViews is called, so that call already finds it true.
        owner.showingTrackInfo = true;
        Audioplayer_1595736542_5cf98ff601.refreshViews(owner);
        owner.showDialog(2);
    }
}
