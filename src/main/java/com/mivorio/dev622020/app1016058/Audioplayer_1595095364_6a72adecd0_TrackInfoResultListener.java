/*
 * Passes the result of a metadata task to the player: a result shows track info for the item the
 * listener was made for, and an error with code -3 or -1 stores the response text in the player's
 * lastBadHtml.
 */
package com.mivorio.dev622020.app1016058;

class Audioplayer_1595095364_6a72adecd0_TrackInfoResultListener implements MetadataTask.ResultListener {
    private final Audioplayer_1595095364_6a72adecd0 player;

    Audioplayer_1595095364_6a72adecd0_TrackInfoResultListener(Audioplayer_1595095364_6a72adecd0 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }


    final AudioItem item;

    @Override
    public final void onResult(ShoutcastInfo info) {
        this.player.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String response, int errorCode) {
        // Any other error code is ignored.
        if(errorCode == -3 || errorCode == -1) {
            this.player.lastBadHtml = response;
            return;
        }
    }
}
