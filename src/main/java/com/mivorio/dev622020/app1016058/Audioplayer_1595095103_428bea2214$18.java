package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095103_428bea2214$18
    implements Runnable
{
    final Audioplayer_1595095103_428bea2214 this$0;
    final AudioItem val$item;

    Audioplayer_1595095103_428bea2214$18(Audioplayer_1595095103_428bea2214 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearInfoTask();
        this$0.clearPendingInfoItem();
        this$0.dialogItemTitle = val$item.title;
        this$0.dialogArtist = "";
        this$0.dialogTitle = "";
        this$0.dialogAlbum = "";
        this$0.dialogComment = "";
        this$0.dialogItemDescription = val$item.description;
        this$0.resetTrackInfoScroll();
        this$0.showTrackInfo = true;
        this$0.showDialog(2);
    }
}
