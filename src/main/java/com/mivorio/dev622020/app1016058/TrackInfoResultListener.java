/*
 * Handles a finished track-info lookup by closing dialog 3, filling the player's track fields from
 * the item and the result, and opening dialog 2.
 */
package com.mivorio.dev622020.app1016058;

final class TrackInfoResultListener implements TrackInfoListener
{
	final Audioplayer_1595091038_ee6d2cb0b6 player;
	final AudioItem item;

	TrackInfoResultListener(Audioplayer_1595091038_ee6d2cb0b6 player,
			AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		player.removeDialog(3);

		player.resetTrackInfo();
		player.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (trackInfo != null)
		{
			player.trackInfoArtist = trackInfo.artist;
			player.trackInfoAlbum = trackInfo.album;
			player.trackInfoYear = trackInfo.year;
		}
		else
		{
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.applyTrackInfo();

		player.showingTrackInfo = true;
		// Prepared after the fields are applied, just before the dialog is shown.
		player.prepareTrackInfoDialog();
		player.showDialog(2);
	}
}
