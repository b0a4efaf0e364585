/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a named playlist file, EXPAND
 * builds a larger playlist from the current one plus four string-array resources named in the
 * intent, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus both
 * in the volatile field and in private SharedPreferences through setStatus, so static helpers such
 * as isLoadingOrExpanding can read progress from other components. Results go out as local
 * broadcasts carrying the file name or playlist id. A loaded or expanded playlist becomes the
 * static currentPlaylist that a later EXPAND or SAVE works on.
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

public class Audioplayer_1595084511_4aee5ff867_PlaylistManager extends IntentService 
{
	
	/**
	 * Last status set by setStatus. It is volatile because onStartCommand and onDestroy run on the
	 * main thread while onHandleIntent runs on the worker. broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast read it, so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by every instance through the static accessors. LOAD and EXPAND replace it on
	 * success, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a CANCEL intent in onStartCommand and checked by the worker after loading or
	 * building.
	 */
	private volatile boolean cancelled;

	/**
	 * Hold the builder and loader of the current job, so that CANCEL and onDestroy on the main
	 * thread can mark them cancelled while the worker is using them.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;

	public Audioplayer_1595084511_4aee5ff867_PlaylistManager() 
	{
		super("Audioplayer_1595084511_4aee5ff867_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent for this service. The max age of 0 turns off the freshness check in
	 * loadPlaylist, so a playlist file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String playlistFile) 
	{
		Intent createLoadIntent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595084511_4aee5ff867.PlaylistManager.action.LOAD", null, context, Audioplayer_1595084511_4aee5ff867_PlaylistManager.class);
		createLoadIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", playlistFile);
		createLoadIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return createLoadIntent;
	}
	
	/**
	 * Loads the file str and returns the playlist. It returns null if the load was cancelled, or
	 * the file is missing, unreadable or too old. Each null case except cancellation records its
	 * own status, which onHandleIntent then reports.
	 */
	private Playlist loadPlaylist(String str, long maxAgeMillis) 
	{
		loader = new Playlist.PlaylistLoader();
		Playlist.PlaylistLoader playlistloader = loader;
		if(playlistloader == null)
		{
			return null;
		}
		Playlist playlist;
		
		long timeDifference;
		Playlist result = null;
		try {
			// Taken before the load, so the age compares the loader's timestamp with the moment
			// loading began.
			long l1 = System.currentTimeMillis();
			loader.load(this, str);
			if(loader.isCancelled())
			{
				result = null;
			} else 
			{
				if(loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					result = null;
				}
				else 
				{
					timeDifference = l1 - loader.timestamp;
					// With maxAgeMillis 1000 and a timestamp 400 ms before l1, the difference of
					// 400 passes and the playlist is read. At 1500, or if the timestamp lies after
					// l1 so the difference is negative, the status becomes STALE. A max age of
					// zero or less skips the check.
					if(maxAgeMillis <= 0L || timeDifference >= 0L && timeDifference <= maxAgeMillis)
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
						result = playlist;
					} else
					{
						setStatus(PlaylistStatus.STALE);
						result = null;
					}
				}
				
			}
		} catch(FileNotFoundException filenotfoundexception) 
		{
			// FileNotFoundException is caught ahead of IOException, its supertype, so a missing
			// file records NOT_FOUND instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
			result = null;
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			result = null;
		} 
		
