/*
 * Deletes the given paths on an AsyncTask worker thread and passes one boolean to the listener on
 * the UI thread. The result is true only when every File.delete() returned true.
 */
package com.mivorio.dev622020.app1016058;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on it whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean result);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths the loop never runs, so the result stays true.
        boolean deleted = true;
        for (String path : paths) {
            // A failed delete does not stop the loop, so later paths are still tried. A missing
            // file counts as a failure, because File.delete() returns false for it.
            if (!new File(path).delete()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null) {
            listener.onResult(result);
        }
    }
}
