/*
 * Success path of showTrackInfo: TrackInfo.read posts onTrackInfo on the main thread with the tags
 * of the cached file. Title and description come from the item, and artist, album and genre come
 * from the tags; the tags' year is not used. The filled fields reach dialog 2 through
 * applyTrackDetails before showTrackDetails refreshes the title.
 */
package com.zenleren.classic_country_music_app;

final class Audioplayer_1595738216_4faeb05dea_TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Audioplayer_1595738216_4faeb05dea outer;
  final AudioItem item;
  
  Audioplayer_1595738216_4faeb05dea_TrackInfoLoadedCallback(Audioplayer_1595738216_4faeb05dea outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is dismissed before dialog 2 is shown at the end.
    this.outer.removeDialog(3);
    
    Audioplayer_1595738216_4faeb05dea.clearTrackState(this.outer);
    this.outer.infoTitle = this.item.title;
    // With no track info, artist, album and genre are set to empty strings. Title and description
    // always come from the item.
    if (info != null)
    {
      // A tag absent from the file can be null here, because extractMetadata returns null for a
      // missing key.
      this.outer.infoArtist = info.artist;
      this.outer.infoAlbum = info.album;
      this.outer.infoGenre = info.genre;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }
    // The comment is always cleared, whether or not track info arrived.
    this.outer.infoComment = "";
    this.outer.infoDescription = this.item.description;
    
    Audioplayer_1595738216_4faeb05dea.applyTrackDetails(this.outer);
    
    // The flag is set before dialog 2 is shown.
    this.outer.showingTrackInfo = true;
    
    Audioplayer_1595738216_4faeb05dea.showTrackDetails(this.outer);
    this.outer.showDialog(2);
  }
}
