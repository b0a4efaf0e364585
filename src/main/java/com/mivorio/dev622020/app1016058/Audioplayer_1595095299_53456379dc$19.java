package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

 /**
  * Failure path: it removes dialog 3 and tells the user that track info could not be obtained.
  */
 final class Audioplayer_1595095299_53456379dc$19 implements Runnable {
 	final Audioplayer_1595095299_53456379dc this$0;
 
 	@Override
 	public final void run() {
 		 this.this$0.removeDialog(3);
 		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
 	}

    Audioplayer_1595095299_53456379dc$19(Audioplayer_1595095299_53456379dc this$02) {
        this.this$0 = this$02;
    }
}
