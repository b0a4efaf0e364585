/*
 * Relays a MetadataTask outcome for one AudioItem to the audioplayer: a result is passed with the
 * item to showTrackInfo.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595094864_e7e27fdc3c_MetadataResultListener
    implements MetadataTask.ResultListener {

  final AudioItem item;

  final Audioplayer_1595094864_e7e27fdc3c audioplayer;

  Audioplayer_1595094864_e7e27fdc3c_MetadataResultListener(
      final Audioplayer_1595094864_e7e27fdc3c audioplayer,
      final AudioItem audioItem) {
    this.audioplayer = audioplayer;
    item = audioItem;
  }

  @Override
  public final void onResult(final ShoutcastInfo result) {
    audioplayer.showTrackInfo(item, result);
  }

  /**
   * Other codes, e.g. 0, are ignored, leaving whatever lastBadHtml already held.
   */
  @Override
  public final void onError(final String html, final int responseCode) {
    // keep the response text for these error codes
    if (responseCode == -3 || responseCode == -1) {
      audioplayer.lastBadHtml = html;
    }
  }
}
