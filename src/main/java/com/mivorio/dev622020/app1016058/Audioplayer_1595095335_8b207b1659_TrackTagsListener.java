/*
 * Takes a track tag lookup result for one audio item, fills the activity's track info fields and
 * shows dialog 2. Title and description always come from the item. A null result leaves artist,
 * album and year empty.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095335_8b207b1659_TrackTagsListener implements TrackInfoListener {

    @Override
    public final void onTrackInfo(TrackInfo result) {

        activity.removeDialog(3);
        activity.initDialog();
        activity.trackInfoTitle = item.title;
        if (result != null) {
            activity.trackInfoArtist = result.artist;
            activity.trackInfoAlbum = result.album;
            activity.trackInfoYear = result.year;
        } else {
            // Empty strings rather than null, so nothing from an earlier track stays in these
            // fields.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.syncTrackInfoDialogWithPlayer();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer_1595095335_8b207b1659 activity;

    Audioplayer_1595095335_8b207b1659_TrackTagsListener(Audioplayer_1595095335_8b207b1659 activity,
            AudioItem audioitem) {

        this.activity = activity;
        this.item = audioitem;
    }
}
