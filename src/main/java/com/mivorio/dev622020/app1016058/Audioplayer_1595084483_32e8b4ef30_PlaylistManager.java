/*
 * Runs playlist work one request at a time on an IntentService worker thread: it loads a playlist
 * file, expands the in-memory playlist with tracks read from string-array resources, and saves a
 * playlist to a file. Each step's progress is kept as a PlaylistStatus, both in a field and in
 * private shared preferences, so other components can poll it through the static status helpers.
 * Results are announced by local broadcasts. The last loaded or expanded playlist is held in a
 * static field that outlives the service instance; an expand starts from it and a save writes it.
 * A cancel intent is handled in onStartCommand on the main thread, which flags the current loader
 * or builder and stops the service.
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

public class Audioplayer_1595084483_32e8b4ef30_PlaylistManager extends IntentService  {

    /**
     * The only public request action. onStartCommand acts on it before the intent is queued, and
     * onHandleIntent then does nothing with it.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev622020.app1016058.Audioplayer_1595084483_32e8b4ef30.PlaylistManager.action.CANCEL";

    /**
     * Request actions dispatched by onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev622020.app1016058.Audioplayer_1595084483_32e8b4ef30.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev622020.app1016058.Audioplayer_1595084483_32e8b4ef30.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev622020.app1016058.Audioplayer_1595084483_32e8b4ef30.PlaylistManager.action.SAVE";

    /**
     * Preferences file that holds the status under PREF_STATUS. readStatus can read it from any
     * context, so the status outlives this service instance.
     */
    private static final String PREFS_NAME = "com.mivorio.dev622020.app1016058.Audioplayer_1595084483_32e8b4ef30.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // One day.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Extra keys for requests and broadcasts. The resource-id extras read as 0 when absent.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Outcome broadcasts, sent through LocalBroadcastManager so only receivers in this process get
     * them. Each one carries CATEGORY_DEFAULT.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev622020.app1016058.Audioplayer_1595084483_32e8b4ef30.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev622020.app1016058.Audioplayer_1595084483_32e8b4ef30.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev622020.app1016058.Audioplayer_1595084483_32e8b4ef30.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev622020.app1016058.Audioplayer_1595084483_32e8b4ef30.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev622020.app1016058.Audioplayer_1595084483_32e8b4ef30.PlaylistManager.broadcast.ERROR";

    /**
     * Set in onCreate, which the service lifecycle runs before any intent reaches onHandleIntent,
     * so every broadcast has a manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand may read it
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save. It is a field so that onStartCommand and onDestroy can
     * mark the running loader cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel intent on the main thread. onHandleIntent reads it after a load and before
     * an expand.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist survives when the IntentService stops itself after its queue empties.
     * A later expand or save request then finds it.
     */
    private static Playlist loadedPlaylist;

    /**
     * The max age is 0, and loadPlaylist checks freshness only when the max age is above 0, so a
     * playlist loaded by this intent is never reported STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
            ACTION_LOAD, null, context, Audioplayer_1595084483_32e8b4ef30_PlaylistManager
            .class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
     * or failed. A failure sets ERROR_LOADING; after a cancel the status is left unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Record the time before we load the playlist.
                long loadTime = System.currentTimeMillis();

                // Load the playlist from the file.
                loader.load(this, filename);

                // Check that we were not cancelled.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Check that the loaded playlist is still fresh.
                    long age = loadTime - loader.timestamp;
                    // Example with the one-day default of 86400000: loadTime 100000000 and
                    // timestamp 10000000 give age 90000000, which exceeds the limit, so the result
                    // is STALE. A timestamp later than loadTime gives a negative age and is also
                    // STALE.
                    if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Build and return a playlist object from
                        // what was loaded.
                        playlist = loader.read(this);
                        // FRESH is set only after read returns. If read throws an IOException, the
                        // status becomes ERROR_LOADING and the playlist is not passed on.
                        setStatus(PlaylistStatus.FRESH);

                        // Notify the AudioService that a playlist is in memory.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    // A cancelled loader that has not failed changes no status and yields null.
                    // onHandleIntent then reports CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // or NOT_FOUND could never be set.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored yet. A stored value is the enum name written by
     * writeStatus, mapped back by valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the prefix shared by the action and broadcast names above; the extra keys use a
     * different prefix.
     */
    public static String getPrefix() {
        return "com.mivorio.dev622020.app1016058.Audioplayer_1595084483_32e8b4ef30.PlaylistManager.";
    }

    /**
     * Called on the worker thread after a successful load or expand, before the matching broadcast
     * is sent.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audioplayer_1595084483_32e8b4ef30_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Empty or null input sets ERROR_SAVING and sends an error broadcast that may carry no
     * filename. Otherwise the playlist is wrapped in a new loader and written; success gives SAVED
     * plus a saved broadcast, and an IOException gives ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Storing the loader in the field lets onStartCommand mark it cancelled. onDestroy leaves
        // it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field supplies the status name that broadcastError attaches, and the preferences serve
     * the static readers. Because both are set here first, a broadcast sent afterwards always
     * reports the status just set.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously, so the new status is stored before the caller goes on to send a
     * broadcast.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name tells receivers which failure happened, for example NOT_FOUND or
     * CANCELLED_EXPANDING. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audioplayer_1595084483_32e8b4ef30_PlaylistManager() {
        super("Audioplayer_1595084483_32e8b4ef30_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work without a service
     * instance and show the last status written, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All broadcasts from this service go through this process-local manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Check that we were not in the middle of saving.
        if (status != PlaylistStatus.SAVING) {
            // A pending or running load is marked cancelled by setting its state directly. A save
            // in progress is skipped by the check above so the file write can finish.
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                // A load or save is in progress.
                // Indicate that it should be cancelled.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The builder is cancelled whatever the status, including an expand that would save
        // afterwards.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time. A cancel intent reaches this
        // method only after onStartCommand has already acted on it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so isLoadingOrExpanding reports
                // busy for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without this extra uses the one-day default; createLoadIntent always
                // supplies 0.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load the playlist from the given file.
                    // If the playlist is older than the given maximum age
                    // then it will not be used.
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // A cancel flagged at any point since this instance started, by the flag, the
                    // loader or a builder, overrides a successfully loaded playlist and reports
                    // CANCELLED_LOADING.
                    if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before sending, so a receiver that
                            // calls getLoadedPlaylist sees the new one.
                            setLoadedPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, also when the
                        // loader failed.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // An expand works on the playlist kept by an earlier successful load or expand.
                // With none in memory, it ends in ERROR_EXPANDING with no id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getLoadedPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a filename of "" turns the save off. A null filename still passes
                    // this check when the flag is true, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(playlistFilename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;
                    // A cancel received earlier in this instance stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is kept in the field so a cancel can reach it. It starts
                            // from the loaded playlist's id and title, and the artwork, author and
                            // owner class are copied onto it.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.artworkUrl = playlist.artworkUrl;
                                expander.author = playlist.author;
                                expander.ownerClassName = playlist.ownerClassName;
                                // The four resource arrays are handed to addTracks together, and
                                // build produces the new playlist.
                                expanded = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Check that we were not cancelled.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the static playlist here means a later save request writes
                            // the expanded list.
                            setLoadedPlaylist(expanded);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs on the same worker before the next queued intent. It moves
                        // the status through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                setStatus(PlaylistStatus.SAVING);
                // With no playlist in memory, savePlaylist sets ERROR_SAVING and broadcasts an
                // error.
                savePlaylist(getLoadedPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier request.
        if (intent != null) {
            String action = intent.getAction();
            boolean stopWhenCompleted = ACTION_CANCEL.equals(action);

            if (stopWhenCompleted) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // On destroy, IntentService quits its worker loop, so requests still waiting in
                // the queue are not handled.
                stopSelf();
            }
        }
        // The super call still queues every intent, including the cancel, for the worker.
        return super.onStartCommand(intent, flags, startId);
    }
}
