package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audio575357$19 implements Runnable
{
	final Audio575357 this$0;

	Audio575357$19(final Audio575357 Audio575357) {
		this.this$0 = Audio575357;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG).
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
