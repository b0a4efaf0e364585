/*
 * Runs when track info can't be loaded for the owning player. It clears that player's progress
 * dialog and shows a long toast saying the track info is unavailable.
 */
package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audioplayer_1595094896_8af9e82940_TrackInfoErrorRunnable
    implements Runnable
{

    Audioplayer_1595094896_8af9e82940_TrackInfoErrorRunnable(Audioplayer_1595094896_8af9e82940 audioplayer)
    {
        owner = audioplayer;
    }

    @Override
	public final void run()
    {
        // Dialog 3 is removed before the toast appears.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1595094896_8af9e82940 owner;
}
