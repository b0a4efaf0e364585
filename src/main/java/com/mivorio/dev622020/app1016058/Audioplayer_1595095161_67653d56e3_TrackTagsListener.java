/*
 * Removes dialog 3, clears the track info task, fills the activity's track info fields from one
 * bound item and a tag lookup result, and shows dialog 2.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095161_67653d56e3_TrackTagsListener
        implements TrackInfoListener {
    final AudioItem item;
    final Audioplayer_1595095161_67653d56e3 activity;

    Audioplayer_1595095161_67653d56e3_TrackTagsListener(Audioplayer_1595095161_67653d56e3 audioplayer_1595095161_67653d56e3, AudioItem audioitem) {
        activity = audioplayer_1595095161_67653d56e3;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked.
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
        // The item is cleared only after the fields are set and the scroll reset, and showDialog
        // runs last so it sees the new values.
        activity.clearTrackInfoItem();
        activity.showDialog(2);
    }
}
