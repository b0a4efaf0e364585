/*
 * Forwards a MetadataTask outcome for one AudioItem to the outer activity. A result goes to
 * showTrackInfo with the item, and for error codes -3 and -1 the text is kept in lastBadHtml.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595094937_e4cfd639d2_MetadataResultListener implements MetadataTask.ResultListener {
    final Audioplayer_1595094937_e4cfd639d2 outer;
    final AudioItem item;

    Audioplayer_1595094937_e4cfd639d2_MetadataResultListener(final Audioplayer_1595094937_e4cfd639d2 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
   public final void onResult(ShoutcastInfo loadResult) {
        outer.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onError(String html, int resultCode) {
        if (resultCode == -3 || resultCode == -1) {
            outer.lastBadHtml = html;
        }
    }
}
