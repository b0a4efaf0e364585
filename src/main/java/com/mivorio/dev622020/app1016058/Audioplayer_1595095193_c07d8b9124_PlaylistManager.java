/*
 * Runs playlist load, expand and save jobs one intent at a time on a background worker thread, and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action.
 * Loading goes through loadPlaylist, expanding builds a new Playlist from four parallel resource
 * string arrays, and saving goes through savePlaylist. Every state change passes through
 * setStatus, which keeps the status both in a field and in private shared preferences, so the
 * static status helpers can answer other components without a reference to the service.
 * Cancellation arrives through onStartCommand, which runs before an intent is queued, so it can
 * flag the loader or builder the worker thread is using.
 */
package com.mivorio.dev622020.app1016058;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1595095193_c07d8b9124_PlaylistManager extends IntentService {
    // IntentService Actions
    private static final String ACTION_LOAD = "com.mivorio.dev622020.app1016058.Audioplayer_1595095193_c07d8b9124.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev622020.app1016058.Audioplayer_1595095193_c07d8b9124.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev622020.app1016058.Audioplayer_1595095193_c07d8b9124.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev622020.app1016058.Audioplayer_1595095193_c07d8b9124.PlaylistManager.action.CANCEL";

    // IntentService Extras
    private static final String EXTRA_FILENAME = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcast Actions
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev622020.app1016058.Audioplayer_1595095193_c07d8b9124.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev622020.app1016058.Audioplayer_1595095193_c07d8b9124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev622020.app1016058.Audioplayer_1595095193_c07d8b9124.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev622020.app1016058.Audioplayer_1595095193_c07d8b9124.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev622020.app1016058.Audioplayer_1595095193_c07d8b9124.PlaylistManager.broadcast.ERROR";

    // Current Playlist
    private static Playlist currentPlaylist;

    // Status
    private static final String PREFS_NAME = "com.mivorio.dev622020.app1016058.Audioplayer_1595095193_c07d8b9124.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Holds the last value passed to setStatus. It is volatile because onDestroy reads it on the
     * main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Task cancellation
    private volatile boolean cancelled;

    // Active loader and builder
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Together with loader above, these are assigned on the worker thread by loadPlaylist,
     * savePlaylist and the expand branch. onStartCommand and onDestroy read them on the main
     * thread to cancel the job that is in progress.
     */
    private volatile Playlist.PlaylistBuilder builder;

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;

    /**
     * The string passed to super names the worker thread that IntentService creates.
     */
    public Audioplayer_1595095193_c07d8b9124_PlaylistManager() {
        super("Audioplayer_1595095193_c07d8b9124_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when the preference was never written. Otherwise the stored enum name is
     * turned back into a PlaylistStatus, so the stored string has to be a name written by
     * putStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                final String statusCode = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusCode);
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING.equals(readStatus(context));
    }

    /**
     * Reads the persisted status once and tests that single snapshot against both values, so the
     * two comparisons cannot see different writes.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        final boolean result = PlaylistStatus.LOADING.equals(status) ||
                PlaylistStatus.EXPANDING.equals(status);
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        final boolean result = PlaylistStatus.SAVING.equals(status) ||
                PlaylistStatus.EXPANDING.equals(status);
        return result;
    }

    /**
     * Returns the preference file name followed by a period. readStatus and putStatus use the name
     * without the period.
     */
    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }

    // Creates an intent for loading a saved Playlist
    static Intent createLoadIntent(Context context, String filename) {
        // A maximum age of 0 makes loadPlaylist accept the saved playlist whatever its timestamp.
        // An intent without this extra falls back to one day (86400000 ms) in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595095193_c07d8b9124_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * The playlist lives in a static field, so it outlives the service instance, which stops
     * itself once its intent queue is empty.
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtain handle to LocalBroadcastManager for sending broadcast messages
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, possibly while the worker thread is still inside a job. It
     * therefore marks any pending or running loader as cancelled and cancels any active builder. A
     * loader that savePlaylist is using is left alone while the status is SAVING.
     */
    @Override
    public void onDestroy() {
        // If PlaylistLoader active ensure that its canceled
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // If PlaylistBuilder active ensure that its canceled
        if (builder != null) {
            if (builder.isRunning() || builder.isPending()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Called on the worker thread once per queued intent, in arrival order, so load, expand and
     * save jobs never overlap. Each of these branches first sets a working status and ends by
     * setting a final status and sending a broadcast. A null intent does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra the limit is one day. createLoadIntent always sends 0,
                // which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // If filename invalid quit asap
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and returns a
                // playlist only on the path that sets FRESH. A loader that ends cancelled without
                // failing leaves the status at LOADING, and the check below reports it.
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Abort if the operation was cancelled
                if (cancelled || ((loader != null && loader.isCancelled())) ||
                        ((builder != null && builder.isCancelled()))) {
                    // The cancellation check comes after loading, so a cancel that arrives
                    // mid-load still overrides a successful result. The playlist is then discarded
                    // and CANCELLED_LOADING is broadcast as an error.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // The status in this broadcast is whatever loadPlaylist left: NOT_FOUND,
                    // STALE or ERROR_LOADING, also when the loader reported failure without
                    // throwing.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final String playlistId;
                // Reads the static playlist once into a local, so the rest of the expansion works
                // on one instance even if setPlaylist replaces the field meanwhile.
                final Playlist playlist = currentPlaylist;
                // If currentPlaylist invalid quit asap
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = playlist.id;
                // The four arrays are read as parallel lists, one entry per track, and are handed
                // together to addTracks.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // Saving after expansion is requested only when the filename extra is not the
                // empty string. A null filename still passes this test, and savePlaylist then
                // turns it into ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                Playlist expanded = null;
                // A cancel received before the expansion started stops here, so no builder is
                // created.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The builder is stored in the field before building, so onStartCommand or
                        // onDestroy can cancel it from the main thread while addTracks or build
                        // runs.
                        builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (builder != null) {
                            final String[] filenames = resources.getStringArray(filesResId);
                            final String[] names = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Carries the playback state over, so the expanded playlist keeps the
                            // same shuffle and repeat mode.
                            final Playlist.PlaylistBuilder playlistBuilder = builder;
                            playlistBuilder.shuffleMode = playlist.shuffleMode;
                            playlistBuilder.repeatMode = playlist.repeatMode;
                            playlistBuilder.ownerClassName = playlist.ownerClassName;
                            expanded = playlistBuilder
                                    .addTracks(filenames, names, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Checked after build returns, so a builder cancelled mid-build overrides any
                // result it produced.
                if ((builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // broadcastPlaylistExpanded makes the expanded playlist the current one, and only
                // then is it saved. The EXPANDED broadcast therefore goes out before the save
                // result broadcast.
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(expanded);
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current. savePlaylist turns a null playlist, or a
                // null or empty filename, into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for every start request, before the intent joins the queue.
     * Cancellation is handled here because in onHandleIntent it would wait behind the job it is
     * meant to stop. The cancel intent is still passed to super, so it later reaches
     * onHandleIntent, where it does nothing. stopSelf leads to onDestroy, which repeats the
     * cancellation of any loader or builder still active.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On request to cancel load or expand operations
        // immediately set cancellation flag and cancel any
        // current loader or builder
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates a new loader and stores it in the field so it can be cancelled, loads the file, and
     * checks the file's timestamp against maxAgeMillis before reading the playlist out of it. The
     * current time is taken before load, so the age is measured from when the job started rather
     * than from when loading finished.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long playlistAge = currentTimeMillis - loader.timestamp;
                    // With maxAgeMillis 86400000 and timestamp 90000000 ms ago, the age is
                    // 90000000, which is over the limit, so the result is STALE. A timestamp in
                    // the future gives a negative age and is also STALE unless maxAgeMillis is 0
                    // or less.
                    if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reuses the loader field with a loader built around the playlist, so onDestroy skips
     * cancelling it while the status is SAVING. Each call ends in one broadcast: SAVED on success,
     * or an error carrying ERROR_SAVING when the input is rejected or save throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // If filename invalid quit asap
        if (playlist != null && (filename != null && !"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Broadcast that Playlist has been loaded from file
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        // currentPlaylist is set here, just before the broadcast, so receivers that call
        // getPlaylist see the newly loaded playlist. A null playlist sends nothing and leaves the
        // current playlist unchanged.
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    // Broadcast that Playlist has not been loaded
    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcast that current Playlist has been expanded and need to refresh UI
    private void broadcastPlaylistExpanded(Playlist expanded) {
        if (expanded != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replacing the current playlist before sending means receivers refreshing their UI
            // read the expanded version through getPlaylist.
            currentPlaylist = expanded;
            intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    // Broadcast that current Playlist has been saved
    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcast that an error has occurred while loading, building or saving
    private void broadcastError(String filename, String playlistId) {
        // The status extra is whatever setStatus last stored, so every caller sets its error
        // status before calling this. The filename and playlist id extras are added only when
        // non-null, so receivers must allow for either to be missing.
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates the field and the preference together. The field supplies the status extra of
     * broadcasts, and the preference supplies readStatus in other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void putStatus(String statusName, PlaylistStatus status) {
        // Persist the status so that other components can read it
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                final String statusCode = status.name();
                editor.putString(statusName, statusCode);
                // commit writes synchronously, so the status is stored before the following
                // broadcast is sent. Every setStatus call comes from onHandleIntent and its
                // helpers, so this blocks only the worker thread.
                editor.commit();
            }
        }
    }
}
