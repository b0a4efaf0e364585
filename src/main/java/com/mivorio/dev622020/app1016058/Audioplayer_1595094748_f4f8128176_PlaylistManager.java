/*
 * Runs playlist loading, expansion and saving as queued background jobs, and reports each result
 * as a local broadcast along with a progress status. Callers start it with LOAD, EXPAND, SAVE or
 * CANCEL intents. The first three are handled one at a time on the worker thread in
 * onHandleIntent, while CANCEL is caught in onStartCommand so it can reach a job already running.
 * EXPAND and SAVE act on the static current playlist rather than on one carried by the intent, so
 * a LOAD or setCurrentPlaylist must come first, or they report ERROR_EXPANDING or ERROR_SAVING.
 * Every status change is written to private shared preferences, so the static status queries can
 * answer from any context, even when no service instance exists.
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

public class Audioplayer_1595094748_f4f8128176_PlaylistManager extends IntentService {
    /**
     * Extra keys use this prefix, while actions and broadcasts use the longer prefixes below, so
     * senders and receivers must match these exact strings.
     */
    protected static final String PACKAGE_PREFIX = "com.mivorio.dev622020.app1016058.PlaylistManager";
    public static final String ACTION_PREFIX = "com.mivorio.dev622020.app1016058.Audioplayer_1595094748_f4f8128176.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILENAME = PACKAGE_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = PACKAGE_PREFIX + ".extra.STATUS";
    static final String BROADCAST_PREFIX = "com.mivorio.dev622020.app1016058.Audioplayer_1595094748_f4f8128176.PlaylistManager.broadcast";
    public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    static final String PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    public static final String ERROR = BROADCAST_PREFIX + ".ERROR";
    private static final String STATUS_KEY = "STATUS";
    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev622020.app1016058.Audioplayer_1595094748_f4f8128176.PlaylistManager";
    /**
     * 24 * 60 * 60 * 1000; used as the maximum age when a LOAD intent has no age extra.
     */
    static final long ONE_DAY_MILLISECS = 86400000;
    /**
     * Static, so it outlives each service instance, and activities read it through the static
     * accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile; this
     * in-memory copy starts at UNKNOWN for each instance, while the stored preference value
     * persists.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * These hold the job in flight so that onDestroy and CANCEL, both on the main thread, can flag
     * it while onHandleIntent is still running it.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set on the main thread by CANCEL and read on the worker thread between steps.
     */
    private volatile boolean cancelled;
	
// Sets the current playlist when it changes outside of the playlist manager, so that
// activities can access it.
static void setCurrentPlaylist(Playlist currentPlaylist_) {
	currentPlaylist = currentPlaylist_;
}

static Playlist getCurrentPlaylist() {
	return currentPlaylist;
}

static public String getActionPrefix() {
    // Adds the trailing dot so a caller can append a name, e.g. getActionPrefix() + "action.LOAD"
    // equals ACTION_LOAD.
    return Audioplayer_1595094748_f4f8128176_PlaylistManager.ACTION_PREFIX + ".";
}

@Override
public void onCreate() {
    super.onCreate();
    
    // Get an LocalBroadcastManager instance
    broadcaster = LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy() {
    // Cancel a running loader unless we are saving, and any running expander.
    if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
        // The loader is stopped through its state field; the SAVING test above lets a save that is
        // in progress carry on when the service is destroyed.
        storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (storage != null) {
                // Setting state to cancelled tells the storage to stop, although it may not notice straight away.
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
    }
    // The CANCEL intent is still passed on and queued, and onHandleIntent has an empty branch for
    // it.
    return super.onStartCommand(intent, flags, startId);
}

/**
 * Creates an intent for a background service to load a playlist.
 */
static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595094748_f4f8128176_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // An age of 0 turns off the staleness test in loadPlaylist, so a load started here accepts a
    // file of any age; without this extra the default would be one day.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    return intent;
}

