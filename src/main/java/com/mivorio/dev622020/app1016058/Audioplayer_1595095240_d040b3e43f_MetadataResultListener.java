/*
 * Relays a MetadataTask outcome for one AudioItem to the activity: results go to showTrackInfo
 * together with the item, and some errors record their url.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095240_d040b3e43f_MetadataResultListener implements MetadataTask.ResultListener {

	final Audioplayer_1595095240_d040b3e43f outer;
	final AudioItem item;

	Audioplayer_1595095240_d040b3e43f_MetadataResultListener(final Audioplayer_1595095240_d040b3e43f outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int result) {
		// Remember the url reported with these result codes
		if (result == -3 || result == -1) {
			// Any other code, such as -2 or 0, leaves redirectUrl unchanged.
			outer.redirectUrl = url;
		}
	}

}
