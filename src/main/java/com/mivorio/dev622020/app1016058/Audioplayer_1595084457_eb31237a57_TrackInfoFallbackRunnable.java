/*
 * Shows dialog 2 with only what the track itself holds, without reading any tags. It first removes
 * dialog 3, cancels the running track info task and resets the track info state. The title comes
 * from the track and the description is its uri. Artist, album, year and shoutcast text are all
 * empty strings.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595084457_eb31237a57_TrackInfoFallbackRunnable implements Runnable {
    final AudioItem item;
    final Audioplayer_1595084457_eb31237a57 outer;

    Audioplayer_1595084457_eb31237a57_TrackInfoFallbackRunnable(Audioplayer_1595084457_eb31237a57 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.cancelTrackInfoTask();
        this.outer.resetTrackInfoState();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.uri;
        this.outer.updateTrackInfoDialog();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
