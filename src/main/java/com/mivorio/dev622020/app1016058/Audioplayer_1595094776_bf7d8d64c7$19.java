package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audioplayer_1595094776_bf7d8d64c7$19 implements Runnable {
    final Audioplayer_1595094776_bf7d8d64c7 player;
    
    Audioplayer_1595094776_bf7d8d64c7$19(Audioplayer_1595094776_bf7d8d64c7 this$0) {
        player = this$0;
    }
    
    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
