/*
 * Relays a MetadataTask outcome for one AudioItem: results go to showTrackInfo with the item, and
 * errors with code -3 or -1 keep their string in lastBadHtml.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095449_6647f8d10d_MetadataResultListener implements MetadataTask.ResultListener {

	final AudioItem item;
	final /* synthetic */ Audioplayer_1595095449_6647f8d10d activity;

	Audioplayer_1595095449_6647f8d10d_MetadataResultListener(Audioplayer_1595095449_6647f8d10d player,
			AudioItem item) {
		activity = player;
		this.item = item;
	}
	@Override
	public void onResult(ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}
	@Override
	public void onError(String s,
			int i) {
		if (i == -3 || i == -1) {
			activity.lastBadHtml = s;
		}
	}
}
