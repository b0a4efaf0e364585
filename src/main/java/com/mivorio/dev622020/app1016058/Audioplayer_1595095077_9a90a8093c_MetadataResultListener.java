/*
 * Binds one audio item to a metadata task, so that a result goes with the item to the player's
 * showTrackInfo.
 */
package com.mivorio.dev622020.app1016058;

	final class Audioplayer_1595095077_9a90a8093c_MetadataResultListener implements MetadataTask.ResultListener {
		final Audioplayer_1595095077_9a90a8093c player;
		final AudioItem item;

		Audioplayer_1595095077_9a90a8093c_MetadataResultListener(Audioplayer_1595095077_9a90a8093c player, AudioItem item) {
			super();
			this.player = player;
			this.item = item;
		}

		@Override
		public final void onResult(ShoutcastInfo shoutcastInfo) {
			player.showTrackInfo(item, shoutcastInfo);
		}

		@Override
		public final void onError(String errorMessage, int fault) {
			// Only fault codes -3 and -1 store their message in metadataError, and others are
			// dropped.
			if (fault == -3 || fault == -1) {
				player.metadataError = errorMessage;
			}
		}
	}
