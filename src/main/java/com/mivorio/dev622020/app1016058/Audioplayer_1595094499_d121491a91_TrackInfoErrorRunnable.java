/*
 * When run, dismisses dialog 3 and shows a long Toast with the unable_to_get_track_info string,
 * using the player activity as the Context.
 */
package com.mivorio.dev622020.app1016058;

import android.widget.Toast;

final 
      class Audioplayer_1595094499_d121491a91_TrackInfoErrorRunnable implements Runnable {

        Audioplayer_1595094499_d121491a91_TrackInfoErrorRunnable(Audioplayer_1595094499_d121491a91 self) {
          this.self = self;
        }

        final Audioplayer_1595094499_d121491a91 self;

        @Override
        public final void run() {
          self.removeDialog(3);
          Toast.makeText(self, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
        }
