/*
 * Runnable that removes dialog 3 and clears the player's pending task and item. It fills the
 * track-info fields from the item alone and shows dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595094776_bf7d8d64c7_TrackInfoFallbackRunnable implements Runnable {
    final Audioplayer_1595094776_bf7d8d64c7 player;
    final AudioItem item;
    
    Audioplayer_1595094776_bf7d8d64c7_TrackInfoFallbackRunnable(Audioplayer_1595094776_bf7d8d64c7 activity, AudioItem audioItem) {
        player = activity;
        item = audioItem;
    }
    
    @Override
    public final void run() {
        player.removeDialog(3);
        player.clearTrackInfoTask();
        player.clearTrackInfoItem();
        player.trackInfoTitle = item.title;
        // Artist, album, year and the ShoutcastInfo text are blanked, so values from an earlier
        // track never show.
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.resetTrackInfoScroll();
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
