/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome through local broadcasts and recording a PlaylistStatus in shared
 * preferences that the static helpers read back. A load reads a file through
 * Playlist.PlaylistLoader, rejects it when older than a maximum age, and on success keeps it in
 * the static currentPlaylist. An expand rebuilds currentPlaylist with tracks from string-array
 * resources and may save the result, and a save writes currentPlaylist to a file. A cancel intent
 * is handled in onStartCommand on the main thread, which flags the loader, the builder and the
 * cancelled field that the worker checks between steps.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1595094937_e4cfd639d2_PlaylistManager extends IntentService {
    /**
     * ACTION_CANCEL is acted on in onStartCommand before the intent reaches the worker queue; the
     * other three are dispatched in onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev622020.app1016058.Audioplayer_1595094937_e4cfd639d2.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev622020.app1016058.Audioplayer_1595094937_e4cfd639d2.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev622020.app1016058.Audioplayer_1595094937_e4cfd639d2.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev622020.app1016058.Audioplayer_1595094937_e4cfd639d2.PlaylistManager.action.CANCEL";
    /**
     * Shared by the broadcast actions and, with its trailing dot removed, by the preferences file
     * name.
     */
    private static final String PREFIX = "com.mivorio.dev622020.app1016058.Audioplayer_1595094937_e4cfd639d2.PlaylistManager.";
    // Intent extras use a shorter prefix than actions and broadcasts
    private static final String PARAM_PREFIX = "com.mivorio.dev622020.app1016058.PlaylistManager.";
    /**
     * Sent through LocalBroadcastManager, so only receivers registered with that manager in this
     * process get them.
     */
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    // Constants we use internally
    private static final String PARAM_FILENAME = PARAM_PREFIX + "extra.FILENAME";
    private static final String PARAM_MAX_AGE_MILLISECS = PARAM_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String PARAM_FILES_RES_ID = PARAM_PREFIX + "extra.FILES_RES_ID";
    private static final String PARAM_TITLES_RES_ID = PARAM_PREFIX + "extra.TITLES_RES_ID";
    private static final String PARAM_DESCRIPTIONS_RES_ID = PARAM_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String PARAM_TRACK_TYPES_RES_ID = PARAM_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String PARAM_SAVE_AFTER_EXPANDING = PARAM_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Drops the last character of PREFIX, so "...PlaylistManager." becomes "...PlaylistManager".
     */
    private static final String PREFS_NAME = PREFIX.substring(0, PREFIX.length() - 1);
    // Constants we return externally
    private static final String PARAM_OUT_STATUS = PARAM_PREFIX + "extra.STATUS";
    private static final String PARAM_OUT_PLAYLIST_ID = PARAM_PREFIX + "extra.PLAYLIST_ID";
    // Pref keys and values
    private static final String PREF_STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives this service instance, which stops between requests; load and expand
     * replace it, and the static accessors below read and set it.
     */
    private static Playlist currentPlaylist;
    /**
     * Fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only by a cancel intent and cleared nowhere here, so it stays true for the rest of this
     * instance.
     */
    private volatile boolean cancelled;

    public static String getPrefix() {
        return PREFIX;
    }

    public Audioplayer_1595094937_e4cfd639d2_PlaylistManager() {
        super("Audioplayer_1595094937_e4cfd639d2_PlaylistManager");
    }

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, which runs only for values
     * above 0, unlike the one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1595094937_e4cfd639d2_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filename);
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only for a fresh, successful load; every other path returns null with
     * status STALE, NOT_FOUND or ERROR_LOADING, or, after a cancel, no new status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            final long now = System.currentTimeMillis();
            // The load can end cancelled or failed without throwing, so both flags are checked
            // before the timestamp is used.
            loader.load(this, filename);
            // A failed load sets ERROR_LOADING for the NOT_LOADED broadcast. A cancelled one sets
            // no status here; the caller reports it.
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // A negative age means the stored timestamp lies in the future and also counts as
            // stale; e.g. with maxAge 86,400,000 and a timestamp 90,000,000 ms old, status becomes
            // STALE and null is returned without reading tracks.
            if ((maxAgeMillis > 0) && ((now - loader.timestamp < 0) ||
                                (now - loader.timestamp > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist before the caller broadcasts it or stores it
                // in currentPlaylist.
                AudioService.onPlaylistLoaded(playlist);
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
     * Save the playlist to the given filename
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error
        // broadcast carrying no playlist id.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader lets onDestroy see this save; status SAVING keeps onDestroy from
        // cancelling it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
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

    /**
     * Keeps both copies in step: the field feeds the status extra of broadcasts, the preference
     * serves getStatus in other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String prefKey, PlaylistStatus statusValue) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(prefKey, statusValue.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows it.
                ed.commit();
            }
        }
    }

    /**
     * The status extra is read from the field at call time, so setStatus must run before this is
     * called.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_OUT_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PARAM_OUT_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A missing key gives UNKNOWN; a stored string that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
            status = PlaylistStatus.valueOf(prefs.
                    getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Treats EXPANDING as a form of loading, so it is true during both load and expand requests.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast method can rely on this
        // field being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // if we are saving we don't want to cancel
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() ||
                                        loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // A builder is cancelled whatever the status, including mid-save after an expansion.
        if ((builder != null) && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so isLoading reports true
                // while the request is validated.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(PARAM_FILENAME);
                // default maximum age is one day
                long maxAgeMillis = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS,
                        86400000L);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
               // Any one of the three cancel signals turns the result into CANCELLED_LOADING; the
               // builder check can also see a builder left from an earlier expand on this
               // instance.
               if (!cancelled && ((loader == null) || !loader.isCancelled()) &&
                        ((builder == null) || !builder.isCancelled())) {
                   if (playlist != null) {
                       if (playlist != null) {
                           final Intent broadcast = new Intent();
                           broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                           broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                           // currentPlaylist is replaced before the broadcast, so receivers
                           // calling getCurrentPlaylist see the new playlist.
                           currentPlaylist = playlist;
                           broadcast.putExtra(PARAM_FILENAME, filename);
                           broadcast.putExtra(PARAM_OUT_PLAYLIST_ID, playlist.id);
                           broadcastManager.sendBroadcast(broadcast);
                       }
                    } else {
                       // Also sent when the loader failed without throwing, as its status was set
                       // to ERROR_LOADING in loadPlaylist.
                       final Intent broadcast = new Intent();
                       broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                       broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                       // Carries the status from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING,
                       // also after a loader error.
                       broadcast.putExtra(PARAM_OUT_STATUS, status.name());
                       broadcast.putExtra(PARAM_FILENAME, filename);
                       broadcastManager.sendBroadcast(broadcast);
                   }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
               return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes one snapshot so a setCurrentPlaylist call from another thread cannot swap
                // the playlist partway through the expansion.
                final Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Each id defaults to 0, which names no resource, so a missing extra makes
                // getStringArray below throw Resources.NotFoundException.
                int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                String playlistId = playlist.id;
                String filename = intent.getStringExtra(PARAM_FILENAME);

                // A null filename passes the empty-string test; with the flag set, savePlaylist
                // then gets null and reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(
                        PARAM_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The rebuilt playlist keeps the source's id and title, and the four
                        // fields below copy the rest of its metadata.
                        builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (builder != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            builder.author = playlist.author;
                            builder.genre = playlist.genre;
                            builder.artworkUrl = playlist.artworkUrl;
                            builder.ownerClassName = playlist.ownerClassName;
                            // The four arrays are passed as parallel lists of track data to
                            // addTracks.
                            expandedPlaylist = builder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Checked after build, so a cancel that arrived while tracks were added still ends
                // as CANCELLED_EXPANDING even if a playlist was built.
                if ((builder != null) && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast and before the optional save, which then
                        // writes this expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(PARAM_OUT_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                        // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
                        // EXPANDED is not the last stored status in this case.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid; when they are not, it
                // sets ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(PARAM_FILENAME);
                savePlaylist(currentPlaylist, filename);
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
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
                if (builder != null) {
                    builder.cancel();
                }
                // Stops the service, so onDestroy also runs its cancel checks; the cancel intent
                // still passes to super, which queues it for onHandleIntent, where it does
                // nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
