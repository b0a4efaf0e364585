/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and persists the latest status in shared preferences
 * so other components can query it. A load reads a saved playlist through a loader, checks its age
 * and stores the result in a static shared playlist. An expand rebuilds that shared playlist with
 * tracks from string-array resources and can chain into a save. A save writes the shared playlist
 * to a file. Cancel requests act at once in onStartCommand by flagging the running loader or
 * builder, and expand and save need the shared playlist to have been set first.
 */
package com.mivorio.dev622020.app1016058;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1595095420_c3d9ae37f3_PlaylistManager extends IntentService {
	/**
	 * Action names that onHandleIntent dispatches on; ACTION_CANCEL is acted on in onStartCommand
	 * instead.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev622020.app1016058.Audioplayer_1595095420_c3d9ae37f3.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev622020.app1016058.Audioplayer_1595095420_c3d9ae37f3.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev622020.app1016058.Audioplayer_1595095420_c3d9ae37f3.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev622020.app1016058.Audioplayer_1595095420_c3d9ae37f3.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys used both on incoming request intents and on the outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS";

	/**
	 * Local broadcast actions; every failure path outside a load that reads nothing uses
	 * BROADCAST_ERROR with the status name attached.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev622020.app1016058.Audioplayer_1595095420_c3d9ae37f3.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev622020.app1016058.Audioplayer_1595095420_c3d9ae37f3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev622020.app1016058.Audioplayer_1595095420_c3d9ae37f3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev622020.app1016058.Audioplayer_1595095420_c3d9ae37f3.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev622020.app1016058.Audioplayer_1595095420_c3d9ae37f3.PlaylistManager.broadcast.ERROR";

	/**
	 * Name of the preferences file holding the "STATUS" key, and the base of getPrefix.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev622020.app1016058.Audioplayer_1595095420_c3d9ae37f3.PlaylistManager";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read these fields
	 * to cancel work that the worker thread is doing with them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Mirrors the value last written to preferences by setStatus; broadcastError reads it to
	 * report which failure happened.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request on the main thread; the worker checks it after a load returns and
	 * before an expand builds.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so the playlist outlives each service instance, since an IntentService stops once its
	 * queue is empty; expand and save read it, and load and expand replace it.
	 */
	private static Playlist sharedPlaylist;

	public Audioplayer_1595095420_c3d9ae37f3_PlaylistManager() {
		super("Audioplayer_1595095420_c3d9ae37f3_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so a saved file is accepted whatever
	 * its timestamp.
	 */
	static Intent loadIntent(Context context,
			String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1595095420_c3d9ae37f3_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not flagged while status is SAVING, so a save under way is left to finish;
		// an expander is cancelled in any pending or running state.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent,
			int flags,
			int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here because onStartCommand runs on the main thread right away, while
			// onHandleIntent would only see this intent after the current request ended.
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

		// The cancel intent is still queued through super, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		String filename;
		long maxAgeMilliseconds;

		if (intent == null) {
			return;
		}

		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent; loadIntent always
			// supplies 0.
			maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);

			// A null or empty name ends the request with ERROR_LOADING and an error broadcast.
			if (filename == null || "" .equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			playlist = loadPlaylist(filename, maxAgeMilliseconds);
			// Any cancel, from the flag, the loader or the builder, reports CANCELLED_LOADING even
			// if a playlist was read, and the shared playlist is then not replaced.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					// if loading was successful broadcast a local intent that a playlist has loaded

					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// Stored before sending so a receiver that calls getSharedPlaylist sees the
					// new playlist.
					sharedPlaylist = playlist;

					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					// broadcast to registered BroadcastReceivers, if any
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				// if anything goes wrong broadcast a BROADCAST_PLAYLIST_NOT_LOADED intent so that the receiver can react to the error

				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				// The status name lets receivers tell NOT_FOUND, STALE and a failed read
				// (ERROR_LOADING) apart.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);

				// broadcast to registered BroadcastReceivers, if any
				broadcastManager.sendBroadcast(broadcast);
			}
		} else
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Local copy so a concurrent setSharedPlaylist cannot change the playlist partway
				// through this request.
				Playlist sharedPlaylist1 = sharedPlaylist;
				if (sharedPlaylist1 == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = sharedPlaylist1.id;

				String[] files;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;
				boolean saveAfterExpanding;

				// Each id is passed to getStringArray below, so each must name a string-array
				// resource.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, and savePlaylist then reports ERROR_SAVING; an
				// empty name skips the save.
				saveAfterExpanding = !"" .equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sharedPlaylist1.id);
					return;
				}

				playlist = null;

				if (sharedPlaylist1 != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder starts from the current playlist's id and title, and the
						// next lines copy the rest of its metadata so the expanded playlist keeps
						// them.
						expander = new Playlist.PlaylistBuilder(sharedPlaylist1.id, sharedPlaylist1.title);
						if (expander != null) {
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);

							expander.description = sharedPlaylist1.description;
							expander.author = sharedPlaylist1.author;
							expander.artworkUrl = sharedPlaylist1.artworkUrl;
							expander.ownerClassName = sharedPlaylist1.ownerClassName;

							playlist = expander.addTracks(files, titles, descriptions,
									trackTypes).build();
						}
					}
				}

				// The builder can be cancelled from the main thread while it was building.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the playlist as it was before expansion, since
					// the shared playlist is replaced only below.
					AudioService.onPlaylistExpanded(sharedPlaylist1);

					if (playlist != null) {
						// if expanding was successful broadcast a local intent that a playlist has expanded

						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						sharedPlaylist = playlist;

						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						// broadcast to registered BroadcastReceivers, if any
						broadcastManager.sendBroadcast(broadcast);
					}

					// The save then moves the persisted status on to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					// if anything goes wrong broadcast a BROADCAST_ERROR intent so that the receiver can react to the error

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else
				if (ACTION_SAVE.equals(action)) {
					setStatus(PlaylistStatus.SAVING);

					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saves whatever the shared playlist holds; null gives ERROR_SAVING.
					savePlaylist(sharedPlaylist, filename);
				} else
					if (ACTION_CANCEL.equals(action)) {
						// cancel is handled in onStartCommand()
					}
	}

	/**
	 * Returns null unless the file was read and is fresh; the reason is left in status.
	 */
	private Playlist loadPlaylist(String filename,
			long maxAgeMilliseconds) {
		Playlist p;

		p = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the time spent loading is not counted in the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Cancelled or failed reads return null. A failed one sets ERROR_LOADING; a
				// cancelled one leaves the status to the caller.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long age = now - loader.timestamp;
					// With a one-day limit of 86,400,000 ms, a timestamp 2 hours old gives age
					// 7,200,000 and FRESH, and one 30 hours old gives STALE with null; a timestamp
					// in the future gives a negative age and STALE unless the limit is 0 or less.
					if (maxAgeMilliseconds <= 0L || (age >= 0L && age <= maxAgeMilliseconds)) {
						p = loader.read(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService is notified before the playlist is returned to
						// onHandleIntent.
						AudioService.onPlaylistLoaded(p);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, its superclass, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	private void savePlaylist(Playlist p,
			String filename) {
		// Every rejected input reports ERROR_SAVING with the filename, which may be null.
		if (p == null || filename == null || "" .equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces the loader field with one wrapping p; this is the loader that onDestroy leaves
		// alone while status is SAVING.
		loader = new Playlist.PlaylistLoader(p);
		if (loader != null) {
			try {
				loader.save(this, filename);

				// Only reached when save did not throw; the return skips nothing further and marks
				// the success path.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_FILENAME, filename);

		// broadcast to registered BroadcastReceivers, if any
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The status name is always attached, while filename and playlist id are added only when
	 * non-null, so receivers must allow for either to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// broadcast to registered BroadcastReceivers, if any
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Keeps the field and the stored preference in step; every status change in this service goes
	 * through here.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * Gives other code the preferences name plus a dot, for building keys under this service's
	 * namespace.
	 */
	public static String getPrefix() {
		return PREFERENCES_NAME + ".";
	}

	private void saveStatus(String name, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(name, value.name());
				// commit writes synchronously on the worker thread, so a readStatus call made
				// after it returns sees the new value.
				ed.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = cw.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Lets other components replace the playlist that later expand and save requests use.
	 */
	static void setSharedPlaylist(Playlist p) {
		sharedPlaylist = p;
	}

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// Counts EXPANDING as loading as well.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// Also true during EXPANDING, since an expand may be followed by a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
