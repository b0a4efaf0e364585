package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595094776_bf7d8d64c7$18 implements Runnable {
    final Audioplayer_1595094776_bf7d8d64c7 player;
    final AudioItem item;
    
    Audioplayer_1595094776_bf7d8d64c7$18(Audioplayer_1595094776_bf7d8d64c7 this$0, AudioItem audioItem) {
        player = this$0;
        item = audioItem;
    }
    
    @Override
    public final void run() {
        player.removeDialog(3);
        Audioplayer_1595094776_bf7d8d64c7.access$5300(player);
        Audioplayer_1595094776_bf7d8d64c7.access$5500(player);
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        Audioplayer_1595094776_bf7d8d64c7.access$5100(player);
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
