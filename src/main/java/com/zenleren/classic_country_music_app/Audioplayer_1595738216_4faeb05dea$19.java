package com.zenleren.classic_country_music_app;

import android.widget.Toast;

final class Audioplayer_1595738216_4faeb05dea$19
  implements Runnable
{
  final Audioplayer_1595738216_4faeb05dea outer;
  
  Audioplayer_1595738216_4faeb05dea$19(Audioplayer_1595738216_4faeb05dea outer)
  {
    this.outer = outer;
  }
  
  public final void run()
  {
    this.outer.removeDialog(3);
    
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
