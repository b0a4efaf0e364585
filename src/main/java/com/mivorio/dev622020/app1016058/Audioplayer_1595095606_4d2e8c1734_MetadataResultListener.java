/*
 * Relays a MetadataTask outcome for one AudioItem: results go to showTrackInfo with the item, and
 * errors coded -3 or -1 keep their string in lastBad7Html.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095606_4d2e8c1734_MetadataResultListener implements MetadataTask.ResultListener
{
	final Audioplayer_1595095606_4d2e8c1734 player;
	final AudioItem item;

	// Synthetic constructor
	Audioplayer_1595095606_4d2e8c1734_MetadataResultListener(Audioplayer_1595095606_4d2e8c1734 activity, AudioItem audioitem)
	{
		player = activity;
		item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastinfo)
	{
		player.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		if (i == -3 || i == -1)
		{
			player.lastBad7Html = s;
			return;
		} else
		{
			// Any other code, such as -2, returns without storing.
			return;
		}
	}
}
