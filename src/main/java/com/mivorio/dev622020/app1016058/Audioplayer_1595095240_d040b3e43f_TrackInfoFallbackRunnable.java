/*
 * Fills the activity's track info fields from the AudioItem alone, leaving artist, album, genre
 * and comment empty and setting the path to the item's uri, then shows dialog 2.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095240_d040b3e43f_TrackInfoFallbackRunnable implements Runnable {

	final Audioplayer_1595095240_d040b3e43f outer;
	final AudioItem item;

	Audioplayer_1595095240_d040b3e43f_TrackInfoFallbackRunnable(final Audioplayer_1595095240_d040b3e43f outer,
                                         final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearInfoTask();
		outer.clearPendingInfoItem();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoPath = item.uri;
		outer.resetTrackInfoScroll();
		outer.trackInfoReady = true;
		// Called last, so the dialog callbacks for id 2 see the fields already filled.
		outer.showDialog(2);
	}

}
