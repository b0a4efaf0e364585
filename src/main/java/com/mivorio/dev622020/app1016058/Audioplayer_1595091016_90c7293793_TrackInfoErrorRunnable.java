/*
 * Removes the loading dialog and shows a long toast telling the user the track info could not be
 * fetched.
 */
package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audioplayer_1595091016_90c7293793_TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1595091016_90c7293793 player;

	Audioplayer_1595091016_90c7293793_TrackInfoErrorRunnable(Audioplayer_1595091016_90c7293793 player) {
		this.player = player;
	}

	@Override
	public void run() {
		// Dialog 3: loading track info
		player.removeDialog(3);
		// The player itself is the Context for the toast.
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
