/*
 * Forwards the result of a metadata fetch for one track to the activity: a result is shown
 * together with that track through showTrackInfo.
 */
package com.mivorio.dev622020.app1016058;

final class Audio575357_MetadataResultListener implements MetadataTask.ResultListener {
    final Audio575357 activity;
    final AudioItem item;

    Audio575357_MetadataResultListener(final Audio575357 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(final String s, final int n) {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml; any other code leaves
        // it as it was.
        if (n == -3 || n == -1) {
            this.activity.lastBadHtml = s;
        }
    }
}
