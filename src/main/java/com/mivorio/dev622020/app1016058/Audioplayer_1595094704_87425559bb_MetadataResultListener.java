/*
 * Passes a MetadataTask outcome for one AudioItem to the activity: a result is shown through
 * showTrackInfo together with the item.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595094704_87425559bb_MetadataResultListener implements MetadataTask.ResultListener {
	final Audioplayer_1595094704_87425559bb activity;
	final AudioItem item;
	Audioplayer_1595094704_87425559bb_MetadataResultListener(Audioplayer_1595094704_87425559bb audioplayer_1595094704_87425559bb, AudioItem audioitem)
	{
		activity = audioplayer_1595094704_87425559bb;
		item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastinfo)
	{
		activity.showTrackInfo(item, shoutcastinfo);
	}

	/**
	 * Any other errorType, such as -2 or 0, leaves metadataError untouched, so it can still hold
	 * an earlier message.
	 */
	@Override
	public final void onError(String errorMessage, int errorType)
	{
		// only the error types -3 and -1 keep their message
		if (errorType == -3 || errorType == -1)
			activity.metadataError = errorMessage;
	}
}
