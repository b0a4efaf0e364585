/*
 * Runs playlist load, expand, save and cancel requests on an IntentService worker thread and
 * reports each outcome as a local broadcast. Callers send intents that carry the action and its
 * extras. onHandleIntent takes them one at a time, while onStartCommand handles a cancel at once
 * on the main thread by setting the cancelled flag and cancelling the loader and expander. Every
 * state change goes through setStatus, which keeps the value in a field and also commits its name
 * to private SharedPreferences, so the static getStatus helpers can read it from any context. The
 * loaded or expanded playlist lives in a static field that other classes reach through
 * getCurrentPlaylist and setCurrentPlaylist.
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

public class Audioplayer_1595094499_d121491a91_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.mivorio.dev622020.app1016058.Audioplayer_1595094499_d121491a91.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND  = "com.mivorio.dev622020.app1016058.Audioplayer_1595094499_d121491a91.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE  = "com.mivorio.dev622020.app1016058.Audioplayer_1595094499_d121491a91.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL  = "com.mivorio.dev622020.app1016058.Audioplayer_1595094499_d121491a91.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String BROADCAST_PLAYLIST_LOADED="com.mivorio.dev622020.app1016058.Audioplayer_1595094499_d121491a91.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED="com.mivorio.dev622020.app1016058.Audioplayer_1595094499_d121491a91.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED="com.mivorio.dev622020.app1016058.Audioplayer_1595094499_d121491a91.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED="com.mivorio.dev622020.app1016058.Audioplayer_1595094499_d121491a91.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR="com.mivorio.dev622020.app1016058.Audioplayer_1595094499_d121491a91.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_STATUS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID="com.mivorio.dev622020.app1016058.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID="com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID="com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID="com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID="com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING="com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives the service instance that IntentService stops once its queue is
	 * empty. Load and expand write it, and expand and save read it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread. broadcastError and the not-loaded broadcast read
	 * status, so setStatus must be called before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel intent and never cleared here. Once it is set, any later load or expand
	 * handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Obtained in onCreate. Every broadcast goes through it, so nothing here may broadcast before
	 * onCreate has run.
	 */
	private LocalBroadcastManager broadcastManager;


	public Audioplayer_1595094499_d121491a91_PlaylistManager() {
		super("Audioplayer_1595094499_d121491a91_PlaylistManager");
	}

	static Intent buildLoadIntent(Context context, String pathToPlaylist) {
		final Intent loadPlaylistIntent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1595094499_d121491a91_PlaylistManager.class);
		loadPlaylistIntent.putExtra(EXTRA_FILENAME, pathToPlaylist);
		// A max age of 0 makes loadPlaylist accept the stored playlist whatever its age, skipping
		// the staleness check that the default would apply.
		loadPlaylistIntent.putExtra(Audioplayer_1595094499_d121491a91_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadPlaylistIntent;
	}

	/**
	 * Keeps the new loader in the field so cancel and onDestroy can reach it. Returns a playlist
	 * only on the FRESH path and null otherwise. The failed, stale, missing-file and IOException
	 * cases set a status here, while a cancel sets none and is turned into CANCELLED_LOADING by
	 * the caller.
	 */
	private Playlist loadPlaylist(String pathToPlaylist, long cacheMaxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		try {
			final long startTime = System.currentTimeMillis();
			loader.load(this, pathToPlaylist);
			if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.isFailed()) return null;
			// The age is the load start time minus the loader's timestamp. Example: with
			// cacheMaxAge 86400000, a difference of 3600000 reads the playlist, while 90000000 or
			// a negative difference marks it STALE and returns null.
			final long loadTime = startTime-loader.timestamp;
			if (cacheMaxAge <= 0 || (loadTime >=0 && loadTime <= cacheMaxAge)) {
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends BROADCAST_PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the status last committed by saveStatus from the same preferences file, so no service
	 * instance is needed, and returns UNKNOWN when none was written. valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name, and saveStatus writes
	 * only name() values.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences p = context.getSharedPreferences("com.mivorio.dev622020.app1016058.Audioplayer_1595094499_d121491a91.PlaylistManager", MODE_PRIVATE);
		if (p!=null && p.contains("STATUS")) {
			status = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * This is the common prefix of the ACTION_ and BROADCAST_ strings. The EXTRA_ keys use a
	 * shorter prefix and do not match it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev622020.app1016058.Audioplayer_1595094499_d121491a91.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty path fails at once with ERROR_SAVING. Otherwise the
	 * playlist is written through a loader wrapping it, ending in SAVED plus
	 * BROADCAST_PLAYLIST_SAVED, or in ERROR_SAVING plus BROADCAST_ERROR on IOException.
	 */
	private void savePlaylist(Playlist playlist, String pathToPlaylist) {
		if (playlist == null || pathToPlaylist == null || "".equals(pathToPlaylist)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(pathToPlaylist, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared field. onDestroy leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, pathToPlaylist);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(pathToPlaylist);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(pathToPlaylist, null);
		}
	}


	/**
	 * Updates the field and the preferences together, so the broadcasts and getStatus report the
	 * same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences p = getSharedPreferences("com.mivorio.dev622020.app1016058.Audioplayer_1595094499_d121491a91.PlaylistManager", MODE_PRIVATE);
		if (p!=null) {
			final SharedPreferences.Editor e  = p.edit();
			if (e!=null){
				e.putString(key, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows it.
				e.commit();
			}
		}
	}


	private void broadcastPlaylistSaved(String fileName) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status comes from the field, so callers set it first. The file name and id are added
	 * only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, not this instance, so they report the last written
	 * state even after the service is destroyed.
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status==PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is cancelled by setting its state directly, which is skipped while a save is
		// in progress.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the single worker thread, so requests never overlap, though a cancel can change
	 * shared fields mid-request.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String pathToPlaylist = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the max age defaults to 86400000 ms, which is one day.
				final long cacheMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
		        if (pathToPlaylist == null || "".equals(pathToPlaylist)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(pathToPlaylist, null);
					return;
				}
				Playlist playlist = loadPlaylist(pathToPlaylist, cacheMaxAge);
		        // Checked before the null test, so a cancelled load reports CANCELLED_LOADING
		        // through BROADCAST_ERROR instead of a not-loaded broadcast.
		        if (cancelled || (loader !=null && loader.isCancelled()) || (expander !=null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(pathToPlaylist, null);
					return;
				}
				// The broadcast carries the status loadPlaylist set, such as STALE or NOT_FOUND,
				// so receivers can tell why nothing was loaded.
				if (playlist == null) {
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, pathToPlaylist);
					broadcastManager.sendBroadcast(notLoadedIntent);
					return;
				}
				if (playlist != null) {
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting, so receivers calling getCurrentPlaylist see the
					// new playlist.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, pathToPlaylist);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Expands whatever playlist is current and fails with ERROR_EXPANDING if none was
				// loaded.
				Playlist defaultPlaylist = currentPlaylist;
				if (defaultPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is captured here for the error broadcasts below.
				final String trackIds = defaultPlaylist.id;
				// A missing extra gives 0, which is not a valid resource id, so getStringArray
				// would throw Resources.NotFoundException. All four array ids must be supplied.
				final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String pathToPlaylist = intent.getStringExtra(EXTRA_FILENAME);
				// !"".equals(null) is true, so a null path with the flag set still attempts a
				// save, and savePlaylist then ends in ERROR_SAVING.
				final boolean saveAtEnd = !"".equals(pathToPlaylist) &&
						intent.getBooleanExtra(Audioplayer_1595094499_d121491a91_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, defaultPlaylist.id);
					return;
				} else {
					final Resources resources =  getResources();
					if (resources != null) {
						// Copies the id, title and metadata of the current playlist, then adds
						// tracks from the four parallel arrays. It is kept in the field so a
						// cancel can reach it.
						expander = new Playlist.PlaylistBuilder(defaultPlaylist.id, defaultPlaylist.title);
						if (expander != null) {
							final String[] locations = resources.getStringArray(filesArrayId);
							final String[] titles = resources.getStringArray(titlesArrayId);
							final String[] descriptions = resources.getStringArray(descriptionsArrayId);
							final String[] trackTypes = resources.getStringArray(trackTypesArrayId);
							expander.description = defaultPlaylist.description;
							expander.author = defaultPlaylist.author;
							expander.artworkUrl = defaultPlaylist.artworkUrl;
							expander.ownerClassName = defaultPlaylist.ownerClassName;
							expandedPlaylist = expander.addTracks(locations, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel from the main thread can arrive while the tracks are being added and
				// built.
				if (expander !=null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, trackIds);
					return;
				}
				if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, trackIds);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(defaultPlaylist);
					if (expandedPlaylist != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so receivers and a later ACTION_SAVE see
						// the expanded playlist.
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// The save runs within the same request, moving the status from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAtEnd)
						savePlaylist(expandedPlaylist, pathToPlaylist);
				}
			}else if (ACTION_SAVE.equals(action)) {
				// Saves whichever playlist is current. If there is none, savePlaylist sets
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String pathToPlaylist = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, pathToPlaylist);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf asks the system to destroy the service, which then runs onDestroy.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
