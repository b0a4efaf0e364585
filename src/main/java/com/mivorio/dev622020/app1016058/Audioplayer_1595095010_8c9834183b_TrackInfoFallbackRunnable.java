/*
 * Shows dialog 2 for one audio item without lookup data, after removing dialog 3 and clearing the
 * activity's info task and pending item.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095010_8c9834183b_TrackInfoFallbackRunnable implements Runnable {

    final Audioplayer_1595095010_8c9834183b activity;
    final AudioItem item;

    Audioplayer_1595095010_8c9834183b_TrackInfoFallbackRunnable(Audioplayer_1595095010_8c9834183b audioplayer_1595095010_8c9834183b, AudioItem audioitem) {
        this.activity = audioplayer_1595095010_8c9834183b;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearInfoTask();
        activity.clearPendingInfoItem();
        // Title and description come from the item, while artist, album, year and the shoutcast
        // field are blanked so no earlier track's values remain.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
