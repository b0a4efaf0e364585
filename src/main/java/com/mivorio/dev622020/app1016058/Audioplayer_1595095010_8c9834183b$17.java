package com.mivorio.dev622020.app1016058;

/**
 * Fills the track info fields for one item and shows dialog 2 once the lookup returns.
 */
final class Audioplayer_1595095010_8c9834183b$17 implements TrackInfoListener {

    final Audioplayer_1595095010_8c9834183b this$0;
    final AudioItem val$item;

    Audioplayer_1595095010_8c9834183b$17(Audioplayer_1595095010_8c9834183b audioplayer_1595095010_8c9834183b, AudioItem audioitem) {
        this.this$0 = audioplayer_1595095010_8c9834183b;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.clearInfoTask();
        this$0.trackInfoTitle = val$item.title;
        // A null result still opens the dialog. Missing fields become empty strings, so none is
        // null or left over from an earlier item.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Cleared every time so shoutcast text from an earlier item never appears for this one.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.clearPendingInfoItem();
        this$0.showDialog(2);
    }

}
