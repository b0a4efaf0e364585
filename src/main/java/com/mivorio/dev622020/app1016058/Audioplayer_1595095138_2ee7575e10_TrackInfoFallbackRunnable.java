/*
 * Shows dialog 2 for one audio item without tag data. It removes dialog 3, hides the refresh
 * progress and the loading state, fills the track info fields from the item, and refreshes the
 * views.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095138_2ee7575e10_TrackInfoFallbackRunnable implements Runnable {
    
    final Audioplayer_1595095138_2ee7575e10 activity;
    
    final AudioItem item;
    
    Audioplayer_1595095138_2ee7575e10_TrackInfoFallbackRunnable(final Audioplayer_1595095138_2ee7575e10 act, final AudioItem audioItem) {
        this.activity = act;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.hideRefreshProgress();
        Audioplayer_1595095138_2ee7575e10.hideLoadingState(this.activity);
        // Title and description come from the item, and artist, album, year and shoutcast are
        // blanked.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audioplayer_1595095138_2ee7575e10.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
