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
 * Loads, expands and saves playlists in the background.
 * 
 * Actions are started by calling Context.startService with ACTION_LOAD, ACTION_EXPAND,
 * ACTION_SAVE or ACTION_CANCEL.
 */
public class Audioplayer_1595095010_8c9834183b_PlaylistManager extends IntentService {
	
	/**
	 * Action to start loading the playlist.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev622020.app1016058.Audioplayer_1595095010_8c9834183b.PlaylistManager.action.LOAD";
	
	/**
	 * Action to start expanding an empty playlist template.
	 */
	public static final String ACTION_EXPAND = "com.mivorio.dev622020.app1016058.Audioplayer_1595095010_8c9834183b.PlaylistManager.action.EXPAND";
	
	/**
	 * Action to start saving the current playlist.
	 */
	public static final String ACTION_SAVE = "com.mivorio.dev622020.app1016058.Audioplayer_1595095010_8c9834183b.PlaylistManager.action.SAVE";
	
	/**
	 * Action to cancel loading, expanding or saving the playlists.
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev622020.app1016058.Audioplayer_1595095010_8c9834183b.PlaylistManager.action.CANCEL";
	
	/**
	 * The maximum age in milliseconds as long.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * The resource ID of the file names array for a playlist template to expand.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * The resource ID for the track types array.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * The resource ID of the titles array.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * The resource ID of the descriptions array.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Extra which is the filename.
	 * This is the filename of the playlist to load, used with ACTION_LOAD, ACTION_EXPAND maybe to
	 * save the expanded playlist, ACTION_SAVE e.g., for saving getCurrentPlaylist with a new file name.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME";
	
	/**
	 * Extra which tells ACTION_EXPAND to save the playlist to EXTRA_FILENAME
	 * which is a boolean telling the method to save after expanding.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// A PlaylistLoader or PlaylistBuilder required to check its state for e.g., cancelation.
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Both task fields and the flag are volatile because onStartCommand runs on the main thread
	 * while onHandleIntent runs on the IntentService worker thread; a cancel must be seen by the
	 * running task.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;
	
	// Status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Broadcast stuff
	private LocalBroadcastManager broadcastManager;
	
	// The current playlist, shared between service instances.
	private static Playlist currentPlaylist;
	
	/**
	 * The name is given to the IntentService worker thread.
	 */
	public Audioplayer_1595095010_8c9834183b_PlaylistManager() {
		super("Audioplayer_1595095010_8c9834183b_PlaylistManager");
	}
	
	/**
	 * Create a new LOAD intent.
	 * @param context Probably some activity or a service.
	 * @param filename The filename to load. If NULL or an empty string this will still generate
	 * 			an intent but no playlist may be loaded.
	 * @return A new intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audioplayer_1595095010_8c9834183b_PlaylistManager.ACTION_LOAD,
				null, context, Audioplayer_1595095010_8c9834183b_PlaylistManager.class);
		intent.putExtra(Audioplayer_1595095010_8c9834183b_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check, so the file is read whatever its
		// timestamp.
		intent.putExtra(Audioplayer_1595095010_8c9834183b_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l); // always load
		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. The status is
	 * set in every case except cancelled, where it keeps its earlier value for the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Held in the field so onStartCommand and onDestroy can cancel it from the main thread.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) return playlist;
		try {
			// The age is measured from before load(). With ts 1000000 and a file timestamp of
			// 900000 the age is 100000 ms, within the 86400000 ms default.
			long ts = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
				long age = ts - playlistLoader.timestamp;
				// A max age of 0 or less turns the check off. A negative age, from a timestamp
				// later than now, counts as stale.
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					playlist = playlistLoader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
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
		return playlist;
	}
	
	/**
	 * Gets the status saved to the PlaylistManager's shared preferences.
	 * @param context A context e.g., Activity or Service.
	 * @return PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper context) { // static
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preference file name must match the one in putStatus, or readers never see the
		// written status.
		SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev622020.app1016058.Audioplayer_1595095010_8c9834183b.PlaylistManager",
				Context.MODE_PRIVATE);
		// The stored string must be a PlaylistStatus constant name, since valueOf throws on any
		// other string.
		if (sp != null && sp.contains("STATUS"))
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * The prefix shared by the ACTION_* and broadcast action strings of this class.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev622020.app1016058.Audioplayer_1595095010_8c9834183b.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) { // static
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves the playlist to a file.
	 * @param playlist The playlist to save.
	 * @param filename The filename to save it to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input writes nothing. It sets ERROR_SAVING and broadcasts an error
		// instead.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// The SAVING status also keeps onDestroy from cancelling the loader during the write.
		setStatus(PlaylistStatus.SAVING);
		
		// Reuses the loader field so a cancel from onStartCommand can reach the write.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) return;
		
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			// Returns so that only an IOException falls through to ERROR_SAVING.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field feeds the STATUS extra of broadcasts. The preference copy is what the static
	 * readStatus callers see.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	/**
	 * Put the PlaylistManager status string in the shared preferences.
	 * @param key The preference key.
	 * @param status The status to save.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev622020.app1016058.Audioplayer_1595095010_8c9834183b.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the status is stored before the next step on
				// this worker thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra carries the current field, so setStatus must come before this call.
	 */
	private void broadcastError(String filename, String id) {
		// Broadcast an error with the current status
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev622020.app1016058.Audioplayer_1595095010_8c9834183b.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.PLAYLIST_ID", id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		// Broadcast that the playlist has saved
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev622020.app1016058.Audioplayer_1595095010_8c9834183b.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() { // static
		return currentPlaylist;
	}
	
	/**
	 * Returns true if the new playlist is being expanded from a template.
	 * @param context A context e.g., an Activity (mContext).
	 */
	static boolean isExpanding(ContextWrapper context) { // static
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) return true;
		return false;
	}
	
