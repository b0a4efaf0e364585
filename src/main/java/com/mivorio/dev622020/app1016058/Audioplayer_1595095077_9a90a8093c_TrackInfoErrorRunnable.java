/*
 * Posted when the track-info lookup has no item to work on. It removes the getting-info dialog (id
 * 3) from the player and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

	final class Audioplayer_1595095077_9a90a8093c_TrackInfoErrorRunnable implements Runnable {
		final Audioplayer_1595095077_9a90a8093c player;

		Audioplayer_1595095077_9a90a8093c_TrackInfoErrorRunnable(Audioplayer_1595095077_9a90a8093c player) {
			super();
			this.player = player;
		}

		@Override
		public final void run() {
			player.removeDialog(3);
			// The message replaces the info dialog, which is
			// not shown.
			Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
