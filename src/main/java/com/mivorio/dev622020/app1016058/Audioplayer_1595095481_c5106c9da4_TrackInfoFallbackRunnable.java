/*
 * Opens dialog 2 with track info built from the AudioItem alone, with artist, album, year and
 * shoutcast left as "", after calling clearTrackInfoTask and clearInfoTrack on the activity.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095481_c5106c9da4_TrackInfoFallbackRunnable implements Runnable
{

	final Audioplayer_1595095481_c5106c9da4 outer;
	final AudioItem item;
	
	Audioplayer_1595095481_c5106c9da4_TrackInfoFallbackRunnable(Audioplayer_1595095481_c5106c9da4 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// show only what we do have
		outer.removeDialog(3);
		outer.clearTrackInfoTask();
		
		outer.clearInfoTrack();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		// Last, so the activity's dialog callbacks for id 2 find the fields set.
		outer.showDialog(2);
	}

}
