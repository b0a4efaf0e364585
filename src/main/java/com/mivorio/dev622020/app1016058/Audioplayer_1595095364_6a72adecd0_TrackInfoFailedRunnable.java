/*
 * Handles failure of a track info request on the player by removing dialog 3 and showing a long
 * toast saying the info could not be obtained.
 */
package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

class Audioplayer_1595095364_6a72adecd0_TrackInfoFailedRunnable implements Runnable {
    private final Audioplayer_1595095364_6a72adecd0 player;

    Audioplayer_1595095364_6a72adecd0_TrackInfoFailedRunnable(Audioplayer_1595095364_6a72adecd0 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
