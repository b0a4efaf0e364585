/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Its status is kept both in a field and in
 * shared preferences, so the static helpers can query it from elsewhere in the app. The playlist
 * that was loaded or expanded is kept in a static field, and expand and save both start from it,
 * so expand needs a prior load or a call to setCurrentPlaylist. A cancel intent is acted on in
 * onStartCommand on the main thread: it sets a flag, cancels the current loader or builder, and
 * stops the service.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1595090956_918ab5a3bd_PlaylistManager extends IntentService {

    // Action names
    public static final String ACTION_LOAD = "com.mivorio.dev622020.app1016058.Audioplayer_1595090956_918ab5a3bd.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev622020.app1016058.Audioplayer_1595090956_918ab5a3bd.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev622020.app1016058.Audioplayer_1595090956_918ab5a3bd.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev622020.app1016058.Audioplayer_1595090956_918ab5a3bd.PlaylistManager.action.CANCEL";

    // Intent extra data
    public static final String EXTRA_FILENAME = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME";
    /**
     * Carried by the loaded and expanded broadcasts, and by error broadcasts when a playlist id is
     * known.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Value is in milliseconds. When the extra is absent, onHandleIntent uses one day; a value of
     * zero or less skips the age check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Holds the name of a PlaylistStatus constant and is sent with not-loaded and error
     * broadcasts.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS";
    /**
     * This and the next three keys hold resource ids of string arrays that are read during expand;
     * a missing extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Saving after an expand happens only when this is true and the filename extra is not an empty
     * string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast Action Names
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev622020.app1016058.Audioplayer_1595090956_918ab5a3bd.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev622020.app1016058.Audioplayer_1595090956_918ab5a3bd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev622020.app1016058.Audioplayer_1595090956_918ab5a3bd.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev622020.app1016058.Audioplayer_1595090956_918ab5a3bd.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Error broadcasts carry the status at the time of sending, plus the filename or playlist id
     * when known.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev622020.app1016058.Audioplayer_1595090956_918ab5a3bd.PlaylistManager.broadcast.ERROR";

    // Preferences in which the current status is persisted
    private static final String PREFS_NAME = "com.mivorio.dev622020.app1016058.Audioplayer_1595090956_918ab5a3bd.PlaylistManager";
    /**
     * Stores the enum constant's name, which getStatus turns back into a PlaylistStatus.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so it outlives a single service instance and can be read through getCurrentPlaylist.
     * Load and expand write it on the worker thread, and setCurrentPlaylist can write it from any
     * caller.
     */
    private static Playlist mCurrentPlaylist;
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Broadcasts read this in-memory copy, while the static helpers read the copy saved in
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onDestroy and onStartCommand read it on the main thread to cancel a running
     * expand.
     */
    private volatile Playlist.PlaylistBuilder mPlaylistBuilder;
    /**
     * Shared by load and save: each one puts a new loader here. This is why onDestroy checks the
     * status before cancelling.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by a cancel intent on the main thread, then checked on the worker thread before a load
     * is reported and before an expand starts.
     */
    private volatile boolean cancelled;

    public Audioplayer_1595090956_918ab5a3bd_PlaylistManager() {
        // The name is passed to IntentService for its worker thread.
        super("Audioplayer_1595090956_918ab5a3bd_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595090956_918ab5a3bd_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored. Enum valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return mCurrentPlaylist;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ name in this class, but not the EXTRA_
     * keys.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev622020.app1016058.Audioplayer_1595090956_918ab5a3bd.PlaylistManager.";
    }

    /**
     * Reads the status from preferences, so it reflects the last setStatus even from another
     * component.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as true here and also in isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * Lets a caller supply the playlist that a later expand or save will use, without loading one
     * first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        mCurrentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go only to receivers registered in this app's process.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, possibly while onHandleIntent is still working. During a save the
     * loader field holds the save loader, so it is left alone.
     */
    @Override
    public void onDestroy() {
        // If loading (or about to start) then set state to cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // If expanding (or about to start) then cancel it.
        if (mPlaylistBuilder != null && (mPlaylistBuilder.isPending() || mPlaylistBuilder.isRunning())) {
            mPlaylistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked; each later branch overwrites it with the
                // outcome.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms. createLoadIntent always
                // sends 0, so this default applies only to intents built elsewhere.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // The check below runs after loadPlaylist returns, so a cancel that arrives
                    // mid-load is reported as CANCELLED_LOADING even if a playlist came back.
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // If the service, the loader or the builder was cancelled then exit.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast goes out, so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                mCurrentPlaylist = playlist;
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                mBroadcastManager.sendBroadcast(i);
                            }
                        } else {
                            // The status sent here is whatever loadPlaylist() left: STALE,
                            // NOT_FOUND or ERROR_LOADING. A loader that failed without throwing
                            // leaves it at ERROR_LOADING.
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            mBroadcastManager.sendBroadcast(i);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                // Read from the static field, so the playlist from the last load, expand or
                // setCurrentPlaylist is the base.
                Playlist basePlaylist = mCurrentPlaylist;

                if (basePlaylist != null) {
                    String basePlaylistId = basePlaylist.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Get the filename to use if saving after expanding.
                    String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this empty-string test. If the flag is true,
                    // savePlaylist(expanded, null) then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(savedFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // If the service was cancelled then do not expand.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the tracks are added, so a cancel from
                            // the main thread can reach this builder while it runs.
                            mPlaylistBuilder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                            if (mPlaylistBuilder != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionResId);
                                String[] types = resources.getStringArray(typesResId);
                                Playlist.PlaylistBuilder builder = mPlaylistBuilder;
                                // Title and owner are copied from the base; the id is passed to
                                // the constructor.
                                builder.title = basePlaylist.title;
                                builder.ownerClassName = basePlaylist.ownerClassName;
                                expandedPlaylist = builder.addTracks(filenames, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A cancel before building has already been broadcast, so this branch keeps it
                    // from being reported a second time.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported above.
                    } else if (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the base playlist; the expanded one replaces
                        // mCurrentPlaylist just below.
                        AudioService.onPlaylistExpanded(basePlaylist);
                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            mCurrentPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            mBroadcastManager.sendBroadcast(i);
                        }
                        // The save happens after the expanded broadcast, so receivers get EXPANDED
                        // first and then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, savedFilename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current. A null playlist, or a null or empty
                // filename, ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(mCurrentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (mPlaylistBuilder != null) {
                    mPlaylistBuilder.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any pending or running
                // loader or builder again.
                this.stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent does nothing for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // Each load puts a new loader in the field, replacing one left by an earlier load or save.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before the load, so the age is measured from when loading
                // began.
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                // Do not parse if the loader was cancelled or failed.
                if (loader.isCancelled() || loader.isFailed()) {
                    // Record a failure; a cancel is reported by the caller.
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with start 1,000,000 and timestamp 900,000, age is 100,000. That is
                    // under 86,400,000, so the playlist is read as fresh. A negative age, meaning
                    // a timestamp after start, is treated as stale.
                    long age = start - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        // The file is parsed only after the cancel, failure and age checks have
                        // all passed.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                // Note caught errors will cause a PlaylistNotLoaded message to be sent to the UI
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        } else {
            playlist = null;
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A single flag routes every failure, whether from input checks or from an IOException, to
        // the one error broadcast at the end.
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader from any earlier load, which is why onDestroy checks for SAVING
            // before cancelling the loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // Set before the broadcast, so receivers that call getStatus see SAVED.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(i);
    }

    /**
     * Keeps the field and the preference in step. Every status change passes through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so the new status is in preferences before
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name. Filename and playlist id are added only when they are not
     * null.
     */
    private void broadcastError(String filename, String basePlaylistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (basePlaylistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, basePlaylistId);
        }
        mBroadcastManager.sendBroadcast(i);
    }

}
