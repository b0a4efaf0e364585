/*
 * Binds one audio item to a metadata task. A result goes with the item to the activity's
 * showTrackInfo, and error text may be stored in lastFetchedHtml.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095138_2ee7575e10_MetadataResultListener implements MetadataTask.ResultListener {
    
    final Audioplayer_1595095138_2ee7575e10 activity;
    
    final AudioItem item;
    
    Audioplayer_1595095138_2ee7575e10_MetadataResultListener(final Audioplayer_1595095138_2ee7575e10 act, final AudioItem audioItem) {
        this.activity = act;
        this.item = audioItem;
    }
    
    @Override
    public final void onResult(final ShoutcastInfo shout) {
        this.activity.showTrackInfo(this.item, shout);
    }
    
    @Override
    public final void onError(final String shoutcast, final int totalTimeOut) {
        // Only codes -3 and -1 are stored, and the second parameter is the code being compared
        // whatever its name.
        if (totalTimeOut == -3 || totalTimeOut == -1) {
            this.activity.lastFetchedHtml = shoutcast;
        }
    }
}
