/*
 * Runs file downloads requested by intents on the IntentService worker thread, one at a time, and
 * reports each stage to local broadcast receivers as DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED
 * or ERROR. onHandleIntent reads the source URI, target path and options from extras and hands
 * them to downloadFile, which resolves the target file, holds a Wi-Fi lock and delegates the
 * transfer to FileFetcher.fetch with a DownloadProgressListener. Cancellation arrives through
 * onStartCommand on the main thread, which sets the shared volatile cancelled flag and the running
 * listener's flag when the request matches currentUri and is not older than currentTimestamp.
 * onProgress hands that flag back to the fetcher on each progress call, and onDestroy cancels the
 * same way.
 */
package com.mivorio.dev622020.app1016058;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Set from the main thread by onStartCommand and onDestroy and read by the worker thread in
     * onHandleIntent, hence volatile; reset to false at the start of each download request.
     */
    private volatile boolean cancelled;
    /**
     * Source URI and TIMESTAMP extra of the request being handled, written by the worker and read
     * by onStartCommand to decide whether a cancel request targets it.
     */
    private volatile String currentUri;
    private volatile long currentTimestamp;
    LocalBroadcastManager broadcastManager;
    /**
     * Kept as a field so onStartCommand and onDestroy can set the running listener's own cancelled
     * flag while fetch is in progress.
     */
    volatile DownloadProgressListener progressListener;
    final class DownloadProgressListener implements FileFetcher.ProgressCallback {
        private String fileUri;
        private Intent requestIntent;
        private long totalBytes;
        /**
         * Cancellation state that onProgress reports back, set from the main thread while the
         * worker reads it.
         */
        volatile boolean cancelled;

        DownloadProgressListener(String fileUri, Intent requestIntent) {
            this.fileUri = fileUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getBufferSize() {
            // Example: a 100 MiB total gives 5,242,880 bytes at 5%, above the floor, so 5 MiB is
            // used; while totalBytes is still 0 the 2,097,152-byte floor wins.
            final int bufferSize = 1024 * 1024 * 2;
            // At least 2MB, otherwise 5% of the total expected size
            return Math.max((int) (totalBytes * 0.05), bufferSize);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long transferred) {
            // Once cancelled, no further PROGRESS broadcasts go out, but the flag is still
            // returned on every call.
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.mivorio.dev622020.app1016058.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    // The caller's extras go in first so receivers can match the broadcast to
                    // their request, and the fixed keys below overwrite any of the same name.
                    progressIntent.putExtras(requestIntent.getExtras());
                }
                progressIntent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", fileUri);
                progressIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PROGRESS_BYTES", transferred);
                progressIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(progressIntent);
            }
            return cancelled;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the saved file, or the existing file untouched when overwrite is false and it
     * already exists. Returns null when either path is null or an IOException occurred, after an
     * ERROR broadcast. A null guessed filename throws IllegalArgumentException, which is not
     * caught here.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        if (fromUri != null && toPath != null) {
            File saveFile = new File(toPath);
            // Check if we've been given a directory and guess a filename
            if (saveFile.isDirectory()) {
                // No content disposition or MIME type is passed, so the name is derived from the
                // URI alone.
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                saveFile = new File(saveFile, fileName);
            }

            // If we've been requested to not overwrite existing files, return as is IF the file already exists
            if (!overwrite && saveFile.exists()) {
                // Skips the transfer and the DOWNLOADING broadcast; onHandleIntent still reports
                // DOWNLOADED for this existing file.
                return saveFile;
            }

            WifiManager.WifiLock wifiLock = null;
            try {
                // Prevent Wi-Fi from shutting off during the download
                WifiManager wm = (WifiManager) getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees it however
                    // many times it was acquired.
                    wifiLock.setReferenceCounted(false);

                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        // A device that refuses the lock only logs it; the download still proceeds
                        // without it.
                        e.printStackTrace();
                    }
                }

                // Broadcast initiation of download to activity(s)
                String toFilePath = saveFile.getAbsolutePath();
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.mivorio.dev622020.app1016058.FileDownloader.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    downloadingIntent.putExtras(requestIntent.getExtras());
                }
                downloadingIntent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TO_PATH", toFilePath);
                broadcastManager.sendBroadcast(downloadingIntent);

                // The listener gets its own copy of the request intent. The current cancelled
                // value is copied in because a cancel may have arrived between the reset in
                // onHandleIntent and now.
                progressListener = new DownloadProgressListener(fromUri, new Intent(requestIntent));
                progressListener.cancelled = cancelled;
                FileFetcher.fetch(fromUri, saveFile, acceptHeader, unacceptableMimeTypes, progressListener);
                // The file is returned whenever fetch completes without an IOException;
                // onHandleIntent then checks the cancelled flag before reporting success.
                return saveFile;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), requestIntent);
            } finally {
                // Allow Wi-Fi to shutoff again
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    /**
     * Broadcasts an action indicating that the download has been cancelled.
     */
    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.mivorio.dev622020.app1016058.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null && requestIntent.getExtras() != null) {
            cancelledIntent.putExtras(requestIntent.getExtras());
        }
        cancelledIntent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Broadcasts an action indicating that an error occurred.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev622020.app1016058.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null && requestIntent.getExtras() != null) {
            errorIntent.putExtras(requestIntent.getExtras());
        }
        errorIntent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.mivorio.dev622020.app1016058.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast path uses it, and onCreate runs before any
        // onStartCommand or onHandleIntent call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks both the service and the running listener cancelled so an in-progress fetch is
        // asked to stop when the service is destroyed.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // NOTE: This method is invoked on a worker thread with a request to process.
        if ("com.mivorio.dev622020.app1016058.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Clears a cancellation left over from an earlier request, such as a cancel with no
        // FROM_URI received while idle.
        cancelled = false;

        currentUri = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI");
        // 0 means the request carries no timestamp, which disables the age check in
        // onStartCommand.
        currentTimestamp = intent.getLongExtra("com.mivorio.dev622020.app1016058.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev622020.app1016058.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so existing files are replaced unless the caller says otherwise.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev622020.app1016058.extra.OVERWRITE", true);

        if (currentUri == null || toPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File savedFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before success, so a cancelled request reports CANCELLED even if a file was
        // returned, and after an IOException both ERROR and CANCELLED can be sent.
        if (cancelled) {
            broadcastCancelled(currentUri, intent);
            return;
        }

        // Null here means downloadFile hit an IOException and already broadcast ERROR, so nothing
        // more is sent.
        if (savedFile != null) {
            // Broadcast download confirmation to activity(s)
            String savedFilePath = savedFile.getAbsolutePath();
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.mivorio.dev622020.app1016058.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", currentUri);
            downloadedIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TO_PATH", savedFilePath);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for the worker, which
     * lets a CANCEL reach a download that is still running. Every intent, CANCEL included, is
     * still passed to super.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev622020.app1016058.FileDownloader.action.CANCEL")) {
                String cancelUri = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.mivorio.dev622020.app1016058.extra.TIMESTAMP", 0L);

                boolean shouldCancel = true;
                // Example: a cancel stamped 1000 against a download stamped 2000 is stale and
                // ignored.
                if (cancelTimestamp != 0 && currentTimestamp != 0 && cancelTimestamp < currentTimestamp) {
                    // A cancel request older than the current download does not apply to it;
                    // without a timestamp the request is considered good enough to cancel
                    shouldCancel = false;
                }

                // A null FROM_URI cancels whatever is running regardless of timestamps, and an
                // empty one never cancels. Otherwise the URI must equal currentUri and the request
                // must not be stale.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(currentUri) && shouldCancel)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
