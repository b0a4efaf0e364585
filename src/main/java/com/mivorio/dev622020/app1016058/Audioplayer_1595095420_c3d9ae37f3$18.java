package com.mivorio.dev622020.app1016058;

// Shows the track info dialog with only the item's own title and description
final class Audioplayer_1595095420_c3d9ae37f3$18 implements Runnable{
    final Audioplayer_1595095420_c3d9ae37f3 this$0;
    final AudioItem val$item;
    Audioplayer_1595095420_c3d9ae37f3$18(
        Audioplayer_1595095420_c3d9ae37f3 this$0,
        AudioItem val$item
        ){
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    @Override
    public final void run(){
        // Same dialog order as the tag-based listener, but without any tag lookup.
        this$0.removeDialog(
            3
        );
        this$0.configureShoutcastText();
        this$0.hideNativeAd();
        this$0.trackInfoTitle = this.val$item.title;
        // Cleared so a previous track's tags do not show.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        this$0.updateTrackThumbnail();
        this$0.trackInfoShowing = true;
        this$0.showDialog(
            2
        );
    }
}
