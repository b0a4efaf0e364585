/*
 * Receives a TrackInfo for one AudioItem and fills the activity's track info fields from the item
 * and the tags, then opens dialog 2.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095481_c5106c9da4_TrackTagsListener implements TrackInfoListener
{

	final Audioplayer_1595095481_c5106c9da4 outer;
	final AudioItem item;
	
	Audioplayer_1595095481_c5106c9da4_TrackTagsListener(Audioplayer_1595095481_c5106c9da4 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track_info)
	{
		outer.removeDialog(3);
		outer.clearTrackInfoTask();
		outer.trackInfoTitle = item.title;
		// A null TrackInfo leaves artist, album and year as "" and still opens the dialog.
		if(track_info != null) {
			outer.trackInfoArtist = track_info.artist;
			outer.trackInfoAlbum = track_info.album;
			outer.trackInfoYear = track_info.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();

		outer.showingTrackInfo = true;
		
		outer.clearInfoTrack();
		
		// After all fields, so dialog 2's callbacks see them.
		outer.showDialog(2);
	}

}
