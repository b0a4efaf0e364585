package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595090983_584e27374e$17 implements com.mivorio.dev622020.app1016058.TrackInfoListener {
    final Audioplayer_1595090983_584e27374e this$0;
    final com.mivorio.dev622020.app1016058.AudioItem val$item;

    Audioplayer_1595090983_584e27374e$17(Audioplayer_1595090983_584e27374e audioplayer_1595090983_584e27374e, com.mivorio.dev622020.app1016058.AudioItem audioitem) {
        this$0 = audioplayer_1595090983_584e27374e;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.clearInfoTask();
        this$0.infoTitle = val$item.title;
        // Without track info, artist, album and comment are set to empty strings, so values from
        // the previously shown item do not carry over.
        if(trackinfo != null) {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoComment = trackinfo.comment;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoComment = "";
        }
        // Notes are always cleared; this listener has no source for them.
        this$0.infoNotes = "";
        this$0.infoDetails = val$item.description;
        this$0.resetTrackInfoScroll();
        // The flag is set before showDialog(2) is called.
        this$0.infoDialogShowing = true;
        this$0.clearPendingInfoItem();
        this$0.showDialog(2);
    }
}
