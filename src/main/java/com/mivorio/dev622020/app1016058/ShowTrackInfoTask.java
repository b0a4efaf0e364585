/*
 * Closes dialog 3 and opens dialog 2, showing only the item's own title and description, with the
 * artist, album, year and shoutcast fields blank.
 */
package com.mivorio.dev622020.app1016058;

final class ShowTrackInfoTask implements Runnable
{
	final Audioplayer_1595091038_ee6d2cb0b6 player;
	final AudioItem item;

	ShowTrackInfoTask(Audioplayer_1595091038_ee6d2cb0b6 player,
			AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);

		player.resetTrackInfo();
		player.prepareTrackInfoDialog();
		player.trackInfoTitle = item.title;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.applyTrackInfo();

		player.showingTrackInfo = true;
		player.showDialog(2);
	}
}
