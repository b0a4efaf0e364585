/*
 * Fills the audioplayer's track-info fields from one item and its looked-up tags, then marks the
 * info as showing and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595094864_e7e27fdc3c_TrackTagsListener
    implements TrackInfoListener {

  final AudioItem item;

  final Audioplayer_1595094864_e7e27fdc3c audioplayer;

  Audioplayer_1595094864_e7e27fdc3c_TrackTagsListener(
      final Audioplayer_1595094864_e7e27fdc3c audioplayer,
      final AudioItem audioItem) {
    this.audioplayer = audioplayer;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    audioplayer.removeDialog(3);

    audioplayer.resetTrackInfo();

    audioplayer.trackInfoTitle = item.title;

    // No TrackInfo means empty artist, album and year; the shoutcast field is emptied on both
    // paths.
    if (trackInfo != null) {
      audioplayer.trackInfoArtist = trackInfo.artist;
      audioplayer.trackInfoAlbum = trackInfo.album;
      audioplayer.trackInfoYear = trackInfo.year;
    } else {
      audioplayer.trackInfoArtist = "";
      audioplayer.trackInfoAlbum = "";
      audioplayer.trackInfoYear = "";
    }

    audioplayer.trackInfoShoutcast = "";
    audioplayer.trackInfoDescription = item.description;

    // refreshTrackInfo runs after all fields are written and before showingTrackInfo is set.
    audioplayer.refreshTrackInfo();

    audioplayer.showingTrackInfo = true;

    audioplayer.prepareTrackInfoDialog();
    audioplayer.showDialog(2);
  }
}
