package com.mivorio.dev622020.app1016058;

final class Audio575357$17 implements TrackInfoListener
{
	final Audio575357 this$0;
	final AudioItem val$a;

	Audio575357$17(final Audio575357 Audio575357, final AudioItem val$a) {
		this.this$0 = Audio575357;
		this.val$a = val$a;
	}

	/**
	 * Replaces dialog 3 with dialog 2 once the tags arrive. Every field is overwritten, so no
	 * values from a previously shown track remain. When tags are null, the fields become empty
	 * strings.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo tags) {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfoTask();
		this.this$0.trackInfoTitle = this.val$a.title;
		if (tags != null) {
			this.this$0.trackInfoArtist = tags.artist;
			this.this$0.trackInfoAlbum = tags.album;
			this.this$0.trackInfoYear = tags.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$a.description;
		this.this$0.resetTrackInfoScroll();
		this.this$0.showingTrackInfo = true;
		this.this$0.clearInfoTrack();
		this.this$0.showDialog(2);
	}
}
