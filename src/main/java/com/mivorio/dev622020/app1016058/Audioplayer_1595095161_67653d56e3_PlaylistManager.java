/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it to a file.
 * onHandleIntent dispatches on the intent action. Each path records its progress through
 * setStatus, which keeps a volatile field plus a copy in shared preferences that the static
 * is-helpers read from any context. Each path ends with a local broadcast of the result or of an
 * error. A successful load or expand replaces the static current playlist, which later save and
 * expand requests read. Cancellation arrives through onStartCommand on the main thread, and
 * onDestroy cancels unfinished work other than a save.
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
public class Audioplayer_1595095161_67653d56e3_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are built from getPrefix during class initialisation, so changing
     * the prefix changes every name that receivers must match. The extra keys below use their own
     * fixed prefix and are not affected.
     */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String PLAYLIST_LOADED_BROADCAST = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ERROR_BROADCAST = getPrefix() + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Created in onCreate, and every broadcast path sends through it, so no broadcast may be
     * attempted before onCreate has run.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Being static, it outlives a single service instance. It is set after a successful load or
     * expand and through setCurrentPlaylist, and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an intent that loads the given playlist file regardless of its
     * age.
     * 
     * @return The intent for loading the playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent;
        intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1595095161_67653d56e3_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, which compares ages only when
        // maxAgeMillis is above zero. Without this extra, onHandleIntent would fall back to its
        // one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Opens and reads the playlist file. Returns null when the loader is cancelled or fails, the
     * file is stale or missing, or reading throws. Only the stale, missing, failed and IO cases
     * set a status here; after a cancel the status stays as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        long loadTime;
        // The loader is kept in the field so a cancel from onStartCommand or onDestroy on the main
        // thread can mark it CANCELLED while load is still running.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before load starts, so the age is measured from the moment the
                // request began.
                loadTime = System.currentTimeMillis();
                loader.load(this, filename);

                if (!(loader.isCancelled() || loader.isFailed())) {
                    // Example: with maxAgeMillis 86400000 and a timestamp 3600000 before loadTime,
                    // age is 3600000 and the playlist is read. A timestamp later than loadTime
                    // gives a negative age and STALE.
                    long age = loadTime - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {

                        /*
                         * This playlist is older than the required maximum age
                         * (or its date is bogus), so don't load it.
                         */

                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is set only after read returns, so an IOException from read leaves
                        // ERROR_LOADING instead.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Hand the loaded playlist to AudioService.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    // A cancelled loader changes no status here, leaving LOADING for
                    // onHandleIntent to replace with CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException exc) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // for a missing file to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exc) {
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the playlist status saved in shared preferences. If none is
     * saved, then PlaylistStatus.UNKNOWN is returned.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Uses the same preferences file and STATUS key as saveStatus, so status written on the
        // worker thread can be read here through any context.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings;

        settings = context.getSharedPreferences(
                "com.mivorio.dev622020.app1016058.Audioplayer_1595095161_67653d56e3.PlaylistManager",
                MODE_PRIVATE);

        if (settings != null && settings.contains("STATUS")) {
            String savedStatus = settings.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            // valueOf needs the stored string to be an exact PlaylistStatus constant name, which
            // saveStatus provides by writing value.name(). Any other string makes valueOf throw
            // IllegalArgumentException.
            playlistStatus = PlaylistStatus.valueOf(savedStatus);
        }

        return playlistStatus;
    }

    /**
     * Static so the static field initialisers can call it. The trailing dot separates the prefix
     * from the action and broadcast suffixes.
     */
    public static String getPrefix() {
        return "com.mivorio.dev622020.app1016058.Audioplayer_1595095161_67653d56e3.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it. Success gives SAVED and a saved
     * broadcast. A null playlist, a null or empty filename, or a throwing save gives ERROR_SAVING
     * and an error broadcast. The SAVING status matters to onDestroy, which does not cancel the
     * loader while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        final Playlist _playlist = playlist;

        if (_playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a later cancel from onStartCommand marks this save
            // loader. onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(_playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                // Announce that the playlist was saved.
                broadcastPlaylistSaved(filename);

            } catch (IOException exc) {
                exc.printStackTrace();

                // The status is set before broadcastError because the broadcast copies the current
                // status into its STATUS extra.
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the playlist status locally and saves it to shared preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first, then preferences. Broadcasts read the field, while the
        // static helpers read the preferences.
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read the persisted status, so they reflect the last setStatus even when called
     * from another component. UNKNOWN, which is also returned when nothing is saved, counts as
     * none of these states.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast;
        broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Saves the playlist status into shared preferences.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings;

        settings = getSharedPreferences(
                "com.mivorio.dev622020.app1016058.Audioplayer_1595095161_67653d56e3.PlaylistManager",
                MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit stores the value before returning, so a readStatus made right after
                // setStatus sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast;
        broadcast = new Intent();
        broadcast.setAction(ERROR_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is the only reason receivers get, so callers must set the status first.
        // Filename and playlist id are added only when non-null; for example, expand errors pass a
        // null filename.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * IntentService needs a name for its worker thread. The constructor takes no arguments so the
     * system can instantiate the service.
     */
    public Audioplayer_1595095161_67653d56e3_PlaylistManager() {
        super("Audioplayer_1595095161_67653d56e3_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns one manager for the whole process, so receivers registered elsewhere
        // in the app get these broadcasts.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. For any other status, a pending or running loader
        // is marked CANCELLED so load can stop.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null
                    && (loader.isPending() || loader.isRunning())) {

                /*
                 * Note: Saving of playlists is not cancelled.
                 */

                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOADING is set before the filename is checked, so isLoadingOrExpanding is true for
            // the whole request.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                86400000L); // one day
                Playlist playlist;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // This is checked after loadPlaylist returns, so a cancel that arrived during
                    // loading overrides any playlist that was read. A cancelled request reports
                    // CANCELLED_LOADING through the error broadcast, not the not-loaded one.
                    boolean cancelledBeforeOrDuringAction = cancelled
                            || (loader != null && loader.isCancelled())
                            || (builder != null && builder.isCancelled());

                    if (cancelledBeforeOrDuringAction) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Make the loaded playlist the current one and
                        // announce it.
                        if (playlist != null) {
                            Intent broadcast;
                            broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so a
                            // receiver that calls getCurrentPlaylist gets the new one.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Announce that the playlist was not loaded.
                        Intent broadcast;
                        broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING, also when the loader
                        // failed without throwing.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the static current playlist, so a load or setCurrentPlaylist
                // must come first. Otherwise it ends with ERROR_EXPANDING and an error broadcast
                // that carries neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist != null) {
                    Playlist playlist = null;
                    Resources resources;
                    final String playlistId = currentPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing. getStringArray
                    // needs valid array ids, so callers must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a filename of "" turns off saving even when the flag is true. A
                    // missing filename is null, passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Only the flag set by onStartCommand is checked before building. A cancel
                    // that arrives later is caught through builder.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null
                            && (resources = getResources()) != null) {

                        /*
                         * The app is expanding the current playlist.
                         */

                        builder = new Playlist.PlaylistBuilder(
                                currentPlaylist.id, currentPlaylist.title);

                        // The builder is stored in the field before the resources are read, so
                        // onStartCommand or onDestroy can cancel it during the build. It starts
                        // from the current playlist's id and title and copies the metadata fields
                        // below, so only the tracks come from the resources.
                        if (builder != null) {
                            /*
                             * Read the new track data from the string array
                             * resources.
                             */
                            final String[] files = resources
                                    .getStringArray(filesResId);
                            final String[] titles = resources
                                    .getStringArray(titlesResId);
                            final String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                            final String[] trackTypes = resources
                                    .getStringArray(trackTypesResId);

                            // Set up the builder and build the expanded
                            // Playlist.
                            builder.genre = currentPlaylist.genre;
                            builder.source = currentPlaylist.source;
                            builder.description = currentPlaylist.description;
                            builder.artworkUrl = currentPlaylist.artworkUrl;
                            builder.ownerClassName = currentPlaylist.ownerClassName;

                            // The four arrays go to addTracks together. playlist stays null if
                            // resources were unavailable, and that leads to ERROR_EXPANDING below.
                            playlist = builder.addTracks(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }

                    // A cancelled builder takes priority over a built playlist, so a cancel during
                    // the build reports CANCELLED_EXPANDING.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Hand the playlist to AudioService.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if (playlist != null) {
                            // Make the expanded playlist current and announce
                            // it.
                            Intent broadcast;
                            broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is named through the class because the local
                            // currentPlaylist shadows it in this branch.
                            Audioplayer_1595095161_67653d56e3_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving follows the expanded broadcast. savePlaylist sets SAVING and then
                        // SAVED or ERROR_SAVING, so a saving expand ends with a save status rather
                        // than EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. The save uses whatever getCurrentPlaylist
                // holds when this intent is handled.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {

                /*
                 * A call to onStartCommand with ACTION_CANCEL sets cancelled to
                 * true and does whatever is needed to cancel the load.
                 */

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while an earlier intent is still being handled. The queued cancel
            // intent itself does nothing in onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (builder != null) {
                    builder.cancel();
                }

                // stopSelf asks the system to stop the service, which leads to onDestroy
                // cancelling any loader or builder that is still unfinished.
                stopSelf();
            }
        }

        // The super call queues every intent for onHandleIntent, the cancel intent included.
        return super.onStartCommand(intent, flags, startId);
    }
}
