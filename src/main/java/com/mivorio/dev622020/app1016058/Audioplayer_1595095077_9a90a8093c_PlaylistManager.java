/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, and
 * reports each outcome through local broadcasts that carry a status name, a filename or a playlist
 * id. Every status change goes through setStatus, which keeps the status in a volatile field and
 * also in private shared preferences, so static helpers such as readStatus and isExpanding can
 * query it without a service instance. The loaded or expanded playlist lives in a static field
 * read by getLoadedPlaylist and replaced by setLoadedPlaylist. Cancel intents are caught in
 * onStartCommand on the main thread, which sets flags that the worker checks between steps.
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

/**
 * Handles intents to load, expand and save a playlist, and broadcasts the resulting playlist status.
 */
public class Audioplayer_1595095077_9a90a8093c_PlaylistManager extends IntentService {

    /**
     * Prefixes every action and broadcast action, and also names the shared preferences file used
     * by putStatus and readStatus; extras use the separate EXTRA_PACKAGE_NAME prefix.
     */
    protected static final String PACKAGE_NAME = "com.mivorio.dev622020.app1016058.Audioplayer_1595095077_9a90a8093c.PlaylistManager";
    private static final String EXTRA_PACKAGE_NAME = "com.mivorio.dev622020.app1016058.PlaylistManager";
    private static final String BROADCAST_PREFIX = PACKAGE_NAME +".broadcast";

    // Actions
    private static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
    private static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
    private static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
    private static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";

    // Extras
    protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE_NAME + ".extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE_NAME + ".extra.PLAYLIST_ID";
    protected static final String EXTRA_STATUS = EXTRA_PACKAGE_NAME + ".extra.STATUS";
    protected static final String EXTRA_FILENAME = EXTRA_PACKAGE_NAME + ".extra.FILENAME";
    protected static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE_NAME + ".extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE_NAME + ".extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_NAME + ".extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE_NAME + ".extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_NAME + ".extra.SAVE_AFTER_EXPANDING";

    // Broadcast actions
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";

    /**
     * Static, so the playlist outlives one service instance; an IntentService stops itself once
     * its queue drains, and a later SAVE or EXPAND reads this field.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent; a new service instance starts with false.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Both are replaced by each job so that onStartCommand and onDestroy can cancel whichever job
     * is current.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;


    public Audioplayer_1595095077_9a90a8093c_PlaylistManager() {
        super(Audioplayer_1595095077_9a90a8093c_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist applies it only when the
     * age is above 0; without this extra, onHandleIntent would default to 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595095077_9a90a8093c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when putStatus has never stored the "STATUS" key; a stored name that is not
     * a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        String statusNameDefault = PlaylistStatus.UNKNOWN.name();
        String statusName;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            statusName = prefs.contains("STATUS") ? prefs.getString("STATUS", statusNameDefault) : statusNameDefault;
            return PlaylistStatus.valueOf(statusName);
        }
        return PlaylistStatus.UNKNOWN;
    }

    /**
     * The action strings and the broadcast actions, whose BROADCAST_PREFIX extends PACKAGE_NAME,
     * all start with this prefix.
     */
    public static String getActionPrefix() {
        return PACKAGE_NAME + ".";
    }

