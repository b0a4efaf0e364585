/*
 * Reports a failed track info lookup: run closes dialog 3 on the outer player and shows a long
 * toast, leaving every track info field unchanged.
 */
package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audioplayer_1595094704_87425559bb_TrackInfoErrorRunnable implements Runnable {
	/**
	 * Serves as both the dialog owner and the toast's context.
	 */
	final Audioplayer_1595094704_87425559bb activity;
	Audioplayer_1595094704_87425559bb_TrackInfoErrorRunnable(Audioplayer_1595094704_87425559bb audioplayer_1595094704_87425559bb)
	{
		activity = audioplayer_1595094704_87425559bb;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Dismisses dialog 3 first.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
