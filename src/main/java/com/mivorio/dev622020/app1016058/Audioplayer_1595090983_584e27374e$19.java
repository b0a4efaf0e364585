package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audioplayer_1595090983_584e27374e$19 implements Runnable {
    final Audioplayer_1595090983_584e27374e this$0;

    Audioplayer_1595090983_584e27374e$19(Audioplayer_1595090983_584e27374e audioplayer_1595090983_584e27374e) {
        this$0 = audioplayer_1595090983_584e27374e;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
