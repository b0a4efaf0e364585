/*
 * Receives a TrackInfo for one AudioItem and stores its artist, title and album in the activity
 * next to the item's own title and description, then opens dialog 2.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095541_d63278a6d9_TrackTagsListener implements TrackInfoListener {
    final Audioplayer_1595095541_d63278a6d9 owner;
    final AudioItem item;

    Audioplayer_1595095541_d63278a6d9_TrackTagsListener(Audioplayer_1595095541_d63278a6d9 audioplayer, AudioItem audioitem) {
        owner = audioplayer;
        item = audioitem;
    }

    // TrackInfoListener

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.cancelTrackInfoTask();
        owner.infoItemTitle = item.title;
        // The item's title goes to infoItemTitle and the tag title to infoTrackTitle; with a null
        // TrackInfo the three tag fields become "".
        if (trackinfo != null) {
            owner.infoArtist = trackinfo.artist;
            owner.infoTrackTitle = trackinfo.title;
            owner.infoAlbum = trackinfo.album;
        } else {
            owner.infoArtist = "";
            owner.infoTrackTitle = "";
            owner.infoAlbum = "";
        }
        owner.infoComment = "";
        owner.infoItemDescription = item.description;
        owner.updateTrackInfoText();
        owner.trackInfoReady = true;
        owner.refreshDisplay();
        owner.showDialog(2);
    }
}
