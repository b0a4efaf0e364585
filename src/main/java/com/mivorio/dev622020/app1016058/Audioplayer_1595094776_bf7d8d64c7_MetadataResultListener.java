/*
 * Relays the outcome of a MetadataTask to the player. onResult passes the item stored at
 * construction, together with the result, to showTrackInfo. onError may keep the error text in the
 * player's lastBad7Html field.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595094776_bf7d8d64c7_MetadataResultListener implements MetadataTask.ResultListener {
    final Audioplayer_1595094776_bf7d8d64c7 player;
    final AudioItem item;
    
    Audioplayer_1595094776_bf7d8d64c7_MetadataResultListener(Audioplayer_1595094776_bf7d8d64c7 parent, AudioItem item) {
        this.player = parent;
        this.item = item;
    }
    
    @Override
    public final void onResult(ShoutcastInfo result) {
        // The result carries no item of its own, so the item held by this listener is paired with
        // it here.
        player.showTrackInfo(item, result);
    }
    
    /**
     * Only codes -3 and -1 record the error text; every other code is ignored.
     */
    @Override
    public final void onError(String errorText, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            player.lastBad7Html = errorText;
        }
    }
}
