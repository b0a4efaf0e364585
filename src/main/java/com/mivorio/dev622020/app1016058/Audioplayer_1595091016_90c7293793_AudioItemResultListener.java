/*
 * Passes metadata results for one audio item to the player's load handler; errors only store their
 * message on the player.
 */
package com.mivorio.dev622020.app1016058;

/**
 * Custom listener to handle loading data
 */
final class Audioplayer_1595091016_90c7293793_AudioItemResultListener implements MetadataTask.ResultListener {
	final Audioplayer_1595091016_90c7293793 player;
	final AudioItem item;

	Audioplayer_1595091016_90c7293793_AudioItemResultListener(Audioplayer_1595091016_90c7293793 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

    @Override
    public void onResult(ShoutcastInfo result) {
        player.handleLoadResult(item, result);
    }

    @Override
    public void onError(String message, int errorId) {
        // Only ids -3 and -1 set the message; any other error id is dropped without effect.
        if (errorId == -3 || errorId == -1) {
            player.errorMessage = message;
        }
    }
}
