/*
 * Runs playlist load, expand and save requests on a background worker. It reports each outcome
 * through local broadcasts and through a status value persisted in private shared preferences.
 * onHandleIntent dispatches on the intent's action, and a successful load or expand stores its
 * result in the static loadedPlaylist. Expand and save both take their input from that same static
 * playlist, so a load must succeed before either has anything to work on. Status writes go through
 * setStatus, and other components read them back with readStatus and the isLoading, isExpanding
 * and isSaving helpers. Cancel requests skip the queue: onStartCommand flags the current tasks at
 * once on the main thread.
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
 * An IntentService queues intents and handles them one at a time on a single worker thread, so
 * load, expand and save never overlap within one instance, while onStartCommand, onCreate and
 * onDestroy run on the main thread.
 */
public class Audioplayer_1595095103_428bea2214_PlaylistManager extends IntentService {

	/**
	 * Playlist prefix
	 */
    private static final String PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev622020.app1016058.Audioplayer_1595095103_428bea2214.PlaylistManager";
    /**
     * Appends a dot so action and broadcast names become the prefix, a dot, and a suffix such as
     * action.LOAD.
     */
    public static String getPrefix() { return PLAYLIST_MANAGER_PREFIX + "."; }

    /**
     * Extras prefix
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.";

    /**
     *  Actions, broadcasts and extras
     */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    
    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in this app's
     * process get them; ERROR carries the status name in EXTRA_STATUS.
     */
    private static final String PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Extra keys; the four resource-id extras are read only by the expand branch.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent writes them on the worker thread; loadTask is reused for saving, so it holds
     * whichever loader last ran.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistBuilder expandTask;
    /**
     * Copy of the last status written through setStatus, read on the main thread by onDestroy;
     * other components read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel request; loads and expands check it after their work returns.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives each service instance; expand and save take their input from here, and
     * other classes can set or read it through the static accessors.
     */
    private static Playlist loadedPlaylist;


