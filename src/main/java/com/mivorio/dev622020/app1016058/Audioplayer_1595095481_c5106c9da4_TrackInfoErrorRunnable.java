/*
 * Runnable that tells the user track info could not be fetched. It removes dialog 3 on the given
 * player, then shows unable_to_get_track_info as a long toast.
 */
package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audioplayer_1595095481_c5106c9da4_TrackInfoErrorRunnable implements Runnable
{

	final Audioplayer_1595095481_c5106c9da4 outer;
	
	Audioplayer_1595095481_c5106c9da4_TrackInfoErrorRunnable(Audioplayer_1595095481_c5106c9da4 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
