/*
 * Binds one audio item to a metadata task. Results go with the item to the activity's
 * showTrackInfo, and error text for some codes is kept in lastBadHtml.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095010_8c9834183b_MetadataResultListener implements MetadataTask.ResultListener {

    final Audioplayer_1595095010_8c9834183b activity;
    final AudioItem item;

    Audioplayer_1595095010_8c9834183b_MetadataResultListener(Audioplayer_1595095010_8c9834183b audioplayer_1595095010_8c9834183b, AudioItem audioitem) {
        this.activity = audioplayer_1595095010_8c9834183b;
        this.item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo) {
        activity.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only -3 and -1 are recorded, and a later matching error overwrites the earlier text.
        if (i == -3 || i == -1)
            activity.lastBadHtml = s;
    }

}
