/*
 * Passes a metadata fetch for one track back to the player: a result goes to showTrackInfo with
 * the track, and the text of error codes -3 or -1 is kept in lastBadHtml.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595084457_eb31237a57_MetadataResultListener implements MetadataTask.ResultListener {
    final AudioItem item;
    final Audioplayer_1595084457_eb31237a57 outer;

    Audioplayer_1595084457_eb31237a57_MetadataResultListener(Audioplayer_1595084457_eb31237a57 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String error, int status) {
        if (status == -3 || status == -1) {
            this.outer.lastBadHtml = error;
        }
    }
}
