/*
 * Removes the activity's dialog 3 and shows the string resource unable_to_get_track_info as a long
 * toast.
 */
package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

 final class Audioplayer_1595095299_53456379dc_TrackInfoErrorRunnable implements Runnable {
 	final Audioplayer_1595095299_53456379dc activity;
 
 	@Override
 	public final void run() {
 		 this.activity.removeDialog(3);
 		// Needs a thread with a Looper, since Toast does.
 		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
 	}

    Audioplayer_1595095299_53456379dc_TrackInfoErrorRunnable(Audioplayer_1595095299_53456379dc activity) {
        this.activity = activity;
    }
}
