/*
 * After removing dialog 3 and clearing the owner's track info, writes the item's title and
 * description and the lookup's artist, album and year into the owner's fields, then shows dialog
 * 2.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595094896_8af9e82940_TrackTagsListener
    implements TrackInfoListener
{

    Audioplayer_1595094896_8af9e82940_TrackTagsListener(Audioplayer_1595094896_8af9e82940 audioplayer, AudioItem audioItem)
    {
        owner = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo leaves the three tag fields as empty strings, never null.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        // refreshTrackInfoView runs only after applyTrackInfo and after the showing flag is set.
        owner.refreshTrackInfoView();
        owner.showDialog(2);
    }

    final Audioplayer_1595094896_8af9e82940 owner;
    final AudioItem item;
}
