package com.mivorio.dev622020.app1016058;

/**
 * Fallback that shows dialog 2 with only the item's title and description. All the other
 * track-info fields are cleared.
 */
final class Audio575357$18 implements Runnable {
    final Audio575357 this$0;
    final AudioItem val$a;

    Audio575357$18(final Audio575357 Audio575357, final AudioItem val$a) {
        this.this$0 = Audio575357;
        this.val$a = val$a;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoTask();
        this.this$0.clearInfoTrack();
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.resetTrackInfoScroll();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
