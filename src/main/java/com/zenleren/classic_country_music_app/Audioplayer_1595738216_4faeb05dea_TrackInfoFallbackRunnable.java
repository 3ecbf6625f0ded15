/*
 * Path taken by showTrackInfo when no cached file exists. It rebuilds the info fields from the
 * item alone, pushes them through applyTrackDetails and showTrackDetails, and opens dialog 2.
 */
package com.zenleren.classic_country_music_app;

final class Audioplayer_1595738216_4faeb05dea_TrackInfoFallbackRunnable
  implements Runnable
{
  final Audioplayer_1595738216_4faeb05dea outer;
  final AudioItem item;
  
  Audioplayer_1595738216_4faeb05dea_TrackInfoFallbackRunnable(Audioplayer_1595738216_4faeb05dea outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  public final void run()
  {
    this.outer.removeDialog(3);
    
    // clearTrackState also sets showingTrackInfo to false; it becomes true again only after the
    // fields are applied.
    Audioplayer_1595738216_4faeb05dea.clearTrackState(this.outer);
    
    this.outer.infoTitle = this.item.title;
    // This path has no track info, so only the item's title and description are shown.
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoDescription = this.item.description;
    
    Audioplayer_1595738216_4faeb05dea.applyTrackDetails(this.outer);
    
    this.outer.showingTrackInfo = true;
    Audioplayer_1595738216_4faeb05dea.showTrackDetails(this.outer);
    this.outer.showDialog(2);
  }
}
