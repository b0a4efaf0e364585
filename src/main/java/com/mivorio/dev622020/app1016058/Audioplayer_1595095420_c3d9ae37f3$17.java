package com.mivorio.dev622020.app1016058;

/**
 * Fills the track-info fields from fetched tag data for one item, then opens dialog 2.
 */
final class Audioplayer_1595095420_c3d9ae37f3$17 implements TrackInfoListener {
    final Audioplayer_1595095420_c3d9ae37f3 this$0;
    final AudioItem val$item;
    
    Audioplayer_1595095420_c3d9ae37f3$17(Audioplayer_1595095420_c3d9ae37f3 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
            @Override
            public final void onTrackInfo(TrackInfo trackInfo) {
                // Dialog 3 is removed before dialog 2 is shown.
                this$0.removeDialog( 3);
                this$0.configureShoutcastText();

                // Title and description always come from the item, not from the tags.
                this$0.trackInfoTitle = this.val$item.title;
                if (trackInfo != null) {
                    this$0.trackInfoArtist = trackInfo.artist;
                    this$0.trackInfoAlbum = trackInfo.album;
                    this$0.trackInfoYear = trackInfo.year;
                }
                else {
                    // With no tag data the fields are cleared, so a previous track's values do not
                    // show.
                    this$0.trackInfoArtist = "";
                    this$0.trackInfoAlbum = "";
                    this$0.trackInfoYear = "";
                }
                this$0.trackInfoShoutcast = "";
                this$0.trackInfoDescription = this.val$item.description;
                this$0.updateTrackThumbnail();
                this$0.trackInfoShowing = true;
                this$0.hideNativeAd();
                this$0.showDialog( 2);
            }

}
