/*
 * Receives a track info lookup result and shows it on the player. Dialog 3 is closed and the old
 * info cleared. The title and description always come from the AudioItem, while artist, album and
 * year come from the result. Shoutcast is blanked, the display refreshed and showingTrackInfo set,
 * and only then is the dialog prepared and dialog 2 shown.
 */
package com.mivorio.dev622020.app1016058;

final class TrackInfoLoadListener
  implements TrackInfoListener
{
  private final Audioplayer_1595094808_9bf3c6c0e9 activity;
  private final AudioItem item;

  TrackInfoLoadListener(Audioplayer_1595094808_9bf3c6c0e9 audioPlayer, AudioItem audioItem)
  {
    this.activity = audioPlayer;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    // A null result leaves the same blank artist, album and year that TrackInfoFallbackRunnable
    // uses.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackDisplay();
    this.activity.showingTrackInfo = true;
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
