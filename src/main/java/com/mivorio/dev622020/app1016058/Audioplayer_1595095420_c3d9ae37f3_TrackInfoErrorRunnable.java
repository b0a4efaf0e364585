/*
 * Removes dialog 3 of the activity and shows the string resource unable_to_get_track_info as a
 * long toast.
 */
package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audioplayer_1595095420_c3d9ae37f3_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1595095420_c3d9ae37f3 activity;
    
    Audioplayer_1595095420_c3d9ae37f3_TrackInfoErrorRunnable(Audioplayer_1595095420_c3d9ae37f3 activity) {
        this.activity = activity;
    }
    
            @Override
            public final void run()
            {
                activity.removeDialog( 3);
                // The activity serves as the Context, and the call needs a Looper thread.
                Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }

}
