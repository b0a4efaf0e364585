/*
 * Removes dialog 3, then shows a long toast with the unable_to_get_track_info message, using the
 * bound activity as its Context. No other state of the activity changes.
 */
package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audioplayer_1595095138_2ee7575e10_TrackInfoErrorRunnable implements Runnable {
    
    final Audioplayer_1595095138_2ee7575e10 activity;
    
    Audioplayer_1595095138_2ee7575e10_TrackInfoErrorRunnable(final Audioplayer_1595095138_2ee7575e10 act) {
        this.activity = act;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
