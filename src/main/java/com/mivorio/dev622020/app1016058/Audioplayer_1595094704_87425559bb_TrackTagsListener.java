/*
 * Writes a tag lookup's result for one item into the activity's track fields and replaces dialog 3
 * with dialog 2.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595094704_87425559bb_TrackTagsListener implements TrackInfoListener {
	final Audioplayer_1595094704_87425559bb activity;
	final AudioItem item;
	Audioplayer_1595094704_87425559bb_TrackTagsListener(Audioplayer_1595094704_87425559bb audioplayer_1595094704_87425559bb, AudioItem audioitem)
	{
		activity = audioplayer_1595094704_87425559bb;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		activity.clearInfoTask();
		activity.trackTitle = item.title;
		// A null TrackInfo gives empty album, artist and year; comment is emptied either way, and
		// title and description always come from the item.
		if (trackinfo != null)
		{
			activity.trackAlbum = trackinfo.album;
			activity.trackArtist = trackinfo.artist;
			activity.trackYear = trackinfo.year;
		} else
		{
			activity.trackAlbum = "";
			activity.trackArtist = "";
			activity.trackYear = "";
		}
		activity.trackComment = "";
		activity.trackDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.trackInfoShown = true;
		// The pending item is cleared only after every field has been set.
		activity.clearPendingInfoItem();
		activity.showDialog(2);
	}
}
