/*
 * Closes dialog 3 on the given player activity and shows a long toast saying the track info could
 * not be obtained.
 */
package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audioplayer_1595094808_9bf3c6c0e9_TrackInfoErrorRunnable
  implements Runnable
{
  private final Audioplayer_1595094808_9bf3c6c0e9 activity;

  Audioplayer_1595094808_9bf3c6c0e9_TrackInfoErrorRunnable(Audioplayer_1595094808_9bf3c6c0e9 audioPlayer)
  {
    this.activity = audioPlayer;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
