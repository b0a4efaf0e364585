/*
 * Forwards the outcome of a MetadataTask for one AudioItem to the activity. A result goes to
 * showTrackInfo with that item, and an error message is kept on the activity for two codes only.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595090983_584e27374e_MetadataResultListener implements com.mivorio.dev622020.app1016058.MetadataTask.ResultListener {
    final Audioplayer_1595090983_584e27374e activity;
    final com.mivorio.dev622020.app1016058.AudioItem item;

    Audioplayer_1595090983_584e27374e_MetadataResultListener(Audioplayer_1595090983_584e27374e audioplayer_1595090983_584e27374e, com.mivorio.dev622020.app1016058.AudioItem audioitem) {
        activity = audioplayer_1595090983_584e27374e;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo) {
        activity.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Codes -1 and -3 share the store into lastMetadataError; any other code, e.g. -2, falls
        // out of the switch and the message is dropped.
        switch (i) {
            case -1:
            case -3: activity.lastMetadataError = s;
                    return;
        }
    }
}
