/*
 * Touches only dialog 3 and a long toast on the owner's context. The owner's track-info fields,
 * showingTrackInfo and dialog 2 stay exactly as they were.
 */
package com.zenleren.classic_country_music_app;

import android.widget.Toast;

/**
 * Runnable that closes dialog 3 and reports that track info could not be fetched.
 */
final class Audioplayer_1595736542_5cf98ff601_TrackInfoErrorRunnable
    implements Runnable
{

    final Audioplayer_1595736542_5cf98ff601 owner;

    Audioplayer_1595736542_5cf98ff601_TrackInfoErrorRunnable(Audioplayer_1595736542_5cf98ff601 audioPlayer)
    {
        owner = audioPlayer;
    }

    @Override
    public final void run()
    {
        // removeDialog also drops the dialog's saved state, so a later showDialog(3) builds it
        // anew.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
