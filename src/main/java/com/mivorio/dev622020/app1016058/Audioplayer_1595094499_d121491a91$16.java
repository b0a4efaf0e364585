package com.mivorio.dev622020.app1016058;

/**
 * Listener for a metadata request about item. The result goes to access$3300 together with the
 * item and info it was created with.
 */
final 
      class Audioplayer_1595094499_d121491a91$16 implements MetadataTask.ResultListener {

        Audioplayer_1595094499_d121491a91$16(Audioplayer_1595094499_d121491a91
		rcel, AudioItem item) {
          this.self = rcel;
          this.item = item;
        }

        final Audioplayer_1595094499_d121491a91 self;
		final AudioItem item;

		@Override
        public final void onResult(ShoutcastInfo info) {
          self.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String message, int responseCode) {
          // Keep the message only for these two status codes
          if (responseCode == -3 || responseCode == -1) {
            self.statusMessage = message;
          }
        }
        }
