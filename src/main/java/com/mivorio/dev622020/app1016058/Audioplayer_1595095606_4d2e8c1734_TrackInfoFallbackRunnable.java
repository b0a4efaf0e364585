/*
 * Opens dialog 2 with track info from the AudioItem alone, with artist, album, year and shoutcast
 * set to "", after removing dialog 3 and calling the activity's clear methods.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095606_4d2e8c1734_TrackInfoFallbackRunnable implements Runnable
{
	final Audioplayer_1595095606_4d2e8c1734 player;
	final AudioItem item;

	// Synthetic constructor
	Audioplayer_1595095606_4d2e8c1734_TrackInfoFallbackRunnable(Audioplayer_1595095606_4d2e8c1734 activity, AudioItem audioitem)
	{
		player = activity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		player.clearTrackInfoTask();
		player.clearTrackInfoItem();
		player.trackInfoTitle = item.title;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.resetTrackInfoScroll();
		player.showingTrackInfo = true;
		// Last, so dialog 2's callbacks find the fields and flag set.
		player.showDialog(2);
	}
}
