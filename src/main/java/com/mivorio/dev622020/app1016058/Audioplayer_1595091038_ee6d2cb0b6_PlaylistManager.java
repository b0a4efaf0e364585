package com.mivorio.dev622020.app1016058;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs onHandleIntent on one worker thread, one intent at a time in arrival order.
 * The status is also mirrored into shared preferences so getStatus can read it without a service
 * instance.
 */
public class Audioplayer_1595091038_ee6d2cb0b6_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD = "com.mivorio.dev622020.app1016058.Audioplayer_1595091038_ee6d2cb0b6.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev622020.app1016058.Audioplayer_1595091038_ee6d2cb0b6.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev622020.app1016058.Audioplayer_1595091038_ee6d2cb0b6.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev622020.app1016058.Audioplayer_1595091038_ee6d2cb0b6.PlaylistManager.action.CANCEL";

    private static final String EXTRA_PREFIX = "com.mivorio.dev622020.app1016058.PlaylistManager.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev622020.app1016058.Audioplayer_1595091038_ee6d2cb0b6.PlaylistManager.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Returns the status last written by setStatus, or UNKNOWN when the key has never been
     * written.
     */
    static PlaylistStatus getStatus(ContextWrapper preferenceContext) {
        // Get status string from shared preferences
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = preferenceContext.getSharedPreferences(PLAYLIST_MANAGER_PREF, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    private static final String PLAYLIST_MANAGER_PREF = "com.mivorio.dev622020.app1016058.Audioplayer_1595091038_ee6d2cb0b6.PlaylistManager";

    /**
     * Same text as BROADCAST_PREFIX but written out separately. A change to one must be copied to
     * the other to keep them equal.
     */
    public static String getPrefix() {
        return "com.mivorio.dev622020.app1016058.Audioplayer_1595091038_ee6d2cb0b6.PlaylistManager.";
    }

    /**
     * Static, so it outlives this service instance. sendPlaylistIntent sets it, and EXPAND and
     * SAVE read it.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only checks values above
     * 0. Without this extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1595091038_ee6d2cb0b6_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return i;
    }

    public Audioplayer_1595091038_ee6d2cb0b6_PlaylistManager() {
        super("Audioplayer_1595091038_ee6d2cb0b6_PlaylistManager");
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. If the loader
     * reports cancelled without throwing, no status is written here, so the caller's
     * LOADING stays.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
            try {
                // Record the current time
                long now = System.currentTimeMillis();
                // Load playlist data from the file
                playlistLoader.load(this, fileName);

                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // If a max age has been specified, check that the playlist isn't too old.
                    // If it is, set a new status and don't load the playlist.
                    long age = now - playlistLoader.timestamp;
                    // Example: with a max age of 86,400,000 (one day), a file stamped 90,000,000
                    // ms ago is STALE. A timestamp in the future gives a negative age and is also
                    // STALE.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        newStatus = PlaylistStatus.STALE;
                        setStatus(newStatus);
                        return playlist;
                    }

                    // If the playlist is fresh enough, convert it to a playlist and return it
                    playlist = playlistLoader.read(this);
                    newStatus = PlaylistStatus.FRESH;
                    setStatus(newStatus);
                    // AudioService is told only about FRESH playlists, never about stale or failed
                    // ones.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException ex) {
                // Playlist file wasn't found
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            // If we got here there was a problem. Set an error status.
            setStatus(newStatus);
        }

        return playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper preferenceContext) {
        return (PlaylistStatus.EXPANDING == getStatus(preferenceContext));
    }

    static boolean isLoadingOrExpanding(ContextWrapper preferenceContext) {
        PlaylistStatus status = getStatus(preferenceContext);
        return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
    }

    static boolean isSavingOrExpanding(ContextWrapper preferenceContext) {
        PlaylistStatus status = getStatus(preferenceContext);
        return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcasts are used for all communication with the UI
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any background loading or expanding
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // The loader is cancelled by setting its state directly. The expander has a cancel()
            // method.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // This is a request to load a playlist
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent. createLoadIntent always supplies
                // 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (fileName != null && !"".equals(fileName)) {
                    // Load the playlist data from the file
                    playlist = this.loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked three ways: the flag set in onStartCommand, the
                    // loader, and any expander kept from an earlier request.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Loading was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        // Notify the UI that the playlist has finished loading and provide its ID
                        sendPlaylistIntent(BROADCAST_PLAYLIST_LOADED, playlist, fileName);
                    } else {
                        // Playlist loading failed. Notify the UI.
                        broadcastNotification(BROADCAST_PLAYLIST_NOT_LOADED, fileName);
                    }
                } else {
                    // The file name is missing
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // This is a request to expand a playlist from the current loaded playlist
                setStatus(PlaylistStatus.EXPANDING);

                // Check that the loaded playlist hasn't been unloaded
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    String oldPlaylistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a non-empty name. savePlaylist also turns a
                    // null name into ERROR_SAVING.
                    boolean save = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel received before this point means no expander is built for this
                    // request.
                    if (cancelled) {
                        // A cancel request was received
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = (playlist != null ? getResources() : null);
                        if (resources != null) {
                            // Get the local track data from the resources and use it to expand the playlist
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] file = resources.getStringArray(filesResId);
                                String[] title = resources.getStringArray(titlesResId);
                                String[] description = resources.getStringArray(descriptionsResId);
                                String[] trackType = resources.getStringArray(trackTypesResId);
                                playlistExpander.author = playlist.author;
                                playlistExpander.artworkUrl = playlist.artworkUrl;
                                playlistExpander.description = playlist.description;
                                playlistExpander.ownerClassName = playlist.ownerClassName;
                                expandedPlaylist = playlistExpander.addTracks(file, title, description, trackType).build();
                            }
                        }
                    }

                    // A cancelled expander takes priority over any playlist it may have built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Expanding was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // We've expanded the old playlist successfully
                        setStatus(PlaylistStatus.EXPANDED);
                        // Update the playlist in the audio service data
                        AudioService.onPlaylistExpanded(playlist);
                        // Notify the UI that we've finished expanding
                        sendPlaylistIntent(BROADCAST_PLAYLIST_EXPANDED, expandedPlaylist, null);
                        // Save the expanded playlist, if requested
                        if (save) savePlaylist(expandedPlaylist, fileName);
                    } else {
                        // There was an unknown error during playlist expanding
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    // No playlist is loaded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist with the supplied filename
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is currently loaded. A null playlist ends in ERROR_SAVING inside
                // savePlaylist.
                Playlist playlist = loadedPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // The service is about to stop. The real work is done in onStartCommand.
            }
        }
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces playlistLoader, so a later cancel or onDestroy acts on this saver.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    // Save the playlist to the requested file
                    playlistLoader.save(this, fileName);
                    // Send a notification that the playlist was saved
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    return;
                } catch (IOException ex) {
                    // Failed writing the playlist file
                    ex.printStackTrace();
                }
            }

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Broadcasts read this field, so setStatus must run before a broadcast for EXTRA_STATUS to
     * carry the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Store the current status in shared preferences.
        putStatusPreference(PREF_STATUS, status);
    }

    private void broadcastNotification(String intentAction, String fileName) {
        // Send an intent with a specified action and file name and the service's current status
        Intent i = new Intent();
        i.setAction(intentAction);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent as the enum name, so PlaylistStatus.valueOf can read it back.
        i.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) i.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistSaved(String fileName) {
        // Send an intent with the BROADCAST_PLAYLIST_SAVED action and file name
        Intent i = new Intent();
        // Unlike the other broadcasts, this one carries no EXTRA_STATUS.
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String fileName, String playlistId) {
        // Send an intent with the BROADCAST_ERROR action
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) i.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Besides broadcasting, this replaces loadedPlaylist. A null playlist sends nothing and leaves
     * loadedPlaylist unchanged.
     */
    private void sendPlaylistIntent(String intentAction, Playlist playlist, String fileName) {
        if (playlist != null) {
            // Send an intent with a specified action and the playlist's ID
            Intent i = new Intent();
            i.setAction(intentAction);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(playlist);
            if (fileName != null) i.putExtra(EXTRA_FILENAME, fileName);
            i.putExtra(Audioplayer_1595091038_ee6d2cb0b6_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void putStatusPreference(String key, PlaylistStatus status) {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREF, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call right afterwards sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, so a cancel can take effect while
     * onHandleIntent is still busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The service is about to stop
                cancelled = true;
                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                // Make sure that we stop!
                stopSelf();
            }
        }

        // onHandleIntent may still happen after this - we can't stop it yet
        return super.onStartCommand(intent, flags, startId);
    }
}
