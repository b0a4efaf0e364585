package com.mivorio.dev622020.app1016058;

/**
 * One entry of an AudioCacheMap: the file a URI is downloaded to and its state.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The file is downloaded and kept. */
    public boolean cached;
    public CacheState state = CacheState.NONE;
    /** Absolute path of the downloaded file, "" when none was allocated. */
    public String fileName = "";
    /** Stored playback position. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.state = state;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }
}
