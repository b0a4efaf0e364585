/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in
 * an instance field and in private shared preferences, so the static query methods can read
 * progress from any component without a service instance. The current playlist is held in a static
 * field. Loading and expanding replace it just before they broadcast, and saving reads it. Cancel
 * requests are caught on the main thread in onStartCommand, which flags the loader and expander
 * the worker is using so a running job can stop early.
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

public class Audioplayer_1595095449_6647f8d10d_PlaylistManager extends IntentService
{
	/**
	 * Intents built by this class and any receivers must use these exact names, which all start
	 * with the getPrefix() string.
	 */
	private static final String ACTION_LOAD     = getPrefix() + "action.LOAD";
	private static final String ACTION_SAVE     = getPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND   = getPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL   = getPrefix() + "action.CANCEL";

	private static final String BROADCAST_BASE          = getPrefix() + "broadcast.";
	private static final String BROADCAST_ERROR         = BROADCAST_BASE + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED      = BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED    = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED  = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED       = BROADCAST_BASE + "PLAYLIST_SAVED";
	
	private static final String EXTRA_BASE          = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.";
	private static final String EXTRA_PLAYLIST_ID   = EXTRA_BASE + "PLAYLIST_ID";
	private static final String EXTRA_FILENAME      = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_STATUS        = EXTRA_BASE + "STATUS";
	private static final String EXTRA_FILES_RES_ID          = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID         = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS		= EXTRA_BASE + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	
	/**
	 * getStatus and saveStatus must agree on this file name and STATUS_KEY, or readers would
	 * always see UNKNOWN.
	 */
	private static final String PREFS_NAME          = "com.mivorio.dev622020.app1016058.Audioplayer_1595095449_6647f8d10d.PlaylistManager";
	private static final String STATUS_KEY          = "STATUS";
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Static so callers can reach it without the service; it is assigned only through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These are volatile because the worker thread writes them while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	private volatile boolean cancelled = false;
	
	public static String getPrefix()
	{
		return "com.mivorio.dev622020.app1016058.Audioplayer_1595095449_6647f8d10d.PlaylistManager.";
	}
	
	/**
	 * Reads the persisted status, not the field, so it works when no service instance exists; it
	 * returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		if(settings != null && settings.contains(STATUS_KEY))
			status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist built from this
	 * intent loads however old its file is.
	 */
	static Intent newLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595095449_6647f8d10d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public Audioplayer_1595095449_6647f8d10d_PlaylistManager()
	{
		// Name the worker thread.
		super("Audioplayer_1595095449_6647f8d10d_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Stop a load (unless saving) or an expansion that is still in progress.
		if( status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()) )
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if( expander != null && (expander.isPending() || expander.isRunning()) )
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			
			// The action checks are independent ifs, but an intent has one action, so at most one
			// branch runs.
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the default is 1000*60*60*24 = 86,400,000 ms, one day.
				final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
				
				Playlist playlist = null;
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, max_age_millisecs);
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {	// also treat a stopped loader or expander as cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null)
						broadcastPlaylistLoaded(filename, playlist);
					else		// loading can fail for several reasons, e.g. not found, stale or a read error; the status extra tells which.
						broadcastPlaylistNotLoaded(filename);
				}
			}
			
			if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist new_playlist = null;
				// A snapshot of the static field, so a replacement made elsewhere during this run
				// does not change which playlist is expanded.
				final Playlist old_playlist = currentPlaylist;
				
				if(old_playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String playlistId = old_playlist.id;
					
					final int files_arrayid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_arrayid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descs_arrayid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int tracktypes_arrayid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// For a null filename, !"".equals(null) is true, so the boolean extra alone
					// decides; savePlaylist then reports ERROR_SAVING for the null name.
					final boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						
					// This catches a cancel that arrived before any resources were read.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, old_playlist.id);
						return;
					}
					else
					{
						// Build the expanded playlist from the string array resources.
						Resources resources = getResources();
						if(resources != null) {
							expander = new Playlist.PlaylistBuilder(old_playlist.id, old_playlist.title);
							if(expander != null) {
								String[] filesarray = resources.getStringArray(files_arrayid);
								String[] titlesarray = resources.getStringArray(titles_arrayid);
								String[] descsarray = resources.getStringArray(descs_arrayid);
								String[] ttypearray = resources.getStringArray(tracktypes_arrayid);
								expander.title = old_playlist.title;
								expander.author = old_playlist.author;
								expander.description = old_playlist.description;
								expander.artworkUrl = old_playlist.artworkUrl;
								expander.ownerClassName = old_playlist.ownerClassName;
								
								new_playlist = expander.addTracks(filesarray, titlesarray, descsarray, ttypearray).build();
							}
						}
					}
					
					// Cancellation is checked first, so a build that was cancelled counts as
					// CANCELLED_EXPANDING even if build() returned a playlist.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(new_playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService gets the old playlist here, because currentPlaylist is
						// replaced only inside broadcastPlaylistExpanded below.
						AudioService.onPlaylistExpanded(old_playlist);
						
						broadcastPlaylistExpanded(new_playlist);
						
						// The save runs after the broadcast, so the status moves EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if(save_after_expanding)
							savePlaylist(new_playlist, filename);
					}
				}
			}
			
			if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds when this intent is handled; if it is null,
				// the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			
			if(ACTION_CANCEL.equals(action))
			{
				// nothing to do here, cancelling is handled in onStartCommand instead for quicker response.
			}
				
		}
	}

	private Playlist loadPlaylist(String filename, long max_age_millisecs)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The clock is read before the load, so time spent loading does not count toward
				// the file's age.
				long system_datetime = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.isFailed()) {
					// A max age of 0 or less disables the age check.
					long start_timediff = (system_datetime - loader.timestamp);
					// Example: with max 86,400,000 and a timestamp 90,000,000 ms ago, the diff
					// exceeds the max and the result is STALE. A timestamp in the future gives a
					// negative diff and is also STALE. Either way the method returns null.
					if(max_age_millisecs > 0 && (start_timediff < 0 || start_timediff > max_age_millisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// FRESH is stored only after read() returns; if read() throws, the catch
						// below sets an error status instead.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// The save uses the same loader field, so a cancel from onStartCommand also marks this
			// saver as cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}		

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			// This runs on the main thread while the worker may be busy, which is what lets a
			// cancel reach a running job. The intent is still queued by super, and onHandleIntent
			// ignores it.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;		// onHandleIntent checks this flag as well
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so a getStatus call made right after this sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus status)
	{
		// The field feeds the status extras of the broadcasts and the check in onDestroy; the
		// stored copy feeds the static queries.
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell failures apart by this name, for example ERROR_LOADING, CANCELLED_LOADING
		// or ERROR_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		localBroadcastManager.sendBroadcast(intent);	// to whom it may concern
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// set here for immediate availability.
		setCurrentPlaylist(playlist);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		// An empty id is sent when there is no playlist, so the extra is always present.
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist != null ? playlist.id : "");
		localBroadcastManager.sendBroadcast(intent);	// to whom it may concern
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);	// to whom it may concern
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// set here for immediate availability.
		setCurrentPlaylist(playlist);
		
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist != null ? playlist.id : "");
		localBroadcastManager.sendBroadcast(intent);	// to whom it may concern
	}	
	
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries why loading gave no playlist: NOT_FOUND, STALE or ERROR_LOADING, as set by
		// loadPlaylist.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);	// to whom it may concern
	}
	
}
