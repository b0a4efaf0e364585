/*
 * Bridges a MetadataTask to the outer object. A result is handed on together with its audio item,
 * and an error message is kept only for two flag values.
 */
package com.mivorio.dev622020.app1016058;

final class AudioItemResultListener implements MetadataTask.ResultListener {
    final Audioplayer_1595084434_96da6dd138 outer;
    final AudioItem item;

    AudioItemResultListener(Audioplayer_1595084434_96da6dd138 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo si) {
        this.outer.handleShoutcastInfo(this.item, si);
    }

    @Override
    public final void onError(String message, int trackInfoFlag) {
        // For any other flag the message is dropped, and any earlier shoutcastMessage stays as it
        // was.
        if (trackInfoFlag == -3 || trackInfoFlag == -1) {
            this.outer.shoutcastMessage = message;
        }
    }
}
