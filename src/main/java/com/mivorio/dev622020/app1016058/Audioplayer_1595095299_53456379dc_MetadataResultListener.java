/*
 * Relays a metadata task's outcome for one audio item to the player activity. A result goes to
 * showTrackInfo together with the bound item, and an error with code -3 or -1 stores its raw text
 * in lastBadHtml.
 */
package com.mivorio.dev622020.app1016058;

 final class Audioplayer_1595095299_53456379dc_MetadataResultListener implements MetadataTask.ResultListener {
 	final Audioplayer_1595095299_53456379dc activity;
 
 	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		this.activity.showTrackInfo(item, shoutcastInfo);
			
	}
	
	@Override
	public final void onError(String unparseableResult, int resultCode) {
		// Only results -3 and -1 keep the raw text in lastBadHtml; other error codes are ignored.
		if (resultCode == -3
 				|| resultCode == -1) {
 			this.activity.lastBadHtml = unparseableResult;
 		}
	}
	 
	 /**
	  * Set once in the constructor and passed with every result.
	  */
	 final AudioItem item;

    Audioplayer_1595095299_53456379dc_MetadataResultListener(Audioplayer_1595095299_53456379dc activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }
}
