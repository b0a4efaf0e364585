package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audioplayer_1595095335_8b207b1659$19 implements Runnable {
    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Removes dialog 3 and shows a toast; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1595095335_8b207b1659 this$0;

    Audioplayer_1595095335_8b207b1659$19(
            Audioplayer_1595095335_8b207b1659 activity) {
        this.this$0 = activity;
    }
}
