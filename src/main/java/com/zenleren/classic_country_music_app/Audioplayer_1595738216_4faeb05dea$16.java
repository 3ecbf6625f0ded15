package com.zenleren.classic_country_music_app;

final class Audioplayer_1595738216_4faeb05dea$16
  implements AudioResolver.AudioListener
{
  final Audioplayer_1595738216_4faeb05dea outer;
  final AudioItem item;
  
  Audioplayer_1595738216_4faeb05dea$16(Audioplayer_1595738216_4faeb05dea outer, AudioItem paramAudioItem)
  {
    this.outer = outer;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onResolved(ResolvedAudio paramResolvedAudio)
  {
    Audioplayer_1595738216_4faeb05dea.onResolved(this.outer, this.item, paramResolvedAudio);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 are recorded as lastError. Every other code is ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.outer.lastError = paramString;
    }
  }
}
