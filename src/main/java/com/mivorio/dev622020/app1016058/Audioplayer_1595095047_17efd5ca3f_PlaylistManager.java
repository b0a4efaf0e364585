/*
 * Runs playlist work on the background worker thread of an IntentService: it loads a playlist
 * file, expands the current playlist from string-array resources, and saves the current playlist
 * to a file. Each step reports its result through local broadcasts. The playlist is held in one
 * static field that all instances share. Load and expand replace it, and expand and save read it,
 * so an expand or save needs an earlier load or expand. Every status change is also written to
 * SharedPreferences, so other components can poll it through readStatus without binding. A cancel
 * request is handled in onStartCommand on the main thread, not in the queue.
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

public class Audioplayer_1595095047_17efd5ca3f_PlaylistManager extends IntentService {
	/**
	 * Prefix for both the request actions and the broadcast actions; getPrefix exposes it so
	 * receivers can match these names.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev622020.app1016058.Audioplayer_1595095047_17efd5ca3f" +
			".PlaylistManager.";
	/**
	 * Name of the preferences file; the shown code stores only the PREF_STATUS key in it.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev622020.app1016058.Audioplayer_1595095047_17efd5ca3f" +
			".PlaylistManager";
	private static final String ACTION_LOAD = EXTRA_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = EXTRA_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = EXTRA_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = EXTRA_PREFIX + "action.SAVE";
	private static final String EXTRA_NAMESPACE = "com.mivorio.dev622020.app1016058.";
	/**
	 * Used both as a request extra and as a result extra in the broadcasts.
	 */
	static final String EXTRA_FILENAME = EXTRA_NAMESPACE + "PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_NAMESPACE + "PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_NAMESPACE + "PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_NAMESPACE + "PlaylistManager.extra" +
			".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_NAMESPACE + "PlaylistManager.extra" +
			".TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NAMESPACE + "PlaylistManager.extra" +
			".SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_NAMESPACE + "PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_NAMESPACE + "PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A value of 0 or less turns off the age check; a load intent without this extra gets a
	 * one-day limit.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_NAMESPACE + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PREF_STATUS = "STATUS";
	private static final String ACTION_PLAYLIST_LOADED = EXTRA_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = EXTRA_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = EXTRA_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = EXTRA_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = EXTRA_PREFIX + "broadcast.ERROR";

	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Only onStartCommand sets this, so once a cancel arrives every later request on this instance
	 * sees it as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds the loading loader or the saving loader, whichever ran last; onDestroy and
	 * onStartCommand mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Returns null on cancel, loader failure, a stale file or an exception. A loader failure sets
	 * ERROR_LOADING; after a cancel, status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		try {
			// The time is taken before the read. Example: with a limit of 86400000 and a timestamp
			// one hour old, the age is 3600000 and the load passes; a timestamp in the future
			// gives a negative age and counts as stale.
			long currentTimeMillis = System.currentTimeMillis();
			loader.load(this, fileName);
			if (loader.isFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.isFailed())
				return null;
			long currentAgeMilliseconds = currentTimeMillis - loader.timestamp;
			// A maximum age of 0 or less disables the age check
			if (maxAgeMilliseconds > 0 && (currentAgeMilliseconds < 0 || currentAgeMilliseconds > maxAgeMilliseconds)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// Contents are read only after the timestamp check passes, so a stale file is never
			// parsed.
			playlist = loader.read(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException cannotLoadFileError) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException cannotLoadFileError) {
			cannotLoadFileError.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	public Audioplayer_1595095047_17efd5ca3f_PlaylistManager() {
		super("Audioplayer_1595095047_17efd5ca3f_PlaylistManager");
	}

	/**
	 * Builds an explicit intent for this service. Passing 0 as the maximum age loads the file
	 * however old it is.
	 */
	static Intent newLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595095047_17efd5ca3f_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// No age limit
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method needs this, and the framework calls onCreate before any
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader field holds the save loader, so it is not marked cancelled. The
		// expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// An empty or missing name fails right away, through the generic ERROR broadcast
				// and not PLAYLIST_NOT_LOADED.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
					// This runs whatever loadPlaylist returned. It replaces that status with
					// CANCELLED_LOADING if the service flag or either worker's flag shows a
					// cancel.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent resultNotification = new Intent();
							resultNotification.setAction(ACTION_PLAYLIST_LOADED);
							resultNotification.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before the broadcast, so a receiver that
							// calls getCurrentPlaylist sees the new one.
							setCurrentPlaylist(playlist);
							resultNotification.putExtra(EXTRA_FILENAME, fileName);
							resultNotification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(resultNotification);
						}
						return;
					}
					Intent resultNotification = new Intent();
					resultNotification.setAction(ACTION_PLAYLIST_NOT_LOADED);
					resultNotification.addCategory(Intent.CATEGORY_DEFAULT);
					// This carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING,
					// also after a loader failure.
					resultNotification.putExtra(EXTRA_STATUS, status.name());
					resultNotification.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(resultNotification);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding builds on the playlist left by an earlier load or expand; without one
				// it reports ERROR_EXPANDING.
				Playlist protoPlaylist = getCurrentPlaylist();
				if (protoPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = protoPlaylist.id;
				Playlist expandedPlaylist = null;
				// A missing resource id defaults to 0 and is passed to getStringArray unchanged.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filesFileName = intent.getStringExtra(EXTRA_FILENAME);
				// True only when the flag is set and the name is not empty. A null name still
				// passes here, and savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filesFileName)) && intent.getBooleanExtra
						(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, protoPlaylist.id);
					return;
				} else {
					Resources res = getResources();
					if (res != null) {
						// The builder starts from the id and title of the earlier playlist, and
						// the next lines copy its other metadata across.
						expander = new Playlist.PlaylistBuilder(protoPlaylist.id, protoPlaylist.title);
						if (expander != null) {
							String[] filesArray = res.getStringArray(filesResId);
							String[] titlesArray = res.getStringArray(titlesResId);
							String[] descriptionsArray = res.getStringArray(descriptionsResId);
							String[] trackTypesArray = res.getStringArray(trackTypesResId);
							expander.author = protoPlaylist.author;
							expander.artworkUrl = protoPlaylist.artworkUrl;
							expander.genre = protoPlaylist.genre;
							expander.ownerClassName = protoPlaylist.ownerClassName;
							// The four resource arrays go to addTracks together.
							expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray,
									trackTypesArray).build();
						}
					}
				}
				// A cancel that arrives while building wins, even if build returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the playlist from before the expansion; the expanded one
					// becomes the current playlist below.
					AudioService.onPlaylistExpanded(protoPlaylist);
					if (expandedPlaylist != null) {
						Intent resultNotification = new Intent();
						resultNotification.setAction(ACTION_PLAYLIST_EXPANDED);
						resultNotification.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						resultNotification.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(resultNotification);
					}
					// The save runs in the same worker call, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filesFileName);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this request is handled, which may be
				// null.
				Playlist playlist = getCurrentPlaylist();
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, so it can stop a worker that
		// is busy. The intent is still queued, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public static String getPrefix() {
		return EXTRA_PREFIX;
	}

	/**
	 * Package-visible, so other classes can replace the shared playlist without going through this
	 * service.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Keeps the in-memory status and the stored status in step; broadcastError reads the in-memory
	 * status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPref(PREF_STATUS, status);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored string names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the stored status, so it reflects the last value any instance wrote, even after that
	 * instance stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void writeStatusPref(String key, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(key, value.name());
				// commit writes synchronously, so the status is stored before setStatus returns
				// and before any broadcast that follows it.
				ed.commit();
			}
		}
	}

	/**
	 * Sends the current status; the file name and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent resultNotification = new Intent();
		resultNotification.setAction(ACTION_ERROR);
		resultNotification.addCategory(Intent.CATEGORY_DEFAULT);
		resultNotification.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			resultNotification.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			resultNotification.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(resultNotification);
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A missing playlist or an empty name is reported as ERROR_SAVING, with no loader created.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This replaces the loader field with a saving loader that wraps the playlist, and
		// onDestroy leaves that loader alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(fileName);
		} catch (IOException cannotSaveFileError) {
			cannotSaveFileError.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Sends only the file name; receivers get the playlist itself through getCurrentPlaylist.
	 */
	private void broadcastSaved(String fileName) {
		Intent resultNotification = new Intent();
		resultNotification.setAction(ACTION_PLAYLIST_SAVED);
		resultNotification.addCategory(Intent.CATEGORY_DEFAULT);
		resultNotification.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(resultNotification);
	}
}
