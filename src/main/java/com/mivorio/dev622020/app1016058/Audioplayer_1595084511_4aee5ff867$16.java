package com.mivorio.dev622020.app1016058;

/**
 * Result listener for a metadata request, bound to one audio item.
 */
final class Audioplayer_1595084511_4aee5ff867$16 implements MetadataTask.ResultListener {
    final Audioplayer_1595084511_4aee5ff867 player;
    final AudioItem audioItem;


    Audioplayer_1595084511_4aee5ff867$16(final Audioplayer_1595084511_4aee5ff867 player, final AudioItem item) {
        this.player = player;
        audioItem = item;
    }

    @Override
    public final void onMetadataReceived(final ShoutcastInfo info) {
        Audioplayer_1595084511_4aee5ff867.access$3300(player, audioItem, info);
    }

    @Override
    public final void onMetadataError(final String response, final int errorCode) {
        // Only error codes -3 and -1 keep the response in lastBadHtml. Other errors are ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            player.lastBadHtml = response;
        }
    }
}
