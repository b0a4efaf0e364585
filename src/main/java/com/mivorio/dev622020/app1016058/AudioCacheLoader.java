package com.mivorio.dev622020.app1016058;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache map saved under FILENAME into a new map on the worker thread and registers it
 * with AudioCacheService under that name. The result goes out as a local LOADED, FILE_NOT_FOUND,
 * CANCELLED or ERROR broadcast that carries the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    /** Set while a load runs; cancelled from onDestroy. */
    private volatile Cancelable cancelable;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.FILENAME");
        CancelSignal signal = new CancelSignal();
        cancelable = signal;
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename, signal);
            if (signal.isCancelled()) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        cancelable = null;
        Intent resultIntent = new Intent("com.mivorio.dev622020.app1016058.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
