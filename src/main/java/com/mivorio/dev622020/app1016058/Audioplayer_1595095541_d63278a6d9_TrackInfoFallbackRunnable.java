/*
 * Opens dialog 2 with info from the AudioItem alone: infoItemTitle and infoItemDescription come
 * from the item, while artist, track title, album and comment are set to "".
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095541_d63278a6d9_TrackInfoFallbackRunnable implements Runnable {
    final Audioplayer_1595095541_d63278a6d9 owner;
    final AudioItem item;

    Audioplayer_1595095541_d63278a6d9_TrackInfoFallbackRunnable(Audioplayer_1595095541_d63278a6d9 audioplayer, AudioItem audioitem) {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.cancelTrackInfoTask();
        owner.refreshDisplay();
        owner.infoItemTitle = item.title;
        owner.infoArtist = "";
        owner.infoTrackTitle = "";
        owner.infoAlbum = "";
        owner.infoComment = "";
        owner.infoItemDescription = item.description;
        owner.updateTrackInfoText();
        owner.trackInfoReady = true;
        // Shown after trackInfoReady is set, since showDialog runs the activity's dialog callbacks
        // for id 2.
        owner.showDialog(2);
    }
}
