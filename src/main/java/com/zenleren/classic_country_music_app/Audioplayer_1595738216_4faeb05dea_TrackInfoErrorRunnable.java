/*
 * Failure path of showTrackInfo: dismisses dialog 3 and shows a long toast, leaving the info
 * fields, showingTrackInfo and dialog 2 as they were.
 */
package com.zenleren.classic_country_music_app;

import android.widget.Toast;

final class Audioplayer_1595738216_4faeb05dea_TrackInfoErrorRunnable
  implements Runnable
{
  final Audioplayer_1595738216_4faeb05dea outer;
  
  Audioplayer_1595738216_4faeb05dea_TrackInfoErrorRunnable(Audioplayer_1595738216_4faeb05dea outer)
  {
    this.outer = outer;
  }
  
  public final void run()
  {
    this.outer.removeDialog(3);
    
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
