/*
 * Applies a finished tag lookup for one item to the player's track-info fields, then swaps dialog
 * 3 for dialog 2.
 */
package com.mivorio.dev622020.app1016058;

final class  Audioplayer_1595094748_f4f8128176_TrackTagsListener
		implements TrackInfoListener {
	Audioplayer_1595094748_f4f8128176_TrackTagsListener(Audioplayer_1595094748_f4f8128176 player, AudioItem audioitem) {
		super();
		this.player = player;

		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		player.removeDialog(3);
		player.cleanupTrackInfoDialog();
		player.trackInfoTitle = item.title;
		// A null TrackInfo leaves artist, album and year as empty strings; shoutcast is emptied on
		// both paths.
		if (trackinfo != null) {
			player.trackInfoArtist = trackinfo.artist;
			player.trackInfoAlbum = trackinfo.album;
			player.trackInfoYear = trackinfo.year;
		} else {
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.measureTrackInfoDialogItems();
		player.showingTrackInfo = true;
		// updateTrackInfo runs only after every field and showingTrackInfo have been set.
		player.updateTrackInfo();
		player.showDialog(2);
	}

	private final Audioplayer_1595094748_f4f8128176 player;
	private final AudioItem item;
}
