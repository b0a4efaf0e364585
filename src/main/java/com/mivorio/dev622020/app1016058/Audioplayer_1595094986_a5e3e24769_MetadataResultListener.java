package com.mivorio.dev622020.app1016058;

/**
 * Passes the metadata result for one item to the player.
 */
final class Audioplayer_1595094986_a5e3e24769_MetadataResultListener implements MetadataTask.ResultListener {
  final Audioplayer_1595094986_a5e3e24769 player;
  final /* synthetic */ AudioItem item;

  Audioplayer_1595094986_a5e3e24769_MetadataResultListener(Audioplayer_1595094986_a5e3e24769 paramAudioPlayerService, AudioItem paramTrackData) {
	  player = paramAudioPlayerService;
    item = paramTrackData;
  }

  @Override
  public final void onResult(ShoutcastInfo paramTrackInfo) {
	  player.showTrackInfo(item, paramTrackInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt) {
    // Only codes -3 and -1 store the message; any other code is dropped.
    if ((paramInt == -3) || (paramInt == -1))
      player.metadataError = paramString;
  }
}
