/*
 * Removes the activity's dialog with id 3 and shows the string resource unable_to_get_track_info
 * as a long toast.
 */
package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audioplayer_1595095240_d040b3e43f_TrackInfoErrorRunnable implements Runnable {

	final Audioplayer_1595095240_d040b3e43f outer;

	Audioplayer_1595095240_d040b3e43f_TrackInfoErrorRunnable(final Audioplayer_1595095240_d040b3e43f outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// removeDialog also drops the kept dialog instance, so a later showDialog(3) builds it
		// anew.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
