package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

/**
 * Used to handle an error that occurs during an attempt to retrieve
 * track info data.
 */
final class Audioplayer_1595095270_e808754fc8_ToastErrorRunnable implements Runnable {
	
	final Audioplayer_1595095270_e808754fc8 owner;
	
	Audioplayer_1595095270_e808754fc8_ToastErrorRunnable (
			final Audioplayer_1595095270_e808754fc8 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Removes the same dialog the success paths remove, so a failed lookup never leaves it
		// showing.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
