package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audioplayer_1595095103_428bea2214$19
    implements Runnable
{
    final Audioplayer_1595095103_428bea2214 this$0;

    Audioplayer_1595095103_428bea2214$19(Audioplayer_1595095103_428bea2214 activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