    /**
     * Replaces the shared playlist that later SAVE and EXPAND intents work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or hits an
     * IOException. A cancelled load leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge_milliseconds) {
        long currTime;
        long fileAge;
        Playlist playlist;
        playlist = null;

        // Stored in the field before loading, so a cancel arriving mid-load reaches this loader.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the load, so the file's age is measured from when the load started.
                currTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    // Only a failure sets ERROR_LOADING; a cancellation leaves the status for
                    // onHandleIntent to turn into CANCELLED_LOADING.
                    if (!playlistLoader.isCancelled())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null; // cancelled or error during load
                } else {  // loaded
                    // Check age of playlist
                    fileAge = currTime - playlistLoader.timestamp;
                    // A timestamp in the future gives a negative age and counts as stale. For
                    // example, with the 86,400,000 ms default and a file written 90,000,000 ms
                    // earlier, the age exceeds the limit, so the result is STALE and null.
                    if (maxAge_milliseconds > 0 &&
                            (fileAge < 0 || fileAge > maxAge_milliseconds)) {  // file age is invalid or too old
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {  // file age is valid && not too old
                        // The contents are read only after the age check passes, so a stale file
                        // is never parsed.
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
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
     * Null until a load or expand succeeds or setLoadedPlaylist is called.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status, so they reflect the last setStatus even after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status;
        status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status;
        status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked CANCELLED so the worker's checks see it. The loader
        // is left alone while the status is SAVING.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before any work, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge_milliseconds =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);  // 24 hours
                // A null or empty filename fails fast; broadcastError adds the filename extra only
                // when it is non-null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge_milliseconds);
                // Any of the three cancellation sources turns the outcome into a CANCELLED_LOADING
                // error broadcast instead of NOT_LOADED.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else { // not cancelled
                    // Null here means stale, not found or failed, and the status name in the
                    // broadcast tells receivers which.
                    if (playlist == null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra(EXTRA_STATUS, status.name());
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent2);
                    } else {  // not null
                        // PLAYLIST_LOADED
                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so receivers calling
                            // getLoadedPlaylist see the new playlist.
                            loadedPlaylist = playlist;
                            intent2.putExtra(EXTRA_FILENAME, filename);
                            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist repeatedPlaylist;
                // Expansion uses the currently loaded playlist as a template and needs a prior
                // successful load.
                repeatedPlaylist = loadedPlaylist;
                if (repeatedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String repeatedPlaylistId;
                repeatedPlaylistId = repeatedPlaylist.id;
                final String filename;
                final int filesRes, titlesRes, descriptionsRes, trackTypesRes;
                // Resource ids of string arrays for files, titles, descriptions and track types;
                // each defaults to 0 when its extra is absent.
                filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename does not equal "", so repeat can be true; savePlaylist then
                // rejects the null name with ERROR_SAVING.
                boolean repeat = !("".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;
                // The cancel flag is checked before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, repeatedPlaylist.id);
                    return;
                } else { // not cancelled
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder is seeded with the loaded playlist's id and title, and the
                        // metadata below is copied over before the tracks are added.
                        playlistExpander = new Playlist.PlaylistBuilder(repeatedPlaylist.id, repeatedPlaylist.title);
                        if (playlistExpander != null) {
                            String[] files;
                            String[] titles;
                            String[] descriptions;
                            String[] trackTypes;
                            files = resources.getStringArray(filesRes);
                            titles = resources.getStringArray(titlesRes);
                            descriptions = resources.getStringArray(descriptionsRes);
                            trackTypes = resources.getStringArray(trackTypesRes);

                            // Copy playlist settings from repeatedPlaylist:
                            playlistExpander.description = repeatedPlaylist.description;
                            playlistExpander.genre = repeatedPlaylist.genre;
                            playlistExpander.author = repeatedPlaylist.author;
                            playlistExpander.artworkUrl = repeatedPlaylist.artworkUrl;
                            playlistExpander.ownerClassName = repeatedPlaylist.ownerClassName;

                            // The four arrays are passed in parallel; addTracks returns the
                            // builder, so build follows directly.
                            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancellation seen after building is reported as CANCELLED_EXPANDING even when
                // a playlist was built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, repeatedPlaylistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(repeatedPlaylist);

                    if (playlist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced with the expanded one before the
                        // broadcast goes out.
                        loadedPlaylist = playlist;
                        intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent2);
                    }

                    // The save runs after the EXPANDED broadcast, so receivers get that broadcast
                    // before PLAYLIST_SAVED.
                    if (repeat) {
                        savePlaylist(playlist, filename);
                    }
                } else { // cancelled || expanded playlist no good
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, repeatedPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Rejects a null playlist or a null or empty filename. Otherwise it wraps the playlist in a
     * new loader held in the field, so a cancel can reach it, then reports SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reads the status from the field, so it must follow setStatus; every caller sets the error
     * status first.
     */
    private void broadcastError(String filename, String saved_playlist_id) {
        Intent intent2 = new Intent();
        intent2.setAction(BROADCAST_ERROR);
        intent2.addCategory(Intent.CATEGORY_DEFAULT);
        intent2.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent2.putExtra(EXTRA_FILENAME, filename);
        }
        if (saved_playlist_id != null) {
            intent2.putExtra(EXTRA_PLAYLIST_ID, saved_playlist_id);
        }
        broadcastManager.sendBroadcast(intent2);
    }

    private void setStatus(PlaylistStatus status) {
        // The field serves this instance's broadcasts, and the persisted copy serves the static
        // query helpers.
        this.status = status;
        // Save status in shared preferences so it can be accessed by any component
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent2 = new Intent();
        intent2.setAction(BROADCAST_PLAYLIST_SAVED);
        intent2.addCategory(Intent.CATEGORY_DEFAULT);
        intent2.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent2);
    }


    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while a job is
     * still running on the worker. stopSelf then leads to onDestroy, which cancels any remaining
     * loader or expander work. The cancel intent is still passed to super and reaches
     * onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void putStatus(String name, PlaylistStatus statusValue) {
        SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor se;
        if (prefs != null) {
            se = prefs.edit();
            if (se != null) {
                se.putString(name, statusValue.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // sees the new value.
                se.commit();
            }
        }
    }

}
