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
        Audioplayer_1595095161_67653d56e3.access$5300(this$0);
        Audioplayer_1595095161_67653d56e3.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audioplayer_1595095161_67653d56e3.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
