package com.mivorio.dev622020.app1016058;

/**
 * Metadata callback for one item. A result updates the playlist entry for that item.
 */
final class Audioplayer_1595095335_8b207b1659$16 implements MetadataTask.ResultListener {

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        this$0.onTrackInfoLoaded(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the status text; other codes are ignored.
        if(i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    } final  Audioplayer_1595095335_8b207b1659 this$0;
    final AudioItem item;

    Audioplayer_1595095335_8b207b1659$16(Audioplayer_1595095335_8b207b1659
            activity, AudioItem audioitem) {
        this.this$0 = activity;
        this.item = audioitem;
    }
}
