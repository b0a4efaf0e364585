/*
 * Receives a TrackInfo for one AudioItem and copies its artist, album and genre into the
 * activity's track info fields next to the item's title and uri, then shows dialog 2.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095240_d040b3e43f_TrackTagsListener implements TrackInfoListener {

	final Audioplayer_1595095240_d040b3e43f outer;
	final AudioItem item;

	Audioplayer_1595095240_d040b3e43f_TrackTagsListener(final Audioplayer_1595095240_d040b3e43f outer,
                                         final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.clearInfoTask();
		outer.infoTitle = item.title;
		// A null TrackInfo still opens dialog 2, with artist, album and genre set to "".
		if (info != null) {
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoGenre = info.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoPath = item.uri;
		outer.resetTrackInfoScroll();
		outer.trackInfoReady = true;
		outer.clearPendingInfoItem();
		outer.showDialog(2);
	}

}
