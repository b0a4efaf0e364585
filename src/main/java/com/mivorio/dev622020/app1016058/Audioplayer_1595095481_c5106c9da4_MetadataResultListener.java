/*
 * Receives a MetadataTask outcome for the one item given at construction. A ShoutcastInfo result
 * goes straight to the player's showTrackInfo together with that item, while an error can only
 * update the player's lastBadHtml field.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095481_c5106c9da4_MetadataResultListener implements MetadataTask.ResultListener
{

	final Audioplayer_1595095481_c5106c9da4 outer;
	final AudioItem item;
	
	Audioplayer_1595095481_c5106c9da4_MetadataResultListener(Audioplayer_1595095481_c5106c9da4 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcast)
	{
		outer.showTrackInfo(item, shoutcast);
	}

	/**
	 * Only error codes -3 and -1 keep bad_metadata in lastBadHtml; other codes are ignored.
	 */
	@Override
	public final void onError(String bad_metadata, int error)
	{
		if(error == -3 || error == -1) {
			outer.lastBadHtml = bad_metadata;
		}
	}

}
