package com.mivorio.dev622020.app1016058;

/**
 * How AudioService plays a track. Intents and broadcasts carry it as its ordinal in
 * extra.PLAYER_TYPE, so STREAM stays first (0).
 */
public enum PlayerType {
    STREAM
}
