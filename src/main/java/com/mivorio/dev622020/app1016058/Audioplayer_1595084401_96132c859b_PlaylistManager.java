/*
 * Background service that loads a playlist file, expands the loaded playlist with tracks from
 * string-array resources, and saves it back to a file. Load, expand and save intents run one at a
 * time on the IntentService worker thread. A cancel intent is acted on at once in onStartCommand
 * on the main thread. Each step sets a status that is kept in memory and committed to
 * SharedPreferences, so other components can poll it through the static read helpers. Results go
 * out as local broadcasts, and the current playlist lives in a static field, so expand and save
 * work on whatever the last load or expand left there.
 */
package com.mivorio.dev622020.app1016058;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1595084401_96132c859b_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the current load, and also of the current save, so cancel and onDestroy
	 * can reach it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by ACTION_CANCEL and never cleared in this class, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so the playlist outlives this service instance; EXPAND and SAVE read it, LOAD and
	 * EXPAND replace it.
	 */
	private static Playlist loadedPlaylist;

	public Audioplayer_1595084401_96132c859b_PlaylistManager() {
		super(Audioplayer_1595084401_96132c859b_PlaylistManager.class.getSimpleName());
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev622020.app1016058.Audioplayer_1595084401_96132c859b.PlaylistManager.";
	}

	private static final String ACTION_PREFIX = getActionPrefix();

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String EXTRA_PREFIX = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which needs maxAgeMsec > 0.
	 * Without this extra, onHandleIntent would default to 24 hours.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Uri uri = null;
		Intent intent = new Intent(ACTION_LOAD, uri, context,
				Audioplayer_1595084401_96132c859b_PlaylistManager.class);
		long maxAge = 0;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
		return intent;
	}

	/** Loads a playlist */
	private Playlist loadPlaylist(String filename, long maxAgeMsec) {
		Playlist playlist = null;

		// Stored in the field before loading so a cancel arriving mid-load can mark it CANCELLED.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel or failure the playlist stays null. A cancel keeps the earlier status
				// for the caller; a failure sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Age runs from the saved timestamp to just before the load. With a max age of
					// 86,400,000 ms and a timestamp 90,000,000 ms old, the result is STALE and
					// nothing is read. A negative age, a timestamp ahead of the clock, also counts
					// as stale.
					final long age = now - loader.timestamp;
					if (maxAgeMsec > 0 && (age < 0 || age > maxAgeMsec)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh playlist is read, and AudioService is told about it before
						// the caller broadcasts.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, apart from ERROR_LOADING, so receivers can
				// tell the two apart.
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

		// Must run before any intent is handled, since every broadcast goes through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Not while SAVING, because savePlaylist reuses the loader field to write and that write
		// is not cancelled here.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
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

			// Handled here rather than in onHandleIntent so it takes effect while an earlier
			// intent is still running on the worker. The intent is still passed to super below,
			// but onHandleIntent has no branch for it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Intent broadcast;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when the intent carries no
				// max-age extra.
				final long MILLISECS_IN_24_HOURS = 24 * 60 * 60 * 1000;
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_24_HOURS);
				Playlist playlist = null;
				// A null or empty filename fails at once with ERROR_LOADING and no load is tried.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Any of the three cancel markers turns the outcome into CANCELLED_LOADING, even
				// if a playlist was read.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so a receiver calling
							// getLoadedPlaylist gets this playlist.
							setLoadedPlaylist(playlist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
						// apart.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
					return;
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				// Expanding needs an earlier successful load or expand; with none it fails with
				// ERROR_EXPANDING.
				final Playlist loadedPlaylist = getLoadedPlaylist();
				Playlist expandedPlaylist = null;
				if (loadedPlaylist != null) {
					playlistId = loadedPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The caller must supply all four resource ids; a missing one reads as 0, which
				// getStringArray cannot resolve.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs a non-empty filename. A null filename still passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					expandedPlaylist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (loadedPlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						// Kept in the field so cancel or onDestroy can stop it while tracks are
						// being added.
						this.expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.ownerClassName = loadedPlaylist.ownerClassName;
							expandedPlaylist = expander
									.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancelled build wins over any playlist it returned.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(loadedPlaylist);
					if (expandedPlaylist != null) {
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one, so a later SAVE writes
						// the expanded version.
						setLoadedPlaylist(expandedPlaylist);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Runs after the EXPANDED broadcast, so receivers get EXPANDED first and then
					// SAVED or an error.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static field holds; if nothing is loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(getLoadedPlaylist(), filename);
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		// Kept both in the field and in SharedPreferences under the key STATUS, so the static
		// helpers can read it from any ContextWrapper.
		this.status = status;
		putStatus("STATUS", status);
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned until a status has been stored. valueOf throws
		// IllegalArgumentException if the stored text is not a PlaylistStatus name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev622020.app1016058.Audioplayer_1595084401_96132c859b.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * These helpers read the stored status, not the in-memory field, so they work without a
	 * reference to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/** Saves a playlist in the given filename */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load-time loader in the field; onDestroy skips cancelling it while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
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

	private void putStatus(String action, PlaylistStatus status) {
		SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev622020.app1016058.Audioplayer_1595084401_96132c859b.PlaylistManager",
                		Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(action, status.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows it.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before, so receivers can tell which step failed or was
		// cancelled.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Audioplayer_1595084401_96132c859b_PlaylistManager.loadedPlaylist = playlist;
	}
}
