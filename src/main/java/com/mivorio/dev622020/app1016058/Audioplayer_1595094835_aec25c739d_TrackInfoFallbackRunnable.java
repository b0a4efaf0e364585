/*
 * Runnable that shows dialog 2 with only the item's title and description. It removes dialog 3,
 * resets dialog state through the player's static helpers, and blanks artist, album, year and the
 * ShoutcastInfo text. It then sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595094835_aec25c739d_TrackInfoFallbackRunnable implements Runnable {

    final Audioplayer_1595094835_aec25c739d audioplayer;
    final AudioItem item;

    Audioplayer_1595094835_aec25c739d_TrackInfoFallbackRunnable(Audioplayer_1595094835_aec25c739d audioplayer1, AudioItem audioitem) {
        audioplayer = audioplayer1;
    item = audioitem;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Audioplayer_1595094835_aec25c739d.clearDialogState(audioplayer);
        Audioplayer_1595094835_aec25c739d.prepareTrackInfoDialog(audioplayer);
        audioplayer.trackInfoTitle = item.title;
        // These are blanked rather than left alone, so tag values from a track shown earlier do
        // not remain in the dialog.
        audioplayer.trackInfoArtist = "";
        audioplayer.trackInfoAlbum = "";
        audioplayer.trackInfoYear = "";
        audioplayer.trackInfoShoutcast = "";
        audioplayer.trackInfoDescription = item.description;
        Audioplayer_1595094835_aec25c739d.updateTrackInfoViews(audioplayer);
        audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(2);
    }
}
