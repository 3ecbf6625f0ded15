/*
 * Routes the resolver results for one audio item to the player: resolved audio goes to
 * handleResolvedAudio with the item, and an error stores the failed id only for codes -3 and -1
 * and ignores any other code.
 */
package com.zenleren.classic_country_music_app;

final class Audioplayer_1595671761_1eb15c4b5f_AudioListenerAdapter implements AudioResolver.AudioListener
{
	final Audioplayer_1595671761_1eb15c4b5f outer;
	final AudioItem item;

	Audioplayer_1595671761_1eb15c4b5f_AudioListenerAdapter(final Audioplayer_1595671761_1eb15c4b5f outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResolved(ResolvedAudio audio)
	{
		outer.handleResolvedAudio(item, audio);
	}

	@Override
	public final void onError( String id, int code)
	{
		if (code == -3
				|| code == -1)
		{
			outer.failedAudioId = id;
		}
	}
}
