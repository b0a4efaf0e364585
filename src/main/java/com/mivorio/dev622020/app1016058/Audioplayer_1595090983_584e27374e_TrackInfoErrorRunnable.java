/*
 * When run, removes the activity's dialog 3 and then shows a long toast with the
 * unable-to-get-track-info message; the runnable holds only the activity it acts on.
 */
package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audioplayer_1595090983_584e27374e_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1595090983_584e27374e activity;

    Audioplayer_1595090983_584e27374e_TrackInfoErrorRunnable(Audioplayer_1595090983_584e27374e audioplayer_1595090983_584e27374e) {
        activity = audioplayer_1595090983_584e27374e;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
