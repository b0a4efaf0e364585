/*
 * Runs when track info cannot be fetched: it closes the owner's dialog 3 and shows a long toast
 * with unable_to_get_track_info, using the owner as the Context.
 */
package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audioplayer_1595095541_d63278a6d9_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1595095541_d63278a6d9 owner;

    Audioplayer_1595095541_d63278a6d9_TrackInfoErrorRunnable(Audioplayer_1595095541_d63278a6d9 audioplayer) {
        owner = audioplayer;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(owner, com.mivorio.dev622020.app1016058.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
