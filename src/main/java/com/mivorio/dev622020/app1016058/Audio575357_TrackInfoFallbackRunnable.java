/*
 * Ends a track-info lookup without any fetched tags. It drops the wait dialog and the activity's
 * task reference, fills the activity's shared track-info fields from the item alone, and then
 * opens the info dialog.
 */
package com.mivorio.dev622020.app1016058;

/**
 * Fallback that shows dialog 2 with only the item's title and description. All the other
 * track-info fields are cleared.
 */
final class Audio575357_TrackInfoFallbackRunnable implements Runnable {
    final Audio575357 activity;
    final AudioItem item;

    Audio575357_TrackInfoFallbackRunnable(final Audio575357 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // removeDialog discards dialog 3 with its saved state, so it is built anew the next time
        // it is shown.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        this.activity.clearInfoTrack();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
