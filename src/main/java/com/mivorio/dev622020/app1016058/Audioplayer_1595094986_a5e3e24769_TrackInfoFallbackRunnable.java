/*
 * Opens dialog 2 for one audio item without tag data, after removing dialog 3 and clearing the
 * player's info task and pending item.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595094986_a5e3e24769_TrackInfoFallbackRunnable
  implements Runnable
{
  final Audioplayer_1595094986_a5e3e24769 player;
  final /* synthetic */ AudioItem item;

  Audioplayer_1595094986_a5e3e24769_TrackInfoFallbackRunnable(Audioplayer_1595094986_a5e3e24769 audioPlayer, AudioItem audioItem)
  {
	player = audioPlayer;
    item = audioItem;
  }

  @Override
  public final void run() {
	player.removeDialog(3);
	player.clearInfoTask();
	player.clearPendingInfoItem();
    // Title and description come from the item, and artist, album, year and genre are blanked.
    player.infoTitle = item.title;
    player.infoArtist = "";
    player.infoAlbum = "";
    player.infoYear = "";
    player.infoGenre = "";
    player.infoDescription = item.description;
    player.resetTrackInfoScroll();
    player.showingTrackInfo = true;
    player.showDialog(2);
  }
}
