/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file with an optional age limit, EXPAND adds tracks from string-array resources to the
 * current playlist, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so static helpers can read it
 * from other components, and reports the outcome through a local broadcast. The loaded or expanded
 * playlist is kept in a static field shared with callers. CANCEL is acted on in onStartCommand, on
 * the main thread, by flagging the running loader or builder.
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

public class Audioplayer_1595095606_4d2e8c1734_PlaylistManager extends IntentService {
    /**
     * Every broadcast action below starts with this prefix, so a receiver can match all results of
     * this service by getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev622020.app1016058.Audioplayer_1595095606_4d2e8c1734.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev622020.app1016058.Audioplayer_1595095606_4d2e8c1734.PlaylistManager";

    /**
     * Request actions, handled in onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev622020.app1016058.Audioplayer_1595095606_4d2e8c1734.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev622020.app1016058.Audioplayer_1595095606_4d2e8c1734.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev622020.app1016058.Audioplayer_1595095606_4d2e8c1734.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev622020.app1016058.Audioplayer_1595095606_4d2e8c1734.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts sent through the local broadcaster; NOT_LOADED and ERROR carry the status
     * name in EXTRA_STATUS so receivers can tell why.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev622020.app1016058.Audioplayer_1595095606_4d2e8c1734.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev622020.app1016058.Audioplayer_1595095606_4d2e8c1734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev622020.app1016058.Audioplayer_1595095606_4d2e8c1734.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev622020.app1016058.Audioplayer_1595095606_4d2e8c1734.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev622020.app1016058.Audioplayer_1595095606_4d2e8c1734.PlaylistManager.broadcast.ERROR";

    /**
     * FILENAME and PLAYLIST_ID appear in both requests and results, while the four resource-id
     * extras name the string arrays read during expansion.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLIS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;

    /**
     * Null until onCreate, and every broadcast method relies on it; the IntentService lifecycle
     * runs onCreate before any onHandleIntent.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives this service instance and is visible through getCurrentPlaylist to
     * code that never binds to the service; set after a successful load or expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile; replaced by each load and each save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the last status; setStatus keeps it in step with the stored value that the
     * static readers see.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so once it is set, later loads and expansions
     * handled by this instance are reported as cancelled.
     */
    private volatile boolean cancelled;

    public Audioplayer_1595095606_4d2e8c1734_PlaylistManager() {
        super("Audioplayer_1595095606_4d2e8c1734_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no age limit, so a
     * file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null,
                context,
                Audioplayer_1595095606_4d2e8c1734_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }
    /**
     * Returns null when the file is missing, stale, cancelled, errored or unreadable, and status
     * records which of these happened. A loader error sets ERROR_LOADING. On loader cancellation
     * no status is set here, so it stays as the caller left it.
     */
    private Playlist loadPlaylist(String filename, long max_age_millis) {
        Playlist playlist = null;
        // Kept in the field rather than a local so that onStartCommand and onDestroy can mark this
        // load cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from when loading began, not from when it ended.
                long startTime = System.currentTimeMillis();
                loader.load(this,filename);
                if ((!(loader.isCancelled())) && (!(loader.isFailed()))) {
                    long age = startTime - loader.timestamp;
                    // A positive limit rejects files older than it and files whose timestamp lies
                    // after startTime; with the one-day limit, a timestamp two days earlier gives
                    // an age of 172800000, above 86400000, so the result is STALE and null. A
                    // limit of 0 or less skips the check.
                    if ((max_age_millis > 0) && ((age < 0) || (age > max_age_millis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first to be
                // reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Reads the stored status, so it works from any context without a reference to the running
     * service and still shows the last value written after the service stops. Returns UNKNOWN when
     * nothing is stored; valueOf throws IllegalArgumentException if the stored text is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =  contextWrapper.getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.
                    getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;

    }
    /**
     * Succeeds only with a non-null playlist and a non-empty filename; a missing one, or an
     * IOException from save, falls through to ERROR_SAVING and an error broadcast that carries the
     * filename when it is not null. While the write runs the status is SAVING, so onDestroy leaves
     * this loader uncancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null)
                && (filename != null) && (!("".equals(filename)))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this,filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * The stored copy is written with commit, so it is on disk before the caller moves on, for
     * example to a broadcast whose listeners then query the status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS",newStatus);
    }
    private void broadcastPlaylistSaved(String filename) {
        Intent saveIntent = new Intent();
        saveIntent.setAction(ACTION_PLAYLIST_SAVED);
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(saveIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key,status.name());
                editor.commit();
            }
        }
    }
    /**
     * Reports the current status field, so callers must call setStatus first; a null filename or
     * id is left out of the intent rather than sent as an extra.
     */
    private void broadcastError(String filename, String id) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS,status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME,filename);
        }
        if (id != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID,id);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three helpers read the stored status, so they answer even when called from outside the
     * service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return(readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    /**
     * A loader is cancelled only when no save is in progress, so a write under way keeps its
     * SAVING state; a pending or running expansion is cancelled regardless.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && (loader.isPending() || (loader.isRunning()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || (expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any checks, so isLoadingOrExpanding reports true while
                // the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day only when the intent has no max-age extra.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS,DEFAULT_MAX_AGE_MILLIS);
                Playlist playlist = null;
                if ((filename != null) && (!("".equals(filename)))) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading and overrides whatever status
                    // loadPlaylist set; an expander left from an earlier expansion also counts if
                    // it was cancelled.
                    if (cancelled ||
                            ((loader != null) && loader.isCancelled()) ||
                                ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name tells receivers why nothing was loaded, for example
                        // STALE or NOT_FOUND.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // A null or empty filename is reported as an error, not as a not-loaded
                    // result.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from the last load or expansion; when there is
                // none, it fails at once with ERROR_EXPANDING and no id.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String currentPlaylistId = playlist.id;
                    String filename = null;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, since "".equals(null) is false;
                    // savePlaylist then turns it into ERROR_SAVING.
                    boolean saveAfterExpanding = ((! ("".equals(filename)))
                                                  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expanded = null;
                    // A cancel that arrived earlier stops the expansion before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the current playlist's id and title, and the
                            // following lines copy its other metadata, so the expanded playlist
                            // keeps them while gaining the tracks listed in the four resource
                            // arrays.
                            expander = new Playlist.PlaylistBuilder(playlist.id,
                                    playlist.title);
                            if (expander != null) {
                                final String[] files =
                                        resources.getStringArray(filesResId);
                                final String[] titles =
                                        resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] types =
                                        resources.getStringArray(trackTypesResId);
                                expander.author = playlist.author;
                                expander.artworkUrl = playlist.artworkUrl;
                                expander.genre = playlist.genre;
                                expander.ownerClassName = playlist.ownerClassName;
                                expanded = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // The builder's own cancelled state, set from onStartCommand or onDestroy
                    // during addTracks or build, takes priority over a built result.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expanded != null) {
                            Intent expandIntent = new Intent();
                            expandIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so a receiver calling getCurrentPlaylist sees it.
                            setCurrentPlaylist(expanded);
                            expandIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(expandIntent);
                        }
                        // Saving follows the EXPANDED broadcast, so the status moves on to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded,filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; a null current playlist or a missing
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    /**
     * IntentService queues work in super.onStartCommand, so handling CANCEL here, on the main
     * thread, reaches a load or expansion that is already running instead of waiting behind it.
     * The loader is flagged by setting its state directly, stopSelf ends the service, and the
     * CANCEL intent is still passed to super.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
