package com.mivorio.dev622020.app1016058;

/**
 * Metadata listener bound to a single item. Loaded metadata is passed on together with that item.
 */
final class Audioplayer_1595090983_584e27374e$16 implements com.mivorio.dev622020.app1016058.MetadataTask.ResultListener {
    final Audioplayer_1595090983_584e27374e this$0;
    final com.mivorio.dev622020.app1016058.AudioItem val$item;

    Audioplayer_1595090983_584e27374e$16(Audioplayer_1595090983_584e27374e audioplayer_1595090983_584e27374e, com.mivorio.dev622020.app1016058.AudioItem audioitem) {
        this$0 = audioplayer_1595090983_584e27374e;
        val$item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo) {
        this$0.showTrackInfo(val$item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only statuses -1 and -3 store the message in lastMetadataError. Any other status is
        // ignored and leaves the earlier error in place.
        switch (i) {
            case -1:
            case -3: this$0.lastMetadataError = s;
                    return;
        }
    }
}
