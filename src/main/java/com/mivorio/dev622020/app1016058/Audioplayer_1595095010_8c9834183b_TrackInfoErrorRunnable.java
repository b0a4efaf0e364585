package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audioplayer_1595095010_8c9834183b_TrackInfoErrorRunnable implements Runnable {

    final Audioplayer_1595095010_8c9834183b activity;

    Audioplayer_1595095010_8c9834183b_TrackInfoErrorRunnable(Audioplayer_1595095010_8c9834183b audioplayer_1595095010_8c9834183b) {
        this.activity = audioplayer_1595095010_8c9834183b;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The pending dialog is removed first so it does not stay
        // open behind the message.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
