/*
 * Bridges one resolve request back to its Audioplayer_1595736542_5cf98ff601 owner. A successful
 * result is handed, together with the item it was made for, to that class's static
 * handleResolvedAudio. An error can at most record its message on the owner.
 */
package com.zenleren.classic_country_music_app;

/**
 * Listener that passes the audio resolved for one item back to its owning player.
 */
final class Audioplayer_1595736542_5cf98ff601_AudioListenerAdapter
    implements AudioResolver.AudioListener
{

    /**
     * This is the item the resolve was started for; it is kept because the resolved audio alone
     * does not say which item it belongs to.
     */
    final AudioItem item;


    final Audioplayer_1595736542_5cf98ff601 owner;

    Audioplayer_1595736542_5cf98ff601_AudioListenerAdapter(Audioplayer_1595736542_5cf98ff601 audioPlayer, AudioItem audioItem)
    {
        owner = audioPlayer;
        item = audioItem;
    }

    @Override
    public final void onResolved(ResolvedAudio resolved)
    {
        Audioplayer_1595736542_5cf98ff601.handleResolvedAudio(owner, item, resolved);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 record the message. Any other code leaves lastErrorMessage
        // unchanged.
        if(code == -3 || code == -1)
            owner.lastErrorMessage = message;
    }
}
