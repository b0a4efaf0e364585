/*
 * Applies a tag lookup result for one bound item to the player's info fields and shows dialog 2.
 * Title and URI always come from the item.
 */
package com.mivorio.dev622020.app1016058;

	final class Audioplayer_1595095077_9a90a8093c_TrackTagsListener implements TrackInfoListener {
		final Audioplayer_1595095077_9a90a8093c player;
		final AudioItem item;

		Audioplayer_1595095077_9a90a8093c_TrackTagsListener(Audioplayer_1595095077_9a90a8093c player, AudioItem item) {
			super();
			this.player = player;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo info) {
			player.removeDialog(3);
			player.clearInfoTask();
			player.infoTitle = item.title;
			// Here genre, not year, is taken from the result, and a null result blanks artist,
			// album and genre.
			if (info != null) {
				player.infoArtist = info.artist;
				player.infoAlbum = info.album;
				player.infoGenre = info.genre;
			} else {
				player.infoArtist = "";
				player.infoAlbum = "";
				player.infoGenre = "";
			}
			player.infoComment = "";
			player.infoUrl = item.uri;
			player.resetTrackInfoScroll();
			player.trackInfoLoaded = true;
			player.clearPendingInfoItem();
			player.showDialog(2);
		}
	}
