/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reports each
 * outcome through local broadcasts, and records a status both in a volatile field and in private
 * SharedPreferences so other components can poll it through readStatus and the is* helpers.
 * Intents carry a LOAD, EXPAND, SAVE or CANCEL action. Load and save go through
 * Playlist.PlaylistLoader, and expansion builds a full playlist from four string-array resources
 * with Playlist.PlaylistBuilder. The static currentPlaylist is shared: a successful load or expand
 * replaces it, and expand and save read it, so an expand needs a playlist loaded or set first.
 * Cancel requests arrive in onStartCommand on the main thread and flag the loader or builder the
 * worker is using.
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

public class Audioplayer_1595094961_448811f552_PlaylistManager extends IntentService {
	// IntentService can perform
	// (some) long running operations in background
	private static final String ACTION_PREFIX = "com.mivorio.dev622020.app1016058.Audioplayer_1595094961_448811f552.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev622020.app1016058.PlaylistManager.";
	/**
	 * Used only when a LOAD intent has no max-age extra; buildLoadIntent always puts 0, so its
	 * intents skip the age check.
	 */
	private static final long DEFAULT_MAX_AGE_MS = 86400000L;	// milliseconds in one day (60 * 60 * 24 * 1000)
	/**
	 * Private preferences file holding the last status under EXTRA_STATUS_TAG, so readStatus can
	 * report it from any component, even after the service has stopped.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev622020.app1016058.Audioplayer_1595094961_448811f552.PlaylistManager";
	private static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";
	private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
	private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
	private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
	private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS_TAG = "STATUS";
	/**
	 * Static, so it outlives each service instance; set by sendPlaylistBroadcast and
	 * setCurrentPlaylist, read by the EXPAND and SAVE actions.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * These four fields are written on the worker thread and read in onStartCommand and onDestroy
	 * on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1595094961_448811f552_PlaylistManager() {
		super("Audioplayer_1595094961_448811f552_PlaylistManager");
	}

    /**
     * Returns UNKNOWN when the preferences hold no status; a stored value is always a constant's
     * name because writeStatus stores value.name(), so valueOf can parse it.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(sp != null) {
            if(sp.contains(EXTRA_STATUS_TAG)) {
                result = PlaylistStatus.valueOf(sp.getString(EXTRA_STATUS_TAG, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }
	
	/*********
	 * Prefix of the action and broadcast names used by this service.*/
	public static String getActionPrefix() { return ACTION_PREFIX; }
	/*********
	 * Build an intent for loading a playlist.  A maximum age of 0 turns off the staleness check.
	 * @param filename The playlist file name.*/
	static Intent buildLoadIntent(Context cntx, String filename) {
		Intent result = new Intent(LOAD_ACTION, null, cntx, Audioplayer_1595094961_448811f552_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE, 0L);

		return result;
	}
	
