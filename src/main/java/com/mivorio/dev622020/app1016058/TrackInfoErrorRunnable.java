package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. It must run on the UI
 * thread.
 */
final class TrackInfoErrorRunnable
    implements Runnable
{

    final Audioplayer_1595084545_b767409ce2 owner;

    TrackInfoErrorRunnable(Audioplayer_1595084545_b767409ce2 audioplayer_1595084545_b767409ce2)
    {
        super();
        owner = audioplayer_1595084545_b767409ce2;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
