/*
 * Takes a tag lookup result for one bound item, fills the activity's track info fields, refreshes
 * the views through the static helper and shows dialog 2.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095138_2ee7575e10_TrackTagsListener implements TrackInfoListener {
    
    final Audioplayer_1595095138_2ee7575e10 activity;
    
    final AudioItem item;
    
    Audioplayer_1595095138_2ee7575e10_TrackTagsListener(final Audioplayer_1595095138_2ee7575e10 act, final AudioItem audioItem) {
        this.activity = act;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo ti) {
        this.activity.removeDialog(3);
        this.activity.hideRefreshProgress();
        this.activity.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, and shoutcast is blank in both cases.
        if (ti != null) {
            this.activity.trackInfoArtist = ti.artist;
            this.activity.trackInfoAlbum = ti.album;
            this.activity.trackInfoYear = ti.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audioplayer_1595095138_2ee7575e10.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        // Unlike the fallback runnable, this hides the loading state only after the fields are
        // filled and the views updated.
        Audioplayer_1595095138_2ee7575e10.hideLoadingState(this.activity);
        this.activity.showDialog(2);
    }
}
