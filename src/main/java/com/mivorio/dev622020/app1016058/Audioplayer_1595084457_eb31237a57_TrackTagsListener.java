/*
 * Fills the player's track info fields once tags are read for one track, then opens dialog 2.
 * Before that it removes dialog 3 and cancels the track info task. The title comes from the track
 * and the description from its uri, and the shoutcast text is emptied.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595084457_eb31237a57_TrackTagsListener implements TrackInfoListener {
    final AudioItem item;
    final Audioplayer_1595084457_eb31237a57 outer;

    Audioplayer_1595084457_eb31237a57_TrackTagsListener(Audioplayer_1595084457_eb31237a57 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.cancelTrackInfoTask();
        this.outer.trackInfoTitle = this.item.title;
        // With tags present, artist and album come from them and the year field takes their genre;
        // null tags leave all three as empty strings.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.genre;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.uri;
        this.outer.updateTrackInfoDialog();
        this.outer.showingTrackInfo = true;
        this.outer.resetTrackInfoState();
        this.outer.showDialog(2);
    }
}
