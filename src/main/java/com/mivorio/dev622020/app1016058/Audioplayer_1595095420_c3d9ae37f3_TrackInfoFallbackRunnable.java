/*
 * Removes dialog 3 and calls configureShoutcastText and hideNativeAd, then sets the track info
 * fields with artist, album, year and shoutcast as "" before showing dialog 2.
 */
package com.mivorio.dev622020.app1016058;

// Shows the track info dialog with only the item's own title and description
final class Audioplayer_1595095420_c3d9ae37f3_TrackInfoFallbackRunnable implements Runnable{
    final Audioplayer_1595095420_c3d9ae37f3 activity;
    final AudioItem item;
    Audioplayer_1595095420_c3d9ae37f3_TrackInfoFallbackRunnable(
        Audioplayer_1595095420_c3d9ae37f3 activity,
        AudioItem item
        ){
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void run(){
        activity.removeDialog(
            3
        );
        activity.configureShoutcastText();
        activity.hideNativeAd();
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.updateTrackThumbnail();
        // Set before showDialog(2), which runs the activity's dialog callbacks for that id, so
        // they find the flag and fields in place.
        activity.trackInfoShowing = true;
        activity.showDialog(
            2
        );
    }
}
