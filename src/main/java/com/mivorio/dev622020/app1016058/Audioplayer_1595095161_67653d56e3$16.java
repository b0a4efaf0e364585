package com.mivorio.dev622020.app1016058;

/**
 * Handles the metadata result for the one item captured at creation.
 */
final class Audioplayer_1595095161_67653d56e3$16
        implements MetadataTask.ResultListener {
    final AudioItem val$item;
    final Audioplayer_1595095161_67653d56e3 this$0;

    Audioplayer_1595095161_67653d56e3$16(Audioplayer_1595095161_67653d56e3 audioplayer_1595095161_67653d56e3, AudioItem audioitem) {
        this$0 = audioplayer_1595095161_67653d56e3;
        val$item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo) {
        this$0.showTrackInfo(val$item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the returned text in lastBadHtml. Other error codes are
        // dropped.
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }
    }
}
