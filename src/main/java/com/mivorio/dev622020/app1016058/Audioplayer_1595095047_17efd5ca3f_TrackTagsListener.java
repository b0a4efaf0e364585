/*
 * Called with the tag lookup result for one bound item. It removes dialog 3, clears the lookup
 * task, copies the item's title and description plus the result's artist, album and year, then
 * shows dialog 2.
 */
package com.mivorio.dev622020.app1016058;

// Shows the track info dialog once the track info has been fetched.
final class Audioplayer_1595095047_17efd5ca3f_TrackTagsListener implements TrackInfoListener {

	final Audioplayer_1595095047_17efd5ca3f outer;
	final AudioItem item;
	
	Audioplayer_1595095047_17efd5ca3f_TrackTagsListener(Audioplayer_1595095047_17efd5ca3f audioPlayer, AudioItem audioItem)	{ outer = audioPlayer; item = audioItem; }

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.clearTrackInfoTask();
		
		outer.trackInfoTitle = item.title;
		// A null result is still shown, with the three tag fields blanked.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.clearTrackInfoItem();
		outer.showDialog(2);
	}
}
