package com.zenleren.classic_country_music_app;

/**
 * Fills the owner's track-info fields from the item and the fetched info, then swaps dialog 3 for
 * dialog 2.
 */
final class Audioplayer_1595736542_5cf98ff601$17
    implements TrackInfoCallback
{

    final AudioItem item;


    final Audioplayer_1595736542_5cf98ff601 owner;

    Audioplayer_1595736542_5cf98ff601$17(Audioplayer_1595736542_5cf98ff601 audioPlayer, AudioItem audioItem)
    {
        owner = audioPlayer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        Audioplayer_1595736542_5cf98ff601.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // With no info, artist, album and year become empty strings rather than null or values
        // left over from an earlier track.
        if(info != null)
        {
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
        Audioplayer_1595736542_5cf98ff601.access$5100(owner);
        owner.showingTrackInfo = true;
        Audioplayer_1595736542_5cf98ff601.access$5500(owner);
        owner.showDialog(2);
    }
}