	/**
	 * Returns null on every outcome except a fresh read: stale, cancelled, failed, not found or IO
	 * error. The time is taken before loading, and age is now minus the file's timestamp; with a
	 * maximum of 86400000 and a timestamp 90000000 ms old, age exceeds it and the result is STALE.
	 * A timestamp in the future (age < 0) also counts as stale. A cancelled load sets no status
	 * here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist result = null;

		fileLoader = new Playlist.PlaylistLoader();
		if(fileLoader != null) {
			try {
				long now = System.currentTimeMillis();
				fileLoader.load(this, filename); // will read metadata from file
				if(!fileLoader.isCancelled() && !fileLoader.isFailed()) {
					long age = now - fileLoader.timestamp;
					if(maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						//  file is too old; the caller decides what to do with a stale playlist
						setStatus(PlaylistStatus.STALE);
					} else {
						result = fileLoader.read(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told before onHandleIntent sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				} else if(fileLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}
	
	@Override
	protected void onHandleIntent(Intent i) {
		if(i != null) {
			final String action = i.getAction();
			if(LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = i.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds = i.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MS);
				if(filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);

					// The load counts as cancelled if the service flag, the loader's own state, or
					// a builder kept from an earlier expand reports cancellation; then
					// CANCELLED_LOADING is reported even when a playlist was read.
					if(!cancelled && (fileLoader == null || !fileLoader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if(loadedPlaylist != null) {
							sendPlaylistBroadcast(PLAYLIST_LOADED_ACTION, filename, loadedPlaylist);
						} else {
							// The extra status (STALE, NOT_FOUND or ERROR_LOADING) tells receivers
							// why nothing was loaded.
							sendBroadCast(PLAYLIST_NOT_LOADED_ACTION, filename, null);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copying the static into a local keeps one playlist for the whole expansion even
				// if setCurrentPlaylist runs meanwhile.
				final Playlist skeletonPlaylist = currentPlaylist;
				if(skeletonPlaylist != null) {
					Playlist resultPlaylist = null;
					final String playlistId = skeletonPlaylist.id;

					// All four array ids must be supplied; a missing one defaults to 0, which is
					// not a valid resource id for getStringArray.
					final int filesId = i.getIntExtra(EXTRA_FILES_ID, 0);
					final int titlesId = i.getIntExtra(EXTRA_TITLES_ID, 0);
					final int descriptionsId = i.getIntExtra(EXTRA_DESCRIPTIONS_ID, 0);
					final int trackTypesId = i.getIntExtra(EXTRA_TRACK_TYPES_ID, 0);
					final String filename = i.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so the flag is used;
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) ? i.getBooleanExtra(EXTRA_SAVE_AFTER, false) : false;
					
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, skeletonPlaylist.id);
					} else {
						Resources res = getResources();
						if(res != null) {
							expander = new Playlist.PlaylistBuilder(skeletonPlaylist.id, skeletonPlaylist.title);
							if(expander != null) {
								String[] trackFiles = res.getStringArray(filesId);
								String[] trackTitles = res.getStringArray(titlesId);
								String[] trackDescriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);

								// The builder starts with only id and title, so the remaining
								// skeleton metadata is copied before tracks are added.
								expander.description = skeletonPlaylist.description;
								expander.author = skeletonPlaylist.author;
								expander.artworkUrl = skeletonPlaylist.artworkUrl;
								expander.genre = skeletonPlaylist.genre;
								expander.ownerClassName = skeletonPlaylist.ownerClassName;

								resultPlaylist = expander
										.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes)
										.build();
							}
						}
					}
					// Skips a second error broadcast when the cancellation was already reported
					// before building began.
					if(status == PlaylistStatus.CANCELLED_EXPANDING) {
						// the cancellation was already reported above
					} else if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(resultPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(skeletonPlaylist);
						
						// sendPlaylistBroadcast replaces currentPlaylist with the expanded result
						// before the optional save below.
						sendPlaylistBroadcast(PLAYLIST_EXPANDED_ACTION, null, resultPlaylist);
						if(saveAfterExpanding) {
							savePlaylist(resultPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist or filename ends in
				// ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, i.getStringExtra(EXTRA_FILENAME));
			} else if(CANCEL_ACTION.equals(action)) {
				// do nothing as this will be handled in onStartCommand
			}
		}
	}

	/**
	 * Sends nothing when the playlist is null; otherwise it also makes that playlist current.
	 * Unlike sendBroadCast it adds no status extra.
	 */
	private void sendPlaylistBroadcast(String actionTag, final String filename, final Playlist resultPlaylist) {
		if(resultPlaylist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(actionTag);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = resultPlaylist;
			if(filename != null) {
				broadcast.putExtra(EXTRA_FILENAME, filename);
			}
			broadcast.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);

			broadcaster.sendBroadcast(broadcast);
		}
	}

	/**
	 * Adds the current status name so receivers of a not-loaded broadcast can see the cause.
	 */
	private void sendBroadCast(String actionTag, final String filename, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(actionTag);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return PlaylistStatus.EXPANDING == readStatus(wrapper);
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand may save
	 * afterwards.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);

		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}
	
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);

		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}

	/**
	 * The early return after a successful save is what skips the ERROR_SAVING path at the end; a
	 * rejected argument or an IOException falls through to it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			fileLoader = new Playlist.PlaylistLoader(playlist);
			if(fileLoader != null) {
				try {
					fileLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_SAVED_ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR_ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}
	
	/**
	 * The field is set before the broadcast helpers read it through status.name(), and the
	 * persisted copy serves readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(EXTRA_STATUS_TAG, status);
	}

	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if(e != null) {
				e.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				e.commit();
			}
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, before it is queued, so a cancel can flag a
	 * loader or builder already in use by the worker. The intent is still passed to super and
	 * later reaches onHandleIntent, which ignores CANCEL. stopSelf then leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		if(i != null) {
			final String action = i.getAction();
			if(CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if(fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(i, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast helper needs this manager, so it must exist before any intent is
		// handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop a load that is still running, but let a save finish.
		if(status != PlaylistStatus.SAVING && fileLoader != null &&
                (fileLoader.isPending() || fileLoader.isRunning())) {
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Stop an expansion that is still running.
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		// super.onDestroy stops the worker thread's message loop, so queued intents that have not
		// run are dropped.
		super.onDestroy();
	}
}
