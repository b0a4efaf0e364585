/*
 * Receives a TrackInfo for one AudioItem and stores title, artist, album, year and description in
 * the activity's track info fields, then marks them showing and opens dialog 2.
 */
package com.mivorio.dev622020.app1016058;

 final class Audioplayer_1595095299_53456379dc_TrackTagsListener implements TrackInfoListener {
 	final Audioplayer_1595095299_53456379dc activity;
 
 	/**
	 * Called when track info has been obtained.
 	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		 this.activity.hideProgressDialog();
		 this.activity.trackInfoTitle = item.title;
		// With a null TrackInfo, artist, album and year become "" and the dialog still opens.
		if (trackInfo != null) {
			 this.activity.trackInfoArtist = trackInfo.artist;
			 this.activity.trackInfoAlbum = trackInfo.album;
			 this.activity.trackInfoYear = trackInfo.year;
		} else {
			 this.activity.trackInfoArtist = "";
			 this.activity.trackInfoAlbum = "";
			 this.activity.trackInfoYear = "";
		}
		 this.activity.trackInfoShoutcast = "";
		 this.activity.trackInfoDescription = item.description;
		 this.activity.updateTrackInfoView();
		 this.activity.showingTrackInfo = true;
		 this.activity.refreshTrackInfoView();
		// Last step, so dialog 2's create and prepare callbacks see every field set above.
		this.activity.showDialog(2);
	}

     final AudioItem item;

    Audioplayer_1595095299_53456379dc_TrackTagsListener(Audioplayer_1595095299_53456379dc activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }
}
