/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader and checks its age; an expand builds a new playlist from currentPlaylist
 * plus four string-array resources through Playlist.PlaylistBuilder, and can save it afterwards; a
 * save writes currentPlaylist to a file. Cancel requests are handled in onStartCommand on the main
 * thread, which sets a flag and cancels the active loader or expander, so onHandleIntent checks
 * for cancellation after the work returns. Each status change is stored in shared preferences, so
 * other components can query it through readStatus and its helpers without a service instance.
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

public class Audioplayer_1595095270_e808754fc8_PlaylistManager extends IntentService {
    
	private static final String ACTION_PREFIX = "com.mivorio.dev622020.app1016058.Audioplayer_1595095270_e808754fc8.PlaylistManager.";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Receivers match on these actions; every broadcast sent here also carries CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BLANK = "";

	/**
	 * Assigned in onCreate; every broadcast below goes through it.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives any one service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
    /**
     * Kept in fields so the cancel path in onStartCommand and onDestroy can reach a loader or
     * builder that the worker thread is still using.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private static final String PREFFILE = "com.mivorio.dev622020.app1016058.Audioplayer_1595095270_e808754fc8.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Set only by a cancel request, and never reset within this service instance.
	 */
	private volatile boolean cancelled;
	
	public Audioplayer_1595095270_e808754fc8_PlaylistManager() {
		super("Audioplayer_1595095270_e808754fc8_PlaylistManager");
	}

	public static String getActionPrefix() {
    	return ACTION_PREFIX;
	}
    
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a file
	 * of any age; intents without the extra fall back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595095270_e808754fc8_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, (long)0);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1595095270_e808754fc8_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; the stored string is converted back with
	 * valueOf, so it must be a PlaylistStatus name, as writeStatusPref always stores.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFFILE, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
    @Override
	public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
	}
    
    @Override
    public void onDestroy() {
    	// While the status is SAVING the loader is left untouched, so this only marks loads as
    	// cancelled.
    	if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
    	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
    		playlistExpander.cancel();
    	}
		super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				// A null or empty filename fails at once with ERROR_LOADING; a null name is left
				// out of the error broadcast.
				if (filename == null || BLANK.equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Despite their names, these flags are true when the loader or expander has
					// been cancelled; any cancellation discards the result and reports
					// CANCELLED_LOADING.
					boolean currentlyLoading = this.playlistLoader != null && this.playlistLoader.isCancelled();
					boolean currentlyExpanding = this.playlistExpander != null && this.playlistExpander.isCancelled();
					if (!cancelled && !currentlyLoading && !currentlyExpanding) {
						// The NOT_LOADED broadcast carries the status that loadPlaylist left
						// behind, such as STALE, NOT_FOUND or ERROR_LOADING.
						if (playlist == null) {
							Intent notifyIntent = new Intent();
							notifyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notifyIntent.putExtra(EXTRA_STATUS, status.name());
							notifyIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(notifyIntent);
						} else {
							if (playlist != null) {
								Intent notifyIntent = new Intent();
								notifyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast, so a receiver
								// that calls getCurrentPlaylist sees the loaded playlist.
								currentPlaylist = playlist;
								notifyIntent.putExtra(EXTRA_FILENAME, filename);
								notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(notifyIntent);
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works from a snapshot of currentPlaylist taken here; with none, the expand fails
				// with ERROR_EXPANDING.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String oldPlaylistId = playlist.id;
					// Each id defaults to 0 when its extra is absent, and 0 is not a valid
					// resource id, so the caller must supply all four arrays.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename passes this check, but
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					// A cancel that arrived before the build starts returns early, reporting the
					// old playlist id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								
								// The builder is stored in the field before use, so a cancel can
								// reach it during the build; the new playlist keeps the old id and
								// metadata, with tracks taken from the four arrays given to
								// addTracks.
								playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									playlistExpander.title = playlist.title;
									playlistExpander.description = playlist.description;
									playlistExpander.genre = playlist.genre;
									playlistExpander.source = playlist.source;
									playlistExpander.ownerClassName = playlist.ownerClassName;
									newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation during the build is checked first, then a null result is
					// reported as ERROR_EXPANDING with the old id.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else {
						if (newPlaylist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, oldPlaylistId);
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the playlist that was expanded, before
							// currentPlaylist is replaced by the new one.
							AudioService.onPlaylistExpanded(playlist);
							if (newPlaylist != null) {
								Intent notifyIntent = new Intent();
								notifyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								notifyIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcaster.sendBroadcast(notifyIntent);
							}
							// Saving runs after the EXPANDED broadcast, so receivers get EXPANDED
							// first and then SAVED or an error.
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filename);
							}
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds now; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while an
		// earlier intent is still being handled on the worker thread.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed to super, which queues it; onHandleIntent then ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Success sets SAVED, broadcasts and returns early; every other path, whether a null playlist,
	 * a missing filename or an IOException, falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns null unless the file loads, is fresh and is read; the status set along the way tells
	 * the caller why.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before loading, and age is measured against the loader's
				// timestamp. For example, with maxAge 86400000 and a file saved 90000000 ms
				// earlier, age exceeds maxAge, so the status becomes STALE and nothing is read.
				long timestamp = System.currentTimeMillis();
				playlistLoader.load(Audioplayer_1595095270_e808754fc8_PlaylistManager.this, filename);
				// A cancelled loader that has not failed leaves the status at LOADING and returns
				// null.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					boolean isStale = false;
					long age = timestamp - playlistLoader.timestamp;
                    // A negative age, meaning the file's timestamp is later than now, also counts
                    // as stale; a maxAge of 0 or less skips the check.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    	setStatus(PlaylistStatus.STALE);
                    	isStale = true;
                    }
                    if (!isStale) {
                    	result = playlistLoader.read(Audioplayer_1595095270_e808754fc8_PlaylistManager.this);
                    	setStatus(PlaylistStatus.FRESH);
                    	AudioService.onPlaylistLoaded(result);
                    }
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent notifyIntent = new Intent();
		notifyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notifyIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(notifyIntent);
	}

	/**
	 * Includes the current status name so receivers can tell which failure occurred; the filename
	 * and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent notifyIntent = new Intent();
		notifyIntent.setAction(BROADCAST_ERROR);
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notifyIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			notifyIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(notifyIntent);
	}

	
	
	/**
	 * Updates both the field and the stored preference, so readStatus in other components follows
	 * this service's progress.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status  = status;
		writeStatusPref(PREF_STATUS, status);
	}

	private void writeStatusPref(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFFILE, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously before returning, so the stored status is current as
				// soon as setStatus returns.
				editor.commit();
			}
		}
	}
}
