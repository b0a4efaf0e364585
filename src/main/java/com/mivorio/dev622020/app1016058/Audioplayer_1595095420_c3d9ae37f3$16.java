package com.mivorio.dev622020.app1016058;

/**
 * Passes the metadata task's result for one audio item back to the player.
 */
final class Audioplayer_1595095420_c3d9ae37f3$16 implements MetadataTask.ResultListener {
    final Audioplayer_1595095420_c3d9ae37f3 this$0;
    final AudioItem val$item;
    
    Audioplayer_1595095420_c3d9ae37f3$16(Audioplayer_1595095420_c3d9ae37f3 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
            @Override
            public final void onResult(ShoutcastInfo result)
            {
                this$0.onShoutcastMetadata( this.val$item, result);
            }

            @Override
            public final void onError(String error, int responseCode)
            {
                // Only response codes -3 and -1 keep the error text in lastBadHtml. Any other code
                // is dropped.
                if (responseCode != -3)
                {
                    if (responseCode != -1)
                    {
                        return;
                    }
                }
                this$0.lastBadHtml = error;
                return;
            }

}
