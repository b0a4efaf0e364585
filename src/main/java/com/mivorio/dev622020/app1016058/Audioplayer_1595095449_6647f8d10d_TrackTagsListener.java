/*
 * Receives a TrackInfo for one AudioItem, copies artist, album and year into the activity's fields
 * next to the item's title and description, and opens dialog 2.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095449_6647f8d10d_TrackTagsListener implements TrackInfoListener {

	final AudioItem item;
	final /* synthetic */ Audioplayer_1595095449_6647f8d10d activity;

	Audioplayer_1595095449_6647f8d10d_TrackTagsListener(Audioplayer_1595095449_6647f8d10d player,
			AudioItem item) {
		activity = player;
		this.item = item;
	}
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);

		activity.clearTrackInfoResult();

		activity.trackInfoTitle = item.title;

		// For a null TrackInfo, artist, album and year become "" and the rest runs unchanged.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";

		activity.trackInfoDescription = item.description;

		activity.invalidateCurrentItemView();

		activity.showingTrackInfo = true;

		activity.resetLastTrackInfoItem();

		// Called after every field is set.
		activity.showDialog(2);
	}
}
