package com.zenleren.classic_country_music_app;

final class Audioplayer_1595738216_4faeb05dea$18
  implements Runnable
{
  final Audioplayer_1595738216_4faeb05dea outer;
  final AudioItem item;
  
  Audioplayer_1595738216_4faeb05dea$18(Audioplayer_1595738216_4faeb05dea outer, AudioItem paramAudioItem)
  {
    this.outer = outer;
    this.item = paramAudioItem;
  }
  
  public final void run()
  {
    this.outer.removeDialog(3);
    
    Audioplayer_1595738216_4faeb05dea.clearTrackState(this.outer);
    
    this.outer.infoTitle = this.item.title;
    // This path has no track info, so only the item's title and description are shown.
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoDescription = this.item.description;
    
    Audioplayer_1595738216_4faeb05dea.updatePlayback(this.outer);
    
    this.outer.showingTrackInfo = true;
    Audioplayer_1595738216_4faeb05dea.showTrackDetails(this.outer);
    this.outer.showDialog(2);
  }
}
