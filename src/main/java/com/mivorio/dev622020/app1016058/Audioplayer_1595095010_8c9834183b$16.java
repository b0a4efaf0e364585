package com.mivorio.dev622020.app1016058;

/**
 * Receives the metadata lookup result for one item.
 */
final class Audioplayer_1595095010_8c9834183b$16 implements MetadataTask.ResultListener {

    final Audioplayer_1595095010_8c9834183b this$0;
    final AudioItem val$item;

    Audioplayer_1595095010_8c9834183b$16(Audioplayer_1595095010_8c9834183b audioplayer_1595095010_8c9834183b, AudioItem audioitem) {
        this.this$0 = audioplayer_1595095010_8c9834183b;
        this.val$item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo) {
        this$0.showTrackInfo(val$item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored and
        // leave the previous value in place.
        if (i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

}
