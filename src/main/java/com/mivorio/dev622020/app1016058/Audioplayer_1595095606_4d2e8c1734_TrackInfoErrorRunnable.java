/*
 * Removes dialog 3 of the activity and shows the string resource unable_to_get_track_info as a
 * long toast.
 */
package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audioplayer_1595095606_4d2e8c1734_TrackInfoErrorRunnable implements Runnable
{
	final Audioplayer_1595095606_4d2e8c1734 player;

	// Synthetic constructor
	Audioplayer_1595095606_4d2e8c1734_TrackInfoErrorRunnable(Audioplayer_1595095606_4d2e8c1734 activity)
	{
		player = activity;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		// Needs a Looper thread, as Toast does.
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
