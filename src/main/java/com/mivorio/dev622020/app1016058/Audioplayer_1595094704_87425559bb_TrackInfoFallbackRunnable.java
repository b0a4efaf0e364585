/*
 * Opens dialog 2 for an item using only its own title and description. It removes dialog 3, clears
 * the pending info task and item, empties album, artist, year and comment, and marks the track
 * info as shown.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595094704_87425559bb_TrackInfoFallbackRunnable implements Runnable {
	final Audioplayer_1595094704_87425559bb activity;
	final AudioItem item;
	Audioplayer_1595094704_87425559bb_TrackInfoFallbackRunnable(Audioplayer_1595094704_87425559bb audioplayer_1595094704_87425559bb, AudioItem audioitem)
	{
		activity = audioplayer_1595094704_87425559bb;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.clearInfoTask();
		activity.clearPendingInfoItem();
		activity.trackTitle = item.title;
		activity.trackAlbum = "";
		activity.trackArtist = "";
		activity.trackYear = "";
		activity.trackComment = "";
		activity.trackDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.trackInfoShown = true;
		activity.showDialog(2);
	}
}
