/*
 * Fills the player's track info fields when tag reading for one track ends, then opens dialog 2.
 * It first removes dialog 3 and clears the track info task. The title and description come from
 * the track, and the shoutcast text is emptied.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595084483_32e8b4ef30_TrackTagsListener
  implements TrackInfoListener
{
  final Audioplayer_1595084483_32e8b4ef30 player;
  final AudioItem item;

  Audioplayer_1595084483_32e8b4ef30_TrackTagsListener(Audioplayer_1595084483_32e8b4ef30 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    player.removeDialog(3);
    player.clearTrackInfoTask();
    player.trackInfoTitle = item.title;
    // Artist, album and year come from the tags, or become empty strings when the tags are null.
    if (trackInfo != null)
    {
      player.trackInfoArtist = trackInfo.artist;
      player.trackInfoAlbum = trackInfo.album;
      player.trackInfoYear = trackInfo.year;
    }
    else
    {
      player.trackInfoArtist = "";
      player.trackInfoAlbum = "";
      player.trackInfoYear = "";
    }
    player.trackInfoShoutcast = "";
    player.trackInfoDescription = item.description;
    player.resetTrackInfoScroll();
    player.showingTrackInfo = true;
    player.clearInfoTrack();
    player.showDialog(2);
  }
}
