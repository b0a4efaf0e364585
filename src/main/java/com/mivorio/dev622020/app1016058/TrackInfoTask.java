package com.mivorio.dev622020.app1016058;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks. An activity keeps the running one in a single field so that it can
 * cancel it; after cancel(true) the task makes no callback. Results reach the listener on the UI
 * thread. The parameters are Objects so that execute() also works through a raw TrackInfoTask field.
 */
public abstract class TrackInfoTask<R> extends AsyncTask<Object, Void, R> {
}
