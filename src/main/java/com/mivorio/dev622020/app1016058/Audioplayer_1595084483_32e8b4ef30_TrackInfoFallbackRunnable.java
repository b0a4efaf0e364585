/*
 * Opens the track-info dialog for one item using only the item's own title and description. It
 * closes the progress dialog, clears the lookup task and info track, blanks artist, album, year
 * and stream text, and resets the scroll.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595084483_32e8b4ef30_TrackInfoFallbackRunnable
  implements Runnable
{
  final Audioplayer_1595084483_32e8b4ef30 player;
  final AudioItem item;

  Audioplayer_1595084483_32e8b4ef30_TrackInfoFallbackRunnable(Audioplayer_1595084483_32e8b4ef30 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void run()
  {
    player.removeDialog(3);
    player.clearTrackInfoTask();
    player.clearInfoTrack();
    player.trackInfoTitle = item.title;
    player.trackInfoArtist = "";
    player.trackInfoAlbum = "";
    player.trackInfoYear = "";
    player.trackInfoShoutcast = "";
    player.trackInfoDescription = item.description;
    player.resetTrackInfoScroll();
    // Set before showDialog(2), as in the listener path.
    player.showingTrackInfo = true;
    player.showDialog(2);
  }
}
