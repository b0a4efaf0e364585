/*
 * Binds one audio item to a metadata task. A result is passed with that item to the activity's
 * showTrackInfo, and error text for certain codes is saved in metadataError, where a later match
 * replaces it.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095103_428bea2214_MetadataResultListener implements com.mivorio.dev622020.app1016058.MetadataTask.ResultListener
{
    final Audioplayer_1595095103_428bea2214 activity;
    final AudioItem item;

    Audioplayer_1595095103_428bea2214_MetadataResultListener(Audioplayer_1595095103_428bea2214 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo)
    {
        activity.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only the messages of error codes -3 and -1 are kept
        if (i == -3 || i == -1)
            activity.metadataError = s;
    }
}
