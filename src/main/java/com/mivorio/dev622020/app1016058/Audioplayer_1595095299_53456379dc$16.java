package com.mivorio.dev622020.app1016058;

 final class Audioplayer_1595095299_53456379dc$16 implements MetadataTask.ResultListener {
 	final Audioplayer_1595095299_53456379dc this$0;
 
 	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		this.this$0.showTrackInfo(item, shoutcastInfo);
			
	}
	
	@Override
	public final void onError(String unparseableResult, int resultCode) {
		// Only results -3 and -1 keep the raw text in lastBadHtml; other error codes are ignored.
		if (resultCode == -3
 				|| resultCode == -1) {
 			this.this$0.lastBadHtml = unparseableResult;
 		}
	}
	 
	 final AudioItem item;

    Audioplayer_1595095299_53456379dc$16(Audioplayer_1595095299_53456379dc this$02, AudioItem audioItem) {
        this.this$0 = this$02;
        this.item = audioItem;
    }
}
