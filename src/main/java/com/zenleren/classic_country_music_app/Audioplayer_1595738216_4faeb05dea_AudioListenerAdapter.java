/*
 * Carries one item through a resolve request. Success hands the player and item to the player's
 * static onResolved, which starts playback through AudioService. An error can at most set
 * lastError.
 */
package com.zenleren.classic_country_music_app;

final class Audioplayer_1595738216_4faeb05dea_AudioListenerAdapter
  implements AudioResolver.AudioListener
{
  final Audioplayer_1595738216_4faeb05dea outer;
  /**
   * Kept because ResolvedAudio carries only a URL and a path, not the item it came from.
   */
  final AudioItem item;
  
  Audioplayer_1595738216_4faeb05dea_AudioListenerAdapter(Audioplayer_1595738216_4faeb05dea outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onResolved(ResolvedAudio audio)
  {
    Audioplayer_1595738216_4faeb05dea.onResolved(this.outer, this.item, audio);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 are recorded as lastError. Every other code is ignored.
    if ((code == -3) || (code == -1)) {
      this.outer.lastError = message;
    }
  }
}
