/*
 * Delivers a metadata fetch for one track to the player: a result goes to prepareTrackInfo
 * together with the track.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595090956_918ab5a3bd_MetadataResultListener implements MetadataTask.ResultListener {
    final Audioplayer_1595090956_918ab5a3bd player;
    final AudioItem item;

    Audioplayer_1595090956_918ab5a3bd_MetadataResultListener(Audioplayer_1595090956_918ab5a3bd frontend, AudioItem audioItem) {
        this.player = frontend;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        this.player.prepareTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int error) {
        // Error codes -3 and -1 keep the fetched text in lastFetchedHtml; other codes change
        // nothing.
        if (error == -3 || error == -1) {
            this.player.lastFetchedHtml = html;
        }
    }
}
