/*
 * Fills the track info dialog from fetched track data: title and description come from the item,
 * while artist, album and track name come from the TrackInfo. The loading dialog is removed first
 * and playback stops before the info dialog opens.
 */
package com.mivorio.dev622020.app1016058;

/**
 * Receives track info and shows it in the track info dialog.
 */
final class TrackInfoDialogListener implements TrackInfoListener {
	final Audioplayer_1595091016_90c7293793 player;
	final AudioItem item;

	TrackInfoDialogListener(Audioplayer_1595091016_90c7293793 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3: loading track info
		player.removeDialog(3);
		player.clearTrackInfo();
		player.itemTitle = item.title;
		// A null result leaves artist, album and name empty but still opens the dialog.
		if (trackInfo != null) {
			player.trackArtist = trackInfo.artist;
			player.trackAlbum = trackInfo.album;
			player.trackName = trackInfo.title;
		} else {
			player.trackArtist = "";
			player.trackAlbum = "";
			player.trackName = "";
		}
		player.trackComment = "";
		player.itemDescription = item.description;
		player.applyTrackFields();
		player.trackInfoReady = true;
		player.stopPlayback();
		// Dialog 2: track info
		player.showDialog(2);
	}
}
