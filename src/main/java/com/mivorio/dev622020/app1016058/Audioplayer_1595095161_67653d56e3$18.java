package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095161_67653d56e3$18
        implements Runnable {
    final AudioItem val$item;
    final Audioplayer_1595095161_67653d56e3 this$0;

    Audioplayer_1595095161_67653d56e3$18(Audioplayer_1595095161_67653d56e3 audioplayer_1595095161_67653d56e3, AudioItem audioitem) {
        this$0 = audioplayer_1595095161_67653d56e3;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfoTask();
        this$0.clearTrackInfoItem();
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
