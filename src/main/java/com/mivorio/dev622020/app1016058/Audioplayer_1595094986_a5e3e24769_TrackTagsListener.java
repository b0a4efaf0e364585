/*
 * Applies a track tag lookup result for one bound audio item to the player's info fields and shows
 * dialog 2.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595094986_a5e3e24769_TrackTagsListener
  implements TrackInfoListener
{
  final Audioplayer_1595094986_a5e3e24769 player;
  final /* synthetic */ AudioItem item;

  Audioplayer_1595094986_a5e3e24769_TrackTagsListener(Audioplayer_1595094986_a5e3e24769 audioPlayer, AudioItem audioItem)
  {
    player = audioPlayer;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    player.removeDialog(3);
    player.clearInfoTask();
    player.infoTitle = item.title;

    // A null result blanks artist, album and year, and genre is blanked in both cases because it
    // is never taken from the result.
    if (trackInfo != null) {
      player.infoArtist = trackInfo.artist;
      player.infoAlbum = trackInfo.album;
      player.infoYear = trackInfo.year;
    } else {
    	player.infoArtist = "";
    	player.infoAlbum = "";
    	player.infoYear = "";
    }

    player.infoGenre = "";
    player.infoDescription = item.description;

    player.resetTrackInfoScroll();
    player.showingTrackInfo = true;
    player.clearPendingInfoItem();
    // Every field is set before this call, so anything it runs sees this item's values.
    player.showDialog(2);
  }
}
