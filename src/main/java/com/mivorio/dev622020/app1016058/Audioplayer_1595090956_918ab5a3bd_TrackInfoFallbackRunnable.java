/*
 * Runnable that swaps the player's progress dialog (id 3) for the track info dialog (id 2) using
 * only the item's own data. It resets and prepares the info fields, takes title and description
 * from the item, sets artist, album, year and shoutcast to empty strings, refreshes the views,
 * marks the info as showing and opens dialog 2.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595090956_918ab5a3bd_TrackInfoFallbackRunnable implements Runnable {
    final Audioplayer_1595090956_918ab5a3bd player;
    final AudioItem item;

    Audioplayer_1595090956_918ab5a3bd_TrackInfoFallbackRunnable(Audioplayer_1595090956_918ab5a3bd frontend, AudioItem audioItem) {
        this.player = frontend;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.resetTrackInfo();
        this.player.prepareTrackInfoDialog();
        this.player.trackInfoTitle = this.item.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        this.player.refreshTrackInfoViews();
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
