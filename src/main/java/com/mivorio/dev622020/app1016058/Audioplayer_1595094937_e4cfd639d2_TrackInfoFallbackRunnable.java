/*
 * Shows dialog 2 for an item without a tag lookup. Dialog 3 is removed, the track info is cleared
 * and the dialog is prepared before the fields are filled, with artist, album, year and shoutcast
 * emptied.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595094937_e4cfd639d2_TrackInfoFallbackRunnable implements Runnable {
    final Audioplayer_1595094937_e4cfd639d2 outer;
    final AudioItem item;

    Audioplayer_1595094937_e4cfd639d2_TrackInfoFallbackRunnable(final Audioplayer_1595094937_e4cfd639d2 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
   public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackInfoDialog();
        // Only the item's own title and description are known here.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = ""; //$NON-NLS-1$
        outer.trackInfoAlbum = ""; //$NON-NLS-1$
        outer.trackInfoYear = ""; //$NON-NLS-1$
        outer.trackInfoShoutcast = ""; //$NON-NLS-1$
        outer.trackInfoDescription = item.description;
        // refreshTrackInfoViews comes after every field is written, and showingTrackInfo is set
        // only after that.
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
