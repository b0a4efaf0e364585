/*
 * Forwards a MetadataTask outcome to the activity. onResult passes the stored item and the
 * ShoutcastInfo to showTrackInfo, and onError may keep the error text in lastBadHtml.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595094808_9bf3c6c0e9_MetadataResultListener
  implements MetadataTask.ResultListener
{
  /**
   * Both fields are set once in the constructor, so each lookup needs its own listener for its
   * item.
   */
  private final Audioplayer_1595094808_9bf3c6c0e9 activity;
  private final AudioItem item;

  Audioplayer_1595094808_9bf3c6c0e9_MetadataResultListener(Audioplayer_1595094808_9bf3c6c0e9 audioPlayer, AudioItem audioItem)
  {
    this.activity = audioPlayer;
    this.item = audioItem;
  }

  @Override
  public final void onResult(ShoutcastInfo info)
  {
    this.activity.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String text, int code)
  {
    // Only error codes -3 and -1 keep the returned text in lastBadHtml. Other codes are ignored.
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = text;
  }
}
