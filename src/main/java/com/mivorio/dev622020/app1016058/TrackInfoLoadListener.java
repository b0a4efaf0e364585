package com.mivorio.dev622020.app1016058;

final class TrackInfoLoadListener
  implements TrackInfoListener
{
  private final Audioplayer_1595094808_9bf3c6c0e9 activity;
  private final AudioItem item;

  TrackInfoLoadListener(Audioplayer_1595094808_9bf3c6c0e9 paramAudioplayer_1595094808_9bf3c6c0e9, AudioItem paramAudioItem)
  {
    this.activity = paramAudioplayer_1595094808_9bf3c6c0e9;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    // Without track info, artist, album and genre are set to empty so earlier values do not show.
    // Title and description always come from the item.
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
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
    // Set after the display update and before the dialog is prepared and shown.
    this.activity.showingTrackInfo = true;
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
