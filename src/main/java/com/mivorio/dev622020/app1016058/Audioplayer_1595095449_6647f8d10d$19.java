package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audioplayer_1595095449_6647f8d10d$19 implements Runnable {

	final /* synthetic */ Audioplayer_1595095449_6647f8d10d this$0;

	Audioplayer_1595095449_6647f8d10d$19(Audioplayer_1595095449_6647f8d10d player) {
		this$0 = player;
	}
	@Override
	public void run() {
		this$0.removeDialog(3);

		// Dismisses dialog 3 and shows a long toast, since duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
