package com.mivorio.dev622020.app1016058;

/**
 * Fills owner's track-info fields for audioItem and shows dialog 2.
 */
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
    		Audioplayer_1595084545_b767409ce2.access$5300(owner);
    		owner.trackInfoTitle = audioItem.title;
    	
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
    	
		Audioplayer_1595084545_b767409ce2.access$5100(owner);
		// The fields and the flag are set before showDialog, so the dialog reads the new values.
		owner.showingTrackInfo = true;
		Audioplayer_1595084545_b767409ce2.access$5500(owner);
		owner.showDialog(2);
    }
}
