/*
 * Receives the outcome of a metadata lookup for one audio item and reports it to the owning
 * player. The item is captured when the listener is built, so a result is always shown with the
 * item it was requested for, not whatever the player holds when the answer arrives.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595094896_8af9e82940_MetadataResultListener
    implements MetadataTask.ResultListener
{

    Audioplayer_1595094896_8af9e82940_MetadataResultListener(Audioplayer_1595094896_8af9e82940 audioplayer, AudioItem audioItem)
    {
        owner = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo)
    {
        owner.showTrackInfoDialog(item, shoutcastInfo);
    }
    
    @Override
    public final void onError(String s, int i)
    {
    	// Only codes -3 and -1 keep the message in owner.lastBadHtml; other errors are dropped.
    	if(i == -3 || i == -1)
    		owner.lastBadHtml = s;
    }

    final Audioplayer_1595094896_8af9e82940 owner;
    final AudioItem item;
}
