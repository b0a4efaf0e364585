/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist file
 * under an age limit, expanding the in-memory playlist with tracks from string-array resources and
 * optionally saving it, and saving it to a file. A load or expand stores its playlist in the
 * static currentPlaylist, which the save action and the static getters read. Each outcome is
 * reported through local broadcasts that carry the filename, the playlist id or the status name.
 * Every status change is also written to private shared preferences, so the static status checks
 * work from any context without a running service. Cancel intents are caught in onStartCommand on
 * the main thread, which sets flags and loader or builder state that the running job checks after
 * its blocking call returns.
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
 * A service that executes background tasks for playlist handling.
 */
public class Audioplayer_1595091016_90c7293793_PlaylistManager extends IntentService
{
	// ===========================================================
	// Constants
	// ===========================================================

	private final static String PREFS_NAME = "com.mivorio.dev622020.app1016058.Audioplayer_1595091016_90c7293793.PlaylistManager";
	/**
	 * Preference key under which setStatus stores the enum name of the latest status and from
	 * which getStatus reads it back.
	 */
	private final static String KEY_STATUS = "STATUS";

	/**
	 * Actions that onHandleIntent dispatches on; CANCEL is acted on in onStartCommand instead.
	 */
	private final static String ACTION_LOAD = "com.mivorio.dev622020.app1016058.Audioplayer_1595091016_90c7293793.PlaylistManager.action.LOAD";
	private final static String ACTION_EXPAND = "com.mivorio.dev622020.app1016058.Audioplayer_1595091016_90c7293793.PlaylistManager.action.EXPAND";
	private final static String ACTION_SAVE = "com.mivorio.dev622020.app1016058.Audioplayer_1595091016_90c7293793.PlaylistManager.action.SAVE";
	private final static String ACTION_CANCEL = "com.mivorio.dev622020.app1016058.Audioplayer_1595091016_90c7293793.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	private final static String ACTION_PLAYLIST_LOADED = "com.mivorio.dev622020.app1016058.Audioplayer_1595091016_90c7293793.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev622020.app1016058.Audioplayer_1595091016_90c7293793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev622020.app1016058.Audioplayer_1595091016_90c7293793.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String ACTION_PLAYLIST_SAVED = "com.mivorio.dev622020.app1016058.Audioplayer_1595091016_90c7293793.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String ACTION_PLAYLIST_ERROR = "com.mivorio.dev622020.app1016058.Audioplayer_1595091016_90c7293793.PlaylistManager.broadcast.ERROR";

	/**
	 * Extras use a shorter prefix than the actions, so getPrefix does not match them.
	 */
	private final static String EXTRA_FILENAME = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_STATUS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS";
	private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Age limit used when a load intent has no max-age extra: 86,400,000 ms is 24 hours.
	 */
	private final static long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	// ===========================================================
	// Static Fields
	// ===========================================================

	private static Playlist currentPlaylist;

	// ===========================================================
	// Fields
	// ===========================================================

	private volatile boolean cancelled;
	/**
	 * Latest status of this instance; broadcasts read it for EXTRA_STATUS, and setStatus keeps it
	 * equal to the persisted value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Hold the current job's worker so onStartCommand on the main thread and onDestroy can cancel
	 * it; volatile makes those writes visible across threads.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private LocalBroadcastManager broadcastManager;

	// ===========================================================
	// Constructors
	// ===========================================================

	public Audioplayer_1595091016_90c7293793_PlaylistManager()
	{
		super("Audioplayer_1595091016_90c7293793_PlaylistManager");
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	/**
	 * Creates an intent that loads the given playlist file regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1595091016_90c7293793_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check, because loadPlaylist compares ages only when the limit is
		// positive.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Falls back to UNKNOWN when no status was ever stored; Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null
				&& prefs.contains(KEY_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Equals PREFS_NAME plus a trailing dot, which is also the start of every ACTION_ and
	 * broadcast name.
	 */
	public static String getPrefix()
	{
		return "com.mivorio.dev622020.app1016058.Audioplayer_1595091016_90c7293793.PlaylistManager.";
	}

