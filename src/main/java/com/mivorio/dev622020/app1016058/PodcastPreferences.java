package com.mivorio.dev622020.app1016058;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings the playlist screens read when they start. */
public final class PodcastPreferences {

    private static final String KEY_PLAYER_TYPE = "com.mivorio.dev622020.app1016058.PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /** The stored player type, or STREAM when none (or an unknown one) is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, null);
        if (name != null) {
            try {
                return PlayerType.valueOf(name);
            } catch (IllegalArgumentException e) {
                // falls through to the default
            }
        }
        return PlayerType.STREAM;
    }
}
