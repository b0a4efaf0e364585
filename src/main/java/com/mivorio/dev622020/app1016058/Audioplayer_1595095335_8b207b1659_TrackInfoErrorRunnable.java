/*
 * Handles failure of a track info request by closing dialog 3 and showing a long toast.
 */
package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audioplayer_1595095335_8b207b1659_TrackInfoErrorRunnable implements Runnable {
    @Override
    public final void run() {
        activity.removeDialog(3);
        // Removes dialog 3 and shows a toast.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * The activity whose dialog is removed; it is also the toast's context.
     */
    final Audioplayer_1595095335_8b207b1659 activity;

    Audioplayer_1595095335_8b207b1659_TrackInfoErrorRunnable(
            Audioplayer_1595095335_8b207b1659 activity) {
        this.activity = activity;
    }
}
