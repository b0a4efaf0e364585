/*
 * Binds one audio item to a metadata task. A result is handed with that item to the player's
 * showTrackInfo, and error text may be stored in metadataError.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595094986_a5e3e24769_MetadataResultListener implements MetadataTask.ResultListener {
  final Audioplayer_1595094986_a5e3e24769 player;
  final /* synthetic */ AudioItem item;

  Audioplayer_1595094986_a5e3e24769_MetadataResultListener(Audioplayer_1595094986_a5e3e24769 audioPlayer, AudioItem audioItem) {
	  player = audioPlayer;
    item = audioItem;
  }

  @Override
  public final void onResult(ShoutcastInfo info) {
	  player.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String text, int code) {
    // Only codes -3 and -1 set metadataError, and other codes leave it as it was.
    if ((code == -3) || (code == -1))
      player.metadataError = text;
  }
}
