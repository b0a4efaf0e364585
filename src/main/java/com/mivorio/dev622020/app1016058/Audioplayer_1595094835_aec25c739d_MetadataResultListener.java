/*
 * Sends a MetadataTask result for one AudioItem to showTrackInfo. On error, only codes -3 and -1
 * store the text in lastBadHtml, and any other code drops it.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595094835_aec25c739d_MetadataResultListener implements MetadataTask.ResultListener {
    final Audioplayer_1595094835_aec25c739d audioplayer;
    final AudioItem item;

    Audioplayer_1595094835_aec25c739d_MetadataResultListener(Audioplayer_1595094835_aec25c739d audioplayer1, AudioItem audioitem) {
        audioplayer = audioplayer1;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo) {
        audioplayer.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) { audioplayer.lastBadHtml = s;
        }
    }
}
