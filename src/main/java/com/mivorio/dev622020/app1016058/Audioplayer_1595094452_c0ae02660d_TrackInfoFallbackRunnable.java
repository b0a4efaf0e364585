/*
 * Runnable that shows a track's own data in place of a lookup result. It closes dialog 3, stops
 * the activity's lookup and prepares the info dialog. It then fills the title and description from
 * the item, blanks year, artist, album and shoutcast, marks the info as showing and opens dialog
 * 2.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595094452_c0ae02660d_TrackInfoFallbackRunnable implements Runnable {
    final Audioplayer_1595094452_c0ae02660d activity;
    final AudioItem item;

    Audioplayer_1595094452_c0ae02660d_TrackInfoFallbackRunnable(final Audioplayer_1595094452_c0ae02660d activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.stopTrackInfoLookup();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoYear = "";
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
