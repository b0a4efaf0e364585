/*
 * When run, removes dialog 3 and shows a long Toast with the unable_to_get_track_info string,
 * using the audioplayer as the Context.
 */
package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audioplayer_1595094835_aec25c739d_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1595094835_aec25c739d audioplayer;

    Audioplayer_1595094835_aec25c739d_TrackInfoErrorRunnable(Audioplayer_1595094835_aec25c739d audioplayer1) {
        audioplayer = audioplayer1;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
