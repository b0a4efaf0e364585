/*
 * Fallback for showing track info when no lookup result is used. It closes dialog 3, clears and
 * prepares the track info, fills only the title and description from the AudioItem, and blanks
 * artist, album, year and shoutcast. It then refreshes the display, sets showingTrackInfo and
 * opens dialog 2.
 */
package com.mivorio.dev622020.app1016058;

final class TrackInfoFallbackRunnable
  implements Runnable
{
  private final Audioplayer_1595094808_9bf3c6c0e9 activity;
  private final AudioItem item;

  TrackInfoFallbackRunnable(Audioplayer_1595094808_9bf3c6c0e9 audioPlayer, AudioItem audioItem)
  {
    this.activity = audioPlayer;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    // Here the dialog is prepared before the fields are set, unlike TrackInfoLoadListener, which
    // prepares it after.
    this.activity.prepareTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackDisplay();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
