package com.mivorio.dev622020.app1016058;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache map of AUDIO_CACHE_FILENAME when that map
 * is not the service's current one, and saves it. Started as a foreground service; the result goes
 * out as a local SAVED, CANCELLED or ERROR broadcast that carries the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private final static int notificationId = R.id.audio_cache_update_notification;
    /** Created by AudioCacheService, which starts this service. */
    private final static String channelId = "audio_cache";
    /** Set while an update runs; cancelled from onDestroy. */
    private volatile Cancelable cancelable;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        Cancelable running = cancelable;
        if (running != null) {
            running.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForegroundService requires startForeground on API 26+.
        if (Build.VERSION.SDK_INT >= 26) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            startForeground(notificationId, notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.PATH");
        CancelSignal signal = new CancelSignal();
        cancelable = signal;
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename, signal);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // A cancelled load holds only part of the map, so it is not saved.
            if (!signal.isCancelled()) {
                map.setPath(key, path);
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.save(this, filename, signal);
            }
            result = signal.isCancelled() ? "CANCELLED" : "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        cancelable = null;
        Intent resultIntent = new Intent("com.mivorio.dev622020.app1016058.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        stopForeground(true);
    }
}
