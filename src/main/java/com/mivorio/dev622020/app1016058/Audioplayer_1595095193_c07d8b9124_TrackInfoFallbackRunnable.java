/*
 * Shows dialog 2 for one audio item without tag data, after removing dialog 3 and calling
 * clearTrackInfo and resetTrackInfoState on the player.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095193_c07d8b9124_TrackInfoFallbackRunnable implements
        Runnable {
    final Audioplayer_1595095193_c07d8b9124 player;
    final AudioItem item;

    Audioplayer_1595095193_c07d8b9124_TrackInfoFallbackRunnable(
            final Audioplayer_1595095193_c07d8b9124 player,
            final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player
                .clearTrackInfo();
        player
                .resetTrackInfoState();
        // Title and description come from the item, and artist, album, year and shoutcast are
        // blanked before the view is refreshed.
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player
                .refreshTrackInfoView();
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
