/*
 * Fills the player's info fields for one audio item when no fetched track info is used, then opens
 * dialog 2.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595094961_448811f552_TrackInfoFallbackRunnable implements Runnable {
    final Audioplayer_1595094961_448811f552 player;
    final AudioItem item;

    Audioplayer_1595094961_448811f552_TrackInfoFallbackRunnable(Audioplayer_1595094961_448811f552 player,
                                     AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.updateTop();
        this.player.updateUI();
        // Only title and URI come from the item, and artist, album, genre and comment are blanked
        // so nothing from an earlier track is shown.
        this.player.infoTitle = this.item.title;
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoGenre = "";
        this.player.infoComment = "";
        this.player.infoUrl = this.item.uri;
        this.player.transferTrackInfo();
        this.player.trackInfoAvailable = true;
        this.player.showDialog(2);
    }
}
