/*
 * Shows dialog 2 for one audio item without lookup data, after removing dialog 3 and clearing the
 * player's info task and pending item.
 */
package com.mivorio.dev622020.app1016058;

	final class Audioplayer_1595095077_9a90a8093c_TrackInfoFallbackRunnable implements Runnable {
		final Audioplayer_1595095077_9a90a8093c player;
		final AudioItem item;

		Audioplayer_1595095077_9a90a8093c_TrackInfoFallbackRunnable(Audioplayer_1595095077_9a90a8093c player,
		                                     AudioItem audioItem) {
			super();
			this.player = player;
			this.item = audioItem;
		}

		@Override
		public final void run() {
			player.removeDialog(3);
			player.clearInfoTask();
			player.clearPendingInfoItem();
			// Only the title and URI come from the item, and artist, album, genre and comment are
			// blanked.
			player.infoTitle = item.title;
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
			player.infoComment = "";
			player.infoUrl = item.uri;
			player.resetTrackInfoScroll();
			player.trackInfoLoaded = true;
			player.showDialog(2);
		}
	}
