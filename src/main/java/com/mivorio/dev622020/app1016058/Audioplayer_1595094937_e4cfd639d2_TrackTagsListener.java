/*
 * Applies a track tag lookup result for one bound audio item to the outer player and opens the
 * info dialog. Title and description always come from the item, while artist, album and year come
 * from the result.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595094937_e4cfd639d2_TrackTagsListener implements TrackInfoListener {
    final Audioplayer_1595094937_e4cfd639d2 outer;
    final AudioItem item;

    Audioplayer_1595094937_e4cfd639d2_TrackTagsListener(final Audioplayer_1595094937_e4cfd639d2 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
   public final void onTrackInfo(com.mivorio.dev622020.app1016058.TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blanked so no values
        // from an earlier track remain.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = ""; //$NON-NLS-1$
            outer.trackInfoAlbum = ""; //$NON-NLS-1$
            outer.trackInfoYear = ""; //$NON-NLS-1$
        }
        outer.trackInfoShoutcast = ""; //$NON-NLS-1$
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
