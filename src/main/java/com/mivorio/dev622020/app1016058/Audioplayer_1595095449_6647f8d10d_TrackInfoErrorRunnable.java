/*
 * Reports a failed track-info lookup on the player screen. run removes dialog 3 from the player,
 * then shows unable_to_get_track_info as a long toast.
 */
package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audioplayer_1595095449_6647f8d10d_TrackInfoErrorRunnable implements Runnable {

	final /* synthetic */ Audioplayer_1595095449_6647f8d10d activity;

	Audioplayer_1595095449_6647f8d10d_TrackInfoErrorRunnable(Audioplayer_1595095449_6647f8d10d player) {
		activity = player;
	}
	@Override
	public void run() {
		activity.removeDialog(3);

		// Dismisses dialog 3 and shows a long toast.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
