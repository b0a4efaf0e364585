/*
 * Removes dialog 3 and then shows a long toast with the unable_to_get_track_info message, using
 * the player as the toast's Context.
 */
package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audioplayer_1595094986_a5e3e24769_TrackInfoErrorRunnable implements Runnable {
  final Audioplayer_1595094986_a5e3e24769 player;

  Audioplayer_1595094986_a5e3e24769_TrackInfoErrorRunnable(Audioplayer_1595094986_a5e3e24769 audioPlayer) {
	  player = audioPlayer;
  }

  @Override
  public final void run() {
	  player.removeDialog(3);
	  Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
