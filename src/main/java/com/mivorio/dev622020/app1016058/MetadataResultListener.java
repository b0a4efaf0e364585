/*
 * Callback given to a MetadataTask for one AudioItem. A result goes, with that item, to the
 * owner's prepareTrackInfo, and an error keeps its text on the owner only for codes -3 and -1.
 */
package com.mivorio.dev622020.app1016058;

final class MetadataResultListener
    implements MetadataTask.ResultListener
{

    final Audioplayer_1595084545_b767409ce2 owner;
    final AudioItem audioItem;

    MetadataResultListener(Audioplayer_1595084545_b767409ce2 audioplayer_1595084545_b767409ce2, AudioItem audioitem)
    {
        super();
        owner = audioplayer_1595084545_b767409ce2;
        audioItem = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        owner.prepareTrackInfo(audioItem, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
        {
            owner.lastFetchedHtml = s;
        }
    }

}
