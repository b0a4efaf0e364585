/*
 * Applies a tag lookup result for one bound item to the player's track info fields, refreshes the
 * view and shows dialog 2.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095193_c07d8b9124_TrackTagsListener implements
        TrackInfoListener {
    final Audioplayer_1595095193_c07d8b9124 player;
    final AudioItem item;

    Audioplayer_1595095193_c07d8b9124_TrackTagsListener(
            final Audioplayer_1595095193_c07d8b9124 player,
            final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        player.removeDialog(3);
        player
                .clearTrackInfo();
        player.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, and shoutcast is blank either way.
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
        player
                .refreshTrackInfoView();
        player.showingTrackInfo = true;
        // Here resetTrackInfoState runs after the view refresh, while the fallback runnable calls
        // it before the fields are set.
        player
                .resetTrackInfoState();
        player.showDialog(2);
    }
}
