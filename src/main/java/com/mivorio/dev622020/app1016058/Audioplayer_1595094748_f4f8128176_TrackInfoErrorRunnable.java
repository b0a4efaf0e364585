/*
 * Dismisses dialog 3 and shows a long Toast with the unable_to_get_track_info string, using the
 * player as the Context; it touches no other state.
 */
package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class  Audioplayer_1595094748_f4f8128176_TrackInfoErrorRunnable
		implements Runnable {
	Audioplayer_1595094748_f4f8128176_TrackInfoErrorRunnable(Audioplayer_1595094748_f4f8128176 player) {
		super();
		this.player = player;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		Toast.makeText(player,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audioplayer_1595094748_f4f8128176 player;
}
