/*
 * Shows dialog 2 for an item using only its own title and description. When run, it removes dialog
 * 3, calls cancelTrackInfoRequest, refreshes the dialog through a static helper, sets the player's
 * info fields and raises showingTrackInfo.
 */
package com.mivorio.dev622020.app1016058;

class Audioplayer_1595095364_6a72adecd0_ShowTrackInfoRunnable implements Runnable {
    private final Audioplayer_1595095364_6a72adecd0 player;

    Audioplayer_1595095364_6a72adecd0_ShowTrackInfoRunnable(Audioplayer_1595095364_6a72adecd0 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }


    final AudioItem item;

    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.cancelTrackInfoRequest();
        Audioplayer_1595095364_6a72adecd0.refreshTrackInfoDialog(this.player);
        this.player.infoTitle = this.item.title;
        // Cleared so values from an earlier item are not left in place.
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoYear = "";
        this.player.infoShoutcast = "";
        this.player.infoDescription = this.item.description;
        Audioplayer_1595095364_6a72adecd0.formatTrackInfo(this.player);
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
