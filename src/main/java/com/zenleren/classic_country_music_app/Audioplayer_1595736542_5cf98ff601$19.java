package com.zenleren.classic_country_music_app;

import android.widget.Toast;

/**
 * Runnable that closes dialog 3 and reports that track info could not be fetched.
 */
final class Audioplayer_1595736542_5cf98ff601$19
    implements Runnable
{

    final Audioplayer_1595736542_5cf98ff601 owner;

    Audioplayer_1595736542_5cf98ff601$19(Audioplayer_1595736542_5cf98ff601 audioPlayer)
    {
        owner = audioPlayer;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
