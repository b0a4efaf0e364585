/*
 * Binds an audio item to a metadata task so that its result reaches the player's showTrackInfo
 * together with that item.
 */
package com.mivorio.dev622020.app1016058;

// Receives the Shoutcast metadata for an item.
final class Audioplayer_1595095047_17efd5ca3f_MetadataResultListener implements MetadataTask.ResultListener {

	final Audioplayer_1595095047_17efd5ca3f outer;
	final AudioItem item;
	
	Audioplayer_1595095047_17efd5ca3f_MetadataResultListener(Audioplayer_1595095047_17efd5ca3f audioPlayer, AudioItem audioItem)	{ outer = audioPlayer; item = audioItem; }

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		outer.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String htmlResult, int preloadStatus) {
		// Only codes -3 and -1 are recorded, any other code is ignored, and a later match
		// overwrites lastBadHtml.
		if (preloadStatus == -3 || preloadStatus == -1) {
			// Record the bad html for later
			outer.lastBadHtml = htmlResult;
		}
	}
}
