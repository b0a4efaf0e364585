/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through local broadcasts and a status value. Other components queue work
 * with intents, and createLoadIntent builds the load request. They read progress through static
 * helpers that query the status persisted in shared preferences. The current playlist lives in a
 * static field shared by all instances. A load fills that field, an expand replaces it with a copy
 * enlarged by tracks from string-array resources and may save it, and a save writes it to a file.
 * A cancel request takes effect when it arrives: it flags the running loader and builder and stops
 * the service.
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

public class Audioplayer_1595084434_96da6dd138_PlaylistManager extends IntentService {

    /**
     * Status is persisted in this private preferences file under KEY_STATUS, so the static query
     * helpers can read the latest state from any component without a service instance.
     */
    private static final String PREFS_NAME = "com.mivorio.dev622020.app1016058.Audioplayer_1595084434_96da6dd138.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Request actions are matched in onHandleIntent, and a cancel in onStartCommand; the broadcast
     * actions below report outcomes, and every one of these starts with the text getActionPrefix
     * returns.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev622020.app1016058.Audioplayer_1595084434_96da6dd138.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev622020.app1016058.Audioplayer_1595084434_96da6dd138.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev622020.app1016058.Audioplayer_1595084434_96da6dd138.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev622020.app1016058.Audioplayer_1595084434_96da6dd138.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev622020.app1016058.Audioplayer_1595084434_96da6dd138.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev622020.app1016058.Audioplayer_1595084434_96da6dd138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev622020.app1016058.Audioplayer_1595084434_96da6dd138.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev622020.app1016058.Audioplayer_1595084434_96da6dd138.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev622020.app1016058.Audioplayer_1595084434_96da6dd138.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions, so a receiver filtering on getActionPrefix
     * does not match them.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Single playlist shared by every instance and by callers of the static accessors; a
     * successful load or expand replaces it, and save and expand both read it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError copies its name into every error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader and builder are volatile so that a cancel applied on the main thread is seen by the
     * worker thread running them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by a cancel request and never cleared, so every later load or expand handled by
     * this same instance reports as cancelled.
     */
    private volatile boolean cancelled;

