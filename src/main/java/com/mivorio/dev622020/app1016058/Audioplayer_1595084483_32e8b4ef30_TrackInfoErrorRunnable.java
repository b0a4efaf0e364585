/*
 * Ends a track-info request on the player screen with no result: it closes the progress dialog,
 * then shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audioplayer_1595084483_32e8b4ef30_TrackInfoErrorRunnable
  implements Runnable
{
  final Audioplayer_1595084483_32e8b4ef30 player;

  Audioplayer_1595084483_32e8b4ef30_TrackInfoErrorRunnable(Audioplayer_1595084483_32e8b4ef30 player)
  {
    this.player = player;
  }

  @Override
  public final void run()
  {
    player.removeDialog(3);
    // Duration 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
