/*
 * Callback for a track-info lookup on one AudioItem. It closes dialog 3, clears the owner's task
 * and pending item, fills the owner's track-info fields and then opens dialog 2.
 */
package com.mivorio.dev622020.app1016058;

final class ShowTrackInfoListener
    implements TrackInfoListener
{

    final Audioplayer_1595084545_b767409ce2 owner;
    final AudioItem audioItem;

    ShowTrackInfoListener(Audioplayer_1595084545_b767409ce2 audioplayer_1595084545_b767409ce2, AudioItem audioitem)
    {
        super();
        owner = audioplayer_1595084545_b767409ce2;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
    		owner.removeDialog(3);
    		owner.clearTrackInfoTask();
    		owner.trackInfoTitle = audioItem.title;
    	
    	// Title and description always come from the audio item. A null result leaves artist,
    	// album and year as empty strings, and the shoutcast field is cleared in both cases.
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
		owner.trackInfoDescription = audioItem.description;
    	
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearPendingTrackInfoItem();
		owner.showDialog(2);
    }
}
