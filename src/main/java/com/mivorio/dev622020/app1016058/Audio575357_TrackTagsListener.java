/*
 * Fills the activity's track info fields once tag reading for one track finishes, then opens
 * dialog 2 with them. It first removes dialog 3 and clears the track info task. The title and
 * description always come from the track itself, and the shoutcast text is always emptied.
 */
package com.mivorio.dev622020.app1016058;

final class Audio575357_TrackTagsListener implements TrackInfoListener
{
	final Audio575357 activity;
	final AudioItem item;

	Audio575357_TrackTagsListener(final Audio575357 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo tags) {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfoTask();
		this.activity.trackInfoTitle = this.item.title;
		// With tags present, artist, album and year come from them; null tags leave all three as
		// empty strings rather than null.
		if (tags != null) {
			this.activity.trackInfoArtist = tags.artist;
			this.activity.trackInfoAlbum = tags.album;
			this.activity.trackInfoYear = tags.year;
		}
		else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.resetTrackInfoScroll();
		this.activity.showingTrackInfo = true;
		this.activity.clearInfoTrack();
		this.activity.showDialog(2);
	}
}
