/*
 * Prepares the track info dialog for an item without fetched track data: removes the loading
 * dialog, resets the fields, fills in only the item's title and description and stops playback.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595091016_90c7293793_ShowTrackInfoRunnable implements Runnable {
	final Audioplayer_1595091016_90c7293793 player;
	final AudioItem item;

	Audioplayer_1595091016_90c7293793_ShowTrackInfoRunnable(Audioplayer_1595091016_90c7293793 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

    @Override
    public void run() {
        // Dialog 3: loading track info
        player.removeDialog(3);
        player.clearTrackInfo();
        player.stopPlayback();
        player.itemTitle = item.title;
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackName = "";
        player.trackComment = "";
        player.itemDescription = item.description;
        // Fields are applied and marked ready before dialog 2 opens, so it shows this item's
        // values.
        player.applyTrackFields();
        player.trackInfoReady = true;
        // Dialog 2: track info
        player.showDialog(2);
    }
}
