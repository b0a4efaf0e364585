/*
 * Passes a metadata result for one audio item, together with its owner, to the owner class's
 * static handleMetadata; on error, the message is kept in owner.lastError for only two codes.
 */
package com.mivorio.dev622020.app1016058;

/**
 * Receives the result of a metadata request for an audio item.
 */
final class Audioplayer_1595095270_e808754fc8_MetadataListener
	implements MetadataTask.ResultListener {
	
	
	final Audioplayer_1595095270_e808754fc8 owner;
	final AudioItem item;
	
	Audioplayer_1595095270_e808754fc8_MetadataListener (
			final Audioplayer_1595095270_e808754fc8 owner,
			final AudioItem item) {
		
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		Audioplayer_1595095270_e808754fc8.handleMetadata (owner, item, info);
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Only codes -3 and -1 are recorded; any other error leaves lastError unchanged.
		if (errorCode == -3 ||
			errorCode == -1) {
			owner.lastError = errorMessage;
		}
	}
}
