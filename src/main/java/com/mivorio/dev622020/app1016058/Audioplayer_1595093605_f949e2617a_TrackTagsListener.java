/*
 * Copies the item's title and description plus any looked-up artist, album and year into the
 * player, marks the info as available and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595093605_f949e2617a_TrackTagsListener implements TrackInfoListener {
    final Audioplayer_1595093605_f949e2617a player;
    final AudioItem item;

    Audioplayer_1595093605_f949e2617a_TrackTagsListener(Audioplayer_1595093605_f949e2617a audioplayer_1595093605_f949e2617a, AudioItem audioItem) {
        player = audioplayer_1595093605_f949e2617a;
        item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        player.removeDialog(3);
        player.cancelTrackInfoRequest();
        player.trackTitle = item.title;
        // A null TrackInfo sets artist, album and year to empty strings; item must not be null,
        // since its title and description are read unconditionally.
        if(trackInfo != null) {
            player.trackArtist = trackInfo.artist;
            player.trackAlbum = trackInfo.album;
            player.trackYear = trackInfo.year;
        } else {
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackYear = "";
        }
        player.trackComment = "";
        player.trackDescription = item.description;
        player.updateTrackInfoText();
        player.trackInfoAvailable = true;
        player.removeTrackInfoCallbacks();
        player.showDialog(2);
    }
}
