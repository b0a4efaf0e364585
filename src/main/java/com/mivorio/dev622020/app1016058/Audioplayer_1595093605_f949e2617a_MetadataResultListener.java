/*
 * Routes a MetadataTask outcome for one AudioItem to the player: a result goes to
 * handleShoutcastInfo together with the item.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595093605_f949e2617a_MetadataResultListener implements MetadataTask.ResultListener {
    final Audioplayer_1595093605_f949e2617a player;
    final AudioItem item;

    Audioplayer_1595093605_f949e2617a_MetadataResultListener(Audioplayer_1595093605_f949e2617a audioplayer_1595093605_f949e2617a, AudioItem audioItem) {
        player = audioplayer_1595093605_f949e2617a;
        item = audioItem;
    }

    @Override
    public void onResult(ShoutcastInfo shoutcastinfo) {
        player.handleShoutcastInfo(item, shoutcastinfo);
    }

    @Override
    public void onError(String serverUrl, int status) {
        // Only codes -3 and -1 store the first argument in serverUrl; any other code, e.g. 0,
        // leaves the field as it was.
        if(status == -3 || status == -1)
        {
            player.serverUrl = serverUrl;
        }
    }
}
