/*
 * Receives the tags read for one item and shows them. Dialog 3 is removed and the owner's
 * track-info fields are reset. Title and description come from the item; artist, album and year
 * come from the tags. Then applyTrackInfo, refreshViews and showDialog(2) run in that order. The
 * tags' genre is not used here.
 */
package com.zenleren.classic_country_music_app;

/**
 * Fills the owner's track-info fields from the item and the fetched info, then swaps dialog 3 for
 * dialog 2.
 */
final class Audioplayer_1595736542_5cf98ff601_TrackInfoLoadedCallback
    implements TrackInfoCallback
{

    final AudioItem item;


    final Audioplayer_1595736542_5cf98ff601 owner;

    Audioplayer_1595736542_5cf98ff601_TrackInfoLoadedCallback(Audioplayer_1595736542_5cf98ff601 audioPlayer, AudioItem audioItem)
    {
        owner = audioPlayer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        Audioplayer_1595736542_5cf98ff601.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // With no info, artist, album and year become empty strings rather than null or values
        // left over from an earlier track.
        if(info != null)
        {
            // Tag values are copied as given; a tag missing from the file may arrive as null,
            // because MediaMetadataRetriever.extractMetadata returns null for an absent key.
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The comment is always cleared; only the title and description come from the item.
        owner.trackInfoComment = "";
        owner.trackInfoDescription = item.description;
        Audioplayer_1595736542_5cf98ff601.applyTrackInfo(owner);
        owner.showingTrackInfo = true;
        Audioplayer_1595736542_5cf98ff601.refreshViews(owner);
        owner.showDialog(2);
    }
}
