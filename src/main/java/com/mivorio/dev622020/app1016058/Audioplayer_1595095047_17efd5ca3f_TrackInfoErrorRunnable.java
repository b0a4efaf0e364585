/*
 * Removes dialog 3 before showing a long toast with the unable_to_get_track_info message, with the
 * outer player serving as the toast's Context.
 */
package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audioplayer_1595095047_17efd5ca3f_TrackInfoErrorRunnable
  implements Runnable
{
  final Audioplayer_1595095047_17efd5ca3f outer;
  
  Audioplayer_1595095047_17efd5ca3f_TrackInfoErrorRunnable(Audioplayer_1595095047_17efd5ca3f paramaudioPlayer_Activity) { outer = paramaudioPlayer_Activity; }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
