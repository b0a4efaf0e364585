/*
 * Runnable that closes dialog 3 on the player and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audioplayer_1595093605_f949e2617a_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1595093605_f949e2617a player;

    Audioplayer_1595093605_f949e2617a_TrackInfoErrorRunnable(Audioplayer_1595093605_f949e2617a audioplayer_1595093605_f949e2617a) {
        // The player is also the Context that the toast is built from.
        player = audioplayer_1595093605_f949e2617a;
    }

    @Override
    public void run() {
        player.removeDialog(3);
        // Dialog 3 is dismissed first so the message is not
        // hidden behind it.
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
