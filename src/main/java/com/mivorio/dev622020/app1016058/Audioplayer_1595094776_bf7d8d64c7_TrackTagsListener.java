/*
 * Copies one item's title and description, and a lookup's artist, album and year, into the player.
 * It clears the track-info task and item and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595094776_bf7d8d64c7_TrackTagsListener implements TrackInfoListener {
    final Audioplayer_1595094776_bf7d8d64c7 player;
    final AudioItem item;
    
    Audioplayer_1595094776_bf7d8d64c7_TrackTagsListener(Audioplayer_1595094776_bf7d8d64c7 activity, AudioItem audioItem) {
        player = activity;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        player.removeDialog(3);
        player.clearTrackInfoTask();
        player.trackInfoTitle = item.title;
        // With no TrackInfo the tag fields become empty strings rather than keeping values from an
        // earlier item.
        if (trackInfo != null) {
            player.trackInfoArtist = trackInfo.artist;
            player.trackInfoAlbum = trackInfo.album;
            player.trackInfoYear = trackInfo.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.resetTrackInfoScroll();
        player.showingTrackInfo = true;
        player.clearTrackInfoItem();
        player.showDialog(2);
    }
}
