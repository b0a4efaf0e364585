/*
 * Closes dialog 3 on the activity, then shows a long toast saying the track info could not be
 * fetched. It is meant to be posted, and holds only the activity reference.
 */
package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audioplayer_1595094452_c0ae02660d_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1595094452_c0ae02660d activity;

    Audioplayer_1595094452_c0ae02660d_TrackInfoErrorRunnable(final Audioplayer_1595094452_c0ae02660d activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
