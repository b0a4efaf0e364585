package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095161_67653d56e3$17
        implements TrackInfoListener {
    final AudioItem val$item;
    final Audioplayer_1595095161_67653d56e3 this$0;

    Audioplayer_1595095161_67653d56e3$17(Audioplayer_1595095161_67653d56e3 audioplayer_1595095161_67653d56e3, AudioItem audioitem) {
        this$0 = audioplayer_1595095161_67653d56e3;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown with the new values.
        this$0.removeDialog(3);
        this$0.clearTrackInfoTask();
        this$0.trackInfoTitle = val$item.title;
        // With no track info, artist, album and year are blanked so values from an earlier item
        // are not shown.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Cleared on both branches, since track info carries no shoutcast text.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.clearTrackInfoItem();
        this$0.showDialog(2);
    }
}
