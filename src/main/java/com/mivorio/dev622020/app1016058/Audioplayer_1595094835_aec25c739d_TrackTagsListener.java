/*
 * Takes the tags found for one item and writes them, with the item's title and description, into
 * the audioplayer's track-info fields, then swaps dialog 3 for dialog 2. Clearing, view updating
 * and dialog preparation go through static helpers on the audioplayer class, which take the
 * instance as their argument.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595094835_aec25c739d_TrackTagsListener implements TrackInfoListener {

    final Audioplayer_1595094835_aec25c739d audioplayer;
    final AudioItem item;

    Audioplayer_1595094835_aec25c739d_TrackTagsListener(Audioplayer_1595094835_aec25c739d audioplayer1, AudioItem audioitem) {
        audioplayer = audioplayer1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audioplayer.removeDialog(3);
        Audioplayer_1595094835_aec25c739d.clearDialogState(audioplayer);
        audioplayer.trackInfoTitle = item.title;
        // A null TrackInfo sets artist, album and year to empty strings.
        if (trackinfo != null) {
            audioplayer.trackInfoArtist = trackinfo.artist;
            audioplayer.trackInfoAlbum = trackinfo.album;
            audioplayer.trackInfoYear = trackinfo.year;
        } else {
            audioplayer.trackInfoArtist = "";
            audioplayer.trackInfoAlbum = "";
            audioplayer.trackInfoYear = "";
        }
        audioplayer.trackInfoShoutcast = "";
        audioplayer.trackInfoDescription = item.description;
        Audioplayer_1595094835_aec25c739d.updateTrackInfoViews(audioplayer);
        audioplayer.showingTrackInfo = true;
        Audioplayer_1595094835_aec25c739d.prepareTrackInfoDialog(audioplayer);
        audioplayer.showDialog(2);
    }
}
