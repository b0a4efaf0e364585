package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final class Audioplayer_1595095420_c3d9ae37f3$19 implements Runnable {
    final Audioplayer_1595095420_c3d9ae37f3 this$0;
    
    Audioplayer_1595095420_c3d9ae37f3$19(Audioplayer_1595095420_c3d9ae37f3 this$0) {
        this.this$0 = this$0;
    }
    
            @Override
            public final void run()
            {
                // Removes dialog 3 and shows a long toast when track info cannot be fetched.
                this$0.removeDialog( 3);
                Toast.makeText( this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }

}
