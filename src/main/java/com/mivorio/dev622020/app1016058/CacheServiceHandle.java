/*
 * Contract a bound client uses to drive AudioCacheService. Per-item state, flag and progress are
 * set by source-URI key, and downloads are started or cancelled. Items, their download and cache
 * flags, and their file names and paths are looked up by that same URI, along with the cache
 * directory.
 */
package com.mivorio.dev622020.app1016058;

import android.app.PendingIntent;

/**
 * What a bound client may ask of AudioCacheService. Keys are the source URIs.
 */
public interface CacheServiceHandle {

    interface StatusListener {
        void onStatusChanged(String file, CacheItem.CacheState status);
    }

    void setCurrentItem(String key);

    void setItemFlag(String key, boolean flag);

    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemProgress(String key, int progress);

    void setItemProgressStatus(String key, int progress, CacheItem.CacheState status);

    boolean downloadDefault(String fromUri);

    boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    CacheItem getItem(String from);

    boolean isDownloaded(String from);

    boolean isCached(String from);

    boolean deleteItem(String from);

    void cancelDownload(String from);

    String getCacheDirectory();

    String getFileName(String from);

    String getFilePath(String from);
}
