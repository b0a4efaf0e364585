/*
 * Loads, expands and saves a single shared playlist on an IntentService worker thread, and reports
 * each outcome through local broadcasts. Each status change is also written as an enum name to
 * private shared preferences, so other components can poll it through readStatus and the is*
 * helpers. A load reads a file with Playlist.PlaylistLoader, checks its age and stores the result
 * in the static currentPlaylist. An expand rebuilds that playlist with tracks from four
 * string-array resources and can save it; a save writes currentPlaylist. Cancel requests are
 * handled on the main thread in onStartCommand, and the worker checks the resulting flags after
 * its long steps.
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

public class Audioplayer_1595094864_e7e27fdc3c_PlaylistManager extends IntentService
{
    //intent actions
	private static final String ACTION_PREFIX = "com.mivorio.dev622020.app1016058.Audioplayer_1595094864_e7e27fdc3c.PlaylistManager.";
	/**
	 * Every action and broadcast name starts with ACTION_PREFIX, which getActionPrefix exposes so
	 * receivers can build matching filters.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	//intent extras    
	private static final String EXTRA_FILENAME = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME";
	/**
	 * The four resource-id extras default to 0 in onHandleIntent when absent.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS";
	/**
	 * The status is stored in this file under KEY_STATUS as PlaylistStatus.name(), and readStatus
	 * parses it back with valueOf.
	 */
	protected static final String PREFS_FILE = "com.mivorio.dev622020.app1016058.Audioplayer_1595094864_e7e27fdc3c.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";
	
	//broadcast actions
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Static, so the playlist outlives each short-lived service instance; load and expand replace
	 * it only on success, and getCurrentPlaylist hands it to other components.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Once set, this flag stays true for the life of this service instance.
	 */
	private volatile boolean cancelled;
	
	public Audioplayer_1595094864_e7e27fdc3c_PlaylistManager()
	{
		super("Audioplayer_1595094864_e7e27fdc3c_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when the key is absent; a stored string that is not an enum name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if(prefs != null)
			if(prefs.contains(KEY_STATUS))
				result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	/**
	 * EXPANDING counts as loading, and isSaving counts it as saving too, so an EXPANDING status
	 * makes all three helpers return true.
	 */
	static boolean isLoading(ContextWrapper wrapper)
	{
		boolean result = false;
		
		PlaylistStatus status = readStatus(wrapper);
		if(status == PlaylistStatus.LOADING ||
		   status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		
		return result;
	}
	
	static boolean isExpanding(ContextWrapper wrapper)
	{
		boolean result = false;
		
		PlaylistStatus status = readStatus(wrapper);
		if(status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		
		return result;
	}
	
	static boolean isSaving(ContextWrapper wrapper)
	{
		boolean result = false;
		
		PlaylistStatus status = readStatus(wrapper);
		if(status == PlaylistStatus.SAVING ||
		   status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		
		return result;
	}

    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Audioplayer_1595094864_e7e27fdc3c_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running save is never cancelled here; only a load or an expand is stopped. The loader is
	 * stopped by setting its state field, the expander through cancel().
	 */
	@Override
	public void onDestroy()
	{
		if(status != PlaylistStatus.SAVING && 
		   loader != null &&
		   (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if(expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Cancel is handled here because onStartCommand runs at once on the main thread, while
	 * onHandleIntent would wait behind the job being cancelled. The cancel intent is still passed
	 * to super and queued, and onHandleIntent then matches no action for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if(expander != null)
					expander.cancel();
				
				stopSelf();
			}
			
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Intents are handled one at a time on a single worker thread, so load, expand and save never
	 * overlap within one instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
                setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(filename == null || "".equals(filename))
	    		{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
	    		}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					
		    		// Cancellation is checked after loadPlaylist returns. The expander test can
		    		// see an expander left by an earlier expand in the same instance.
		    		if(cancelled || 
		    		   (loader != null && loader.isCancelled()) ||
		    		   (expander != null && expander.isCancelled()))
		    		{
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
		    		}
		    		else if(playlist == null)
		    		{
						Intent response = new Intent();
						response.setAction(ACTION_PLAYLIST_NOT_LOADED);
						response.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist, or
						// ERROR_LOADING when the header read failed without throwing.
						if(status == PlaylistStatus.LOADING)
							setStatus(PlaylistStatus.ERROR_LOADING);
						response.putExtra(EXTRA_STATUS, status.name());
						response.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(response);
		    		}
		    		else if(playlist != null)
		    		{
						Intent response = new Intent();
						response.setAction(ACTION_PLAYLIST_LOADED);
						response.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only here, after a successful load, before
						// receivers are told.
						currentPlaylist = playlist;
						response.putExtra(EXTRA_FILENAME, filename);
						response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					    broadcastManager.sendBroadcast(response);
		    		}
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
                setStatus(PlaylistStatus.EXPANDING);
				// This copies the static reference so the build uses one playlist even if
				// currentPlaylist is replaced meanwhile.
				Playlist original = currentPlaylist;
				if(original != null)
				{
					String previousId = original.id;
					
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the "" test. With the flag set, savePlaylist then
					// rejects it and broadcasts ERROR_SAVING after the expand succeeds.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
		    		Playlist playlist = null;
		    		// A cancel received before the build starts returns early with the original
		    		// id, leaving currentPlaylist unchanged.
		    		if(cancelled)
		    		{
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, original.id);
		    			return;
		    		}
					else if(original != null)
					{
						Resources r = getResources();
						if(r != null)
						{
				    		// The builder is seeded with the original id and title, and below with
				    		// its metadata, so the expanded playlist keeps the same identity.
				    		expander = new Playlist.PlaylistBuilder(original.id, original.title);
				    		if(expander != null)
				    		{
					    		// An absent extra gives resource id 0 for that array.
					    		String[] filesArray = r.getStringArray(filesResId);
					    		String[] titlesArray = r.getStringArray(titlesResId);
					    		String[] descriptionsArray = r.getStringArray(descriptionsResId);
					    		String[] trackTypesArray = r.getStringArray(trackTypesResId);
					    		
					    		expander.description = original.description;
					    		expander.artworkUrl = original.artworkUrl;
					    		expander.author = original.author;
					    		expander.genre = original.genre;
					    		expander.ownerClassName = original.ownerClassName;
					    		playlist = expander
					    			.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
					    			.build();
				    		}
						}
					}
					
		    		if(expander != null && expander.isCancelled())
		    		{
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, previousId);
		    		}
		    		else if(playlist != null)
		    		{
		    			setStatus(PlaylistStatus.EXPANDED);
		    			// AudioService is given the original playlist, before currentPlaylist is
		    			// switched to the expanded one.
		    			AudioService.onPlaylistExpanded(original);
						if(playlist != null)
						{
							Intent response = new Intent();
							response.setAction(ACTION_PLAYLIST_EXPANDED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						    broadcastManager.sendBroadcast(response);
						}
		    			// The save runs after the expanded broadcast, so the status moves from
		    			// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
		    			if(saveAfterExpanding)
		    			{
		    				savePlaylist(playlist, filename);
		    			}
		    		}
		    		else
		    		{
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			broadcastError(null, previousId);
		    		}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// This saves whatever currentPlaylist holds when the intent reaches the worker,
				// which may be the result of an earlier load or expand.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}


	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1595094864_e7e27fdc3c_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a file of any age.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return result;
	}
	
	/**
	 * Returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING. If the loader is
	 * cancelled or fails without throwing, the status is left at LOADING, and the caller maps that
	 * to a cancel or an error.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
	    	try
	    	{
	    		// The current time is taken before the load, so the time spent reading is not
	    		// counted in the age.
	    		long nowMilliSecs = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.isFailed())
				{
					long ageMilliSecs = nowMilliSecs - loader.timestamp;
					// For example, a timestamp of 900000, a current time of 1000000 and a max of
					// 86400000 give an age of 100000, which is FRESH. A negative age from a future
					// timestamp counts as STALE unless the max is 0 or less.
					if(maxAgeMillisecs <= 0 ||
					   (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMillisecs))
					{
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
	    	catch (FileNotFoundException e)
	    	{
	    		setStatus(PlaylistStatus.NOT_FOUND);
			}
	    	catch (IOException e)
	    	{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
            setStatus(PlaylistStatus.SAVING);
			
		    // Replacing the loader field means onDestroy sees this save loader; the SAVING status
		    // stops onDestroy from cancelling it.
		    loader = new Playlist.PlaylistLoader(playlist);
		    if(loader != null)
		    {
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
			}
	}

	/**
	 * The status extra comes from the field, so callers call setStatus before this method.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent response = new Intent();
		response.setAction(ACTION_ERROR);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			response.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    broadcastManager.sendBroadcast(response);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent response = new Intent();
		response.setAction(ACTION_PLAYLIST_SAVED);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(response);
	}

	/**
	 * Updates the volatile field for this instance and the preferences for readers elsewhere;
	 * commit() writes before returning, so a later readStatus sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String name, PlaylistStatus newValue)
    {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if(prefs != null)
		{
    		SharedPreferences.Editor editor = prefs.edit();
    		if(editor != null)
    		{
    			editor.putString(name, newValue.name());
    			// commit() blocks the worker thread until the write completes, which is allowed
    			// here because this never runs on the main thread.
    			editor.commit();
    		}
		}
    }

}
