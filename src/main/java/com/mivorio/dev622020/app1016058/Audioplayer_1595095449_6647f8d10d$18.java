package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095449_6647f8d10d$18 implements Runnable {

	final AudioItem item;
	final /* synthetic */ Audioplayer_1595095449_6647f8d10d this$0;

	Audioplayer_1595095449_6647f8d10d$18(Audioplayer_1595095449_6647f8d10d player,
			AudioItem item) {
		this$0 = player;
		this.item = item;
	}
	@Override
	public void run() {
		// Same display as a lookup without a result: only title and description are set, and
		// dialog 3 gives way to dialog 2.
		this$0.removeDialog(3);

		this$0.clearTrackInfoResult();

		this$0.resetLastTrackInfoItem();

		this$0.trackInfoTitle = item.title;

		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";

		this$0.trackInfoDescription = item.description;

		this$0.invalidateCurrentItemView();

		this$0.showingTrackInfo = true;

		this$0.showDialog(2);
	}
}
