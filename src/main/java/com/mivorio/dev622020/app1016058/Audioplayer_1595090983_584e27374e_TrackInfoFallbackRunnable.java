/*
 * When run, removes dialog 3, clears the activity's info task and pending info item, fills the
 * info fields from the bound item alone, and opens dialog 2.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595090983_584e27374e_TrackInfoFallbackRunnable implements Runnable {
    final Audioplayer_1595090983_584e27374e activity;
    final com.mivorio.dev622020.app1016058.AudioItem item;

    Audioplayer_1595090983_584e27374e_TrackInfoFallbackRunnable(Audioplayer_1595090983_584e27374e audioplayer_1595090983_584e27374e, com.mivorio.dev622020.app1016058.AudioItem audioitem) {
        activity = audioplayer_1595090983_584e27374e;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearInfoTask();
        activity.clearPendingInfoItem();
        activity.infoTitle = item.title;
        // Artist, album, comment and notes are set to empty strings, so values from an item shown
        // earlier do not carry over to this one.
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoComment = "";
        activity.infoNotes = "";
        activity.infoDetails = item.description;
        activity.resetTrackInfoScroll();
        activity.infoDialogShowing = true;
        activity.showDialog(2);
    }
}
