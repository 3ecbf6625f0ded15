/*
 * Runs on the player when track info cannot be fetched: it dismisses the loading dialog and shows
 * a long toast, changing no other state.
 */
package com.zenleren.classic_country_music_app;

import android.widget.Toast;

final class Audioplayer_1595671761_1eb15c4b5f_TrackInfoErrorRunnable implements Runnable
{
	final Audioplayer_1595671761_1eb15c4b5f outer;

	Audioplayer_1595671761_1eb15c4b5f_TrackInfoErrorRunnable(final Audioplayer_1595671761_1eb15c4b5f outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is the loading dialog.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
