package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595094835_aec25c739d$18 implements Runnable {

    final Audioplayer_1595094835_aec25c739d audioplayer;
    final AudioItem val$item;

    Audioplayer_1595094835_aec25c739d$18(Audioplayer_1595094835_aec25c739d audioplayer1, AudioItem audioitem) {
        audioplayer = audioplayer1;
    val$item = audioitem;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Audioplayer_1595094835_aec25c739d.clearDialogState(audioplayer);
        Audioplayer_1595094835_aec25c739d.prepareTrackInfoDialog(audioplayer);
        audioplayer.trackInfoTitle = val$item.title;
        audioplayer.trackInfoArtist = "";
        audioplayer.trackInfoAlbum = "";
        audioplayer.trackInfoYear = "";
        audioplayer.trackInfoShoutcast = "";
        audioplayer.trackInfoDescription = val$item.description;
        Audioplayer_1595094835_aec25c739d.updateTrackInfoViews(audioplayer);
        audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(2);
    }
}
