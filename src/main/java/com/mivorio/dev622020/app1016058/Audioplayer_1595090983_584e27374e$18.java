package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595090983_584e27374e$18 implements Runnable {
    final Audioplayer_1595090983_584e27374e this$0;
    final com.mivorio.dev622020.app1016058.AudioItem val$item;

    Audioplayer_1595090983_584e27374e$18(Audioplayer_1595090983_584e27374e audioplayer_1595090983_584e27374e, com.mivorio.dev622020.app1016058.AudioItem audioitem) {
        this$0 = audioplayer_1595090983_584e27374e;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearInfoTask();
        this$0.clearPendingInfoItem();
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoComment = "";
        this$0.infoNotes = "";
        this$0.infoDetails = val$item.description;
        this$0.resetTrackInfoScroll();
        this$0.infoDialogShowing = true;
        this$0.showDialog(2);
    }
}
