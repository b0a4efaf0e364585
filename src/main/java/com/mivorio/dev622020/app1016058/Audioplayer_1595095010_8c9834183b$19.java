package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audioplayer_1595095010_8c9834183b$19 implements Runnable {

    final Audioplayer_1595095010_8c9834183b this$0;

    Audioplayer_1595095010_8c9834183b$19(Audioplayer_1595095010_8c9834183b audioplayer_1595095010_8c9834183b) {
        this.this$0 = audioplayer_1595095010_8c9834183b;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. The pending dialog is removed first so it does not stay
        // open behind the message.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

}
