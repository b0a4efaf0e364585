/*
 * Shows dialog 2 with track info taken only from the AudioItem: its title and description, with
 * the artist, album, year and shoutcast fields empty.
 */
package com.mivorio.dev622020.app1016058;

 final class Audioplayer_1595095299_53456379dc_TrackInfoFallbackRunnable implements Runnable {
 	final Audioplayer_1595095299_53456379dc activity;
 
 	@Override
 	public final void run() {
 		 this.activity.removeDialog(3);
 		 this.activity.hideProgressDialog();
 		 this.activity.refreshTrackInfoView();
 		 this.activity.trackInfoTitle = item.title;
 		 this.activity.trackInfoArtist = "";
 		 this.activity.trackInfoAlbum = "";
 		 this.activity.trackInfoYear = "";
 		 this.activity.trackInfoShoutcast = "";
 		 this.activity.trackInfoDescription = item.description;
 		this.activity.updateTrackInfoView();
 		this.activity.showingTrackInfo = true;
 		// Shown last, so the activity's dialog callbacks for id 2 find the fields and
 		// showingTrackInfo already set.
 		this.activity.showDialog(2);
 	}
 
 	final AudioItem item;

    Audioplayer_1595095299_53456379dc_TrackInfoFallbackRunnable(Audioplayer_1595095299_53456379dc activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }
}
