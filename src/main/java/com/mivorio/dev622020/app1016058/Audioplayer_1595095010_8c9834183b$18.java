package com.mivorio.dev622020.app1016058;

/**
 * Shows track info from the item alone. Title and description are kept, and every other field is
 * blanked so nothing from an earlier item remains.
 */
final class Audioplayer_1595095010_8c9834183b$18 implements Runnable {

    final Audioplayer_1595095010_8c9834183b this$0;
    final AudioItem val$item;

    Audioplayer_1595095010_8c9834183b$18(Audioplayer_1595095010_8c9834183b audioplayer_1595095010_8c9834183b, AudioItem audioitem) {
        this.this$0 = audioplayer_1595095010_8c9834183b;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearInfoTask();
        this$0.clearPendingInfoItem();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

}
