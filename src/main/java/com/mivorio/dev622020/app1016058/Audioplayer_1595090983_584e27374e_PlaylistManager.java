/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through in-process local broadcasts. Every step first records a
 * PlaylistStatus in memory and in shared preferences, so other components can poll it through the
 * static query methods. The loaded or expanded list is kept in a static field that later expand
 * and save requests read. A cancel request arrives on the main thread through onStartCommand and
 * sets volatile flags that the worker checks after loading or building.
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

public class Audioplayer_1595090983_584e27374e_PlaylistManager extends IntentService {
    /**
     * Shared preferences file that holds the single "STATUS" key written by saveStatus and read by
     * getStatus.
     */
    private static final String PREFS_FILE_NAME = "com.mivorio.dev622020.app1016058.Audioplayer_1595090983_584e27374e.PlaylistManager";

    /**
     * LOAD, EXPAND and SAVE are handled in onHandleIntent; CANCEL takes effect in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev622020.app1016058.Audioplayer_1595090983_584e27374e.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev622020.app1016058.Audioplayer_1595090983_584e27374e.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev622020.app1016058.Audioplayer_1595090983_584e27374e.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev622020.app1016058.Audioplayer_1595090983_584e27374e.PlaylistManager.action.CANCEL";
    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them.
     */
    private static final String BROADCAST_LOADED = "com.mivorio.dev622020.app1016058.Audioplayer_1595090983_584e27374e.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev622020.app1016058.Audioplayer_1595090983_584e27374e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = "com.mivorio.dev622020.app1016058.Audioplayer_1595090983_584e27374e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = "com.mivorio.dev622020.app1016058.Audioplayer_1595090983_584e27374e.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev622020.app1016058.Audioplayer_1595090983_584e27374e.PlaylistManager.broadcast.ERROR";

    /**
     * Carries the PlaylistStatus name as a string, not the enum.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives each service instance and is shared by all of them; broadcastLoaded,
     * broadcastExpanded and setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel request and never cleared in this class, so it stays true for the rest
     * of this instance.
     */
    private volatile boolean cancelled;

	public Audioplayer_1595090983_584e27374e_PlaylistManager() {
		super("Audioplayer_1595090983_584e27374e_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the given playlist file without a staleness check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595090983_584e27374e_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the staleness check; an intent without this extra
		// gets the 24-hour default in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

    /**
     * Returns a built list only when the load succeeds and is new enough. Otherwise it returns
     * null, with status STALE, NOT_FOUND or ERROR_LOADING, also for a failed load. A cancelled
     * load leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        PlaylistStatus status;
        // Kept in a field, not a local, so a cancel or onDestroy on the main thread can mark this
        // loader cancelled while it runs.
        loader = new Playlist.PlaylistLoader();
        Playlist theList = null;
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured against the moment the load
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long loadAge = now - loader.timestamp;
                    // Example: with a max age of 86,400,000 and a timestamp two hours old, loadAge
                    // is 7,200,000 and the list counts as FRESH; a timestamp later than now gives
                    // a negative age and counts as STALE.
                    if (maxAgeMillis <= 0 || (loadAge >= 0 && loadAge <= maxAgeMillis)) {
                        theList = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the list before any broadcast is sent.
                        AudioService.onPlaylistLoaded(theList);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }
        return theList;
    }

    /**
     * Reads the persisted status, so it works from any component without a service instance.
     * Before any status is saved it returns UNKNOWN; valueOf throws IllegalArgumentException if
     * the stored name matches no enum constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefsName() {
		return PREFS_FILE_NAME + ".";
	}

	/**
	 * True only while the persisted status is SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		boolean isSavingOrExpanding = status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
		return isSavingOrExpanding;
	}

	/**
	 * True only while the persisted status is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		boolean isLoadingOrExpanding = status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
		return isLoadingOrExpanding;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		boolean isExpanding = status == PlaylistStatus.EXPANDING;
		return isExpanding;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1595090983_584e27374e_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * A null or empty playlist or filename records ERROR_SAVING and sends an error broadcast
     * instead of writing anything.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the loader field while the save runs, but onDestroy leaves it alone
			// because the status is SAVING.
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

	/**
	 * Keeps the in-memory copy, which the broadcasts send, and the persisted copy, which getStatus
	 * reads, in step. Callers set the status before broadcasting so the broadcast carries the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method sends through this instance.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Loads are cancelled on shutdown, but a loader in use while the status is SAVING is left
        // to finish its write.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Recorded before the filename is checked, so pollers see LOADING at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, used only when the intent has no
                // max-age extra.
                long defaultMaxAgeMillis = 24l * 60l * 60l * 1000l;
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMillis);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    Playlist theList = loadPlaylist(filename, maxAgeMillis);
                    // A cancel may have come through the flag, the loader or the expander; any of
                    // them turns the result into CANCELLED_LOADING, even if a list was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (theList != null) {
                        broadcastLoaded(filename, theList);
                    } else {
                        broadcastNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands the list left by an earlier load or expand; with none there is nothing
				// to expand.
				Playlist original = currentPlaylist;
				if (original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String originalId = original.id;
				// Any missing resource id extra defaults to 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename also passes this check; savePlaylist then records ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				Playlist list = null;
				// A cancel that arrived before building gives CANCELLED_EXPANDING and builds
				// nothing.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);;
					return;
				} else if (original != null) {
					Resources res = getResources();
					if (res != null) {
						// Title and description come from the original; only the
						// items come from resources.
						expander = new Playlist.PlaylistBuilder(original.id, original.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.title = original.title;
							expander.description =original.description;
							expander.ownerClassName = original.ownerClassName;
							list = expander.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// A builder cancelled from the main thread while it ran takes priority over any
				// list it returned.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalId);;
				} else if (list != null) {
					// On success the status becomes EXPANDED and the audio service is told before
					// the broadcast; the broadcast also makes the new list the current one.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(original);
					broadcastExpanded(list);
					// Saving follows the broadcast, so receivers hear EXPANDED before SAVING or
					// SAVED is recorded.
					if (saveAfterExpanding) {
						savePlaylist(list, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalId);;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever list is current at this moment; if it is null, savePlaylist
				// records ERROR_SAVING.
				Playlist list = Audioplayer_1595090983_584e27374e_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(list, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is whichever of STALE, NOT_FOUND or ERROR_LOADING loadPlaylist recorded, or
        // still LOADING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current list is replaced before sending, so a receiver that calls
            // getCurrentPlaylist gets this list.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastExpanded(Playlist list) {
        if (list != null) {
            Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaces the current list with the expanded one before receivers are notified.
			currentPlaylist = list;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);
			broadcaster.sendBroadcast(broadcastIntent);
		}
    }

    private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the status just set by the caller, telling receivers which step
		// failed.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
		if (playlistId!= null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcaster.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Requests shutdown, which leads to onDestroy cancelling anything still pending or
				// running.
				stopSelf();
			}
		}
		// The base call still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
