/*
 * Shows dialog 2 for the captured item with only its title and description. Dialog 3 is removed
 * and the pending task and item are cleared. Artist, album, year and shoutcast text are then
 * blanked and the scroll is reset, and showingTrackInfo is set before showDialog(2) so
 * onPrepareDialog fills the views.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095161_67653d56e3_TrackInfoFallbackRunnable
        implements Runnable {
    final AudioItem item;
    final Audioplayer_1595095161_67653d56e3 activity;

    Audioplayer_1595095161_67653d56e3_TrackInfoFallbackRunnable(Audioplayer_1595095161_67653d56e3 audioplayer_1595095161_67653d56e3, AudioItem audioitem) {
        activity = audioplayer_1595095161_67653d56e3;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.clearTrackInfoItem();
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
