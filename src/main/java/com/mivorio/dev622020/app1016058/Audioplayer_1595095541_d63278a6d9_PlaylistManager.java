/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome as a local broadcast. Load reads a playlist file into the process-wide
 * loadedPlaylist, expand rebuilds that playlist with tracks from string-array resources, and save
 * writes it back to a file. Each step records its progress in a PlaylistStatus that is kept both
 * in a field and in private shared preferences, so the static is... helpers can query it from
 * other components without a service instance. A cancel request is handled on arrival rather than
 * in queue order, and it flags the current loader and expander so their results are dropped.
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

public class Audioplayer_1595095541_d63278a6d9_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD = "com.mivorio.dev622020.app1016058.Audioplayer_1595095541_d63278a6d9.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev622020.app1016058.Audioplayer_1595095541_d63278a6d9.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev622020.app1016058.Audioplayer_1595095541_d63278a6d9.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev622020.app1016058.Audioplayer_1595095541_d63278a6d9.PlaylistManager.action.CANCEL";

	/**
	 * Outcome broadcast actions all begin with the prefix returned by getBroadcastPrefix followed
	 * by "broadcast.", so receivers can match on that prefix.
	 */
	private static final String PLAYLIST_LOADED = "com.mivorio.dev622020.app1016058.Audioplayer_1595095541_d63278a6d9.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev622020.app1016058.Audioplayer_1595095541_d63278a6d9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.mivorio.dev622020.app1016058.Audioplayer_1595095541_d63278a6d9.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.mivorio.dev622020.app1016058.Audioplayer_1595095541_d63278a6d9.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR = "com.mivorio.dev622020.app1016058.Audioplayer_1595095541_d63278a6d9.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a shorter prefix than the actions, without the Audioplayer segment, so they
	 * cannot be built from getBroadcastPrefix.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static so the last loaded or expanded playlist outlives this service, which can be destroyed
	 * between requests, and so other classes can read it through getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile fields are written on the worker thread in onHandleIntent and read or changed on
	 * the main thread in onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1595095541_d63278a6d9_PlaylistManager()
	{
		super("Audioplayer_1595095541_d63278a6d9_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595095541_d63278a6d9_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		// Set max age to 0 so that we always try to load the file even if it is old.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on every path except a successful read, and leaves the status untouched when
	 * the loader was cancelled, so onHandleIntent can record CANCELLED_LOADING instead.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		PlaylistStatus status;
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader == null) return playlist;

		try
		{
			// The time is taken before loading, so a slow load does not count toward the file's
			// age.
			long now = System.currentTimeMillis();

			loader.load(this, filename);

			if (!loader.isCancelled() && !loader.isFailed())
			{
				// Example: with a max age of 500 and a file timestamp 1,000 ms before now, the age
				// is 1,000, which exceeds 500, so the status becomes STALE and null is returned.
				long ageMillisecs = now - loader.timestamp;

				// If we've set a max age then check to make sure the file is new enough.
				if (maxAgeMilliSecs > 0)
				{
					// Make sure clock hasn't changed such that file appears to be from the future or
					// that it's too old.
					if ((ageMillisecs < 0) || (ageMillisecs > maxAgeMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}
				

				playlist = loader.read(this);

				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			}
			else if (!loader.isCancelled())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

			return playlist;
		}
		catch (FileNotFoundException e)
		{
			status = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
		}

		setStatus(status);

		return playlist;
	}

	/**
	 * Reads the status that setStatus persisted, so the result reflects the latest commit from any
	 * instance, and it is UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev622020.app1016058.Audioplayer_1595095541_d63278a6d9.PlaylistManager",
				MODE_PRIVATE);

		if (preferences != null)
		{
			if (preferences.contains("STATUS"))
			{
				String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());

				status = PlaylistStatus.valueOf(name);
			}
		}

		return status;
	}

	public static String getBroadcastPrefix()
	{
		return "com.mivorio.dev622020.app1016058.Audioplayer_1595095541_d63278a6d9.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			// The status is set before broadcastError because the broadcast copies the current
			// status field into its extras.
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);

			return;
		}

		// onDestroy checks for SAVING and then leaves the loader running, so a save in progress is
		// not cut short.
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) return;

		try
		{
			loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			broadcastPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev622020.app1016058.Audioplayer_1595095541_d63278a6d9.PlaylistManager",
				MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after setStatus
				// returns sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status the last setStatus call stored, so callers must set the error
		// status first.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context);

		return currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context);

		return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context);
		
		return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Don't indicate to the loader that it should stop if it's saving the playlist.
		if (status != PlaylistStatus.SAVING)
		{
			// Tell the loaders we've finished.
			if (loader != null)
			{
				// A loader is cancelled only if it is still running or pending; a finished loader
				// keeps its state.
				if (loader.isRunning() || (loader.isPending()))
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole time the request is handled.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Default max age is 24 hours in milliseconds.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);

					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

				// Cancellation of any kind overrides the result, so a playlist read just before a
				// cancel is not stored or announced.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && (expander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					loadedPlaylist = playlist;

					Intent result = new Intent();
					result.setAction(PLAYLIST_LOADED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra(EXTRA_FILENAME, filename);
					result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(result);
				}
				else
				{
					Intent result = new Intent();
					result.setAction(PLAYLIST_NOT_LOADED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded, for example STALE, NOT_FOUND
					// or ERROR_LOADING as set by loadPlaylist.
					result.putExtra(EXTRA_STATUS, status.name());
					result.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(result);
				}
			}

			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = loadedPlaylist;

				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);

					return;
				}

				// The id is copied before building so cancel and error broadcasts can still name
				// the playlist being expanded.
				final String currentPlaylistId = playlist.id;

				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// An empty filename disables the save; a missing filename still reads the flag,
				// and savePlaylist then rejects the null name with ERROR_SAVING.
				boolean savePlaylist = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, playlist.id);

					return;
				}
				else if (playlist != null)
				{
					Resources resources = getResources();

					if (resources != null)
					{
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

						if (expander != null)
						{
							String files[] = resources.getStringArray(filesResId);
							String titles[] = resources.getStringArray(titlesResId);
							String descriptions[] = resources.getStringArray(descriptionsResId);
							String types[] = resources.getStringArray(typesResId);

							// The builder gets only the id and title in its constructor, so the
							// other metadata is copied over here to carry it into the expanded
							// playlist.
							expander.description = playlist.description;
							expander.artworkUrl = playlist.artworkUrl;
							expander.author = playlist.author;
							expander.ownerClassName = playlist.ownerClassName;

							expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
						}
					}
				}

				// Checked after build because a cancel from onStartCommand can arrive while the
				// tracks are being added, and the partly built result must then be discarded.
				if ((expander != null) && (expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, currentPlaylistId);

					return;
				}

				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(playlist);

					Intent result = new Intent();
					result.setAction(PLAYLIST_EXPANDED);
					result.addCategory(Intent.CATEGORY_DEFAULT);

					// The expanded playlist replaces the loaded one before the broadcast, so
					// receivers that call getLoadedPlaylist get the new tracks.
					loadedPlaylist = expandedPlaylist;

					if (expandedPlaylist != null)
					{
						result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(result);
					}

					// Saving happens after the EXPANDED broadcast, so listeners hear about the
					// expansion before PLAYLIST_SAVED or a save error.
					if (savePlaylist)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, currentPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again after its checks; setting it here first marks the
				// request as busy for isSavingOrExpanding even when the checks then fail.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	
	/**
	 * Runs on the main thread as each intent arrives, before the intent joins the worker queue, so
	 * a cancel takes effect while an earlier request is still running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				// stopSelf without a start id stops the service even if other intents are still
				// queued, which makes onDestroy cancel any remaining work.
				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, where onHandleIntent treats it as a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
