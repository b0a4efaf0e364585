/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched; no track-info fields are touched.
 */
package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audioplayer_1595094776_bf7d8d64c7_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1595094776_bf7d8d64c7 player;
    
    Audioplayer_1595094776_bf7d8d64c7_TrackInfoErrorRunnable(Audioplayer_1595094776_bf7d8d64c7 activity) {
        player = activity;
    }
    
    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
