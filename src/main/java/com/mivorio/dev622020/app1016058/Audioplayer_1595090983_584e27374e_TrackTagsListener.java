/*
 * Applies the tags returned for one AudioItem to the activity's info fields and replaces dialog 3
 * with dialog 2. Title and details always come from the item, artist, album and comment from the
 * TrackInfo, and notes are always cleared.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595090983_584e27374e_TrackTagsListener implements com.mivorio.dev622020.app1016058.TrackInfoListener {
    final Audioplayer_1595090983_584e27374e activity;
    final com.mivorio.dev622020.app1016058.AudioItem item;

    Audioplayer_1595090983_584e27374e_TrackTagsListener(Audioplayer_1595090983_584e27374e audioplayer_1595090983_584e27374e, com.mivorio.dev622020.app1016058.AudioItem audioitem) {
        activity = audioplayer_1595090983_584e27374e;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.clearInfoTask();
        activity.infoTitle = item.title;
        // When no TrackInfo arrives the tag fields are set to empty strings, so dialog 2 is still
        // shown, with title and details taken from the item.
        if(trackinfo != null) {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoComment = trackinfo.comment;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoComment = "";
        }
        activity.infoNotes = "";
        activity.infoDetails = item.description;
        activity.resetTrackInfoScroll();
        activity.infoDialogShowing = true;
        activity.clearPendingInfoItem();
        activity.showDialog(2);
    }
}
