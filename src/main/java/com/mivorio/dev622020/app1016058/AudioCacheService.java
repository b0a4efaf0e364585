/*
 * Keeps the download state of audio files in an AudioCacheMap chosen by a key, and drives the
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services by intents,
 * listening for their results over LocalBroadcastManager. Requests come in as onStartCommand
 * actions or as CacheServiceHandle calls through the binder, and every outcome is broadcast back
 * out locally. Maps sit in a static key-to-map registry, so a map stays findable after
 * currentCache moves to another key. Each started download adds to foregroundCount and
 * pendingDownloads; when the last tracked one ends, the service saves if dirty and leaves the
 * foreground. Dirtiness compares the time of the last status change with the start time of the
 * last confirmed save.
 */
package com.mivorio.dev622020.app1016058;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends android.app.Service implements CacheServiceHandle {

    /**
     * The same id goes to startForeground and to the progress notify calls, so progress updates
     * replace the foreground notification instead of adding a second one.
     */
    private static final int foregroundNotificationId = R.id.audio_download_notification;
    /**
     * Key of the map held in currentCache, empty until a key is selected. It is the fallback key
     * for SAVE_CACHE and LOAD_CACHE, and it is stamped on download intents so that results can be
     * matched to the cache they were started for.
     */
    private String currentKey = "";
    /**
     * Key of the save in flight; a repeat save of the same key is skipped, and saver results for
     * any other name are ignored. Cleared by each saver result and by onCreate and onDestroy.
     */
    private String savingFileName;
    /**
     * Key of the load in flight, used the same way for loader results; loadFile skips a request
     * for this name while it is set.
     */
    private String loadingFileName;
    /**
     * Key to load once the save in flight ends: every saver result calls loadFile on it and then
     * clears it.
     */
    private String pendingKey = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Size handed to each AudioCacheMap constructed by this service.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Turns a map's delete result into a DELETED broadcast or an ERROR broadcast whose message
     * names the file. selectCache and the merge path reattach it to every map they make current,
     * so whichever map is active reports through this service.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String file, String fileName, boolean deleted) {
            if(deleted) {
                broadcastDeleted(file, fileName);

            } else {
                broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, fileName));
            }
        }
    };

    /**
     * Gives the service a map before onCreate; onCreate replaces it only when it is null or
     * AudioCacheMap.EMPTY.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set to the current time on every status change and after each successful load; isDirty
     * compares it with lastSaveTime.
     */
    private long lastActivityTime;
    /**
     * Set from savingStartTime when a SAVED result for savingFileName arrives, never from the time
     * the result arrives.
     */
    private long lastSaveTime;
    /**
     * This is the time at which the save in flight was started.
     */
    private long savingStartTime;

    /**
     * One is added for each foreground notification shown by downloadItem and one is removed as
     * each tracked download ends. The receivers clamp it at zero, and reaching zero triggers
     * saveIfChanged and stopForeground.
     */
    private int foregroundCount;
    /**
     * URIs of downloads started or reported downloading here. It is created lazily by
     * addPendingDownload and set back to null whenever the last entry is removed, so null and
     * empty mean the same thing.
     */
    private Set<String> pendingDownloads;
    LocalBroadcastManager broadcastManager;

    /**
     * Each call counts one more foreground user and reposts the notification under the shared id.
     */
    private void showForeground(Notification notification) {
        foregroundCount++;
        this.startForeground(foregroundNotificationId, notification);
    }

    /**
     * Static, so the registry is shared by every instance of the service in the process and
     * outlives onDestroy. It is created on the first registerCache with a usable key.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Ignores null or empty keys. A null cache removes the key's entry; otherwise the entry is
     * added or replaced.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key == null || key.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }

        if (cache != null) {
            cacheMaps.put(key, cache);
        } else {
            cacheMaps.remove(key);
        }
    }

    /**
     * Returns null for a null or empty key, before any map is registered, or when nothing is
     * stored under the key.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key == null || key.length() <= 0) {
            return null;
        }
        return cacheMaps != null ? cacheMaps.get(key) : null;
    }

    /**
     * With no map registered under the key, a fresh map is created, registered and requested from
     * the loader; its contents arrive later through LOADED, which calls selectCache again with
     * loadFile true. With a registered map, the callbacks are reattached, and when loadFile is
     * true and it is not the current map, the current map's items are merged into it first.
     * Example: currentKey empty and "a" already registered, so setCurrentItem("a") merges the
     * unkeyed map's entries into "a" and makes "a" current.
     */
    private void selectCache(String key, boolean loadFile) {
        AudioCacheMap cache = getCacheMap(key);
        if (cache == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cache.statusCallback = statusCallback;
            registerCache(key, cache);
            loadFile(key);
        } else {
            cache.deleteCallback = deleteCallback;
            cache.statusCallback = statusCallback;
            if(loadFile && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
        }
        currentCache = cache;
        currentKey = key;
    }

    /**
     * Returns the stored notfound_<key> flag from the service's private preferences. The result is
     * false for a null or empty key and when no flag was ever written.
     */
    private static boolean isNotFound(Context context, String key) {
        boolean found = false;
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                found = prefs.getBoolean("notfound_" + key, false);
            }
        }
        return found;
    }

    /**
     * Records notfound_<key> as true; apply writes the change to disk asynchronously. Nothing in
     * this class sets it back to false.
     */
    private static void markNotFound(Context context, String key) {
        if (key == null || key.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putBoolean("notfound_" + key, true);
                edit.apply();
            }
        }
    }

    /**
     * Starts a save of the current map under currentKey only when a status change happened after
     * the last confirmed save started.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            saveCache(currentKey);
        }
    }

    /**
     * Needs a non-empty key and a map. The map is registered under the key before the saver
     * starts, since the saver's intent carries only the key.
     */
    private void startSaving(String key, AudioCacheMap cache) {
        if (key == null || key.length() <= 0) {
            return;
        }
        if (cache == null) {
            return;
        }
        // Only a repeat of the same key is blocked. A save for a different key while one is in
        // flight replaces savingFileName, after which results for the earlier key are ignored by
        // the saver receiver.
        if (key.equals(savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(key, cache);
        intent.putExtra("com.mivorio.dev622020.app1016058.extra.FILENAME", key);
        savingFileName = key;
        // Recorded before the saver starts, so every change made while the save runs is later than
        // this time and keeps the cache dirty after SAVED.
        savingStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Sent instead of a download when the item is cached and its file still exists; the extras are
     * the source URI and the local path.
     */
    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev622020.app1016058.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", from);
        intent.putExtra("com.mivorio.dev622020.app1016058.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Registering under currentKey first keeps this map reachable through getCacheMap after
     * currentCache switches to another key.
     */
    private void saveCurrent() {
        registerCache(currentKey, currentCache);
        saveCache(currentKey);
    }

    /**
     * The broadcast helpers here share one shape: a local broadcast with the default category and
     * the extras named by each method.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev622020.app1016058.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", from);
        intent.putExtra("com.mivorio.dev622020.app1016058.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev622020.app1016058.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", from);
        intent.putExtra("com.mivorio.dev622020.app1016058.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the message and the file it concerns; listeners tell it apart from
     * broadcastError by the ERROR_MESSAGE extra.
     */
    final void broadcastErrorMessage(String what, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev622020.app1016058.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev622020.app1016058.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.mivorio.dev622020.app1016058.extra.FILE", what);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when no file or message text is
     * available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev622020.app1016058.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev622020.app1016058.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev622020.app1016058.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev622020.app1016058.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev622020.app1016058.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev622020.app1016058.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a save starts at t=900 and is confirmed, so lastSaveTime is 900; a status change at
     * t=1000 makes 1000 > 900, so the cache is dirty again.
     */
    private boolean isDirty() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Built once and reused, so each caller only changes the text or progress on the shared
     * builder. The channel id must match the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first: the status callback and every receiver send through broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android 8.0 and later, a notification needs its channel to exist before the first
        // foreground notification is posted. The low-importance channel has no badge, lights or
        // vibration and stays hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        AudioCacheMap.init(this);  // the maps have no Context: sets their download directory

        // Also covers a map that was reset to AudioCacheMap.EMPTY, so the service never works on
        // the shared empty instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        currentCache.statusCallback = statusCallback;

        // Each receiver is created and registered only when missing, so a receiver is never
        // registered twice with broadcastManager.
        if(downloaderReceiver == null) {
            // Set up the download receiver
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev622020.app1016058.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev622020.app1016058.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev622020.app1016058.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev622020.app1016058.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev622020.app1016058.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if(saverReceiver == null) {
            // Set up the saving receiver
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev622020.app1016058.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev622020.app1016058.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev622020.app1016058.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Clears any leftover save name, so an old value cannot block the first save of
                // this instance.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            // Set up the loading receiver
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev622020.app1016058.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev622020.app1016058.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev622020.app1016058.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev622020.app1016058.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        if(updaterReceiver == null) {
            // Set up the update receiver
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev622020.app1016058.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev622020.app1016058.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev622020.app1016058.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }

    }

    /**
     * A new binder wrapping this service is returned for every bind; callers reach the
     * CacheServiceHandle methods through it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Receivers are unregistered first. Results from helper services that are still running are no
     * longer handled after this point, including the result of the save that saveIfChanged may
     * start below; that save still runs in the saver service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The map stays in the static registry after this instance dies, so its callbacks are
        // detached to stop it from calling into the destroyed service.
        if (currentCache != null) {
            currentCache.statusCallback = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Dispatches on the intent's action. START_NOT_STICKY means the system does not recreate the
     * service after killing it unless new start requests are waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev622020.app1016058.AudioCache.action.START")) {
            // do nothing

        } else if (action.equals("com.mivorio.dev622020.app1016058.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing FILENAME falls back to currentKey when one is set. With
            // ONLY_IF_CHANGED true, the save runs only when isDirty reports changes.
            String key = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.FILENAME");
            if ((key == null || key.length() == 0) && (currentKey != null && currentKey.length() > 0)) {
                key = currentKey;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev622020.app1016058.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isDirty()) {
                saveCache(key);
            }

        } else if (action.equals("com.mivorio.dev622020.app1016058.AudioCache.action.LOAD_CACHE")) {
            // Same fallback to currentKey; loadFile then ignores an empty key or one already
            // loading.
            String key = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.FILENAME");
            if ((key == null || key.length() == 0) && (currentKey != null && currentKey.length() > 0)) {
                key = currentKey;
            }
            loadFile(key);

        } else if (action.equals("com.mivorio.dev622020.app1016058.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD")) {
            // The DOWNLOAD extras map one-to-one onto the downloadItem arguments; AUTOPLAY_INTENT
            // may be absent, giving null.
            String from = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev622020.app1016058.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY_INTENT");
            this.downloadItem(from, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.mivorio.dev622020.app1016058.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI");
            this.deleteItem(from);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Always saves the current map, whatever key it is given. Example: SAVE_CACHE with FILENAME
     * "b" while currentKey is "a" registers and saves the current map under "b".
     */
    private void saveCache(String key) {
        startSaving(key, currentCache);
    }

    /**
     * Empty names and the name already being loaded are skipped. loadingFileName is cleared by the
     * loader's LOADED, CANCELLED, FILE_NOT_FOUND and ERROR results.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev622020.app1016058.extra.FILENAME", filename);
        loadingFileName = filename;
        // The loader is started as an ordinary service; its answer comes back as a LOADED,
        // FILE_NOT_FOUND, CANCELLED or ERROR broadcast handled by AudioCacheLoaderReceiver.
        this.startService(intent);

        // A load of the pending key makes that pending request redundant, so it is dropped.
        if(filename.equals(pendingKey)) {
            pendingKey = "";
        }
    }

    /**
     * Asks the loader for another cache file to be folded into the current one. Names flagged not
     * found and the current key are skipped, and a null name is not accepted because length is
     * read first. The MERGE_AND_DELETE flag sends the loader's answer to the merge branch of
     * AudioCacheLoaderReceiver.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0
                && ! isNotFound(this, filename)
                && ! filename.equals(currentKey)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev622020.app1016058.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev622020.app1016058.extra.MERGE_AND_DELETE", true);
            this.startService(intent);
        }
    }

    /**
     * Cases: an empty key or the current key does nothing. With a current map but no current key,
     * selectCache merges into the chosen map. Otherwise the current map is saved first and the new
     * key is selected without merging. Example: currentKey "a" and setCurrentItem("b") saves "a",
     * then switches to "b".
     */
    @Override
    public final void setCurrentItem(String key) {
        if (key.length() <= 0) {
            return;
        }
        if (currentCache != null) {
            if (key.equals(currentKey)) {
                return;
            }
            if (currentKey == null || currentKey.length() <= 0) {
                selectCache(key, true);
                return;
            }
            saveCurrent();
        }
        selectCache(key, false);
    }

    /**
     * This setter and the three after it forward to the current map and do nothing while
     * currentCache is null.
     */
    @Override
    public final void setItemFlag(String key, boolean flag) {
        if (currentCache != null) {
            currentCache.setFlag(key, flag);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    @Override
    public final void setItemProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    @Override
    public final void setItemProgressStatus(String key, int progress, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress, status);
        }
    }

    /**
     * ArraySet ignores duplicates, so a URI reported several times is tracked once.
     */
    private void addPendingDownload(String from) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(from);
    }

    /**
     * Download with no overwrite, no autoplay and no autoplay intent.
     */
    @Override
    public final boolean downloadDefault(String fromUri) {
        return downloadItem(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or a
     * download was started. It returns false when there is no map, the URI is null or empty, or
     * CacheSettings reports caching disabled.
     */
    @Override
    public final boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // A cache entry counts as a hit only when its file still exists on disk. An entry
            // whose file is gone falls through to a fresh download, and overwrite true skips this
            // check entirely.
            if (!overwrite && currentCache.isCached(fromUri)) {
                String filePath = currentCache.getFilePath(fromUri);
                File testFile = new File(filePath);
                if (testFile.exists()) {
                    currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, filePath);
                    return true;
                }
            }

            // Every started download shows the foreground notification once, adding one to
            // foregroundCount; the receivers take that one back when the download ends.
            if (CacheSettings.isEnabled()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                showForeground(notification);
                currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                // The target directory is created first because the downloader only receives a
                // full file path.
                File targetDir = new File(currentCache.getDirectory());
                targetDir.mkdirs();
                // The path is allocated and stored on the entry first, so TO_PATH below is read
                // back from the map rather than built here.
                String localPath = currentCache.allocatePath(fromUri);
                currentCache.setPath(fromUri, localPath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TO_PATH", currentCache.getFilePath(fromUri));
                downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY", autoplay);
                // The key of the cache that asked for the download; the receivers compare it with
                // currentKey to decide whether a result belongs to the current map.
                downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.AUDIO_CACHE_FILENAME", currentKey);
                downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) {
                    downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets OVERWRITE false; the overwrite argument only skips
                // the cache-hit check above.
                downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.OVERWRITE", false);
                // text/html is sent to the downloader as an unacceptable response type for an
                // audio request.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev622020.app1016058.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
                // Tracked only after startService, so isPending blocks a repeat request for the
                // same URI until a result removes it.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Without a map, callers get CacheItem.empty() instead of null.
     */
    @Override
    public final CacheItem getItem(String from) {
        if (currentCache != null) {
            return currentCache.getItem(from);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean isDownloaded(String from) {
        if (currentCache != null) {
            return currentCache.isDownloaded(from);
        }
        return false;
    }

    @Override
    public final boolean isCached(String from) {
        if (currentCache != null) {
            return currentCache.isCached(from);
        }
        return false;
    }

    /**
     * Returns false with no map, an empty URI, caching disabled or an uncached item, and true
     * otherwise, even when the path is empty and nothing is done. An existing file is deleted on
     * FileDeleteTask, so the flag, status and broadcast follow later. A file that is already gone
     * only has its flag and status reset, with no broadcast.
     */
    @Override
    public final boolean deleteItem(final String from) {
        if (currentCache == null || from == null || from.length() <= 0) {
            return false;
        }

        if (!CacheSettings.isEnabled()) {
            return false;
        }
        if (!currentCache.isCached(from)) {
            return false;
        }

        final String path = currentCache.getFilePath(from);
        if (path != null && path.length() > 0) {
            File pathFile = new File(path);
            if (pathFile.exists()) {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public void onResult(boolean result) {
                        // The listener runs after the task finishes, when currentCache may already
                        // be null after onDestroy, so it is checked again.
                        if (result) {
                            if (currentCache != null) {
                                currentCache.setFlag(from, false);
                                currentCache.setStatus(from, CacheItem.CacheState.READY);
                            }
                            broadcastDeleted(from, path);
                        } else {
                            broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                task.execute(path);
            } else {
                currentCache.setFlag(from, false);
                currentCache.setStatus(from, CacheItem.CacheState.READY);
            }

        }

        return true;
    }

    /**
     * Only items in the QUEUED or DOWNLOADING state get a cancel request. The downloader's
     * CANCELLED broadcast then updates status and the foreground count in FileDownloaderReceiver.
     */
    @Override
    public final void cancelDownload(String from) {
        if (currentCache == null || from == null || from.length() <= 0) {
            return;
        }
        CacheItem.CacheState status = currentCache.getStatus(from);
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.dev622020.app1016058.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", from);
            intent.putExtra("com.mivorio.dev622020.app1016058.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev622020.app1016058.extra.AUDIO_CACHE_FILENAME", currentKey);
            startService(intent);
        }

    }

    /**
     * Returns an empty string when there is no current map; getFileName and getFilePath below do
     * the same.
     */
    @Override
    public final String getCacheDirectory() {
        final String dir;
        if (currentCache != null) {
            dir = currentCache.getDirectory();
        } else {
            dir = "";
        }
        return dir;
    }

    @Override
    public final String getFileName(String from) {
        if (currentCache != null) {
            return currentCache.getFileName(from);
        }
        return "";
    }

    @Override
    public final String getFilePath(String from) {
        if (currentCache != null) {
            return currentCache.getFilePath(from);
        }
        return "";
    }

    /**
     * Optional extra listener, told about each status change after the STATUS_CHANGE broadcast is
     * sent.
     */
    private CacheServiceHandle.StatusListener statusListener;

    /**
     * Attached to every map made current. Each status change stamps lastActivityTime, which makes
     * isDirty true until a save that starts later is confirmed, and broadcasts the state by its
     * enum name.
     */
    private CacheServiceHandle.StatusListener statusCallback = new CacheServiceHandle.StatusListener() {

        @Override
        public void onStatusChanged(String file, CacheItem.CacheState status) {
            lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev622020.app1016058.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev622020.app1016058.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev622020.app1016058.extra.FILE", file);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(file, status);
            }
        }
    };

    /**
     * False while the set is null, which is also how an emptied set is stored.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * A result counts as current when its AUDIO_CACHE_FILENAME equals currentKey. Otherwise it is
     * handled as ours only if the current map already reports the URI downloaded. Example: a
     * download started under "a" finishes after a switch to "b"; it is current only for "a" and
     * ours only if "b" has the URI downloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean ours;
            String action = intent.getAction();
            String originKey = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.AUDIO_CACHE_FILENAME");
            final boolean current = (originKey != null && originKey.equals(currentKey));

            if ("com.mivorio.dev622020.app1016058.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // Checked only after from is known to be non-empty, and currentCache must be
                    // set because it is used without a null check.
                    ours = current || currentCache.isDownloaded(from);
                    if (ours) {
                        String to = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.TO_PATH");
                        currentCache.setStatus(from, CacheItem.CacheState.DOWNLOADING);
                        // Tracking the URI here also covers downloads that were not started
                        // through downloadItem on this instance.
                        addPendingDownload(from);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev622020.app1016058.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", from);
                        broadcast.putExtra("com.mivorio.dev622020.app1016058.extra.TO_PATH", to);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }

            if ("com.mivorio.dev622020.app1016058.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    ours = current || currentCache.isDownloaded(from);
                    if (ours) {
                        String to = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.TO_PATH");
                        // The flag is set before the status, so listeners reacting to the
                        // DOWNLOADED status already see the item flagged.
                        currentCache.setFlag(from, true);
                        currentCache.setStatus(from, CacheItem.CacheState.DOWNLOADED);
                        if(intent.getBooleanExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                // A cancelled PendingIntent is ignored; the download still counts
                                // as done.
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Must be computed before the URI leaves pendingDownloads, since isPending
                        // is false for it afterwards.
                        final boolean mine = current || isPending(from);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, to);

                        // Only downloads that were current or tracked release a foreground count.
                        // The last one saves a dirty cache and removes the notification, because
                        // stopForeground(true) also takes the notification away.
                        if (mine) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }
                    // Runs whether or not the result was ours. The updater gets all the
                    // downloader's extras plus the origin key, URI and path, so the cache file the
                    // download was started for records it; its answer arrives in
                    // AudioCacheUpdaterReceiver.
                    if (!current) {
                        // Downloaded for another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.TO_PATH");
                        if(originKey != null && !originKey.isEmpty()
                                && from != null && !from.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.mivorio.dev622020.app1016058.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.mivorio.dev622020.app1016058.extra.AUDIO_CACHE_FILENAME", originKey);
                            updateIntent.putExtra("com.mivorio.dev622020.app1016058.extra.KEY", from);
                            updateIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            if ("com.mivorio.dev622020.app1016058.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    ours = current || currentCache.isDownloaded(from);
                    if (ours) {
                        // Byte counts go to the notification as maximum and current value; with
                        // both at zero, the bar shows as empty.
                        long progress = intent.getLongExtra("com.mivorio.dev622020.app1016058.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev622020.app1016058.extra.TOTAL_BYTES", 0);
                        String fileName = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.TO_PATH");
                        if (fileName == null) fileName = "";
                        // Keeps only the last path segment. Example: "/data/files/audio/song.mp3"
                        // gives "song.mp3"; a path with only backslashes is split on the last
                        // backslash, and a name with no separator is kept whole.
                        int sep = fileName.lastIndexOf('/');
                        if (sep < 0) {
                            sep = fileName.lastIndexOf('\\');
                        }
                        if (sep >= 0) {
                            fileName = fileName.substring(sep + 1);
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        // Reposts under the foreground id, updating the existing notification in
                        // place.
                        notificationManager.notify(foregroundNotificationId, notification);
                    }
                }
            }

            // The state becomes CANCELLED for any download that is ours, but the pending entry and
            // foreground count are released only for current or tracked ones.
            if ("com.mivorio.dev622020.app1016058.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    ours = current || currentCache.isDownloaded(from);
                    if (ours) {
                        currentCache.setStatus(from, CacheItem.CacheState.CANCELLED);
                        final boolean mine = current || isPending(from);
                        if (mine) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);

                                if(pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }
                }

            }

            // The downloader's message is forwarded together with the URI when present; otherwise
            // the generic error is sent.
            if ("com.mivorio.dev622020.app1016058.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    ours = current || currentCache.isDownloaded(from);
                    if (ours) {
                        currentCache.setStatus(from, CacheItem.CacheState.ERROR);
                        String msg = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.ERROR_MESSAGE");
                        if (msg != null && msg.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev622020.app1016058.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.mivorio.dev622020.app1016058.extra.ERROR_MESSAGE", msg);
                            broadcast.putExtra("com.mivorio.dev622020.app1016058.extra.FILE", from);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
                        final boolean mine = current || isPending(from);
                        if (mine) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);

                                if(pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }
                }

            }
        }
    }

    /**
     * Only results naming savingFileName are handled. Each of SAVED, CANCELLED and ERROR clears
     * savingFileName and then starts any load waiting in pendingKey.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.mivorio.dev622020.app1016058.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The start time is used, not the current time, so changes made while the save
                    // ran keep the cache dirty. Example: the save starts at t=100, a status
                    // changes at t=150, and SAVED arrives at t=200: lastSaveTime is 100, which is
                    // below 150.
                    lastSaveTime = savingStartTime;
                    Intent loaded = new Intent();
                    loaded.setAction("com.mivorio.dev622020.app1016058.AudioCache.broadcast.SAVED");
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    loaded.putExtra("com.mivorio.dev622020.app1016058.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(loaded);

                    savingFileName = "";

                    if (pendingKey != null && pendingKey.length() > 0) {
                        // Cleared after loadFile as well, since loadFile only clears pendingKey
                        // when it actually starts that load.
                        loadFile(pendingKey);
                        pendingKey = "";
                    }
                }
                return;
            }

            if ("com.mivorio.dev622020.app1016058.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (pendingKey != null && pendingKey.length() > 0) {
                        loadFile(pendingKey);
                        pendingKey = "";
                    }
                }
                return;
            }

            if ("com.mivorio.dev622020.app1016058.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (pendingKey != null && pendingKey.length() > 0) {
                        loadFile(pendingKey);
                        pendingKey = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles the loader's answers. Merge answers, flagged MERGE_AND_DELETE, come from
     * loadAndMerge; the others come from loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.mivorio.dev622020.app1016058.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.mivorio.dev622020.app1016058.extra.MERGE_AND_DELETE", false);
                    // The other file's registered map takes in the current map's items and becomes
                    // the current map under currentKey. Its file is then deleted, flagged not
                    // found and dropped from the registry, so its contents live on only under the
                    // current key.
                    if (merge) {
                        boolean success = false;
                        if (fileName.length() > 0
                                && ! fileName.equals(currentKey)) {
                            AudioCacheMap otherCache = getCacheMap(fileName);
                            if (otherCache != null) {
                                if (otherCache != null) {
                                    otherCache.deleteCallback = deleteCallback;
                                    otherCache.statusCallback = statusCallback;
                                    if (otherCache != currentCache && currentCache != null) {
                                        otherCache.mergeFrom(currentCache);
                                    }

                                    currentCache = otherCache;
                                    // Points the current key at the merged map, so later saves and
                                    // lookups by currentKey use it.
                                    registerCache(currentKey, currentCache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs on FileDeleteTask and its
                                // result is not used.
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean result) {

                                        }
                                    });
                                    task.execute(path);
                                }
                                // The not-found flag stops loadAndMerge from requesting this file
                                // again.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(fileName);
                                    }
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }

                        return;
                    }

                    // A plain load is adopted only if its key is still current; otherwise an
                    // answer for the load in flight just clears loadingFileName.
                    if (fileName.equals(currentKey)) {
                        // The registered map for the key becomes current, with the previous map's
                        // items merged into it when it is a different object.
                        selectCache(fileName, true);
                        if (fileName.equals(pendingKey)) {
                            pendingKey = "";
                        }

                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    } else if (fileName.equals(loadingFileName)) {
                        loadingFileName = "";
                    }

                }

                return;
            }

            if ("com.mivorio.dev622020.app1016058.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }

            // For a merge request, the name is flagged not found so it is not asked for again. For
            // a plain load, an error is broadcast only when the answer is for the load in flight,
            // and the name is not flagged.
            if ("com.mivorio.dev622020.app1016058.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev622020.app1016058.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    markNotFound(AudioCacheService.this, fileName);

                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }

            // Errors from merge requests are dropped; plain load errors follow the same rule as
            // FILE_NOT_FOUND.
            if ("com.mivorio.dev622020.app1016058.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.FILENAME");

                boolean merge = intent.getBooleanExtra("com.mivorio.dev622020.app1016058.extra.MERGE_AND_DELETE", false);
                if (!merge) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's answers for downloads that finished for a cache other than the current
     * one. DOWNLOADED is broadcast on every SAVED, while the foreground count is released only
     * when the URI is still pending. If FileDownloaderReceiver already handled the download as
     * ours, the URI left pendingDownloads there, so here only the broadcast is repeated.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev622020.app1016058.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.PATH");
                    // The autoplay extras are read from this answer's intent; a cancelled
                    // PendingIntent is ignored.
                    if(intent.getBooleanExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    final boolean mine = isPending(key);
                    if (mine) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }

            // CANCELLED and ERROR send no broadcast. They only release the pending entry and
            // foreground count of a still-pending URI, saving and leaving the foreground when the
            // count reaches zero.
            if ("com.mivorio.dev622020.app1016058.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.KEY");
                if (key != null && key.length() > 0) {
                    final boolean mine = isPending(key);
                    if (mine) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.mivorio.dev622020.app1016058.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.KEY");
                if (key != null && key.length() > 0) {
                    final boolean mine = isPending(key);
                    if (mine) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
