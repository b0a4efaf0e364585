/*
 * Shows dialog 2 for the captured item with only its title and description. It first removes
 * dialog 3 and clears the pending task and item. It then blanks artist, title, album and comment
 * and resets the scroll, and it sets showTrackInfo before calling showDialog(2).
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095103_428bea2214_TrackInfoFallbackRunnable
    implements Runnable
{
    final Audioplayer_1595095103_428bea2214 activity;
    final AudioItem item;

    Audioplayer_1595095103_428bea2214_TrackInfoFallbackRunnable(Audioplayer_1595095103_428bea2214 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearInfoTask();
        activity.clearPendingInfoItem();
        activity.dialogItemTitle = item.title;
        activity.dialogArtist = "";
        activity.dialogTitle = "";
        activity.dialogAlbum = "";
        activity.dialogComment = "";
        activity.dialogItemDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showTrackInfo = true;
        activity.showDialog(2);
    }
}
