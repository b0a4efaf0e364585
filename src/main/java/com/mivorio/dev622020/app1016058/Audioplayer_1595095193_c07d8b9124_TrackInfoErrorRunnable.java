/*
 * Removes dialog 3 and then shows a long toast with the unable_to_get_track_info message, with the
 * player as the Context. The player's track info fields are left untouched.
 */
package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audioplayer_1595095193_c07d8b9124_TrackInfoErrorRunnable implements
        Runnable {
    final Audioplayer_1595095193_c07d8b9124 player;

    Audioplayer_1595095193_c07d8b9124_TrackInfoErrorRunnable(
            final Audioplayer_1595095193_c07d8b9124 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
