package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095103_428bea2214$16 implements com.mivorio.dev622020.app1016058.MetadataTask.ResultListener
{
    final Audioplayer_1595095103_428bea2214 this$0;
    final AudioItem val$item;

    Audioplayer_1595095103_428bea2214$16(Audioplayer_1595095103_428bea2214 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo)
    {
        // Passes the AudioItem captured at construction, not whichever item is current when the
        // result arrives.
        this$0.showTrackInfo(val$item, shoutcastInfo);
    }

    /**
     * Other error codes leave the previous metadataError unchanged.
     */
    @Override
    public final void onError(String s, int i)
    {
        // Only the messages of error codes -3 and -1 are kept
        if (i == -3 || i == -1)
            this$0.metadataError = s;
    }
}
