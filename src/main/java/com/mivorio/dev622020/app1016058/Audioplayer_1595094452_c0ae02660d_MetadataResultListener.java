/*
 * Hands a MetadataTask result for one AudioItem to showTrackInfo, and on error keeps the message
 * in lastBadHtml for two codes only.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595094452_c0ae02660d_MetadataResultListener implements MetadataTask.ResultListener {
    final Audioplayer_1595094452_c0ae02660d activity;
    final AudioItem item;

    Audioplayer_1595094452_c0ae02660d_MetadataResultListener(final Audioplayer_1595094452_c0ae02660d activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
        this.activity.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Any other code, for example 0 or -2, is ignored, and lastBadHtml keeps its previous
        // value.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = message;
        }
    }
}
