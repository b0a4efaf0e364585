/*
 * Relays a MetadataTask outcome for one AudioItem: results go to onTrackInfoLoaded with the item,
 * and errors with code -3 or -1 store their string in lastBadHtml.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095335_8b207b1659_MetadataResultListener implements MetadataTask.ResultListener {

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        activity.onTrackInfoLoaded(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Other codes, for example -2, leave lastBadHtml as it was.
        if(i == -3 || i == -1)
        {
            activity.lastBadHtml = s;
        }
    } final  Audioplayer_1595095335_8b207b1659 activity;
    final AudioItem item;

    Audioplayer_1595095335_8b207b1659_MetadataResultListener(Audioplayer_1595095335_8b207b1659
            activity, AudioItem audioitem) {
        this.activity = activity;
        this.item = audioitem;
    }
}