	/**
	 * Returns true if the playlist is loading or expanding.
	 * @param context A context e.g., an Activity (mContext).
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) { // static
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) return true;
		return false;
	}
	
	/**
	 * Is the playlist being saved or expanded.
	 * @param context A context e.g., an Activity (mContext).
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) { // static
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) return true;
		return false;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled. Every broadcast here goes through it and stays
		// inside the app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A save in progress is not cancelled here. Only a pending or running load or build is
	 * stopped.
	 */
	@Override
	public void onDestroy() {
		// Stop playlist i/o and build
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Run in a background thread.
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is set before validation so isLoadingOrExpanding reports true at once. Empty
			// input then replaces it with ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no extra the default is 86400000 ms (24 hours). createLoadIntent passes 0 to
			// load always.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				// Nothing to load
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// task runs in the current thread
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Do not proceed if the task was cancelled.
			if (cancelled ||
				(playlistLoader != null && playlistLoader.isCancelled()) ||
				(playlistExpander != null && playlistExpander.isCancelled()))
			{
				// Playlist loading or expanding was cancelled.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				// Playlist loaded. Broadcast that changes have been made.
				if (playlist != null) {
					// Broadcast that the playlist has loaded
					Intent intent2 = new Intent();
					intent2.setAction("com.mivorio.dev622020.app1016058.Audioplayer_1595095010_8c9834183b.PlaylistManager.broadcast.PLAYLIST_LOADED");
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before broadcasting so receivers calling getCurrentPlaylist get the new
					// playlist.
					currentPlaylist = playlist;
					intent2.putExtra(EXTRA_FILENAME, filename);
					intent2.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(intent2);
				}
			} else {
				// Playlist was not loaded; the status tells why.
				Intent intent2 = new Intent();
				intent2.setAction("com.mivorio.dev622020.app1016058.Audioplayer_1595095010_8c9834183b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				intent2.addCategory(Intent.CATEGORY_DEFAULT);
				// STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, also when the
				// loader failed without an exception.
				intent2.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS", status.name());
				intent2.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent2);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			Playlist playlist = null;
			setStatus(PlaylistStatus.EXPANDING);
			// Expands whatever playlist is current, set by setCurrentPlaylist or an earlier load.
			// With none there is nothing to expand.
			Playlist p = currentPlaylist;
			if (p == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			int resourceId = 0;
			
			// Id of the playlist being expanded
			String new_id = p.id;
			
			// New filenames for the playlist
			resourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			// All four resource IDs default to 0. getStringArray throws
			// Resources.NotFoundException for an ID that does not exist.
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean overwrite = false;
			// Only an empty filename turns saving off. A null filename still reads the flag, and
			// savePlaylist then rejects it with ERROR_SAVING.
			if (!"".equals(filename))
				overwrite = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, p.id);
				playlist = null;
				return;
			} else if (p != null) {
				Resources resources = getResources();
				if (resources != null) {
					playlistExpander = new Playlist.PlaylistBuilder(p.id, p.title);
					if (playlistExpander != null) {
						String[] new_files = resources.getStringArray(resourceId);
						String[] new_titles = resources.getStringArray(titlesResId);
						String[] new_descriptions = resources.getStringArray(descriptionsResId);
						String[] new_track_types = resources.getStringArray(trackTypesResId);
						
						// Copy the metadata for the new playlist
						playlistExpander.title = p.title;
						playlistExpander.author = p.author;
						playlistExpander.description = p.description;
						playlistExpander.artworkUrl = p.artworkUrl;
						playlistExpander.ownerClassName = p.ownerClassName;
						
						playlist = playlistExpander
								.addTracks(new_files, new_titles, new_descriptions, new_track_types).build();
					}
				}
			}
			// Checked after build() because cancel() can arrive from the main thread while the
			// tracks are being added.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				// Playlist expanding was cancelled.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, new_id);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded(p);
				
				// Broadcast that the playlist was expanded
				if (playlist != null) {
					Intent intent2 = new Intent();
					intent2.setAction("com.mivorio.dev622020.app1016058.Audioplayer_1595095010_8c9834183b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so receivers read the expanded playlist.
					currentPlaylist = playlist;
					intent2.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(intent2);
				}
				
				// The save runs after the EXPANDED broadcast, so the status then moves on to
				// SAVING and SAVED or ERROR_SAVING.
				if (overwrite) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, new_id);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null current playlist ends in ERROR_SAVING inside savePlaylist.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the running task at
	 * once instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Stop playlist i/o and build
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// Stop the service
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it. stopSelf() without an
		// ID ends the service even with intents still queued.
		return super.onStartCommand(intent, flags, startId);
	}

}
