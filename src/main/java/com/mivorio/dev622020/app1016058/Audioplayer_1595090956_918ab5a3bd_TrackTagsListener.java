/*
 * Fills the player's track-info fields for one AudioItem once a tag lookup reports back, then
 * swaps dialog 3 for dialog 2. Title and description come from the item; artist, album and year
 * come from the TrackInfo, or are empty when none was found.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595090956_918ab5a3bd_TrackTagsListener implements TrackInfoListener {
    final Audioplayer_1595090956_918ab5a3bd player;
    final AudioItem item;

    Audioplayer_1595090956_918ab5a3bd_TrackTagsListener(Audioplayer_1595090956_918ab5a3bd frontend, AudioItem audioItem) {
        this.player = frontend;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.player.removeDialog(3);
        this.player.resetTrackInfo();
        this.player.trackInfoTitle = this.item.title;
        // A null TrackInfo still leads to dialog 2 being shown, with the three tag fields set to
        // empty strings rather than null.
        if (info != null) {
            this.player.trackInfoArtist = info.artist;
            this.player.trackInfoAlbum = info.album;
            this.player.trackInfoYear = info.year;
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        this.player.refreshTrackInfoViews();
        this.player.showingTrackInfo = true;
        this.player.prepareTrackInfoDialog();
        this.player.showDialog(2);
    }
}
