/*
 * Dismisses dialog 3 and shows a long Toast with the unable_to_get_track_info string, using the
 * outer activity as the Context.
 */
package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audioplayer_1595094937_e4cfd639d2_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1595094937_e4cfd639d2 outer;

    Audioplayer_1595094937_e4cfd639d2_TrackInfoErrorRunnable(final Audioplayer_1595094937_e4cfd639d2 outer) {
        this.outer = outer;
    }

    @Override
   public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
