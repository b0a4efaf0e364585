/*
 * Turns a TrackInfo result for one AudioItem into the player's info fields: the title and URL come
 * from the item, and artist, album and genre come from the result. It then hands the fields on and
 * replaces the progress dialog (id 3) with the info dialog (id 2).
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595094961_448811f552_TrackTagsListener implements TrackInfoListener {
    final Audioplayer_1595094961_448811f552 player;
    final AudioItem item;

    Audioplayer_1595094961_448811f552_TrackTagsListener(Audioplayer_1595094961_448811f552 player,
                                     AudioItem item) {
        this.player = player;
        this.item = item;
    }

    /**
     * Fills the info fields before transferTrackInfo and sets trackInfoAvailable before updateUI.
     * Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.player.removeDialog(3);
        this.player.updateTop();
        this.player.infoTitle = this.item.title;
        // A null result still opens the info dialog, with empty artist, album and genre.
        if (trackInfo != null) {
            this.player.infoArtist = trackInfo.artist;
            this.player.infoAlbum = trackInfo.album;
            this.player.infoGenre = trackInfo.genre;
        } else {
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoGenre = "";
        }
        // The comment field is never filled from TrackInfo, so each call clears it.
        this.player.infoComment = "";
        this.player.infoUrl = this.item.uri;
        this.player.transferTrackInfo();
        this.player.trackInfoAvailable = true;
        this.player.updateUI();
        this.player.showDialog(2);
    }
}