		return result;
	}

	/**
	 * Reads the status last committed by saveStatus and gives UNKNOWN when none is stored. valueOf
	 * throws IllegalArgumentException if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.mivorio.dev622020.app1016058.Audioplayer_1595084511_4aee5ff867.PlaylistManager", MODE_PRIVATE);
		if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
		{
			String s = sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			playliststatus = PlaylistStatus.valueOf(s);
		}
		
		return playliststatus;
	}

	public static String getPrefix()
	{
		return "com.mivorio.dev622020.app1016058.Audioplayer_1595084511_4aee5ff867.PlaylistManager.";
	}

	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Writes playlist to file str and reports SAVED with a PLAYLIST_SAVED broadcast. It reports
	 * ERROR_SAVING with an error broadcast when the playlist is null, the name is null or empty,
	 * or the write throws.
	 */
	private void savePlaylist(Playlist playlist, String str)
	{
		if(playlist == null || str == null || "".equals(str))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(str, null);
		} else 
		{
			setStatus(PlaylistStatus.SAVING);
			
			// The new loader wrapping the playlist is kept in the field, where onDestroy sees it
			// but leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
				return;
			try {
				loader.save(this, str);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(str);
			} catch(IOException ioexception) 
			{
				ioexception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(str, null);
			}
		}
	}

	/**
	 * Keeps the in-memory and persisted status in step, and the commit finishes on the calling
	 * thread before this returns.
	 */
	private void setStatus(PlaylistStatus playliststatus)
	{
		status = playliststatus;
		saveStatus("STATUS", playliststatus);
	}
	
	private void broadcastPlaylistSaved(String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev622020.app1016058.Audioplayer_1595084511_4aee5ff867.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String s, PlaylistStatus playliststatus)
	{
		SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev622020.app1016058.Audioplayer_1595084511_4aee5ff867.PlaylistManager", MODE_PRIVATE);
		if(sharedpreferences != null)
		{
			SharedPreferences.Editor editor = sharedpreferences.edit();
			if(editor != null)
			{
				editor.putString(s, playliststatus.name());
				// commit() writes synchronously, so a status set just before a broadcast is
				// already readable by receivers that call readStatus.
				editor.commit();
			}
		}
		
	}

	/**
	 * Sends the ERROR broadcast with the current status name. A null filename or playlistId is
	 * left out of the intent rather than sent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev622020.app1016058.Audioplayer_1595084511_4aee5ff867.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
		{
			intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null)
		{
			intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
		
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextwrapper)
	{
		boolean flag = false;
		if(readStatus(contextwrapper) == PlaylistStatus.EXPANDING)
		{
			flag = true;
		} else 
		{
			flag = false;
		}
		return flag;
	}

	/**
	 * Like isExpanding, these queries read the persisted status, so they reflect the service's
	 * last step even from a component holding no reference to it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
	{
		boolean flag = false;
		PlaylistStatus playliststatus = readStatus(contextwrapper);
		if(playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING)
		{
			flag = true;
		}
		else 
		{
			flag = false;
		}
		return flag;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
	{
		boolean flag = false;
		PlaylistStatus playliststatus = readStatus(contextwrapper);
		if(playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING)
		{
			flag = true;
		} else 
		{
			flag = false;
		}
			return flag;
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
		// While the status is SAVING the loader is left untouched. Otherwise a running or pending
		// loader is marked CANCELLED, and a running or pending builder is cancelled, before the
		// service is torn down.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			String s = intent.getAction();
			
			if("com.mivorio.dev622020.app1016058.Audioplayer_1595084511_4aee5ff867.PlaylistManager.action.LOAD".equals(s))
			{
				// LOAD: a missing or empty file name fails at once with ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String s1 = intent.getStringExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME");
				// Intents from createLoadIntent always carry 0, so this default applies only to
				// LOAD intents built without the extra.
				long l = intent.getLongExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
				if(s1 == null || "".equals(s1)) 
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(s1, null);
					return;
				}
				Playlist playlist = loadPlaylist(s1, l);
				// Cancellation is checked even when a playlist came back, so a CANCEL arriving
				// during the load reports CANCELLED_LOADING instead of PLAYLIST_LOADED.
				if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) 
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(s1, null);
					return;
				}
				
				if(playlist != null)
				{
					if(playlist != null)
					{
						Intent intent1 = new Intent();
						intent1.setAction("com.mivorio.dev622020.app1016058.Audioplayer_1595084511_4aee5ff867.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						intent1.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", s1);
						intent1.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(intent1);
						return;
					}
				} else 
				{
					Intent intent2 = new Intent();
					intent2.setAction("com.mivorio.dev622020.app1016058.Audioplayer_1595084511_4aee5ff867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is the one loadPlaylist recorded, such as NOT_FOUND, STALE
					// or ERROR_LOADING, so receivers can tell why nothing loaded.
					intent2.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS", status.name());
					intent2.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", s1);
					broadcastManager.sendBroadcast(intent2);
					return;
				}
				
				return;
			}
			
			if("com.mivorio.dev622020.app1016058.Audioplayer_1595084511_4aee5ff867.PlaylistManager.action.EXPAND".equals(s))
			{
				// EXPAND needs a current playlist from an earlier LOAD, EXPAND or
				// setCurrentPlaylist. Without one it fails with ERROR_EXPANDING and an error
				// broadcast carrying no ids.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist1 = currentPlaylist;
				if(playlist1 != null)
				{
					String s2;
					int i;
					int j;
					int k;
					int l1;
					Playlist playlist2;
					if(playlist1 != null)
						s2 = playlist1.id;
					else
						s2 = null;
					// These ids name the string-array resources read below. getStringArray throws
					// Resources.NotFoundException for an id that matches no array, so the intent
					// must supply all four.
					i = intent.getIntExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID", 0);
					j = intent.getIntExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID", 0);
					k = intent.getIntExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					l1 = intent.getIntExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String s3 = intent.getStringExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME");
					boolean flag = false;
					// The save flag is read only when the file name isn't the empty string. A
					// missing name still reads it, and savePlaylist then reports ERROR_SAVING.
					if(!"".equals(s3))
					{
						flag = intent.getBooleanExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist1.id);
						playlist2 = null;
						return;
					}
					else
					{
						Resources resources;
						if(playlist1 != null)
							resources = getResources();
						else
							resources = null;
						if(resources != null) 
						{
							// The builder starts from the current playlist's id and title and
							// copies its description, artwork, author and owner class before
							// addTracks appends the four arrays.
							expander = new Playlist.PlaylistBuilder(playlist1.id, playlist1.title);
							if(expander != null)
							{
								String as[] = resources.getStringArray(i);
								String as1[] = resources.getStringArray(j);
								String as2[] = resources.getStringArray(k);
								String as3[] = resources.getStringArray(l1);
								Playlist.PlaylistBuilder builder = expander;
								builder.description = playlist1.description;
								builder.artworkUrl = playlist1.artworkUrl;
								builder.author = playlist1.author;
								builder.ownerClassName = playlist1.ownerClassName;
								playlist2 = builder.addTracks(as, as1, as2, as3).build();
							} else
							{
								playlist2 = null;
							}
						} else
						{
							playlist2 = null;
						}
					}
					
					// A CANCEL that arrived while building overrides the built playlist.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, s2);
						return;
					}
					
					if(playlist2 != null)
					{
						// The status becomes EXPANDED and AudioService is notified before
						// currentPlaylist is replaced and PLAYLIST_EXPANDED is sent. The optional
						// save runs last and works on the new playlist.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist1);
					
						if(playlist2 != null)
						{
							Intent intent4 = new Intent();
							intent4.setAction("com.mivorio.dev622020.app1016058.Audioplayer_1595084511_4aee5ff867.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent4.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist2;
							intent4.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
							broadcastManager.sendBroadcast(intent4);
						}
					
						if(flag) {
							savePlaylist(playlist2, s3);
						}
					} else 
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, s2);
					}
					
					return;
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}
			
				if("com.mivorio.dev622020.app1016058.Audioplayer_1595084511_4aee5ff867.PlaylistManager.action.SAVE".equals(s))
				{
					// SAVE writes whatever currentPlaylist holds at this moment. savePlaylist sets
					// SAVING again and handles a null playlist or name.
					setStatus(PlaylistStatus.SAVING);
					savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME"));
					return;
				}
				if("com.mivorio.dev622020.app1016058.Audioplayer_1595084511_4aee5ff867.PlaylistManager.action.CANCEL".equals(s))
				{
					// Cancellation is handled in onStartCommand
				}
		}
	
	}

	@Override
	public int onStartCommand(Intent intent, int i, int j)
	{
		if(intent != null)
		{
			String s = intent.getAction();
			// This runs on the main thread when the intent arrives, rather than waiting in the
			// worker queue, so a CANCEL reaches the job already running. That is why the flags are
			// volatile. The intent is still passed to super and later reaches onHandleIntent.
			if("com.mivorio.dev622020.app1016058.Audioplayer_1595084511_4aee5ff867.PlaylistManager.action.CANCEL".equals(s))
			{
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();
				stopSelf();
			}
		}
			
		return super.onStartCommand(intent, i, j);
	}

}
