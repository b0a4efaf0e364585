package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095449_6647f8d10d$17 implements TrackInfoListener {

	final AudioItem item;
	final /* synthetic */ Audioplayer_1595095449_6647f8d10d this$0;

	Audioplayer_1595095449_6647f8d10d$17(Audioplayer_1595095449_6647f8d10d player,
			AudioItem item) {
		this$0 = player;
		this.item = item;
	}
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		// Dismisses dialog 3 and replaces any earlier result. Title and description come from the
		// item; artist, album and year come from the lookup, or are empty when it returned null.
		this$0.removeDialog(3);

		this$0.clearTrackInfoResult();

		this$0.trackInfoTitle = item.title;

		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}

		this$0.trackInfoShoutcast = "";

		this$0.trackInfoDescription = item.description;

		this$0.invalidateCurrentItemView();

		this$0.showingTrackInfo = true;

		this$0.resetLastTrackInfoItem();

		this$0.showDialog(2);
	}
}
