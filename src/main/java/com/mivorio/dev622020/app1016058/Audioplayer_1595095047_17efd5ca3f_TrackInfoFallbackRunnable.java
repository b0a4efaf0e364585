/*
 * Shows dialog 2 for one audio item using only the item's own title and description, after
 * removing dialog 3 and clearing the task and item the player tracks.
 */
package com.mivorio.dev622020.app1016058;

// Shows the track info dialog without fetched track info.
 final class Audioplayer_1595095047_17efd5ca3f_TrackInfoFallbackRunnable implements Runnable {

	final Audioplayer_1595095047_17efd5ca3f outer;
	final AudioItem item;
	
	Audioplayer_1595095047_17efd5ca3f_TrackInfoFallbackRunnable(Audioplayer_1595095047_17efd5ca3f audioPlayer, AudioItem audioItem)	{ outer = audioPlayer; item = audioItem; }

	@Override
	public void run() {
		outer.removeDialog(3);
		outer.clearTrackInfoTask();
		outer.clearTrackInfoItem();
		outer.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are blanked so values from an earlier track are not
		// shown.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
