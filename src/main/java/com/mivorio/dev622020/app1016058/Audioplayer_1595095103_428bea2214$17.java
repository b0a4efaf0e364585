package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095103_428bea2214$17
    implements com.mivorio.dev622020.app1016058.TrackInfoListener
{
    final Audioplayer_1595095103_428bea2214 this$0;
    final AudioItem val$item;

    Audioplayer_1595095103_428bea2214$17(Audioplayer_1595095103_428bea2214 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.clearInfoTask();
        this$0.dialogItemTitle = val$item.title;
        // A null trackinfo blanks the artist, title and album, so no values from a previous item
        // remain. dialogComment is always cleared.
        if (trackinfo != null)
        {
            this$0.dialogArtist = trackinfo.artist;
            this$0.dialogTitle = trackinfo.title;
            this$0.dialogAlbum = trackinfo.album;
        } else
        {
            this$0.dialogArtist = "";
            this$0.dialogTitle = "";
            this$0.dialogAlbum = "";
        }
        this$0.dialogComment = "";
        this$0.dialogItemDescription = val$item.description;
        this$0.resetTrackInfoScroll();
        // showTrackInfo is set before showDialog(2).
        this$0.showTrackInfo = true;
        this$0.clearPendingInfoItem();
        this$0.showDialog(2);
    }
}
