/*
 * Takes a track tag lookup result for one bound audio item, fills the activity's track info fields
 * and opens dialog 2, after removing dialog 3 and clearing the info task.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095010_8c9834183b_TrackTagsListener implements TrackInfoListener {

    final Audioplayer_1595095010_8c9834183b activity;
    final AudioItem item;

    Audioplayer_1595095010_8c9834183b_TrackTagsListener(Audioplayer_1595095010_8c9834183b audioplayer_1595095010_8c9834183b, AudioItem audioitem) {
        this.activity = audioplayer_1595095010_8c9834183b;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.clearInfoTask();
        activity.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead of skipping the dialog, and the
        // shoutcast field is blank either way.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        // The pending item is cleared only after all fields are filled.
        activity.clearPendingInfoItem();
        activity.showDialog(2);
    }

}
