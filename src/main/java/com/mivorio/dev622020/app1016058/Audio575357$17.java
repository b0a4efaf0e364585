package com.mivorio.dev622020.app1016058;

final class Audio575357$17 implements TrackTagsCallback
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
	public final void onLoaded(final TrackTags tags) {
		this.this$0.removeDialog(3);
		Audio575357.access$5300(this.this$0);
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
		Audio575357.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio575357.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
