/*
 * Runnable that drops a pending track-info lookup and shows dialog 2 from the item alone: title
 * and description come from the item, and artist, album, year and comment are set to empty
 * strings.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595093605_f949e2617a_TrackInfoFallbackRunnable implements Runnable {
    final Audioplayer_1595093605_f949e2617a player;
    final AudioItem item;

    Audioplayer_1595093605_f949e2617a_TrackInfoFallbackRunnable(Audioplayer_1595093605_f949e2617a audioplayer_1595093605_f949e2617a, AudioItem audioItem) {
        player = audioplayer_1595093605_f949e2617a;
        item = audioItem;
    }

    @Override
    public void run() {
        player.removeDialog(3);
        player.cancelTrackInfoRequest();
        // Callbacks are removed before the fields are filled, so no later callback can overwrite
        // them.
        player.removeTrackInfoCallbacks();
        player.trackTitle = item.title;
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackYear = "";
        player.trackComment = "";
        player.trackDescription = item.description;
        player.updateTrackInfoText();
        // The flag is raised only after updateTrackInfoText has run on the filled fields, and
        // before dialog 2 is shown.
        player.trackInfoAvailable = true;
        player.showDialog(2);
    }
}
