/*
 * Binds one audio item to a metadata task so a result reaches the activity's showTrackInfo with
 * that item, while error text for codes -3 and -1 is kept in lastBadHtml.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095161_67653d56e3_MetadataResultListener
        implements MetadataTask.ResultListener {
    final AudioItem item;
    final Audioplayer_1595095161_67653d56e3 activity;

    Audioplayer_1595095161_67653d56e3_MetadataResultListener(Audioplayer_1595095161_67653d56e3 audioplayer_1595095161_67653d56e3, AudioItem audioitem) {
        activity = audioplayer_1595095161_67653d56e3;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo) {
        activity.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Other codes leave lastBadHtml unchanged.
        if (i == -3 || i == -1) {
            activity.lastBadHtml = s;
        }
    }
}
