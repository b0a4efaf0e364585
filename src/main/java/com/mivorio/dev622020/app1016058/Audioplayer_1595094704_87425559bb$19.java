package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audioplayer_1595094704_87425559bb$19 implements Runnable {
	final Audioplayer_1595094704_87425559bb this$0;
	Audioplayer_1595094704_87425559bb$19(Audioplayer_1595094704_87425559bb audioplayer_1595094704_87425559bb)
	{
		this$0 = audioplayer_1595094704_87425559bb;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Dismisses dialog 3 first; 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
