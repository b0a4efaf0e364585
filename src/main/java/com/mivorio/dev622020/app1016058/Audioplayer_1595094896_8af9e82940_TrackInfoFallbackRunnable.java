/*
 * Opens dialog 2 for an item without tag data. After removing dialog 3 it clears and refreshes the
 * owner's track info, sets the title and description from the item and empties the other fields.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595094896_8af9e82940_TrackInfoFallbackRunnable
    implements Runnable
{

    Audioplayer_1595094896_8af9e82940_TrackInfoFallbackRunnable(Audioplayer_1595094896_8af9e82940 audioplayer, AudioItem audioItem)
    {
        owner = audioplayer;
        item = audioItem;
    }

    @Override
	public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // refreshTrackInfoView runs here before the fields are written, whereas the tags listener
        // calls it after them.
        owner.refreshTrackInfoView();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audioplayer_1595094896_8af9e82940 owner;
    final AudioItem item;
}
