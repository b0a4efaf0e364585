/*
 * Shows dialog 2 for an audio item that has no fetched tags. It clears dialog 3, fills the title
 * and description from the item, and empties artist, album, year and Shoutcast text.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095335_8b207b1659_TrackInfoFallbackRunnable implements Runnable {
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.initDialog();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.syncTrackInfoDialogWithPlayer();
        // Set before showDialog(2), so the flag is already true when the dialog is requested.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final AudioItem item;

    final Audioplayer_1595095335_8b207b1659 activity;

    Audioplayer_1595095335_8b207b1659_TrackInfoFallbackRunnable(Audioplayer_1595095335_8b207b1659 activity,
            AudioItem audioitem) {
        this.activity = activity;
        this.item = audioitem;
    }
}
