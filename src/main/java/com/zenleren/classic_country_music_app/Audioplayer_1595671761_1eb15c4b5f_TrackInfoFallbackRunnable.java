/*
 * Fills in track info for an item when no metadata is available. It clears the previous track,
 * takes the title and path from the item and leaves artist, album, year and comment empty. It then
 * applies these details, marks the info as loaded, refreshes the views and shows the track info
 * dialog.
 */
package com.zenleren.classic_country_music_app;

final class Audioplayer_1595671761_1eb15c4b5f_TrackInfoFallbackRunnable implements Runnable
{
	final Audioplayer_1595671761_1eb15c4b5f outer;
	final AudioItem item;

	Audioplayer_1595671761_1eb15c4b5f_TrackInfoFallbackRunnable(final Audioplayer_1595671761_1eb15c4b5f outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is the loading dialog, dialog 2 the track info dialog.
		outer.removeDialog(3);
		outer.clearPreviousTrack();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackComment = "";
		outer.trackPath = item.path;

		outer.applyTrackDetails();

		outer.trackInfoLoaded = true;
		outer.refreshViews();
		outer.showDialog(2);
	}
}
