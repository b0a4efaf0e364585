/*
 * Runnable that closes the player's dialog 3 and then shows a long toast saying track info could
 * not be obtained, using the player as the toast's context.
 */
package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audioplayer_1595094961_448811f552_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1595094961_448811f552 player;

    Audioplayer_1595094961_448811f552_TrackInfoErrorRunnable(Audioplayer_1595094961_448811f552 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
