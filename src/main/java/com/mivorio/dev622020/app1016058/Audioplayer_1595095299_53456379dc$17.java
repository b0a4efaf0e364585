package com.mivorio.dev622020.app1016058;

 final class Audioplayer_1595095299_53456379dc$17 implements TrackInfoListener {
 	final Audioplayer_1595095299_53456379dc this$0;
 
 	/**
	 * Called when track info has been obtained.
 	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 and the progress dialog are removed before dialog 2 is shown with the info.
		this.this$0.removeDialog(3);
		 this.this$0.hideProgressDialog();
		 this.this$0.trackInfoTitle = item.title;
		if (trackInfo != null) {
			 this.this$0.trackInfoArtist = trackInfo.artist;
			 this.this$0.trackInfoAlbum = trackInfo.album;
			 this.this$0.trackInfoYear = trackInfo.year;
		} else {
			 // Empty strings stop a previous track's artist, album and year from showing when no
			 // info was found.
			 this.this$0.trackInfoArtist = "";
			 this.this$0.trackInfoAlbum = "";
			 this.this$0.trackInfoYear = "";
		}
		 // Shoutcast text is always cleared here, because this info does not come from a stream.
		 this.this$0.trackInfoShoutcast = "";
		 this.this$0.trackInfoDescription = item.description;
		 this.this$0.updateTrackInfoView();
		 // The flag is set before dialog 2 is shown so that the view refresh sees it.
		 this.this$0.showingTrackInfo = true;
		 this.this$0.refreshTrackInfoView();
		this.this$0.showDialog(2);
	}

     final AudioItem item;

    Audioplayer_1595095299_53456379dc$17(Audioplayer_1595095299_53456379dc this$02, AudioItem audioItem) {
        this.this$0 = this$02;
        this.item = audioItem;
    }
}
