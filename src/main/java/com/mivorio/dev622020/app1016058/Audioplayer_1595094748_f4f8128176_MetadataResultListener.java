/*
 * Relays a Shoutcast metadata fetch's outcome to the outer player: results go on with the item
 * fixed at construction, and some errors are stored in lastBadHtml.
 */
package com.mivorio.dev622020.app1016058;

final class  Audioplayer_1595094748_f4f8128176_MetadataResultListener
		implements MetadataTask.ResultListener {
	Audioplayer_1595094748_f4f8128176_MetadataResultListener(Audioplayer_1595094748_f4f8128176 player, AudioItem audioitem) {
		super();
		this.player = player;

		item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastinfo) {
		// The item passed on comes from the constructor, not from the result.
		player.endShoutcastMetadataProcessing(item, shoutcastinfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the message. Any other failure is ignored.
		if (i == -3 || i == -1)
			player.lastBadHtml = s;
	}

	private final Audioplayer_1595094748_f4f8128176 player;
	private final AudioItem item;
}
