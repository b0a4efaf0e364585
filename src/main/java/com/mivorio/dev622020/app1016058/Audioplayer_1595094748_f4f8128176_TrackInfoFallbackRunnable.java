/*
 * Shows dialog 2 for an item with only its title and description. After removing dialog 3 and
 * cleaning up, it sets artist, album, year and shoutcast to empty strings and sets
 * showingTrackInfo to true.
 */
package com.mivorio.dev622020.app1016058;

final class  Audioplayer_1595094748_f4f8128176_TrackInfoFallbackRunnable
		implements Runnable {
	Audioplayer_1595094748_f4f8128176_TrackInfoFallbackRunnable(Audioplayer_1595094748_f4f8128176 player, AudioItem audioitem) {
		super();
		this.player = player;
		item = audioitem;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		player.cleanupTrackInfoDialog();
		// Here updateTrackInfo runs before the fields are written, whereas the tags listener calls
		// it after them.
		player.updateTrackInfo();
		player.trackInfoTitle = item.title;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.measureTrackInfoDialogItems();
		player.showingTrackInfo = true;
		player.showDialog(2);
	}

	private final Audioplayer_1595094748_f4f8128176 player;
	private final AudioItem item;
}
