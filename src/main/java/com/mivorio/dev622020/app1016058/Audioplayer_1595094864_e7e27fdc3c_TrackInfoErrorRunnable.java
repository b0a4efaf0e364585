/*
 * Runs when track info can't be fetched. It takes the progress dialog off the owning player and
 * shows a long toast saying the track info is unavailable.
 */
package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audioplayer_1595094864_e7e27fdc3c_TrackInfoErrorRunnable
    implements Runnable {

  final Audioplayer_1595094864_e7e27fdc3c audioplayer;

  Audioplayer_1595094864_e7e27fdc3c_TrackInfoErrorRunnable(
      final Audioplayer_1595094864_e7e27fdc3c audioplayer) {
    this.audioplayer = audioplayer;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed before the failure toast appears.
    audioplayer.removeDialog(3);

    Toast
        .makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        .show();
  }
}
