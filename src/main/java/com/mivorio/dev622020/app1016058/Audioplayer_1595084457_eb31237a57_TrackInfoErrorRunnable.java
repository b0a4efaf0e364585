/*
 * Keeps the outer activity, which both owns dialog 3 and serves as the context for the long error
 * toast shown when the runnable runs.
 */
package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audioplayer_1595084457_eb31237a57_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1595084457_eb31237a57 outer;

    Audioplayer_1595084457_eb31237a57_TrackInfoErrorRunnable(Audioplayer_1595084457_eb31237a57 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // removeDialog discards the dialog instead of only hiding it, so the next showDialog(3)
        // builds it again.
        this.outer.removeDialog(3);
        // Closes dialog 3 and reports the failure.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
