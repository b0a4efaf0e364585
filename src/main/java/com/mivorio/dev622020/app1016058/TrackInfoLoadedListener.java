/*
 * Fills the player's track info fields when track info arrives, then shows them. First dialog 3 is
 * removed and the pending request is cancelled. The title and description come from the item, and
 * artist, album and year come from the result. The text is then formatted and refreshed, and
 * dialog 2 is shown.
 */
package com.mivorio.dev622020.app1016058;

class TrackInfoLoadedListener implements TrackInfoListener {

    private final Audioplayer_1595095364_6a72adecd0 player;

    TrackInfoLoadedListener(Audioplayer_1595095364_6a72adecd0 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }


    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.player.removeDialog(3);
        this.player.cancelTrackInfoRequest();
        this.player.infoTitle = this.item.title;
        // A null result blanks artist, album and year rather than keeping the values from an
        // earlier track.
        if(trackInfo != null) {
            this.player.infoArtist = trackInfo.artist;
            this.player.infoAlbum = trackInfo.album;
            this.player.infoYear = trackInfo.year;
        } else {
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoYear = "";
        }

        this.player.infoShoutcast = "";
        this.player.infoDescription = this.item.description;
        Audioplayer_1595095364_6a72adecd0.formatTrackInfo(this.player);
        this.player.showingTrackInfo = true;
        Audioplayer_1595095364_6a72adecd0.refreshTrackInfoDialog(this.player);
        this.player.showDialog(2);
    }
}
