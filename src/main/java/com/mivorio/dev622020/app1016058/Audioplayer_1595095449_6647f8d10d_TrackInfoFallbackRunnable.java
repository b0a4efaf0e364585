/*
 * Opens dialog 2 with track info built only from the AudioItem: its title and description, with
 * artist, album, year and shoutcast set to "".
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095449_6647f8d10d_TrackInfoFallbackRunnable implements Runnable {

	final AudioItem item;
	final /* synthetic */ Audioplayer_1595095449_6647f8d10d activity;

	Audioplayer_1595095449_6647f8d10d_TrackInfoFallbackRunnable(Audioplayer_1595095449_6647f8d10d player,
			AudioItem item) {
		activity = player;
		this.item = item;
	}
	@Override
	public void run() {
		activity.removeDialog(3);

		activity.clearTrackInfoResult();

		activity.resetLastTrackInfoItem();

		activity.trackInfoTitle = item.title;

		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";

		activity.trackInfoDescription = item.description;

		activity.invalidateCurrentItemView();

		activity.showingTrackInfo = true;

		// Every field and showingTrackInfo are set first, since showDialog runs the activity's
		// dialog callbacks for id 2.
		activity.showDialog(2);
	}
}
