/*
 * Runs playlist requests one at a time on the service's worker thread: loading a stored playlist
 * file, building an expanded playlist from string-array resources, and saving a playlist. Each
 * step records a PlaylistStatus in a field and in SharedPreferences, so other components can query
 * readStatus, isLoading and the like without binding to the service. Results go out as local
 * broadcasts that carry the filename, playlist id or status name. The loaded or expanded playlist
 * is kept in a static field, and expand and save work on that field, so a load or
 * setCurrentPlaylist must come first. A CANCEL intent is handled on the main thread and flags the
 * loader and builder that the worker is running.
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
 * Loads and saves playlists on a background thread.
 */
public class Audioplayer_1595084545_b767409ce2_PlaylistManager extends IntentService {
	/**
	 * Appending "action.LOAD", "action.EXPAND" and so on to this prefix gives the same strings as
	 * the ACTION_ constants, because the prefix is ACTION_SOURCE plus a trailing dot.
	 */
	public static String getActionPrefix() { return "com.mivorio.dev622020.app1016058.Audioplayer_1595084545_b767409ce2.PlaylistManager."; }
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker. Each load or save replaces it with a new loader.
	 */
	private volatile Playlist.PlaylistLoader store;
	/**
	 * Set only by the expand action. It stays null until the first expand, so the cancel paths
	 * check it for null.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * The status most recently set. broadcastError reads it to fill EXTRA_STATUS, so setStatus
	 * must come before each error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent. Nothing in this class clears it, so later load and expand requests
	 * in the same service instance also report as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist survives the service stopping itself once its queue is empty and can
	 * be read by other components.
	 */
	private static Playlist currentPlaylist;
	
	
	
	/**
	 * Factory method to make an intent for the load action.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 accepts a playlist of any age, unlike onHandleIntent's default when the
		// extra is missing.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595084545_b767409ce2_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
    private static final String PREFS_NAME = "com.mivorio.dev622020.app1016058.Audioplayer_1595084545_b767409ce2.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String ACTION_SOURCE = "com.mivorio.dev622020.app1016058.Audioplayer_1595084545_b767409ce2.PlaylistManager";
    
    public static final String ACTION_LOAD = ACTION_SOURCE + ".action.LOAD";
    public static final String ACTION_EXPAND = ACTION_SOURCE + ".action.EXPAND";
    public static final String ACTION_SAVE = ACTION_SOURCE + ".action.SAVE";
	public static final String ACTION_CANCEL = ACTION_SOURCE + ".action.CANCEL";
	
    public static final String EXTRA_FILENAME = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS";    
	
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_SOURCE + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_SOURCE + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_SOURCE + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_SOURCE + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_SOURCE + ".broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS";

    
	public Audioplayer_1595084545_b767409ce2_PlaylistManager() {
		super("Audioplayer_1595084545_b767409ce2_PlaylistManager");
	}
	
    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (preferences != null && preferences.contains(PREF_STATUS)) {
    		String statusStr = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusStr);
    	}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * EXPANDING counts as both loading and saving, because an expand can end with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Load the playlist of the given name.
	 * @param playlistname name of the playlist file.
	 * @param maxAgeMillis only returns playlist if it is younger than this (in milliseconds).
	 * 0 or less indicates any age is acceptable.
	 * @return playlist or null
	 */
	private Playlist loadPlaylist(String playlistname, long maxAgeMillis) {
		Playlist playlist = null;
	    store = new Playlist.PlaylistLoader();
	    if (store != null) {
		    try {
		    	// now is read before the load, so the time the load takes is not counted in the
		    	// age.
		    	long now = System.currentTimeMillis();
				store.load(this, playlistname);
		    	// A cancelled loader leaves the status at LOADING. The caller sees the
		    	// cancellation through store.isCancelled afterwards.
		    	if (store.isCancelled() || store.isFailed()) {
		    		if (store.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
		    	} else {
			    	long modified = store.timestamp;
			    	long age = now - modified;
			    	// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
			    	// age 90000000 exceeds the limit, so the status is STALE and null is returned.
			    	// A timestamp in the future gives a negative age, which also counts as stale.
			    	if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
			    		// playlist is too old
						setStatus(PlaylistStatus.STALE);
			    	} else {
			    		playlist = store.read(this);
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

	@Override
	public void onCreate() {
		super.onCreate();
	    // Every broadcast helper uses this, so it has to exist before any intent is handled.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, store holds the save loader, and it is left running rather than marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isPending() || store.isRunning())) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Extend the basic service onStartCommand() to support CANCEL.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a load or expand already running on the worker. The CANCEL intent is still passed to
		// super and later ignored by onHandleIntent. stopSelf() without a start id asks the
		// service to stop even if other intents are queued.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (store != null) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so a missing name still changes
				// the status briefly before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, playlists older than 86400000 ms (one day) are rejected as
				// stale.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so a playlist that finished loading is still
					// discarded and not published if a cancel arrived.
					if (cancelled ||
						(store != null && store.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
					    	currentPlaylist = playlist;
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// Reached when loadPlaylist returned null without a cancellation.
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING,
						// also when the loader failed without throwing.
						loadedIntent.putExtra(EXTRA_STATUS, status.name());
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					// A null or empty filename skips loading and is reported as an error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the current playlist and ignores any playlist id in
				// the intent.
				Playlist base = currentPlaylist;
				if (base != null) {
					String playlistId = base.id;
					Playlist playlist = null;
					// Callers must pass all four array resource ids. They default to 0, and
					// getStringArray throws Resources.NotFoundException for an id that does not
					// exist.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test when the flag is set. savePlaylist then
					// rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						return;
					} else if (base != null){
						Resources resources = getResources();
						if (resources != null){
							// The builder gets the base id and title, and the other base fields
							// are copied onto it below.
							expander = new Playlist.PlaylistBuilder(base.id, base.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								// Build the playlist
							    expander.artworkUrl = base.artworkUrl;
							    expander.description = base.description;
							    expander.source = base.source;
							    expander.ownerClassName = base.ownerClassName;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled builder outranks a built playlist, so it reports
					// CANCELLED_EXPANDING even when build returned a result.
					if (expander != null && expander.isCancelled()) { // stopped it?
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null){
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the base playlist. currentPlaylist is then
						// replaced by the expanded one before the broadcast.
						AudioService.onPlaylistExpanded(base);
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding) {
							// The save runs inside this same intent, so the status moves from
							// EXPANDED to SAVED or to ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current. If it is null, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	/**
	 * ok stays false for a null playlist, a null or empty filename, or an IOException. Each of
	 * these ends in exactly one ERROR_SAVING status and one error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
		    store = new Playlist.PlaylistLoader(playlist);
			if (store != null) {
				try {
					store.save(this, filename);
					ok = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	
	/**
	 * The field is set before it is persisted, so a broadcast sent right after already carries the
	 * new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, so receivers of the following broadcast that call
				// readStatus see this value.
				edit.commit();
			}
		}
	}
	
	/**
	 * Filename and playlist id are added only when they are non-null, so receivers must allow for
	 * either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction(BROADCAST_ERROR);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			loadedIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(loadedIntent);
	}
	
	/**
	 * Sent only after the status is SAVED, so a receiver calling readStatus sees the save as
	 * finished.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(loadedIntent);
	}
}
