/*
 * Binds one audio item to a metadata task's callbacks. A result is passed on with that item to the
 * player's processShoutcastInfo, and an error only stores its details on the player.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595094961_448811f552_MetadataResultListener implements MetadataTask.ResultListener {
    final Audioplayer_1595094961_448811f552 player;
    final AudioItem item;

    Audioplayer_1595094961_448811f552_MetadataResultListener(Audioplayer_1595094961_448811f552 player,
                               AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        this.player.processShoutcastInfo(this.item, info);
    }

    @Override
    public final void onError(String details, int errorCode) {
        // Only codes -3 and -1 are kept, and any other code is dropped without effect.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.player.errorDetails = details;
        }
    }
}
