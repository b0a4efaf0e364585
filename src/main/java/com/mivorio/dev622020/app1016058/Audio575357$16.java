package com.mivorio.dev622020.app1016058;

/**
 * Track-info callback bound to one AudioItem. A successful result is handed back to the outer
 * activity.
 */
final class Audio575357$16 implements MetadataTask.ResultListener {
    final Audio575357 this$0;
    final AudioItem val$a;

    Audio575357$16(final Audio575357 Audio575357, final AudioItem val$a) {
        this.this$0 = Audio575357;
        this.val$a = val$a;
    }

    @Override
    public final void onResult(final ShoutcastInfo trackInfo) {
        this.this$0.showTrackInfo(this.val$a, trackInfo);
    }

    @Override
    public final void onError(final String s, final int n) {
        // Only error codes -3 and -1 keep the returned text. All other errors are ignored here.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = s;
        }
    }
}
