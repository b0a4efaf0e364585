/*
 * Returns a metadata fetch for one track to the player: onResult shows the info together with the
 * track through showTrackInfo.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595084511_4aee5ff867_MetadataResultListener implements MetadataTask.ResultListener {
    final Audioplayer_1595084511_4aee5ff867 player;
    final AudioItem audioItem;


    Audioplayer_1595084511_4aee5ff867_MetadataResultListener(final Audioplayer_1595084511_4aee5ff867 player, final AudioItem item) {
        this.player = player;
        audioItem = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo info) {
        player.showTrackInfo(audioItem, info);
    }

    @Override
    public final void onError(final String response, final int errorCode) {
        // Only error codes -3 and -1 keep the response text in lastBadHtml; any other code is
        // ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            player.lastBadHtml = response;
        }
    }
}