static boolean isLoading(ContextWrapper context) {
    PlaylistStatus playlistStatus = getStatus(context);
    // EXPANDING counts as both loading and saving, since an expand builds a new playlist and may
    // save it afterwards.
    return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
}

static boolean isSaving(ContextWrapper context) {
    PlaylistStatus playlistStatus = getStatus(context);
    return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
}

static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
}

/**
 * Reads the stored status rather than an instance field, so it works without a running service; it
 * returns UNKNOWN when nothing has been stored yet.
 */
static PlaylistStatus getStatus(ContextWrapper serviceContext) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    final SharedPreferences playlistManagerPreferences = serviceContext.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
    if (playlistManagerPreferences != null && playlistManagerPreferences.contains(STATUS_KEY)) {
        // valueOf needs the stored string to be a constant name, which saveStatus guarantees by
        // writing name().
        playlistStatus = PlaylistStatus.valueOf(playlistManagerPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
}

public Audioplayer_1595094748_f4f8128176_PlaylistManager() {
    // IntentService uses this string to name its worker thread.
    super("Audioplayer_1595094748_f4f8128176_PlaylistManager");
}

@Override
protected void onHandleIntent(Intent intent) {
    if (intent != null) {
		String filename = "";
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent; an explicit 0 disables
            // the age test.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
            // A null or empty name ends the load at once, and the error broadcast carries
            // ERROR_LOADING.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else {
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after loadPlaylist returns, so a playlist read while a
                // CANCEL arrived is discarded rather than broadcast.
                if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
					// We need to return the new playlist to any activities that need it.
					// Locally, we do this using a broadcast.
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Also, remember that the playlist has changed, for future reference.
					setCurrentPlaylist(playlist);
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    // Receivers get only the id; the playlist itself is reached through
                    // getCurrentPlaylist, which was set just before this broadcast.
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                }
                else {
					// Failed to load playlist.
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries whatever status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING,
					// also when the loader failed without an exception.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notLoadedIntent);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Taken once, so a setCurrentPlaylist call during the build does not change which
            // playlist is expanded.
            final Playlist unexpandedPlaylist = currentPlaylist;
			Playlist expandedPlaylist = null;
            String filenameForExpandedPlaylist = "";
            if (unexpandedPlaylist != null) {
                final String unexpandedPlaylistId = unexpandedPlaylist.id;
                // A missing resource id extra defaults to 0, and getStringArray throws
                // Resources.NotFoundException for it, so all four ids must be supplied.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filenameForExpandedPlaylist = intent.getStringExtra(EXTRA_FILENAME);
                // With an empty name no save follows; a null name passes this test, so if the flag
                // is true, savePlaylist later reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filenameForExpandedPlaylist) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A CANCEL that arrived before the build starts skips it entirely, and the return
                // ends the handler.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                }
                else if (unexpandedPlaylist != null) {
                    final Resources resources = getResources();

                    if (resources != null) {
                        // The metadata fields are copied from the unexpanded playlist; the four
                        // resource arrays are handed to addTracks together, and build() yields the
                        // new playlist.
                        expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.author = unexpandedPlaylist.author;
                            expander.description = unexpandedPlaylist.description;
                            expander.genre = unexpandedPlaylist.genre;
                            expander.artworkUrl = unexpandedPlaylist.artworkUrl;
                            expander.ownerClassName = unexpandedPlaylist.ownerClassName;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // The builder's own cancel flag is checked first, so cancellation wins even when
                // build() returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the unexpanded playlist, before the current playlist
					// is replaced below.
					AudioService.onPlaylistExpanded(unexpandedPlaylist);
					
					// Return the expanded playlist to any activities that need it.
					if (expandedPlaylist != null) {
						// We need to return the new playlist to any activities that need it.
						// Locally, we do this using a broadcast.
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Also, remember that the playlist has changed, for future reference.
						setCurrentPlaylist(expandedPlaylist);
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(expandedIntent);
					}
                    // The save runs after the expanded broadcast, moving the status from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filenameForExpandedPlaylist);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                }
            }
            else {
                // No current playlist existed, so neither a filename nor an id can be reported.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
		}
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves the static current playlist; if none is set, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
        else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand.
        }
    }
}

/**
 * Callers set the status before calling broadcastError, because the error broadcast reads this
 * field for its status extra.
 */
private void setStatus(PlaylistStatus newStatus) {
	this.status = newStatus;
	// We must save the status so we can know it if activities start after this intent service has been started, and before it has terminated.
	saveStatus(STATUS_KEY, newStatus);
}

private void savePlaylist(Playlist playlist, String filename) {
    // Null or empty input is rejected before a loader is created, so the error broadcast carries
    // ERROR_SAVING.
    if (playlist == null || filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    else {
        // Set again here because the expand path enters with EXPANDED rather than SAVING.
        setStatus(PlaylistStatus.SAVING);
        // Replacing the field lets onDestroy see this loader, which it leaves running because the
        // status is SAVING.
        storage = new Playlist.PlaylistLoader(playlist);
        if (storage != null) {
            try {
                // Success is reported only when save returns without throwing IOException.
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
}

/**
 * @return Playlist - loaded from the given file.  Returns null if the load was cancelled or failed,
 * if the file is too old, or if it could not be read.
 */
private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    // A fresh loader replaces the field so that CANCEL and onDestroy reach this read.
    storage = new Playlist.PlaylistLoader();
    if (storage != null) {
        try {
            // The time is taken before the read, so slow reading does not count toward the file's
            // age.
            long millisecsAtStartOfDownload = System.currentTimeMillis();
            storage.load(this, filename);
			// A cancelled or failed read throws nothing. A failed one sets ERROR_LOADING; a
			// cancelled one returns null and leaves the status to the caller.
			if (!storage.isCancelled() && !storage.isFailed()) {
                // E.g. a start of 100000000 and a timestamp of 10000000 give an age of 90000000,
                // which exceeds a one-day limit of 86400000, so the status becomes STALE and null
                // is returned.
                long ageMillisecs = millisecsAtStartOfDownload - storage.timestamp;
                // A negative age means timestamp is later than the read start; it is treated as
                // stale like an overage.
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    // The file is too old (or the time is rubbish).
                    setStatus(PlaylistStatus.STALE);
                }
				else {
					// Not too old, so we can return it.
					playlist = storage.read(this);
					setStatus(PlaylistStatus.FRESH);
					// Status becomes FRESH before AudioService hears of the playlist, so it sees
					// the updated status.
					AudioService.onPlaylistLoaded(playlist);
				}
            }
            else if (storage.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException fileNotFoundException) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
    }
    return playlist;
}

private void broadcastError(String filename, String playlistId) {
    final Intent errorIntent = new Intent();
    errorIntent.setAction(ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status comes from the field, so it reflects the last setStatus call.
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
        errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
        errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(errorIntent);
}

private void broadcastPlaylistSaved(String filename) {
    // The broadcast carries only the filename; the saved playlist stays available through
    // getCurrentPlaylist.
    final Intent loadedIntent = new Intent();
    loadedIntent.setAction(PLAYLIST_SAVED);
    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    loadedIntent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(loadedIntent);
}

/**
 * Saves the PlaylistStatus in the shared preferences under the given key.
 *
 * @param playlistStatus status to store
 */
private void saveStatus(String key, PlaylistStatus playlistStatus) {
    final SharedPreferences playlistManagerPreferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
    if (playlistManagerPreferences != null) {
        final SharedPreferences.Editor playlistManagerPreferencesEditor = playlistManagerPreferences.edit();
        if (playlistManagerPreferencesEditor != null) {
            playlistManagerPreferencesEditor.putString(key, playlistStatus.name());
            // commit writes synchronously, so a getStatus call made right after setStatus sees the
            // new value.
            playlistManagerPreferencesEditor.commit();
        }
    }
}
}
