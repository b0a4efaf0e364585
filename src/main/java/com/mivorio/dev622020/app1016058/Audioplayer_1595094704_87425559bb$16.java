package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595094704_87425559bb$16 implements MetadataTask.ResultListener {
	final Audioplayer_1595094704_87425559bb this$0;
	final AudioItem val$audioItem;
	Audioplayer_1595094704_87425559bb$16(Audioplayer_1595094704_87425559bb audioplayer_1595094704_87425559bb, AudioItem audioitem)
	{
		this$0 = audioplayer_1595094704_87425559bb;
		val$audioItem = audioitem;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastinfo)
	{
		// Hands the Shoutcast info, together with the item this listener was made for, to the
		// outer player.
		this$0.showTrackInfo(val$audioItem, shoutcastinfo);
	}

	/**
	 * Other error types leave metadataError unchanged, so an earlier message is kept.
	 */
	@Override
	public final void onError(String errorMessage, int errorType)
	{
		// only the error types -3 and -1 keep their message
		if (errorType == -3 || errorType == -1)
			this$0.metadataError = errorMessage;
	}
}
