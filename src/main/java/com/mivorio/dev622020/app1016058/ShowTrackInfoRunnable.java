/*
 * Shows the track-info dialog for one AudioItem without any looked-up data. After closing dialog 3
 * and clearing the owner's task and pending item, it takes only the title and description from the
 * item.
 */
package com.mivorio.dev622020.app1016058;

final class ShowTrackInfoRunnable
    implements Runnable
{

    final Audioplayer_1595084545_b767409ce2 owner;
    final AudioItem audioItem;

    ShowTrackInfoRunnable(Audioplayer_1595084545_b767409ce2 audioplayer_1595084545_b767409ce2, AudioItem audioitem)
    {
        super();
        owner = audioplayer_1595084545_b767409ce2;
        audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.clearPendingTrackInfoItem();
        owner.trackInfoTitle = audioItem.title;
        // The other fields are blanked so values from an earlier track don't show in dialog 2.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
