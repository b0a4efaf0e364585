/*
 * Receives the outcome of a MetadataTask for one audio item and passes it back to the player that
 * created it. A successful ShoutcastInfo goes to showTrackInfo together with the item. An error
 * with code -3 or -1 stores the returned html in the player's lastBadHtml field.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095193_c07d8b9124_MetadataResultListener implements
        MetadataTask.ResultListener {
    final Audioplayer_1595095193_c07d8b9124 player;
    final AudioItem item;

    Audioplayer_1595095193_c07d8b9124_MetadataResultListener(
            final Audioplayer_1595095193_c07d8b9124 player,
            final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo info) {
        player.showTrackInfo(
                item, info);
    }

    @Override
    public final void onError(final String html,
            final int errorCode) {
        // Only codes -3 and -1 keep the returned html on the player. Every other error code is
        // ignored.
        if (errorCode == -3
                || errorCode == -1) {
            player.lastBadHtml = html;
        }
    }
}
