/*
 * Receives a TrackInfo for one AudioItem and fills the activity's track info fields from the item
 * and the tags, then marks them showing and opens dialog 2.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095420_c3d9ae37f3_TrackTagsListener implements TrackInfoListener {
    final Audioplayer_1595095420_c3d9ae37f3 activity;
    final AudioItem item;
    
    Audioplayer_1595095420_c3d9ae37f3_TrackTagsListener(Audioplayer_1595095420_c3d9ae37f3 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
            @Override
            public final void onTrackInfo(TrackInfo trackInfo) {
                activity.removeDialog( 3);
                activity.configureShoutcastText();

                activity.trackInfoTitle = this.item.title;
                // A null TrackInfo is not an error here: artist, album and year become "" and the
                // dialog still opens with the item's title and description.
                if (trackInfo != null) {
                    activity.trackInfoArtist = trackInfo.artist;
                    activity.trackInfoAlbum = trackInfo.album;
                    activity.trackInfoYear = trackInfo.year;
                }
                else {
                    activity.trackInfoArtist = "";
                    activity.trackInfoAlbum = "";
                    activity.trackInfoYear = "";
                }
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = this.item.description;
                activity.updateTrackThumbnail();
                activity.trackInfoShowing = true;
                activity.hideNativeAd();
                // Last, so the dialog callbacks for id 2 see every field set.
                activity.showDialog( 2);
            }

}
