/*
 * Relays a MetadataTask outcome for one AudioItem: a ShoutcastInfo goes to onShoutcastMetadata,
 * and some error strings are kept in lastBadHtml.
 */
package com.mivorio.dev622020.app1016058;

final class Audioplayer_1595095420_c3d9ae37f3_MetadataResultListener implements MetadataTask.ResultListener {
    final Audioplayer_1595095420_c3d9ae37f3 activity;
    final AudioItem item;
    
    Audioplayer_1595095420_c3d9ae37f3_MetadataResultListener(Audioplayer_1595095420_c3d9ae37f3 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
            @Override
            public final void onResult(ShoutcastInfo result)
            {
                activity.onShoutcastMetadata( this.item, result);
            }

            @Override
            public final void onError(String error, int responseCode)
            {
                // Only -3 and -1 reach the assignment: -3 skips this block, -1 enters it but fails
                // the inner test, and 0 enters both and returns.
                if (responseCode != -3)
                {
                    if (responseCode != -1)
                    {
                        return;
                    }
                }
                activity.lastBadHtml = error;
                return;
            }

}