    /**
     * The name is given to the worker thread the IntentService creates.
     */
    public Audioplayer_1595095103_428bea2214_PlaylistManager() {
        super("Audioplayer_1595095103_428bea2214_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through this
     * intent is accepted whatever its timestamp; leaving the extra out instead gives the one-day
     * default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595095103_428bea2214_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the read playlist only when the load ended without cancel or failure and passed the
     * age check, and null in every other case, with the reason left in status. A cancelled load
     * sets no status here, leaving LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loadTask = new Playlist.PlaylistLoader();
        if (loadTask == null) {
            return playlist;
        }

        try {
            // Taken before load() so time spent reading does not count toward the file's age.
            long now = System.currentTimeMillis();
            loadTask.load(this, filename);

            if (!loadTask.isCancelled() && !loadTask.isFailed()) {
            	// Check age			
            	long age = now - loadTask.timestamp;
            	if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
            		setStatus(PlaylistStatus.STALE);
            	}
            	else {
            		playlist = loadTask.read(this);
            		setStatus(PlaylistStatus.FRESH);
            		
            		// This should run on our thread, as we are excuting in the call to onHandleIntent()
            		AudioService.onPlaylistLoaded(playlist);
           		}
            } else if (loadTask.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (final FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first to
            // report NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
        	e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
       
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any context without a running
     * service, giving UNKNOWN when nothing was stored yet; valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING makes both this and isSaving return true, so either check reports an expand in
     * progress as busy.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Saves through a PlaylistLoader built around the playlist and stored in loadTask, so
     * onStartCommand can reach it. Null or empty input fails at once with ERROR_SAVING and an
     * error broadcast. Success ends as SAVED plus a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String)(null));
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loadTask = new Playlist.PlaylistLoader(playlist);
        if (loadTask == null) {
            return;
        }

        try {
            loadTask.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            broadcastSaved(filename);
        } catch (final IOException e) {
        	e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String)(null));
        }

    }

    /**
     * Updates the field and the preferences copy together, so readStatus in other components and
     * the status name put into broadcasts agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", this.status);
    }


    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        final String action = PLAYLIST_SAVED;

        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Filename
        intent.putExtra(EXTRA_FILENAME, filename);

        // Broadcast
        broadcastManager.sendBroadcast(intent);

    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        final String action = ERROR;

        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // STATUS
        intent.putExtra(EXTRA_STATUS, this.status.name());

        // Filename
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        
        // Playlist ID
        if (playlistId != null) {
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcast
        broadcastManager.sendBroadcast(intent);

    }
    
    /**
     * commit writes synchronously, so the new status is stored before the worker goes on to
     * broadcast.
     */
    private void saveStatusPref(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFIX, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast sent from onHandleIntent uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * While status is SAVING, loadTask holds a save in progress, and that save is left unmarked;
     * any other pending or running load, and any pending or running expand, is cancelled.
     */
    @Override
    public void onDestroy() {
        // Clean up any tasks in progress.
        if (status != PlaylistStatus.SAVING
        		&& loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }

        super.onDestroy();
    }

    /**
     * Cancel is handled here rather than in onHandleIntent because onStartCommand runs on the main
     * thread as soon as the intent arrives, while queued intents wait for the current one to
     * finish. The intent is still passed to super and queued, where the empty CANCEL branch
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so pollers see the request
                // as begun.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                		86400000L);
                
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String)(null));
                    return;
                }

                // Null here means stale, missing, failed or cancelled, or a read that produced
                // nothing; status says which.
                final Playlist playlist = loadPlaylist(filename, maxAge);
                
                // Cancellation is checked after the load returns, so a cancel wins even if the
                // playlist was read: loadedPlaylist keeps its old value and an ERROR broadcast
                // with CANCELLED_LOADING goes out instead.
                if (cancelled 
                		|| (loadTask != null && loadTask.isCancelled())
                		|| (expandTask != null && expandTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, (String)(null));
                    return;
                }

                // The status set in loadPlaylist travels in EXTRA_STATUS, so receivers can tell
                // STALE from NOT_FOUND or ERROR_LOADING.
                if (playlist == null) {
                	
                	// Did not load, broadcast: Could Not Load
                	final Intent loadIntent = new Intent();
                	final String loadAction = PLAYLIST_NOT_LOADED;
                	loadIntent.setAction(loadAction);
                	loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	
                	// STATUS
                	loadIntent.putExtra(EXTRA_STATUS, this.status.name());
                	
                	// Filename
               		loadIntent.putExtra(EXTRA_FILENAME, filename);
                	
                	// Broadcast
                	broadcastManager.sendBroadcast(loadIntent);

                	return;
                }

                // else broadcast that we loaded it
                if (playlist != null) {
                	
                	final Intent loadIntent = new Intent();
                    final String loadAction = PLAYLIST_LOADED;
                    loadIntent.setAction(loadAction);
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before sending, so a receiver calling getLoadedPlaylist sees this
                    // playlist.
                    setLoadedPlaylist(playlist);
                	
                    // Filename
	                loadIntent.putExtra(EXTRA_FILENAME, filename);
	                
                    // PLAYLIST ID
                    loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                
	                // Broadcast
	                broadcastManager.sendBroadcast(loadIntent);
	                
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand works on the last loaded playlist, not on one named in the intent.
                setStatus(PlaylistStatus.EXPANDING);

                // Playlist to expand
                final Playlist playlistToExpand = loadedPlaylist;
                
                // Without a prior successful load there is nothing to expand, so the error carries
                // neither filename nor id.
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)(null), (String)(null));
                    return;
                }
                
                final String playlistId = playlistToExpand.id; // For errors
                
                // Read resource ids
                final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename also passes this test, so saving can be requested without a
                // name; savePlaylist then fails with ERROR_SAVING after the expand has already
                // succeeded.
                boolean save = false; // No file name means: don't save
                if (!"".equals(filename)) {
                	save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                
                Playlist playlistExpanded = null;
                // A cancel that arrived before this point stops the expand before any resources
                // are read.
                if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String)(null), playlistToExpand.id);
                    return;
                }
                else if (playlistToExpand != null) {
                	Resources res = getResources();
                	if (res != null) {
	                	// Build a new expand task...
	                	expandTask = new Playlist.PlaylistBuilder(
	                			playlistToExpand.id, // Playlist ID
	                			playlistToExpand.title);
	                	// The builder starts from the loaded playlist's id and title and copies
	                	// its other attributes, so the expanded playlist keeps them alongside the
	                	// added tracks.
	                	if (expandTask != null) {
		                    // Each resource-id extra is passed to getStringArray, so each must
		                    // name a string-array resource, and the four arrays go to addTracks
		                    // together.
		                    String[] files = res.getStringArray(resIdFiles);
		                    String[] titles = res.getStringArray(resIdTitles);
		                    String[] descriptions = res.getStringArray(resIdDescriptions);
		                    String[] trackTypes = res.getStringArray(resIdTrackTypes);
		                    
		                    // Playlist attributes
		                    expandTask.description = playlistToExpand.description;
		                    expandTask.author = playlistToExpand.author;
		                    expandTask.artworkUrl = playlistToExpand.artworkUrl;
		                    expandTask.ownerClassName = playlistToExpand.ownerClassName;
	
		                	// Do EXPAND TASK
		                	playlistExpanded = expandTask.addTracks(files, titles, descriptions, trackTypes)
		                			.build();
	                	}
                	}
                }
                
                // A builder cancelled by onStartCommand or onDestroy takes precedence over any
                // playlist it built, so nothing is stored or saved.
                if (expandTask != null && expandTask.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String)(null), playlistId);
                }
                else if (playlistExpanded != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                	
                	// Update service
                	AudioService.onPlaylistExpanded(playlistToExpand);

                    // Broadcast the result
	            	final Intent loadIntent = new Intent();
	            	final String loadAction = PLAYLIST_EXPANDED;
	            	loadIntent.setAction(loadAction);
	            	loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            	
	            	// Now that was done, store the new playlist
	                setLoadedPlaylist(playlistExpanded);
	               
	               	loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
		        	
		        	// Broadcast
		        	broadcastManager.sendBroadcast(loadIntent);
	            	
		        	// Finally! Save the playlist
	                if (save) {
	                    // Saving runs after the EXPANDED broadcast, so status moves on from
	                    // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
	                    savePlaylist(playlistExpanded, filename);
	                }
                }
                else {
                    // Broadcast an error
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	// Reached when resources were unavailable or the builder produced null.
                	broadcastError((String)(null), playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever loadedPlaylist holds, so a save before any successful load fails
                // with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                // Read filename
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // Read playlist
                final Playlist playlistToSave = loadedPlaylist;
                
                // Save playlist
                savePlaylist(playlistToSave, filename);
                
                
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }
}
