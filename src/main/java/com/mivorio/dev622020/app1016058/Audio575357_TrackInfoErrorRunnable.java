/*
 * Runnable that ends the activity's track-info lookup with a failure: it discards the waiting
 * dialog and tells the user that no track info could be fetched.
 */
package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audio575357_TrackInfoErrorRunnable implements Runnable
{
	final Audio575357 activity;

	Audio575357_TrackInfoErrorRunnable(final Audio575357 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast.
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
