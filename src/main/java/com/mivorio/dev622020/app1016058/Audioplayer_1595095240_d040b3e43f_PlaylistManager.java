/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Callers send an ACTION_ intent.
 * onHandleIntent sends it to loadPlaylist, to the expand branch or to savePlaylist, and each of
 * these records a PlaylistStatus through setStatus, both in a field and in shared preferences,
 * where the static isLoading, isSaving and isExpanding read it back. A loaded or built playlist is
 * kept in the static currentPlaylist, which a later expand or save works on, so either request
 * fails with an error status while it is null. ACTION_CANCEL is handled in onStartCommand as soon
 * as it arrives, setting flags that the worker checks around loading and building.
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
 * Provides asynchronous operations for managing playlists.
 */
public class Audioplayer_1595095240_d040b3e43f_PlaylistManager extends IntentService {
	/**
	 * Action, extra and broadcast names for the intents this service receives and sends; the
	 * action and broadcast names start with the getKeyPrefix() value, but the EXTRA_ keys do not.
	 */
	public static final String ACTION_LOAD =
		"com.mivorio.dev622020.app1016058.Audioplayer_1595095240_d040b3e43f.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
		"com.mivorio.dev622020.app1016058.Audioplayer_1595095240_d040b3e43f.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
		"com.mivorio.dev622020.app1016058.Audioplayer_1595095240_d040b3e43f.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
		"com.mivorio.dev622020.app1016058.Audioplayer_1595095240_d040b3e43f.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILES_RES_ID =
		"com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME =
		"com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev622020.app1016058.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS =
		"com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS";
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.mivorio.dev622020.app1016058.Audioplayer_1595095240_d040b3e43f.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.mivorio.dev622020.app1016058.Audioplayer_1595095240_d040b3e43f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.mivorio.dev622020.app1016058.Audioplayer_1595095240_d040b3e43f.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.mivorio.dev622020.app1016058.Audioplayer_1595095240_d040b3e43f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR =
		"com.mivorio.dev622020.app1016058.Audioplayer_1595095240_d040b3e43f.PlaylistManager.broadcast.ERROR";

	/**
	 * 86,400,000 ms, which is below the int limit, so the int product does not overflow before it
	 * widens to long; ACTION_LOAD uses it when the intent has no EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;
	/**
	 * Assigned in onCreate, so it is ready before any onHandleIntent call sends a broadcast.
	 */
	private LocalBroadcastManager broadcastManager;

	/** The current playlist. */
	private static Playlist currentPlaylist;

	/** The prefix of this manager's action and broadcast names. */
	public static String getKeyPrefix() {
		return "com.mivorio.dev622020.app1016058.Audioplayer_1595095240_d040b3e43f.PlaylistManager.";
	}

	/**
	 * Constructs a new instance of the object.
	 */
	public Audioplayer_1595095240_d040b3e43f_PlaylistManager() {
		// IntentService uses this string as the name of its worker thread.
		super("Audioplayer_1595095240_d040b3e43f_PlaylistManager");
	}

	@Override
	public void onCreate() {
	    super.onCreate();
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** The current status of the manager. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Value indicating if the playlist is expanding. */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status rather than the instance field, so any component holding a
		// ContextWrapper can call it, even when no service instance exists.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/** Value indicating if the playlist is loading. */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
		    status == PlaylistStatus.EXPANDING;
	}

