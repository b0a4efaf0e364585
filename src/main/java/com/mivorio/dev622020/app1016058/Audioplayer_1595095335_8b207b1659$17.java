package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095335_8b207b1659$17 implements TrackInfoListener {

    @Override
    public final void onTrackInfo(TrackInfo result) {

        this$0.removeDialog(3);
        this$0.initDialog();
        this$0.trackInfoTitle = item.title;
        if (result != null) {
            this$0.trackInfoArtist = result.artist;
            this$0.trackInfoAlbum = result.album;
            this$0.trackInfoYear = result.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.syncTrackInfoDialogWithPlayer();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer_1595095335_8b207b1659 this$0;

    Audioplayer_1595095335_8b207b1659$17(Audioplayer_1595095335_8b207b1659 activity,
            AudioItem audioitem) {

        this.this$0 = activity;
        this.item = audioitem;
    }
}
