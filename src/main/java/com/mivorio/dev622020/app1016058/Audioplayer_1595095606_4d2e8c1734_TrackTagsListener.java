/*
 * Receives a TrackInfo for one AudioItem and fills the activity's track info fields from the item
 * and the tags, then opens dialog 2.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095606_4d2e8c1734_TrackTagsListener implements TrackInfoListener
{
	final Audioplayer_1595095606_4d2e8c1734 player;
	final AudioItem item;

	// Synthetic constructor
	Audioplayer_1595095606_4d2e8c1734_TrackTagsListener(Audioplayer_1595095606_4d2e8c1734 activity, AudioItem audioitem)
	{
		player = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		player.removeDialog(3);
		player.clearTrackInfoTask();
		player.trackInfoTitle = item.title;
		// With a null TrackInfo, artist, album and year become "" and the dialog still opens.
		if (trackinfo != null)
		{
			player.trackInfoArtist = trackinfo.artist;
			player.trackInfoAlbum = trackinfo.album;
			player.trackInfoYear = trackinfo.year;
		} else
		{
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.resetTrackInfoScroll();
		player.showingTrackInfo = true;
		player.clearTrackInfoItem();
		// After every field is set, for dialog 2's callbacks.
		player.showDialog(2);
	}
}
