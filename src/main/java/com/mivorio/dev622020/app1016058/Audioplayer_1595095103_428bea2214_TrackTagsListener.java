/*
 * Removes dialog 3, clears the info task, fills the activity's dialog fields from one bound item
 * and a tag lookup result, and shows dialog 2.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095103_428bea2214_TrackTagsListener
    implements com.mivorio.dev622020.app1016058.TrackInfoListener
{
    final Audioplayer_1595095103_428bea2214 activity;
    final AudioItem item;

    Audioplayer_1595095103_428bea2214_TrackTagsListener(Audioplayer_1595095103_428bea2214 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.clearInfoTask();
        // Two titles are kept: dialogItemTitle from the item and dialogTitle from the result, so
        // they can differ.
        activity.dialogItemTitle = item.title;
        if (trackinfo != null)
        {
            activity.dialogArtist = trackinfo.artist;
            activity.dialogTitle = trackinfo.title;
            activity.dialogAlbum = trackinfo.album;
        } else
        {
            // A null result blanks artist, title and album, and the comment field is blank in both
            // cases.
            activity.dialogArtist = "";
            activity.dialogTitle = "";
            activity.dialogAlbum = "";
        }
        activity.dialogComment = "";
        activity.dialogItemDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showTrackInfo = true;
        activity.clearPendingInfoItem();
        activity.showDialog(2);
    }
}
