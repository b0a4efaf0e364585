/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Audioplayer_1595091038_ee6d2cb0b6 player;

	TrackInfoErrorTask(Audioplayer_1595091038_ee6d2cb0b6 player)
	{
		this.player = player;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
