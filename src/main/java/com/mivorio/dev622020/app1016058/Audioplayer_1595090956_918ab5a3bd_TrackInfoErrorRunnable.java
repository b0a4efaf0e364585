/*
 * Runnable that closes the player's progress dialog with id 3 and then shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audioplayer_1595090956_918ab5a3bd_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1595090956_918ab5a3bd player;

    Audioplayer_1595090956_918ab5a3bd_TrackInfoErrorRunnable(Audioplayer_1595090956_918ab5a3bd frontend) {
        this.player = frontend;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
