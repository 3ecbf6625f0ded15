/*
 * Receives fetched track metadata for one item and shows it in the same order as the fallback
 * runnable: it clears the previous track, takes the title and path from the item and artist, album
 * and year from the metadata, then applies the details, marks them loaded, refreshes and shows the
 * track info dialog.
 */
package com.zenleren.classic_country_music_app;

final class Audioplayer_1595671761_1eb15c4b5f_TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audioplayer_1595671761_1eb15c4b5f outer;
	final AudioItem item;

	Audioplayer_1595671761_1eb15c4b5f_TrackInfoLoadedCallback(final Audioplayer_1595671761_1eb15c4b5f outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is the loading dialog, dialog 2 the track info dialog.
		outer.removeDialog(3);
		outer.clearPreviousTrack();
		outer.trackTitle = item.title;
		// A null result is handled like missing metadata: all three fields are set to empty
		// strings, so none keeps a value from the previous track.
		if(trackInfo != null)
		{
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		}
		else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackComment = "";
		outer.trackPath = item.path;

		outer.applyTrackDetails();

		outer.trackInfoLoaded = true;
		outer.refreshViews();
		outer.showDialog(2);
	}
}
