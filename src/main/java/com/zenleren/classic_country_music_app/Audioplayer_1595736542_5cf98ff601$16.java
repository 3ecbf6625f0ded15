package com.zenleren.classic_country_music_app;

/**
 * Listener that passes the audio resolved for one item back to its owning player.
 */
final class Audioplayer_1595736542_5cf98ff601$16
    implements AudioResolver.AudioListener
{

    final AudioItem item;


    final Audioplayer_1595736542_5cf98ff601 owner;

    Audioplayer_1595736542_5cf98ff601$16(Audioplayer_1595736542_5cf98ff601 audioPlayer, AudioItem audioItem)
    {
        owner = audioPlayer;
        item = audioItem;
    }

    @Override
    public final void onResolved(ResolvedAudio resolved)
    {
        Audioplayer_1595736542_5cf98ff601.access$3300(owner, item, resolved);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record the message. Any other code leaves lastErrorMessage
        // unchanged.
        if(i == -3 || i == -1)
            owner.lastErrorMessage = s;
    }
}
