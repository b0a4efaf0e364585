/*
 * Forwards the result of a metadata lookup for one audio item to the player: a result shows its
 * track info, and errors other than codes -1 and -3 are dropped.
 */
package com.mivorio.dev622020.app1016058;

final class ShoutcastResultListener implements MetadataTask.ResultListener
{
	final Audioplayer_1595091038_ee6d2cb0b6 player;
	final AudioItem item;

	ShoutcastResultListener(Audioplayer_1595091038_ee6d2cb0b6 player,
			AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info)
	{
		player.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String status, int id)
	{
		// Only these error codes keep the status text.
		if (id == -3
				|| id == -1)
		{
			player.lastBadHtml = status;
		}
	}
}
