/*
 * Shows the track info dialog for an audio item when no fetched metadata is used. It dismisses
 * dialog 3 and fills the outer object's info fields from the item's title and description, leaving
 * the rest blank. It then marks the info as shown and opens dialog 2.
 */
package com.mivorio.dev622020.app1016058;

final class AudioItemDialogRunnable implements Runnable {
    final Audioplayer_1595084434_96da6dd138 outer;
    final AudioItem item;

    AudioItemDialogRunnable(Audioplayer_1595084434_96da6dd138 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.onTrackInfoRequestFinished();
        this.outer.prepareTrackInfoDialog();
        this.outer.infoItemTitle = this.item.title;
        // Track title, artist, album and genre are blanked so no values from an earlier item stay
        // in the dialog.
        this.outer.infoTrackTitle = "";
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoDescription = this.item.description;
        // Called only after every field is assigned, so it sees the complete set.
        this.outer.onTrackInfoFieldsChanged();
        this.outer.trackInfoShown = true;
        this.outer.showDialog(2);
    }
}
