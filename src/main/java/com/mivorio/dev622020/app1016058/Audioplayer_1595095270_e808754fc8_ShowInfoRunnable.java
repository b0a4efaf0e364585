/*
 * Removes dialog 3, then clears the displayed track and resets playback through the owner's static
 * helpers. It takes the title and URL from the item, blanks artist, album, genre and extra info,
 * refreshes the display, and shows dialog 2 with showInfo set.
 */
package com.mivorio.dev622020.app1016058;

/** Shows the info dialog using only the item's own title and URL. */
final class Audioplayer_1595095270_e808754fc8_ShowInfoRunnable implements Runnable {
	
	final Audioplayer_1595095270_e808754fc8 owner;
	final AudioItem item;
	
	Audioplayer_1595095270_e808754fc8_ShowInfoRunnable (
			final Audioplayer_1595095270_e808754fc8 owner,
			final AudioItem item) {
		
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1595095270_e808754fc8.clearDisplayedTrack (owner);
		Audioplayer_1595095270_e808754fc8.resetPlayback (owner);
		owner.title = item.title;
		owner.artist = "";
		owner.album = "";
		owner.genre = "";
		owner.extraInfo = "";
		owner.url = item.uri;
		Audioplayer_1595095270_e808754fc8.updateTrackDisplay (owner);
		owner.showInfo = true;
		owner.showDialog (2);
	}
}
