/*
 * Opens the track-info dialog (id 2) for one item from its own title and description alone. The
 * progress dialog (id 3) is removed, the lookup cleared, and artist, album, year and stream text
 * blanked so no earlier item's values show. The scroll is reset.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595084511_4aee5ff867_TrackInfoFallbackRunnable implements Runnable {
    final Audioplayer_1595084511_4aee5ff867 player;
    final AudioItem audioItem;


    Audioplayer_1595084511_4aee5ff867_TrackInfoFallbackRunnable(final Audioplayer_1595084511_4aee5ff867 player, final AudioItem item) {
        this.player = player;
        audioItem = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.clearTrackInfoTask();
        player.clearInfoTrack();
        player.trackInfoTitle = audioItem.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = audioItem.description;
        player.resetTrackInfoScroll();
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
