/*
 * Closes the activity's dialog 3 and shows a long toast that the track info could not be got,
 * without touching any track info field or opening dialog 2.
 */
package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audioplayer_1595095103_428bea2214_TrackInfoErrorRunnable
    implements Runnable
{
    final Audioplayer_1595095103_428bea2214 activity;

    Audioplayer_1595095103_428bea2214_TrackInfoErrorRunnable(Audioplayer_1595095103_428bea2214 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
