/*
 * Fills the player's track info fields when tag reading for one track finishes, then opens dialog
 * 2 with them. Before that it removes dialog 3 and clears the track info task. The title and
 * description always come from the track.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595084511_4aee5ff867_TrackTagsListener implements TrackInfoListener {
    final Audioplayer_1595084511_4aee5ff867 player;
    final AudioItem audioItem;


    Audioplayer_1595084511_4aee5ff867_TrackTagsListener(final Audioplayer_1595084511_4aee5ff867 player, final AudioItem item) {
        this.player = player;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        player.removeDialog(3);
        player.clearTrackInfoTask();
        player.trackInfoTitle = audioItem.title;
        // Tags supply artist, album and year; null tags leave those three as empty strings rather
        // than null, and the shoutcast text is emptied in both cases.
        if (trackInfo != null) {
            player.trackInfoArtist = trackInfo.artist;
            player.trackInfoAlbum = trackInfo.album;
            player.trackInfoYear = trackInfo.year;
        }
        else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = audioItem.description;
        player.resetTrackInfoScroll();
        player.showingTrackInfo = true;
        player.clearInfoTrack();
        player.showDialog(2);
    }
}
