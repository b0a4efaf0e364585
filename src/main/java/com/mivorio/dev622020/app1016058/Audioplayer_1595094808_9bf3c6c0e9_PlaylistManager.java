/*
 * Runs playlist loading, expansion and saving as queued jobs on an IntentService worker thread,
 * and reports each outcome with local broadcasts that carry the filename, the playlist id or the
 * status. A load reads a file through Playlist.PlaylistLoader, keeps the result only if it is
 * young enough, and holds it in a static field. An expand rebuilds that kept playlist with tracks
 * from four string-array resources and can then save it; a save writes the kept playlist through a
 * loader. Each status change goes both to a volatile field and to private SharedPreferences, so
 * static helpers can ask from anywhere in the process whether work is running. Cancel requests
 * skip the queue: they are handled on the main thread, which flags the running loader or builder.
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

public class Audioplayer_1595094808_9bf3c6c0e9_PlaylistManager extends IntentService {
    /**
     * Actions that onHandleIntent dispatches on; ACTION_CANCEL is handled in onStartCommand
     * instead.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev622020.app1016058.Audioplayer_1595094808_9bf3c6c0e9.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev622020.app1016058.Audioplayer_1595094808_9bf3c6c0e9.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev622020.app1016058.Audioplayer_1595094808_9bf3c6c0e9.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev622020.app1016058.Audioplayer_1595094808_9bf3c6c0e9.PlaylistManager.action.CANCEL";

    /**
     * Extra keys shared by request intents and outgoing broadcasts; EXTRA_FILENAME, EXTRA_STATUS
     * and EXTRA_PLAYLIST_ID appear in both directions.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in this process get
     * them; each carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev622020.app1016058.Audioplayer_1595094808_9bf3c6c0e9.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev622020.app1016058.Audioplayer_1595094808_9bf3c6c0e9.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev622020.app1016058.Audioplayer_1595094808_9bf3c6c0e9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev622020.app1016058.Audioplayer_1595094808_9bf3c6c0e9.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev622020.app1016058.Audioplayer_1595094808_9bf3c6c0e9.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String CLASS_NAME = Audioplayer_1595094808_9bf3c6c0e9_PlaylistManager.class.getSimpleName();

    /**
     * Name of the SharedPreferences file that holds the persisted status under PREF_STATUS.
     */
    private static final String PREFS_NAME = "com.mivorio.dev622020.app1016058.Audioplayer_1595094808_9bf3c6c0e9.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in int arithmetic before widening
     * to long; used only when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_IN_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
     * which is why it is volatile.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status; setStatus keeps it equal to the persisted preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and each save, so it refers to the most recent operation only;
     * onDestroy and cancel act on whatever it holds then.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives the service instance that IntentService stops once its queue is
     * empty; a later EXPAND or SAVE, handled by a new instance in the same process, still finds
     * it.
     */
    private static Playlist loadedPlaylist; // Loaded playlist, kept so that it can be expanded later

    public Audioplayer_1595094808_9bf3c6c0e9_PlaylistManager() {
        super(CLASS_NAME);
    }

    /**
     * Builds a load request with a max age of 0, which loadPlaylist treats as "accept any age", so
     * this path never yields STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audioplayer_1595094808_9bf3c6c0e9_PlaylistManager.ACTION_LOAD, null, context,
                Audioplayer_1595094808_9bf3c6c0e9_PlaylistManager.class);
        intent.putExtra(Audioplayer_1595094808_9bf3c6c0e9_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1595094808_9bf3c6c0e9_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Prefs name plus a trailing dot, for callers that build keys in the same namespace.
     */
    public static String getPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Tells receivers that the named file was written; sent only after loader.save returned
     * without an IOException.
     */
    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Order matters: the field is set first for broadcasts built on this thread, then persisted
     * for readers using readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    /**
     * The current status name travels with the error, so one broadcast action covers failed loads,
     * cancellations and save errors; null filename or id is simply left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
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
     * Reads the persisted status, not the service field, so it works without a running service
     * instance; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                // valueOf needs an exact PlaylistStatus name; a stored string that is not one
                // throws IllegalArgumentException.
                status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) ==  PlaylistStatus.EXPANDING;
    }

    /**
     * Each of these helpers reads the preference afresh, so the answer reflects the last committed
     * setStatus from the worker thread.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void saveStatusPref(String key, PlaylistStatus value) {
        // commit() writes synchronously, so a status is on disk before the matching broadcast is
        // sent.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // No loader or expansion must be running when the service is destroyed, except for saving
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // The loader is cancelled by setting its state directly, while the builder has its own
            // cancel().
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so a cancel reaches work that
            // is already running on the worker thread; the intent is still passed to super and
            // later reaches an empty branch in onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels any loader or builder that is
                // still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives one day; createLoadIntent always sends 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_IN_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is judged after loadPlaylist returns, from the service flag and
                    // from both workers, since loadPlaylist leaves the status at LOADING when
                    // cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, also
                        // when the loader failed without throwing.
                        if (playlist == null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        } else if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Kept statically so that a later EXPAND or SAVE can work on it
                            // without reloading.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // Null or empty filename fails at once with ERROR_LOADING, without creating a
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works only on a playlist kept by an earlier load, expand or
                // setLoadedPlaylist; without one it ends with ERROR_EXPANDING and no id.
                Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // Resource ids default to 0 when the extra is missing.
                    int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent
                            .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this check, so saving may be requested; savePlaylist
                    // then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent
                                .getBooleanExtra(
                                        EXTRA_SAVE_AFTER_EXPANDING,
                                        false);
                    }

                    // Checked once before building; a cancel that arrives during building is
                    // caught by expander.isCancelled() below.
                    if (!cancelled) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The new builder takes the source playlist's id and title, so the
                            // expanded playlist keeps the same id in broadcasts.
                            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id,
                                    sourcePlaylist.title);
                            if (expander != null) {
                                String[] files = resources
                                        .getStringArray(filesResId);
                                String[] titles = resources
                                        .getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);
                                // The owner class name is copied over before build so that the
                                // expanded playlist carries it too.
                                Playlist.PlaylistBuilder builder = expander;
                                builder.ownerClassName = sourcePlaylist.ownerClassName;
                                playlist = builder.addTracks(files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }

                    // A builder cancelled mid-build wins over any result it produced: the playlist
                    // is dropped and CANCELLED_EXPANDING is reported.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is given the source playlist, before loadedPlaylist is
                            // replaced by the expanded one.
                            AudioService.onPlaylistExpanded(sourcePlaylist);

                            // Broadcast that the playlist has been expanded
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // From here on, later SAVE requests act on the expanded playlist.
                                loadedPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // Save the expanded playlist
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is currently kept; if nothing is, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Returns a playlist only when it is fresh. Otherwise it returns null with status STALE,
     * NOT_FOUND or ERROR_LOADING (also when the loader failed without throwing), or leaves
     * LOADING for the caller when the loader was cancelled.
     */
    private Playlist loadPlaylist(String aFilename, long aMaxAgeMillisecs) {
        Playlist aPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the age does not count time spent loading.
                long epochNow = System.currentTimeMillis();
                loader.load(this, aFilename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long epochPl = epochNow - loader.timestamp;
                    // Example: timestamp one hour old, so epochPl = 3,600,000, which is at most
                    // the 86,400,000 default, and the playlist is read. A timestamp in the future
                    // gives a negative age and STALE unless the max age is 0 or less.
                    if (aMaxAgeMillisecs <= 0 || (epochPl >= 0 && epochPl <= aMaxAgeMillisecs)) { // Don't fetch if stale
                        // Data is read only after the age check, so a stale file is never read in.
                        aPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified only for fresh playlists, before the caller
                        // decides about cancellation.
                        AudioService.onPlaylistLoaded(aPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fne) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return aPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Null playlist, null filename or empty filename ends with ERROR_SAVING and an error
        // broadcast, and nothing is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Set again here because the expand-then-save path arrives with status EXPANDED; this
            // keeps isSavingOrExpanding true and stops onDestroy from cancelling the loader.
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a new loader and stores it in the shared field, replacing any
            // earlier load loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this,
                            filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Lets other code in the package set or read the kept playlist without going through a load
     * request.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audioplayer_1595094808_9bf3c6c0e9_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
}
