package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595094808_9bf3c6c0e9_MetadataResultListener
  implements MetadataTask.ResultListener
{
  private final Audioplayer_1595094808_9bf3c6c0e9 activity;
  private final AudioItem item;

  Audioplayer_1595094808_9bf3c6c0e9_MetadataResultListener(Audioplayer_1595094808_9bf3c6c0e9 paramAudioplayer_1595094808_9bf3c6c0e9, AudioItem paramAudioItem)
  {
    this.activity = paramAudioplayer_1595094808_9bf3c6c0e9;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(ShoutcastInfo paramShoutcastInfo)
  {
    this.activity.showTrackInfo(this.item, paramShoutcastInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 keep the returned text in lastBadHtml. Other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadHtml = paramString;
  }
}
