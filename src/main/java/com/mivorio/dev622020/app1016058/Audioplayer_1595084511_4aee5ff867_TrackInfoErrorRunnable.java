/*
 * Closes the player's track-info progress dialog (id 3) and shows a long toast, from the
 * unable_to_get_track_info string, saying track info could not be fetched.
 */
package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audioplayer_1595084511_4aee5ff867_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1595084511_4aee5ff867 player;


    Audioplayer_1595084511_4aee5ff867_TrackInfoErrorRunnable(final Audioplayer_1595084511_4aee5ff867 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
