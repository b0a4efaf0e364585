/*
 * Runs playlist loading, expanding and saving as queued background work, one intent at a time, and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action: a
 * load reads a file and keeps the result in the static lastPlaylist, an expand builds a new
 * playlist from that playlist plus string-array resources, and a save writes lastPlaylist out.
 * Every step records a PlaylistStatus both in a field and in SharedPreferences, so the static is…
 * helpers can read progress from any context. Cancel requests arrive through onStartCommand and
 * set flags that the worker checks between steps.
 */
package com.mivorio.dev622020.app1016058;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1595095299_53456379dc_PlaylistManager extends IntentService {

    /**
     * Action strings that onHandleIntent and onStartCommand dispatch on.
     */
    public static final String
            ACTION_LOAD = "com.mivorio.dev622020.app1016058.Audioplayer_1595095299_53456379dc.PlaylistManager.action.LOAD",
            ACTION_SAVE = "com.mivorio.dev622020.app1016058.Audioplayer_1595095299_53456379dc.PlaylistManager.action.SAVE",
            ACTION_EXPAND = "com.mivorio.dev622020.app1016058.Audioplayer_1595095299_53456379dc.PlaylistManager.action.EXPAND",
            ACTION_CANCEL = "com.mivorio.dev622020.app1016058.Audioplayer_1595095299_53456379dc.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions sent through LocalBroadcastManager; each carries CATEGORY_DEFAULT, and
     * error and not-loaded broadcasts also carry EXTRA_STATUS with the status name.
     */
    public static final String
            BROADCAST_ERROR = "com.mivorio.dev622020.app1016058.Audioplayer_1595095299_53456379dc.PlaylistManager.broadcast.ERROR",
            BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev622020.app1016058.Audioplayer_1595095299_53456379dc.PlaylistManager.broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev622020.app1016058.Audioplayer_1595095299_53456379dc.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev622020.app1016058.Audioplayer_1595095299_53456379dc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev622020.app1016058.Audioplayer_1595095299_53456379dc.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Extra keys share a prefix that differs from the action prefix, so getActionPrefix does not
     * match them.
     */
    public static final String
            EXTRA__PREFIX = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.",
            EXTRA_FILENAME = EXTRA__PREFIX + "FILENAME",
            EXTRA_PLAYLIST_ID = EXTRA__PREFIX + "PLAYLIST_ID",
            EXTRA_STATUS = EXTRA__PREFIX + "STATUS",
            EXTRA_MAX_AGE_MILLISECS = EXTRA__PREFIX + "MAX_AGE_MILLISECS",
            EXTRA_FILES_RES_ID = EXTRA__PREFIX + "FILES_RES_ID",
            EXTRA_TITLES_RES_ID = EXTRA__PREFIX + "TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = EXTRA__PREFIX + "DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = EXTRA__PREFIX + "TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = EXTRA__PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when a load intent has no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60L * 1000L; // 1 day

    private static final String PREFS_KEY = "com.mivorio.dev622020.app1016058.Audioplayer_1595095299_53456379dc.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Set by a cancel intent on the calling thread while the worker thread may be mid-task, hence
     * volatile; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus, read by broadcastError and the
     * not-loaded broadcast.
     */
    private volatile PlaylistStatus status;
    /**
     * The loader of the most recent load or save, kept so a cancel or onDestroy can mark it
     * CANCELLED from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance: a load or expand replaces it, and expand and
     * save read it as their source, so a load or setLastPlaylist call must come first.
     */
    private static Playlist lastPlaylist;

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string above.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev622020.app1016058.Audioplayer_1595095299_53456379dc.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any file timestamp is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        var intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595095299_53456379dc_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or the header read was cancelled
     * or failed. A failed read sets ERROR_LOADING; after a cancel the status is left as the
     * caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                var now = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel neither branch runs, so the status stays LOADING and onHandleIntent
                // turns it into CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageMillis = now - loader.timestamp;
                    // With the default age, a file stamped 25 hours ago gives 90,000,000 >
                    // 86,400,000 and is STALE; a timestamp in the future gives a negative age and
                    // is also STALE.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before the loaded broadcast goes
                        // out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ignored) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status saved by setStatus, so it reflects the most recent step of any instance;
     * with nothing stored yet it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        var prefs = c.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            var statusStr = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING before any writing.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING marks the save as protected from cancellation in onDestroy.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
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

    /**
     * Keeps the field and the stored preference in step; every status change in the class goes
     * through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        var intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        var prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        if (prefs != null) {
            var editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call that follows sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell a load or save failure from an expand failure by which of the two extras is
     * present.
     */
    private void broadcastError(String loadFilename, String expandPlaylistId) {
        var intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (loadFilename != null)
            intent.putExtra(EXTRA_FILENAME, loadFilename);
        if (expandPlaylistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, expandPlaylistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c)
    {
        var s = readStatus(c);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        var s = readStatus(c);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * The name is passed to IntentService for its worker thread.
     */
    public Audioplayer_1595095299_53456379dc_PlaylistManager() {
        super("Audioplayer_1595095299_53456379dc_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast method needs it and onCreate runs before any intent
        // is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop a running load, but let a save finish
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            var action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding callers see it while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                var filename = intent.getStringExtra(EXTRA_FILENAME);
                var maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                var playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked even after a successful read, so a cancel that lands mid-load discards
                // the result and lastPlaylist keeps its old value.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        var msg = new Intent();
                        msg.setAction(BROADCAST_PLAYLIST_LOADED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        lastPlaylist = playlist;
                        msg.putExtra(EXTRA_FILENAME, filename);
                        msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(msg);
                    }
                } else {
                    var msg = new Intent();
                    msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra(EXTRA_STATUS, status.name());
                    msg.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(msg);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                String playlistId = null;
                // Copied once, so a concurrent setLastPlaylist does not change the source partway
                // through the expand.
                var sourcePlaylist = lastPlaylist;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // All four ids must name string-array resources; getStringArray throws
                    // Resources.NotFoundException for an unknown id, including the default 0.
                    var filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    var titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    var descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    var trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    var saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // An empty filename disables saving; a missing filename leaves save to the
                    // extra, and savePlaylist then rejects it with ERROR_SAVING.
                    if ("".equals(saveFilename))
                        saveFilename = null;
                    else
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The builder keeps the source id and title, so the expanded playlist
                            // takes the source id that receivers already know.
                            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                var filenames = r.getStringArray(filesResId);
                                var titles = r.getStringArray(titlesResId);
                                var descriptions = r.getStringArray(descriptionsResId);
                                var trackTypes = r.getStringArray(trackTypesResId);
                                expander.author = sourcePlaylist.author;
                                expander.artworkUrl = sourcePlaylist.artworkUrl;
                                expander.genre = sourcePlaylist.genre;
                                expander.ownerClassName = sourcePlaylist.ownerClassName;
                                newPlaylist = expander
                                        .addTracks(filenames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel can arrive while tracks are being added; this check drops the built
                    // playlist instead of publishing it.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (newPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source playlist, before lastPlaylist is replaced
                    // by the new one.
                    AudioService.onPlaylistExpanded(sourcePlaylist);

                    if (newPlaylist != null) {
                        var msg = new Intent();
                        msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        lastPlaylist = newPlaylist;
                        msg.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(msg);
                    }
                    // The save runs only after the expanded broadcast, so receivers see EXPANDED
                    // before SAVING or SAVED.
                    if (save)
                        savePlaylist(newPlaylist, saveFilename);
                } else {
                    // Reached when no playlist was loaded; playlistId is still null, so the error
                    // broadcast carries neither extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set before savePlaylist checks its inputs, so isSavingOrExpanding reports true
                // even for a request that is then rejected.
                setStatus(PlaylistStatus.SAVING);
                var sourcePlaylist = lastPlaylist;
                var saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sourcePlaylist, saveFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect at
        // once instead of waiting behind the running task.
        if (intent != null) {
            var action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                    expander.cancel();
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still pending.
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass and reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
