/*
 * Saves a cached audio map to a named file, one request at a time on the IntentService worker
 * thread, and reports each outcome to in-process listeners through local broadcasts.
 * onStartCommand counts each non-null start in pending, posts a quiet foreground notification on
 * API 26 and later, and handles a cancel action at once by signalling the current save.
 * onHandleIntent looks the map up by the FILENAME extra, saves it with a fresh CancelSignal, and
 * broadcasts CANCELLED, SAVED or ERROR. The pending counter and foreground flag, shared by both
 * threads, decide when the notification is removed.
 */
package com.mivorio.dev622020.app1016058;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheSaver extends IntentService {

    private final static int notificationId=R.id.audio_cache_save_notification;
    private final static String channelId="audio_cache";
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads and
     * clears it on the worker thread.
     */
    private volatile boolean foreground;
    /**
     * Intents started but not yet handled; guarded by this.
     */
    private int pending;
    private LocalBroadcastManager localBroadcaster;
    /**
     * Holds the signal of the save in progress, written on the worker thread and read on the main
     * thread when a cancel arrives or the service is destroyed.
     */
    private volatile Cancelable cancelable;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster=LocalBroadcastManager.getInstance(this);
        final NotificationManager notificationManager  = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT>=26) {
            // NotificationChannel exists only from API 26; low importance, secret lockscreen
            // visibility and no badge, lights or vibration keep the saving notice silent.
            NotificationChannel notificationChannel= new NotificationChannel(channelId,getString(R.string.audio_manager_notification_channel),NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }


    @Override
    public void onDestroy() {
        // Stops a save that is still running when the service goes away, for example after a
        // cancel intent calls stopSelf.
        if (cancelable!=null) {
            cancelable.cancel();
            cancelable=null;
        }
        if (foreground) {
            stopForeground(true);
            foreground=false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename=intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.FILENAME");
        final AudioCacheMap map= AudioCacheService.getCacheMap(filename);
        boolean completed=false;
        boolean cancelled=false;
        // A missing map or a null or empty filename skips the save, leaving completed false so
        // ERROR is sent, except for a cancel intent.
        if ((map!=null)&&(filename!= null)&&(filename.length()>0)) {
            // The field lets the other thread cancel this save, while the local copy keeps the
            // result tied to this save's signal even if the field is later replaced or cleared.
            final Cancelable signal=cancelable=new CancelSignal();
            try {
                map.save(this,filename,signal);
                // A save that returns normally after being cancelled counts as completed and
                // cancelled, so CANCELLED is sent instead of SAVED.
                cancelled=signal.isCancelled();
                completed=true;
            } catch (IOException e) {
                // An IOException leaves completed false, which leads to the ERROR broadcast.
                e.printStackTrace();
            }
        }
        if (completed && cancelled) {
            Intent finished_intent=new Intent();
            finished_intent.setAction("com.mivorio.dev622020.app1016058.AudioCacheSaver.broadcast.CANCELLED");
            finished_intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                // Copying the start intent's extras, FILENAME included, lets listeners tell which
                // save finished.
                finished_intent.putExtras(intent.getExtras());
            }
            localBroadcaster.sendBroadcast(finished_intent);
        } else if (completed) {
            Intent finished_intent=new Intent();
            finished_intent.setAction("com.mivorio.dev622020.app1016058.AudioCacheSaver.broadcast.SAVED");
            finished_intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                finished_intent.putExtras(intent.getExtras());
            }
            localBroadcaster.sendBroadcast(finished_intent);
        } else if (!"com.mivorio.dev622020.app1016058.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) {
            Intent error_intent=new Intent();
            error_intent.setAction("com.mivorio.dev622020.app1016058.AudioCacheSaver.broadcast.ERROR");
            error_intent.addCategory(Intent.CATEGORY_DEFAULT);
            if ((intent != null)&&(intent.getExtras()!=null)) {
                error_intent.putExtras(intent.getExtras());
            }
            localBroadcaster.sendBroadcast(error_intent);
        }
        // The notification is removed once no started intent is left to handle; the next start
        // posts it again.
        synchronized (this) {
            // With two starts queued, pending goes from 2 to 1 after the first and the
            // notification stays; after the second it reaches 0 and is removed.
            pending--;
            if ((pending==0)&&foreground) {
                stopForeground(true);
                foreground=false;
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //We should tell the system we are in foreground for this macro task
        if (intent != null) {
            synchronized (this) {
                // Counted under the same lock as the decrement in onHandleIntent, since the two
                // run on different threads.
                pending++;
            }
            if (Build.VERSION.SDK_INT>=26) {
                Notification notification= new NotificationCompat.Builder(this.getApplicationContext(),channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foreground=true;
                // Each start posts under the same id, so the existing notification is replaced
                // rather than a second one being added.
                startForeground(notificationId,notification);
            }
            String action=intent.getAction();
            // A cancel intent is still passed to super below, so it is also queued for
            // onHandleIntent, which sends no result for it.
            if ((action!=null)&&action.equals("com.mivorio.dev622020.app1016058.AudioCacheSaver.action.CANCEL")) {
                if (cancelable!=null) {
                    cancelable.cancel();
                }
                stopForeground(true);
                foreground=false;
                // Stopping the service leads to onDestroy, which cancels any save still held in
                // the field and clears it.
                stopSelf();
            }
        }
        // Super hands the intent to the worker queue, where onHandleIntent receives it.
        return super.onStartCommand(intent,flags,startId);
    }


}
