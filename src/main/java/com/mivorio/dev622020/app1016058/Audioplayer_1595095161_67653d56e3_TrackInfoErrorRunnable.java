/*
 * Ends a failed track info request for Audioplayer_1595095161_67653d56e3. It removes dialog 3 and
 * shows a long toast, and leaves every track info field and dialog 2 as they are.
 */
package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audioplayer_1595095161_67653d56e3_TrackInfoErrorRunnable
        implements Runnable {
    final Audioplayer_1595095161_67653d56e3 activity;

    Audioplayer_1595095161_67653d56e3_TrackInfoErrorRunnable(Audioplayer_1595095161_67653d56e3 audioplayer_1595095161_67653d56e3) {
        activity = audioplayer_1595095161_67653d56e3;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the failure is shown.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
