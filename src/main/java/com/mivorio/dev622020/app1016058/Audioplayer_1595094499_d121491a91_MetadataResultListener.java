package com.mivorio.dev622020.app1016058;

/**
 * Listener for a metadata request about item. The result goes to showTrackInfo together with the
 * item and info it was created with.
 */
final 
      class Audioplayer_1595094499_d121491a91_MetadataResultListener implements MetadataTask.ResultListener {

        Audioplayer_1595094499_d121491a91_MetadataResultListener(Audioplayer_1595094499_d121491a91
		self, AudioItem item) {
          this.self = self;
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
