package com.mivorio.dev622020.app1016058;

/**
 * Cache switches. There are no preferences for them, so they are constants.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** Downloads and deletes are allowed, and downloaded flags are kept. */
    public static boolean isEnabled() {
        return true;
    }

    /** Whether a playlist sync restarts downloads that are still queued. */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
