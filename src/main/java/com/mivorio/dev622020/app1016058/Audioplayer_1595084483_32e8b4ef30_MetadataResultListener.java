/*
 * Hands a metadata fetch for one track back to the player: a result is shown through
 * showShoutcastTrackInfo with the track, and error codes -3 or -1 store the returned text in
 * lastBadHtml.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595084483_32e8b4ef30_MetadataResultListener
  implements MetadataTask.ResultListener
{
  final Audioplayer_1595084483_32e8b4ef30 player;
  final AudioItem item;

  Audioplayer_1595084483_32e8b4ef30_MetadataResultListener(Audioplayer_1595084483_32e8b4ef30 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo info)
  {
    player.showShoutcastTrackInfo(item, info);
  }

  @Override
  public final void onError(String result, int code)
  {
    if ((code == -3) || (code == -1))
      player.lastBadHtml = result;
  }
}
