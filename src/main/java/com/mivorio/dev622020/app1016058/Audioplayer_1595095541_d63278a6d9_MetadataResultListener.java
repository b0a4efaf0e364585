/*
 * Hands the outcome of a MetadataTask for one AudioItem back to its player, keeping the item it
 * was built with so the result is tied to the right item. Since MetadataTask passes the stream URI
 * as the error text, lastStreamError holds a URI. It is set only for ERROR_NO_STATUS_PAGE and
 * ERROR_BAD_HTML, not ERROR_IO.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095541_d63278a6d9_MetadataResultListener implements MetadataTask.ResultListener {
    final Audioplayer_1595095541_d63278a6d9 owner;
    final AudioItem item;

    Audioplayer_1595095541_d63278a6d9_MetadataResultListener(Audioplayer_1595095541_d63278a6d9 audioplayer, AudioItem audioitem) {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        // MetadataTask also calls onResult after onError, with ShoutcastInfo.empty(), so process
        // runs for failed lookups too.
        owner.process(item, info);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 are stored in lastStreamError. Other codes are ignored.
        if (i == -3 || i == -1)
            owner.lastStreamError = s;
    }
}