	/** Value indicating if the playlist is saving. */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts, because an expand with EXTRA_SAVE_AFTER_EXPANDING set can go on
		// to save.
		return status == PlaylistStatus.SAVING ||
		    status == PlaylistStatus.EXPANDING;
	}

	/** Value indicating cancellation */
	private volatile boolean cancelled;

	/** The current loader operation. */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/** The current builder operation */
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Key in the PREFS_SIBLING preferences that holds the PlaylistStatus name written by
	 * saveStatus.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Creates an Intent that can be used to load a playlist from the
	 * specified local file name.
	 *
	 * @param c current context
	 * @param filename the filename of the local playlist file
	 * @return the Intent
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent load = new Intent(ACTION_LOAD, null, c,
			Audioplayer_1595095240_d040b3e43f_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the staleness check
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return load;
	}

	/** The current playlist. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Sets the current playlist. */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Loads the specified playlist filename and updates the status
	 * accordingly.
	 *
	 * @param filename the filename of the playlist to load
	 * @param maxLocalAgeMillis the maximum age of the playlist file;
	 *        0 or less accepts any age
	 * @return the loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxLocalAgeMillis) {
		// Stays null on every path except a fresh read; the caller treats null as not loaded and
		// reports the status set here.
		Playlist playlist = null;
		// Stored in the field before load() runs, so onStartCommand or onDestroy can mark this
		// loader CANCELLED while it works.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load(), so the age is measured from the start of the request rather
				// than from the end of loading.
				long startTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// The file is read only when the loader is neither cancelled nor finished after
				// load(). A failed load sets ERROR_LOADING; after a cancel the status stays
				// LOADING as set by the caller.
				if (!playlistLoader.isCancelled() &&
				    !playlistLoader.isFailed()) {
				    // Age at the moment loading began. For example, a start of 10,000 and
				    // timestamp of 4,000 give 6,000 ms. A negative age counts as stale unless
				    // the check is disabled with 0.
				    long age = startTime - playlistLoader.timestamp;
				    if (maxLocalAgeMillis <= 0 ||
				        (age >= 0 && age <= maxLocalAgeMillis)) {
					    // Read Playlist
					    playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent sends
						// BROADCAST_PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// The file contents are not read.
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				// This catch must stay ahead of the IOException catch because
				// FileNotFoundException is a subclass of IOException; in the reverse order the
				// code does not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	/**
	 * Name of the preferences file that readStatus and saveStatus share; mode 0 in readStatus
	 * equals MODE_PRIVATE.
	 */
	private static final String PREFS_SIBLING =
	    "com.mivorio.dev622020.app1016058.Audioplayer_1595095240_d040b3e43f.PlaylistManager";

	/**
	 * Returns UNKNOWN until a status has been saved; a stored name must match a PlaylistStatus
	 * constant, or Enum.valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
		    PREFS_SIBLING, 0);
		if (settings != null &&
		    settings.contains(PREF_STATUS)) {
			status = Enum.valueOf(PlaylistStatus.class,
			    settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void saveStatus(String prefKey, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFS_SIBLING, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(prefKey, value.name());
				// commit() writes synchronously, so readStatus in another component sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus value) {
		// The volatile field is written on the worker thread and read by broadcasts and by
		// onDestroy on the main thread; the persisted copy is what the static is* checks read.
		status = value;
		saveStatus(PREF_STATUS, value);
	}

	/**
	 * Handles cancel requests as soon as they arrive, before queued work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when each intent arrives, unlike onHandleIntent, which waits for
		// earlier work to finish; this lets a cancel reach a loader or builder that is already
		// running.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stops the service; onDestroy then flags any loader or builder that is still
				// pending or running.
				stopSelf();
			}
		}
		// super.onStartCommand still queues the cancel intent for the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Called when the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		// The loader is left alone while saving, because savePlaylist reuses playlistLoader to
		// perform the save.
		if (status != PlaylistStatus.SAVING &&
		    playlistLoader != null &&
			(playlistLoader.isPending() ||
			 playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null &&
		    (playlistExpander.isRunning() ||
			 playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, handling one intent at a time in arrival order.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day; createLoadIntent always puts 0, which accepts any
				// age.
				long maxLocalAgeMillis = intent.getLongExtra(
				    EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxLocalAgeMillis);
					// Checked after loadPlaylist returns, so a cancel that arrives during the load
					// turns even a successfully read playlist into CANCELLED_LOADING, and
					// currentPlaylist keeps its old value.
					if (!cancelled &&
					    (playlistLoader == null || !playlistLoader.isCancelled()) &&
					    (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so a receiver that calls getCurrentPlaylist sees
							// the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						} else {
							Intent broadcast = new Intent(
							    BROADCAST_PLAYLIST_NOT_LOADED);

							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason for failure: STALE, NOT_FOUND or ERROR_LOADING,
							// also when the loader failed.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
					  setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
				  setStatus(PlaylistStatus.ERROR_LOADING);
				  broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The expand works on whatever currentPlaylist holds when this intent runs.
				Playlist playlist = currentPlaylist;
				Playlist builtPlaylist = null;
				String playlistId = null;
				String filename = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is missing, and each is passed
					// to getStringArray below.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(
					    EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(
					    EXTRA_TRACK_TYPES_RES_ID, 0);
					filename =
						intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set
					// savePlaylist is still called and then reports ERROR_SAVING.
					boolean saveAfterExpanding =
						!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
						    false);
					// A cancel that arrived before this intent ran stops the expand here, before
					// any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
			              // Stored in the field before building, so a cancel or onDestroy can call
			              // cancel() on it in the middle of a build.
			              playlistExpander =
							    new Playlist.PlaylistBuilder(
							    playlist.id, playlist.title);
						  if (playlistExpander != null) {
						    String[] files = res.getStringArray(filesId);
						    String[] titles = res.getStringArray(titlesId);
						    String[] descriptions =
							    res.getStringArray(descriptionsId);
						    String[] trackTypes =
							    res.getStringArray(trackTypesId);
						    // Metadata that the builder constructor does not take is copied from
						    // the source playlist.
						    playlistExpander.author = playlist.author;
						    playlistExpander.description =
						    playlist.description;
						    playlistExpander.ownerClassName = playlist.ownerClassName;

						    builtPlaylist = playlistExpander.addTracks(files, titles,
				              descriptions, trackTypes).build();
						  }
						}
					}

					// After building, only the builder's own cancel flag is checked; the cancelled
					// field was checked earlier.
					if (playlistExpander == null ||
					    !playlistExpander.isCancelled()) {
						if (builtPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist as it was before expansion;
							// currentPlaylist is switched to the built one just below.
							AudioService.onPlaylistExpanded(playlist);
							if (builtPlaylist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = builtPlaylist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							// The save runs within this same worker call, after the EXPANDED
							// broadcast, and moves the status to SAVING and then to SAVED or
							// ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(builtPlaylist, filename);
							}
						} else {
						  setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
					  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}

				} else {
				  // With no playlist to expand, the error broadcast carries neither a filename nor
				  // a playlist id.
				  setStatus(PlaylistStatus.ERROR_EXPANDING);
				  broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves currentPlaylist; a null playlist, or a null or empty filename, ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/* Broadcasts the fact that the playlist has been successfully saved */
	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A failed guard or an IOException falls through to ERROR_SAVING below; only a successful
		// save returns early.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces playlistLoader with a loader that wraps the playlist to be saved.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
				  setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The status must be set before broadcastError, because broadcastError copies
		// status.name() into EXTRA_STATUS.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/** Broadcasts an error occurred that prevented a process from completing */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		// The filename and playlist id are added only when they are non-null, so receivers must
		// treat both extras as possibly absent.
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