    public Audioplayer_1595084434_96da6dd138_PlaylistManager() {
        super(Audioplayer_1595084434_96da6dd138_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audioplayer_1595084434_96da6dd138_PlaylistManager.ACTION_LOAD, null,
                context, Audioplayer_1595084434_96da6dd138_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Max age 0 makes loadPlaylist accept a saved playlist however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns the playlist only when it loaded without cancel or failure and passed the age check.
     * Otherwise it returns null, leaving the status as STALE, NOT_FOUND or ERROR_LOADING, or
     * unchanged when the loader was only cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            if (loader == null) {
                return playlist;
            } else {
                // The clock is read before loading, so time spent loading does not count toward
                // the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // Example: maxAgeMillis 86400000 with a timestamp two hours before now gives
                    // age 7200000, which is accepted as FRESH; a timestamp later than now gives a
                    // negative age, which is STALE.
                    if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before handleActionLoad stores the
                        // playlist in loadedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                    return playlist;
                } else {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status and gives UNKNOWN when none was ever stored; valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Matches the leading text of every ACTION_ constant, so a receiver can recognise this
     * service's actions by prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev622020.app1016058" + ".Audioplayer_1595084434_96da6dd138.PlaylistManager" + ".";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
        // broadcast, and nothing is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // SAVING was stored before this call, so isSavingOrExpanding reports true while
                // the file is written.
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
     * Keeps the field and the persisted copy in step; the static helpers see only the persisted
     * one.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences statePrefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (statePrefs != null) {
            SharedPreferences.Editor prefsEditor = statePrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before setStatus
                // returns and before any broadcast that follows.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Callers set the failing status first, because the broadcast carries the current status name;
     * filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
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

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status, so they reflect the last state written by any
     * instance rather than checking the worker.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean flag = false;
        if (getStatus(context) == PlaylistStatus.EXPANDING) {
            flag = true;
        }
        return flag;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean flag = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            flag = true;
        }
        return flag;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean flag = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            flag = true;
        }
        return flag;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this local manager, so receivers must register with
        // LocalBroadcastManager to hear them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so the file write is not cut short; a pending or running
        // load or expansion is cancelled as the service goes away.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            // Each request runs to completion on the worker thread before the next queued intent
            // is handled.
            if (ACTION_LOAD.equals(action)) {
                handleActionLoad(intent);
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                handleActionExpand(intent);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                handleActionSave(intent);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private void handleActionLoad(Intent intent) {
        // LOADING is stored first, so isLoadingOrExpanding is true for the whole request,
        // including the early filename rejection.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing extra defaults to 86400000 ms, which is 24 hours; createLoadIntent always
        // sends 0 instead.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
        if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }
        Playlist playlist = loadPlaylist(filename, maxAge);
        // Any cancellation, whether from the flag, the loader or the builder, overrides the load
        // result and is reported as CANCELLED_LOADING.
        if (!cancelled && (loader == null || !loader.isCancelled()) &&
                (expander == null || !expander.isCancelled())) {
            if (playlist == null) {
                Intent doneIntent = new Intent();
                doneIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                doneIntent.putExtra(EXTRA_STATUS, status.name());
                doneIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(doneIntent);
                return;
            }
        } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
        }
        // Only a non-null playlist gets here; it is published in loadedPlaylist before the
        // broadcast, so receivers can fetch it through getLoadedPlaylist.
        if (playlist != null) {
            Intent doneIntent = new Intent();
            doneIntent.setAction(ACTION_PLAYLIST_LOADED);
            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            doneIntent.putExtra(EXTRA_FILENAME, filename);
            doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(doneIntent);
        }
    }

    private void handleActionExpand(Intent intent) {
        // Expansion needs a playlist from an earlier load or expand; when there is none it ends as
        // ERROR_EXPANDING.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist origPlaylist = loadedPlaylist;
        if (origPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }

        Playlist playlist = null;
        String playlistId = origPlaylist.id;
        // Missing resource ids default to 0, which is not a valid resource id, so getStringArray
        // below throws.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Only an empty filename blocks the save here; a null filename still saves after
        // expanding, and savePlaylist then reports ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(filename) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, origPlaylist.id);
            return;
        } else if (origPlaylist != null) {
            Resources res = getResources();
            if (res != null) {
                // The builder starts from the original id and title and copies the rest of its
                // metadata, then adds the tracks from the four string arrays.
                expander = new Playlist.PlaylistBuilder(origPlaylist.id, origPlaylist.title);

                if (expander != null) {
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);
                    expander.description = origPlaylist.description;
                    expander.artworkUrl = origPlaylist.artworkUrl;
                    expander.author = origPlaylist.author;
                    expander.genre = origPlaylist.genre;
                    expander.ownerClassName = origPlaylist.ownerClassName;
                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
        }

        // A cancel that reached the builder while it was building discards the result, even if one
        // was produced.
        if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
        } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the original playlist, before loadedPlaylist is replaced by
            // the expanded copy.
            AudioService.onPlaylistExpanded(origPlaylist);
            if (playlist != null) {
                Intent doneIntent = new Intent();
                doneIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadedPlaylist = playlist;
                doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(doneIntent);
            }
            // The save runs after the expanded broadcast and moves the status on from EXPANDED to
            // SAVING, then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
                savePlaylist(playlist, filename);
            }

        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
    }

    private void handleActionSave(Intent intent) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever loadedPlaylist holds at this moment, so a save queued after a load or
        // expand writes that result.
        savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    }

    @Override
    public int onStartCommand(Intent intent, int i, int i2) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still passed to super afterwards, and onHandleIntent
                // ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, i, i2);
    }
}
