/*
 * Receives track info for one audio item and shows it in the outer object's info dialog. It
 * dismisses dialog 3 and copies title, artist and album from the TrackInfo, or blanks them when
 * none arrived. It takes the item's own title and description, then prepares and opens dialog 2.
 */
package com.mivorio.dev622020.app1016058;

final class AudioItemTrackInfoListener implements TrackInfoListener {
    final Audioplayer_1595084434_96da6dd138 outer;
    final AudioItem item;

    AudioItemTrackInfoListener(Audioplayer_1595084434_96da6dd138 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.onTrackInfoRequestFinished();
        this.outer.infoItemTitle = this.item.title;
        // A null result still opens the dialog, only with empty track fields.
        if (trackInfo != null) {
            this.outer.infoTrackTitle = trackInfo.title;
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
        } else {
            this.outer.infoTrackTitle = "";
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
        }
        // Genre is blank on this path whatever the TrackInfo holds.
        this.outer.infoGenre = "";
        this.outer.infoDescription = this.item.description;
        this.outer.onTrackInfoFieldsChanged();
        this.outer.trackInfoShown = true;
        // The dialog is prepared after all fields are set and trackInfoShown is true.
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
