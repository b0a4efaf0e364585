package com.mivorio.dev622020.app1016058;

 /**
  * Fallback used when no track info is available: it shows dialog 2 with only the item's title and
  * description.
  */
 final class Audioplayer_1595095299_53456379dc$18 implements Runnable {
 	final Audioplayer_1595095299_53456379dc this$0;
 
 	@Override
 	public final void run() {
 		 this.this$0.removeDialog(3);
 		 this.this$0.hideProgressDialog();
 		 this.this$0.refreshTrackInfoView();
 		 this.this$0.trackInfoTitle = item.title;
 		 // Cleared so a previous track's details are not shown.
 		 this.this$0.trackInfoArtist = "";
 		 this.this$0.trackInfoAlbum = "";
 		 this.this$0.trackInfoYear = "";
 		 this.this$0.trackInfoShoutcast = "";
 		 this.this$0.trackInfoDescription = item.description;
 		this.this$0.updateTrackInfoView();
 		this.this$0.showingTrackInfo = true;
 		this.this$0.showDialog(2);
 	}
 
 	final AudioItem item;

    Audioplayer_1595095299_53456379dc$18(Audioplayer_1595095299_53456379dc this$02, AudioItem audioItem) {
        this.this$0 = this$02;
        this.item = audioItem;
    }
}
