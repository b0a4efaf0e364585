package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595094704_87425559bb$17 implements TrackInfoListener {
	final Audioplayer_1595094704_87425559bb this$0;
	final AudioItem val$audioItem;
	Audioplayer_1595094704_87425559bb$17(Audioplayer_1595094704_87425559bb audioplayer_1595094704_87425559bb, AudioItem audioitem)
	{
		this$0 = audioplayer_1595094704_87425559bb;
		val$audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.clearInfoTask();
		this$0.trackTitle = val$audioItem.title;
		// With no track info, album, artist and year are blanked so values from the previous track
		// do not linger.
		if (trackinfo != null)
		{
			this$0.trackAlbum = trackinfo.album;
			this$0.trackArtist = trackinfo.artist;
			this$0.trackYear = trackinfo.year;
		} else
		{
			this$0.trackAlbum = "";
			this$0.trackArtist = "";
			this$0.trackYear = "";
		}
		this$0.trackComment = "";
		this$0.trackDescription = val$audioItem.description;
		// All fields are set before this call and showDialog(2), so the dialog shows this item.
		this$0.resetTrackInfoScroll();
		this$0.trackInfoShown = true;
		this$0.clearPendingInfoItem();
		this$0.showDialog(2);
	}
}
