/*
 * Runs playlist loading, expanding and saving as an IntentService, handling queued intents one at
 * a time on its worker thread and reporting each outcome through local broadcasts. onHandleIntent
 * dispatches on the action: LOAD reads a file through Playlist.PlaylistLoader and checks its age,
 * EXPAND rebuilds the current playlist with tracks from string-array resources, and SAVE writes
 * the current playlist to a file. Outcomes are recorded as a PlaylistStatus, both in a field and
 * in private SharedPreferences, so the static isLoading, isExpanding and isSaving checks can read
 * it from other components. The static currentPlaylist is the input and output shared by these
 * paths and by callers. CANCEL is handled in onStartCommand on the main thread, which sets the
 * volatile loader, expander and cancelled fields that the worker checks.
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

public class Audioplayer_1595095364_6a72adecd0_PlaylistManager extends IntentService
{
    /**
     * Computed in int arithmetic as 86,400,000, which fits in an int before widening to long; it
     * is the age limit used when a LOAD intent has no MAX_AGE extra.
     */
    private static final long ONE_DAY_MILLIS = 1000 * 60 * 60 * 24;  // One day
    /**
     * Private SharedPreferences file where setStatus stores the status under STATUS_PREFERENCE_KEY
     * and readStatus reads it back.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev622020.app1016058.Audioplayer_1595095364_6a72adecd0.PlaylistManager";
    private static final String STATUS_PREFERENCE_KEY = "STATUS";
    /**
     * Shared by every instance and by callers of getCurrentPlaylist and setCurrentPlaylist; a
     * successful LOAD or EXPAND replaces it, and SAVE and EXPAND read it as input.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Broadcast actions go through LocalBroadcastManager, so only receivers in this app's process
     * get them; each is sent with CATEGORY_DEFAULT.
     */
    private static final String PLAYLIST_LOADED_ACTION = "com.mivorio.dev622020.app1016058.Audioplayer_1595095364_6a72adecd0.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev622020.app1016058.Audioplayer_1595095364_6a72adecd0.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev622020.app1016058.Audioplayer_1595095364_6a72adecd0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ERROR_ACTION = "com.mivorio.dev622020.app1016058.Audioplayer_1595095364_6a72adecd0.PlaylistManager.broadcast.ERROR";
    private static final String EXPAND_ACTION = "com.mivorio.dev622020.app1016058.Audioplayer_1595095364_6a72adecd0.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev622020.app1016058.Audioplayer_1595095364_6a72adecd0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String SAVE_ACTION = "com.mivorio.dev622020.app1016058.Audioplayer_1595095364_6a72adecd0.PlaylistManager.action.SAVE";

    /**
     * Actions start with ACTION_PREFIX but extras use the shorter EXTRA_PREFIX, so extra keys
     * cannot be rebuilt from the action prefix; use these constants.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev622020.app1016058.Audioplayer_1595095364_6a72adecd0.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.mivorio.dev622020.app1016058.PlaylistManager";
    private static final String FILENAME_EXTRA = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String MAX_AGE_EXTRA = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String STATUS_EXTRA = EXTRA_PREFIX + ".extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    /**
     * Handled in onStartCommand rather than onHandleIntent, because the worker thread may still be
     * busy with the job it is meant to cancel.
     */
    private static final String CANCEL_LOAD_ACTION = ACTION_PREFIX + ".action.CANCEL";
    static final String LOAD_ACTION = ACTION_PREFIX + ".action.LOAD";

    /**
     * Set in onCreate; every broadcast in this class goes through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. broadcastError reports whatever status holds at
     * the moment it is called.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Once set by a CANCEL intent it stays true for this instance, so later LOAD and EXPAND
     * intents handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled;

    public Audioplayer_1595095364_6a72adecd0_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1595095364_6a72adecd0_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit LOAD intent with a max age of 0, which loadPlaylist treats as no limit,
     * so the file is used however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(LOAD_ACTION, null, context, Audioplayer_1595095364_6a72adecd0_PlaylistManager.class);
        intent.putExtra(Audioplayer_1595095364_6a72adecd0_PlaylistManager.FILENAME_EXTRA, filename);
        intent.putExtra(Audioplayer_1595095364_6a72adecd0_PlaylistManager.MAX_AGE_EXTRA, 0L);
        return intent;
    }

    /**Load the playlist with the specified filename, if it is not stale
     *
     * @param filename The name of the file to load
     * @param maxAgeMillis The maximum age of the file for it to be considered "fresh"; 0 or less for no limit
     * @return The loaded Playlist if the file is not stale, null otherwise
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // Kept in the field rather than a local so onStartCommand and onDestroy can mark it
        // CANCELLED while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so time spent loading is not counted in the file's age.
                final long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load sets no status here, so the status stays as the caller set
                // it. A failed load sets ERROR_LOADING.
                if ( !loader.isCancelled() && !loader.isFailed()) {
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 3,600,000 ms before
                    // timeNow, fileAge is 3,600,000 and the playlist is read; a timestamp after
                    // timeNow gives a negative age, which counts as stale unless maxAgeMillis is 0
                    // or less.
                    final long fileAge = timeNow - loader.timestamp;
                    if (( maxAgeMillis <= 0L) || (fileAge >= 0L && fileAge <= maxAgeMillis)) {
                        // Get the playlist and update the status
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The callback gets the playlist before onHandleIntent stores it in
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        // Set the status to STALE if the file is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of its superclass IOException, so a missing file is reported as
                // NOT_FOUND and not as a general read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null for every outcome except a fresh read, including cancelled loads; the caller uses
        // status and the cancel flags to tell these apart.
        return playlist;
    }

    /**
     * Reads the value persisted by setStatus, so it works from any component with a context even
     * when the service is not running; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus readStatus( ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences( PREFERENCES_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains( STATUS_PREFERENCE_KEY)) {
            status = PlaylistStatus.valueOf( prefs.getString( STATUS_PREFERENCE_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns ACTION_PREFIX with a trailing dot, which is how every action and broadcast string
     * declared in this class begins.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    /**
     * Replaces the shared playlist without changing status or broadcasting; a later SAVE or EXPAND
     * works on whatever is set here.
     */
    static void setCurrentPlaylist( Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**Save the specified playlist in the specified file
     *
     * @param playlist The playlist to save.  If null, nothing is saved and an error is broadcast.
     * @param filename The name of the file to save the playlist in.  If null or empty, the playlist
     *                 will not be saved
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to the ERROR_SAVING path
        // below.
        if ((playlist != null) && (filename != null) &&  !"".equals( filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field; onDestroy leaves it alone because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save( this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved( filename);
                // Returning here keeps a successful save from falling through to the error
                // reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached after invalid input or an IOException; the broadcast carries ERROR_SAVING
        // because setStatus runs first.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preferences together so readStatus elsewhere sees the same value;
     * commit writes synchronously, so the stored value is current before the next step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus( STATUS_PREFERENCE_KEY, status);
    }

    private void broadcastPlaylistSaved( String filename) {
        final Intent intent = new Intent();
        intent.setAction( PLAYLIST_SAVED_ACTION);
        intent.addCategory( Intent.CATEGORY_DEFAULT);
        intent.putExtra( FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast( intent);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor prefs = preferences.edit();
            if (prefs != null) {
                prefs.putString(key, value.name());
                prefs.commit();
            }
        }
    }

    /**
     * Sends ERROR_ACTION with the current status name; filename and playlist id are added only
     * when not null, so receivers must allow either extra to be absent.
     */
    private void broadcastError( String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction( ERROR_ACTION);
        intent.addCategory( Intent.CATEGORY_DEFAULT);
        intent.putExtra( STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra( FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra( PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast( intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus( context) == PlaylistStatus.EXPANDING);
    }
    /**
     * Counts EXPANDING as loading, as well as LOADING.
     */
    static boolean isLoading( ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus( context);
        return (currentStatus == PlaylistStatus.LOADING ||
            currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Counts EXPANDING as saving too, so during an expand isLoading and isSaving both return true.
     */
    static boolean isSaving( ContextWrapper context) {
        final PlaylistStatus status = readStatus( context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance( this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is not cancelled
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            // Cancel the loading
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader, the expander is cancelled whatever the status.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            // Cancel the expanding
            expander.cancel();
        }
        // Called last so the cancel flags are set before IntentService shuts down its worker.
        super.onDestroy();
    }

    /**
     * IntentService handler for this Service.
     * @param intent The parameters for the handler
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch runs on the worker thread, one intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals( action)) {
                // Set before the filename is checked so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // ONE_DAY_MILLIS applies only when the intent has no MAX_AGE extra at all.
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_EXTRA, ONE_DAY_MILLIS);
                Playlist playlist = null;
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist( filename, maxAgeMillis);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError( filename, null);
                    return;
                }
                // Checked after loadPlaylist because a cancelled loader leaves status at LOADING
                // and returns null; an expander cancelled by an earlier CANCEL also makes the load
                // end here.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError( filename, null);
                    return;
                }
                if (playlist != null) {
                    // Send broadcast when loading is completed
                    if (playlist != null) {
                        final Intent result = new Intent();
                        result.setAction( PLAYLIST_LOADED_ACTION);
                        result.addCategory( Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so a receiver calling
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        // Set the playlist ID in the intent extra
                        result.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        result.putExtra( FILENAME_EXTRA, filename);
                        broadcastManager.sendBroadcast(result);
                    }
                }
                else {
                    // Send a broadcast if the playlist is stale, was not found or could not be loaded
                    final Intent result = new Intent();
                    result.setAction( PLAYLIST_NOT_LOADED_ACTION);
                    result.addCategory( Intent.CATEGORY_DEFAULT);
                    // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING,
                    // also when the serializer failed.
                    result.putExtra( STATUS_EXTRA, status.name());
                    result.putExtra( FILENAME_EXTRA, filename);
                    broadcastManager.sendBroadcast(result);
                }
                return;
            }
            if (EXPAND_ACTION.equals( action)) {
                // Set first so isExpanding, isLoading and isSaving report true while tracks are
                // built.
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveExpandedPlaylist = false;
                // This local shadows the static field, so the code below works on the playlist as
                // it was when the intent started; the static is replaced only after a successful
                // build.
                final Playlist currentPlaylist = Audioplayer_1595095364_6a72adecd0_PlaylistManager.currentPlaylist;
                String currentPlaylistId = null;
                if (currentPlaylist != null) {
                    currentPlaylistId = currentPlaylist.id;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // If there is a current playlist, expand it and send a broadcast when done
                final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                final String saveFilename = intent.getStringExtra(FILENAME_EXTRA);
                // Example: SAVE_AFTER_EXPANDING true with an empty filename gives false; true with
                // no filename extra gives true, and savePlaylist then rejects the null name with
                // ERROR_SAVING.
                if ("".equals(saveFilename) || !intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false)) {
                    saveExpandedPlaylist = false;
                }
                else {
                    saveExpandedPlaylist = true;
                }

                Playlist playlist = null;
                // A CANCEL handled earlier in this instance ends the expand before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
                else if (currentPlaylist != null) {
                    // Get a Resources object to lookup the string arrays by resource id
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field so onStartCommand and onDestroy can cancel it during
                        // the build; the rest of the current playlist's metadata is copied onto it
                        // below.
                        expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray( filesResId);
                            final String[] titles = resources.getStringArray( titlesResId);
                            final String[] descriptions = resources.getStringArray( descriptionsResId);
                            final String[] trackTypes = resources.getStringArray( trackTypesResId);

                            expander.title = currentPlaylist.title;
                            expander.description = currentPlaylist.description;
                            expander.artworkUrl = currentPlaylist.artworkUrl;
                            expander.ownerClassName = currentPlaylist.ownerClassName;
                            playlist = expander.addTracks( files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after build, so a cancel that arrives during the build discards the
                // result even if build produced a playlist.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError( null, currentPlaylistId);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the pre-expansion playlist held by the local variable, before the
                    // static field is replaced with the expanded one.
                    AudioService.onPlaylistExpanded( currentPlaylist);
                    // Send broadcast when expanding is completed
                    if (playlist != null) {
                        final Intent result = new Intent();
                        result.setAction( PLAYLIST_EXPANDED_ACTION);
                        result.addCategory( Intent.CATEGORY_DEFAULT);
                        Audioplayer_1595095364_6a72adecd0_PlaylistManager.currentPlaylist = playlist;
                        result.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        broadcastManager.sendBroadcast(result);
                    }
                    // Runs after the EXPANDED broadcast, so the final persisted status is SAVED or
                    // ERROR_SAVING, not EXPANDED.
                    if (saveExpandedPlaylist) {
                        savePlaylist(playlist, saveFilename);
                    }
                }
                else {
                    // Reached when build returned null or getResources returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError( null, currentPlaylistId);
                }
            }
            else {
                if (SAVE_ACTION.equals( action)) {
                    // savePlaylist sets SAVING again on valid input and moves straight to
                    // ERROR_SAVING on invalid input.
                    setStatus(PlaylistStatus.SAVING);
                    final String filename = intent.getStringExtra( Audioplayer_1595095364_6a72adecd0_PlaylistManager.FILENAME_EXTRA);
                    // Saves the shared playlist, so a SAVE sent while no playlist is current ends
                    // with ERROR_SAVING.
                    savePlaylist(Audioplayer_1595095364_6a72adecd0_PlaylistManager.currentPlaylist, filename);
                }
                else if (CANCEL_LOAD_ACTION.equals( action)) {
                    // Cancelling is handled in onStartCommand
                }
            }
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread as soon as the intent arrives, while the worker may still be
            // handling an earlier intent.
            if (CANCEL_LOAD_ACTION.equals( action)) {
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
        // The intent is still handed to IntentService, which queues it for onHandleIntent, where
        // CANCEL does nothing.
        return super.onStartCommand( intent, flags, startId);
    }
}
