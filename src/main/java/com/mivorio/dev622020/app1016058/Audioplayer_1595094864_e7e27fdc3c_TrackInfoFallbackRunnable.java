/*
 * Builds the track-info dialog for an item from the item alone, for use when no looked-up data is
 * available. The player's reset and prepare steps run first, so the fields written afterwards are
 * not overwritten by them before refreshTrackInfo and showDialog(2) run. showingTrackInfo is set
 * before the dialog is shown.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595094864_e7e27fdc3c_TrackInfoFallbackRunnable
    implements Runnable {

  final AudioItem item;

  final Audioplayer_1595094864_e7e27fdc3c audioplayer;

  Audioplayer_1595094864_e7e27fdc3c_TrackInfoFallbackRunnable(
      final Audioplayer_1595094864_e7e27fdc3c audioplayer,
      final AudioItem audioItem) {
    this.audioplayer = audioplayer;
    item = audioItem;
  }

  @Override
  public final void run() {
    // Shows the info dialog using only the item's title and description. All other fields are
    // blanked.
    audioplayer.removeDialog(3);

    audioplayer.resetTrackInfo();
    audioplayer.prepareTrackInfoDialog();

    audioplayer.trackInfoTitle = item.title;
    audioplayer.trackInfoArtist = "";
    audioplayer.trackInfoAlbum = "";
    audioplayer.trackInfoYear = "";
    audioplayer.trackInfoShoutcast = "";
    audioplayer.trackInfoDescription = item.description;

    audioplayer.refreshTrackInfo();

    audioplayer.showingTrackInfo = true;

    // Dialog 2 is shown last, after every field and showingTrackInfo have their new values.
    audioplayer.showDialog(2);
  }
}
