package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595094704_87425559bb$18 implements Runnable {
	final Audioplayer_1595094704_87425559bb this$0;
	final AudioItem val$audioItem;
	Audioplayer_1595094704_87425559bb$18(Audioplayer_1595094704_87425559bb audioplayer_1595094704_87425559bb, AudioItem audioitem)
	{
		this$0 = audioplayer_1595094704_87425559bb;
		val$audioItem = audioitem;
	}

	@Override
	public final void run()
	{
		// Fallback with no metadata: album, artist, year and comment are blanked, and only the
		// item's title and description are shown.
		this$0.removeDialog(3);
		this$0.clearInfoTask();
		this$0.clearPendingInfoItem();
		this$0.trackTitle = val$audioItem.title;
		this$0.trackAlbum = "";
		this$0.trackArtist = "";
		this$0.trackYear = "";
		this$0.trackComment = "";
		this$0.trackDescription = val$audioItem.description;
		this$0.resetTrackInfoScroll();
		this$0.trackInfoShown = true;
		this$0.showDialog(2);
	}
}
