/*
 * Once a tag lookup for one AudioItem finishes, stops the lookup, fills the activity's track-info
 * fields and swaps dialog 3 for dialog 2. Year, artist and album come from the TrackInfo when
 * present, and the shoutcast field is always emptied.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595094452_c0ae02660d_TrackTagsListener implements TrackInfoListener {
    final Audioplayer_1595094452_c0ae02660d activity;
    final AudioItem item;

    Audioplayer_1595094452_c0ae02660d_TrackTagsListener(final Audioplayer_1595094452_c0ae02660d activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.stopTrackInfoLookup();
        this.activity.trackInfoTitle = this.item.title;
        // Without a TrackInfo the three tag fields become empty strings, so none is left null or
        // holding the previous item's value.
        if (trackInfo != null) {
            this.activity.trackInfoYear = trackInfo.year;
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
        }
        else {
            this.activity.trackInfoYear = "";
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
