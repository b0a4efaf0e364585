/*
 * Fills the owner's track fields from one track info result and its audio item, then refreshes the
 * display, resets playback and shows dialog 2. Unlike the item-only info path, playback is reset
 * after the display update rather than before it.
 */
package com.mivorio.dev622020.app1016058;

/**
 * The handler for a specific track info result.
 */
final class Audioplayer_1595095270_e808754fc8_TrackInfoReceiver implements TrackInfoListener {
	
	final Audioplayer_1595095270_e808754fc8 owner;
	final AudioItem item;
	
	Audioplayer_1595095270_e808754fc8_TrackInfoReceiver(
			final Audioplayer_1595095270_e808754fc8 owner,
			final AudioItem item) {
		
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		owner.removeDialog(3);
		Audioplayer_1595095270_e808754fc8.clearDisplayedTrack (owner);
		owner.title = item.title;
		// A null track gives empty artist, album and genre; values from a non-null track are
		// copied exactly as they are.
		if (track != null) {
			owner.artist = track.artist;
			owner.album = track.album;
			owner.genre = track.genre;
		} else {
			owner.artist = "";
			owner.album = "";
			owner.genre = "";
		}
		owner.extraInfo = "";
		owner.url = item.uri;
		Audioplayer_1595095270_e808754fc8.updateTrackDisplay (owner);
		owner.showInfo = true;
		Audioplayer_1595095270_e808754fc8.resetPlayback (owner);
		owner.showDialog (2);
	}
}