	/**
	 * currentPlaylist is static, so it outlives each service instance and is shared with callers
	 * in the same process; load and expand replace it, and save reads it.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * These checks read shared preferences, so they report the last status any instance wrote,
	 * even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Obtained once here and used for every broadcast; onHandleIntent runs only after
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs after stopSelf or once the intent queue is empty, and stops any loader or builder that
	 * is still pending or running.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel the loader (loading or saving) unless a playlist is being saved.
		// 'cancelled' is never set here.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isRunning() || builder.isPending()))
		{
			builder.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Called on the worker thread for each queued intent in turn, including cancel intents that
	 * onStartCommand has already acted on.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading returns, because loadPlaylist returns null for a
					// cancelled loader without changing the status.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (builder != null && builder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting, so a receiver that calls getCurrentPlaylist
							// already sees the new playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
						return;
					}

					// Not loaded.
					final Intent notLoadedIntent = new Intent();
					// status holds the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the playlist left in memory by an earlier load; without one
				// it reports ERROR_EXPANDING with no filename or id.
				final Playlist toExpand = currentPlaylist;
				String playlistId = null;
				final boolean expand;
				final String filename;
				if (toExpand != null)
				{
					playlistId = toExpand.id;

					// Each resource id defaults to 0, so the sender must supply all four string
					// arrays, which are passed together to addTracks.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Means save after expanding: false for an empty filename, otherwise the
					// SAVE_AFTER_EXPANDING flag; with a null filename the flag is still read, and
					// savePlaylist then reports ERROR_SAVING.
					expand = "".equals(filename)
							? false
							: intent
									.getBooleanExtra(
											EXTRA_SAVE_AFTER_EXPANDING,
											false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						return;
					}
					else if (toExpand != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Keeps the old playlist's id and title, and is stored in the field so
							// that a cancel can reach it while tracks are added.
							builder = new Playlist.PlaylistBuilder(toExpand.id, toExpand.title);
							if (builder != null)
							{
								final String[] expansion =
										res.getStringArray(filesResId);
								final String[] titles =
										res.getStringArray(titlesResId);
								final String[] descriptions =
										res.getStringArray(descriptionsResId);
								final String[] trackTypes =
										res.getStringArray(trackTypesResId);
								builder.ownerClassName = toExpand.ownerClassName;
								playlist =
										builder.addTracks(expansion, titles,
												descriptions, trackTypes)
												.build();
							}
						}
					}
				}
				else  // No playlist was in memory.
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Checked after build() returns, because a cancel during building leaves the
				// builder cancelled.
				if (builder != null && builder.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService
							.onPlaylistExpanded(toExpand);
					if (playlist != null)
					{
						// First report success of expanding, and then of saving.
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}

					if (expand)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever load or expand last left in currentPlaylist; a null playlist or
				// filename ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, intent
						.getStringExtra(EXTRA_FILENAME));
				return;
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Ignore, handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before super queues it, so a cancel takes
	 * effect while a job is still blocked on the worker thread; the cancel intent still reaches
	 * onHandleIntent later.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Nothing in this class resets cancelled, so it holds until the instance is
				// destroyed.
				cancelled = true;
				if (loader != null)
				{
					// Cancel the loader (loading or saving).
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null)
				{
					builder.cancel();
				}

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// ===========================================================
	// Methods
	// ===========================================================

	/**
	 * Load a playlist on a background thread.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Stored in a field so onStartCommand and onDestroy can cancel it. A cancelled loader
		// returns null without changing the status, and a failed one sets ERROR_LOADING.
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
		{
			return null;
		}
		Playlist playlist = null;
		try
		{
			// Time is taken before loading. Example: a time of 100,000,000 and a timestamp of
			// 20,000,000 give an age of 80,000,000, which is within the one-day default; a
			// timestamp later than time gives a negative age, which counts as STALE.
			final long time = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.isFailed())
			{
				if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			final long age = time - loader.timestamp;
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = loader.read(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			// Caught before IOException because it is a subclass; a missing file becomes NOT_FOUND
			// rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Save a playlist on a background thread.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, a null or empty filename, or an IOException while saving all fall
		// through to ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces loader with a saving loader that a cancel can mark; onDestroy leaves it
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Changes the in-memory status and the persisted one together, so broadcasts and the static
	 * checks agree.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		saveStatus(KEY_STATUS, value);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = null;
		if (prefs != null)
		{
			editor = prefs.edit();
		}
		if (editor != null)
		{
			editor.putString(key, value.name());
			// commit writes before returning, which blocks only the worker thread.
			editor.commit();
		}
	}

	/**
	 * Notify MainActivity that a playlist has been saved.
	 */
	private void broadcastSaved(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Nofify MainActivity that an error has occured.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which stage failed or was cancelled; the filename and
		// playlist id are added only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

}
