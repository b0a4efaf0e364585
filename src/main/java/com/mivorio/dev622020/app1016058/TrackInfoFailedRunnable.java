/*
 * Reacts to a failed track info request: it dismisses dialog 3 on the outer object and shows a
 * long toast with the failure text.
 */
package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audioplayer_1595084434_96da6dd138 outer;

    TrackInfoFailedRunnable(Audioplayer_1595084434_96da6dd138 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
