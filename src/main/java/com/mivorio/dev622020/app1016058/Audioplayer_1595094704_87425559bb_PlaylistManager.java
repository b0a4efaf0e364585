/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome with a local broadcast. Each step records a PlaylistStatus both in memory and in private
 * SharedPreferences, so other components can query progress through the static readStatus helpers
 * without a service instance. A loaded or expanded playlist is kept in the static currentPlaylist,
 * which the expand and save actions read, so a load or setCurrentPlaylist must come before them.
 * Cancel requests are caught in onStartCommand on the main thread and set flags that the worker
 * checks after each step.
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
 * IntentService that loads, expands and saves playlists and reports the results
 * through local broadcasts.
 */
public class Audioplayer_1595094704_87425559bb_PlaylistManager extends IntentService {
	// Intent actions
	private static final String ACTION_PREFIX = "com.mivorio.dev622020.app1016058.Audioplayer_1595094704_87425559bb.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Result actions all start with ACTION_PREFIX + "broadcast.", which keeps them apart from the
	 * request actions above.
	 */
	private static final String ACTION_COMPLETE_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_ERROR = ACTION_COMPLETE_PREFIX + "ERROR";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_COMPLETE_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_COMPLETE_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_COMPLETE_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_COMPLETE_PREFIX + "PLAYLIST_SAVED";

	// Extras for Intents
	public static final String EXTRA_PREFIX = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * loadPlaylist only checks age when this is above zero; onHandleIntent uses one day when the
	 * extra is absent.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// The action prefix without its trailing dot
	private static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	/**
	 * readStatus parses the value under this key with valueOf, so only enum names may be stored
	 * here, as storeStatus does.
	 */
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in a field so onStartCommand and onDestroy can mark the running loader cancelled from
	 * another thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * In-memory copy of the last setStatus value; the error and not-loaded broadcasts send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives a single service instance and can be read by later requests
	 * and by getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1595094704_87425559bb_PlaylistManager() {
		super(Audioplayer_1595094704_87425559bb_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Max age 0 turns off the staleness check, unlike a load intent without the extra, which gets
	 * one day.
	 */
	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1595094704_87425559bb_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * A new loader is created on every call and published in playlistStore so it can be cancelled.
	 * Returns null for cancelled, failed, stale or missing files; only the fresh path reads the
	 * playlist and notifies AudioService.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		playlistStore = new Playlist.PlaylistLoader();

		Playlist objActivePlaylist = null;

		if (playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				playlistStore.load(this, fileName);
				// A failed load is stored as ERROR_LOADING; a cancelled one returns null for the caller to report.
				if (playlistStore.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistStore.isCancelled() || playlistStore.isFailed())
					return objActivePlaylist;
				// The time is taken before loading. Example: max age 86400000 and a timestamp
				// 90000000 ms old gives age above the limit, so STALE; a timestamp in the future
				// gives a negative age and is also STALE.
				long age = now - playlistStore.timestamp;
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					objActivePlaylist = playlistStore.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(objActivePlaylist);
				}
			} catch (FileNotFoundException e) {
				// Must stay before the IOException catch because FileNotFoundException extends it;
				// a missing file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return objActivePlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * The playlist set here is the one that EXPAND expands and SAVE writes.
	 */
	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name skips the write and ends in ERROR_SAVING with
	 * an error broadcast, as does an IOException from save.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean success = false;

		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					success = true;
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Writing both copies lets the worker broadcast the in-memory status while other components
	 * read the stored one.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a status is stored before the next step or
				// broadcast that follows it.
				editor.commit();
			}
		}
	}

	/**
	 * Null file name or playlist id are left out of the intent, so receivers must check for
	 * missing extras.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (    status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING );
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (    status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING );
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so it must be set before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running save is left alone, while a pending or running load or expansion is marked
	 * cancelled so the worker reports it as cancelled.
	 */
	@Override
	public void onDestroy() {
		// Save Playlists can not be Cancelled
		if (	status != PlaylistStatus.SAVING	&&
				playlistStore != null		&&
				( playlistStore.isPending() ||
						playlistStore.isRunning() )
				) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (	playlistBuilder != null		&&
				( playlistBuilder.isPending() ||
						playlistBuilder.isRunning() )
				) {
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions on the service's worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(Audioplayer_1595094704_87425559bb_PlaylistManager.EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(
						Audioplayer_1595094704_87425559bb_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked before the result, so a cancel reports
					// CANCELLED_LOADING even when loadPlaylist returned null.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
							(playlistBuilder != null && playlistBuilder.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcast Playlist Loaded
							Intent evtIntent = new Intent();
							evtIntent.setAction(ACTION_PLAYLIST_LOADED);
							evtIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored so that later EXPAND and SAVE requests act on this playlist.
							currentPlaylist = playlist;
							evtIntent.putExtra(EXTRA_FILENAME, fileName);
							evtIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(evtIntent);
						}
					} else {
						// Broadcast Playlist NOT Loaded
						Intent evtIntent = new Intent();
						// Covers STALE, NOT_FOUND and ERROR_LOADING; the status extra tells
						// receivers which one.
						evtIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						evtIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Also store the STATUS associated with the failed load
						evtIntent.putExtra(EXTRA_STATUS, status.name());
						evtIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(evtIntent);
					}
				} else {
					// A missing or empty file name never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Copied into a local so the whole expansion uses one source even if the static
				// field is replaced.
				final Playlist srcPlaylist = currentPlaylist;

				if (srcPlaylist != null) {
					final String sourcePlaylistId = srcPlaylist.id;
					// All four array resource ids are passed straight to getStringArray, so
					// callers must supply each one.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding =  !"".equals(fileName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
						return;
					} else if (srcPlaylist != null ) {
						Resources resources = getResources();
						if (resources != null) {
							// Set up the PlaylistBuilder so the Playlist can be expanded
							playlistBuilder = new Playlist.PlaylistBuilder(srcPlaylist.id, srcPlaylist.title);

							if (playlistBuilder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] infos = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(trackTypesResId);

								// The builder only takes id and title, so the remaining metadata
								// is copied from the source playlist here.
								playlistBuilder.description = srcPlaylist.description;
								playlistBuilder.artworkUrl = srcPlaylist.artworkUrl;
								playlistBuilder.author = srcPlaylist.author;
								playlistBuilder.ownerClassName = srcPlaylist.ownerClassName;

								playlist = playlistBuilder.addTracks(files,infos,descriptions,types).build();
							}
						}
					}

					// Cancellation is tested before success, so a cancelled builder is reported
					// even if build returned a playlist.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is given the source playlist, not the expanded one built
						// above.
						AudioService.onPlaylistExpanded(srcPlaylist);

						if (playlist != null) {
							// Broadcast Playlist Expanded
							Intent evtIntent = new Intent();
							evtIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							evtIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source, so a later SAVE writes
							// the expanded version.
							currentPlaylist = playlist;
							evtIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(evtIntent);
						}

						if (saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast, so the stored status
							// moves on to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					// Without a current playlist there is no id to report, so both extras are
					// omitted.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its inputs are valid; otherwise it goes
				// straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach the loader or
	 * builder while the worker is busy with an earlier request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if ( ACTION_CANCEL.equals(action) ) {
				cancelled = true;

				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}

				// Stopping leads to onDestroy, which repeats the cancellation for anything still
				// pending or running.
				stopSelf();
			}
		}

		// The cancel intent is still queued here, but onHandleIntent takes no action for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
