/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, driven by the
 * LOAD, EXPAND, SAVE and CANCEL actions, and reports each outcome as a local broadcast. A
 * successful load or expansion replaces a static current playlist, which is exposed through
 * getCurrentPlaylist and written out by SAVE. Every status change goes both to a volatile field
 * and to private shared preferences, so the static status helpers can check progress from other
 * components. CANCEL is handled in onStartCommand on the main thread: it sets a flag and cancels
 * the live loader or builder, and the worker checks those after each long step.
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
 * IntentService hands intents to onHandleIntent one at a time on a single worker thread, so within
 * one instance a load, an expansion and a save never overlap.
 */
public class Audioplayer_1595095138_2ee7575e10_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names share the getPrefix prefix. Extra keys use a shorter prefix
     * without the class segment.
     */
    public static final String LOAD = "com.mivorio.dev622020.app1016058.Audioplayer_1595095138_2ee7575e10.PlaylistManager.action.LOAD";
    public static final String FILENAME = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME";
    public static final String STATUS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS";
    /**
     * Zero or negative means any age is accepted. When the extra is missing, onHandleIntent uses
     * one day (86400000 ms).
     */
    public static final String MAX_AGE_MILLISECS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXPAND = "com.mivorio.dev622020.app1016058.Audioplayer_1595095138_2ee7575e10.PlaylistManager.action.EXPAND";
    public static final String FILES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when FILENAME is not the empty string. A null filename still passes that check
     * and is then rejected by savePlaylist.
     */
    public static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String SAVE = "com.mivorio.dev622020.app1016058.Audioplayer_1595095138_2ee7575e10.PlaylistManager.action.SAVE";
    public static final String CANCEL = "com.mivorio.dev622020.app1016058.Audioplayer_1595095138_2ee7575e10.PlaylistManager.action.CANCEL";
    public static final String PLAYLIST_LOADED = "com.mivorio.dev622020.app1016058.Audioplayer_1595095138_2ee7575e10.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_SAVED = "com.mivorio.dev622020.app1016058.Audioplayer_1595095138_2ee7575e10.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev622020.app1016058.Audioplayer_1595095138_2ee7575e10.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ERROR = "com.mivorio.dev622020.app1016058.Audioplayer_1595095138_2ee7575e10.PlaylistManager.broadcast.ERROR";
    public static final String PLAYLIST_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.PLAYLIST_ID";
    public static final String PLAYLIST_EXPANDED = "com.mivorio.dev622020.app1016058.Audioplayer_1595095138_2ee7575e10.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Shared preferences file in which setStatus persists the latest status under the key
     * "STATUS".
     */
    public static final String PREFS_NAME = "com.mivorio.dev622020.app1016058.Audioplayer_1595095138_2ee7575e10.PlaylistManager";
    /**
     * Static, so it outlives each service instance. It is replaced after a successful load or
     * expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * The loader and builder are volatile because the worker thread assigns them, while
     * onStartCommand and onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirrors the last value passed to setStatus. Error and not-loaded broadcasts report this
     * field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent on the main thread and read by the worker between steps.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1595095138_2ee7575e10_PlaylistManager() {
        super("Audioplayer_1595095138_2ee7575e10_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent. Its max age of 0 switches off the freshness check, so any
     * saved copy is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null, context,
                Audioplayer_1595095138_2ee7575e10_PlaylistManager.class);
        intent.putExtra(Audioplayer_1595095138_2ee7575e10_PlaylistManager.FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the saved copy is
     * fresh enough. In every other case it returns null and records the reason as STALE, NOT_FOUND
     * or ERROR_LOADING in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before the load, so the time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A failed load sets ERROR_LOADING and returns null; a cancelled one leaves the
                // status to the caller.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageMillisecs = now - loader.timestamp;
                    // Example: now 1,000,000 and timestamp 900,000 give an age of 100,000, which
                    // is within a 86,400,000 limit, so FRESH. A timestamp later than now gives a
                    // negative age, which counts as STALE unless the limit is zero or below.
                    if (maxAgeMillis <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillis)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before this method returns. The PLAYLIST_LOADED
                        // broadcast follows later in onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Returns UNKNOWN when no status has been persisted yet. Because it reads preferences rather
     * than the field, any component holding a context can call it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN
                    .name()));
        }
        return status;
    }

    /**
     * Matches the leading part of the action and broadcast names, not of the extra keys.
     */
    public static String getPrefix() {
        return "com.mivorio.dev622020.app1016058.Audioplayer_1595095138_2ee7575e10.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
     * without any file access. Otherwise the playlist is wrapped in a new loader, which replaces
     * the loader field. CANCEL would then target that loader, but onDestroy leaves it alone while
     * the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is updated first, so a broadcast sent right after carries the new status, and the
     * value is then persisted for readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new value is stored before setStatus returns and the
     * worker goes on.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell the causes apart. The filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These helpers read the persisted status, so they reflect the last value written by any
     * instance, including one already destroyed.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled. Every broadcast helper depends on it being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is underway, so an
        // in-progress write is not flagged as cancelled. Any live builder is cancelled as well.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS,
                        86400000L);
                // An empty or missing filename fails at once with ERROR_LOADING, before any loader
                // is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns and takes precedence over its
                    // result. The builder is checked too, because CANCEL cancels both.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(PLAYLIST_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only on success. Not-loaded and
                            // error paths leave the previous one in place.
                            currentPlaylist = playlist;
                            intent2.putExtra(FILENAME, filename);
                            intent2.putExtra(PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                    } else {
                        Intent intent2 = new Intent();
                        intent2.setAction(PLAYLIST_NOT_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, also
                        // when the loader failed without an exception.
                        intent2.putExtra(STATUS, status.name());
                        intent2.putExtra(FILENAME, filename);
                        broadcastManager.sendBroadcast(intent2);
                    }
                }
            } else if (EXPAND.equals(action)) {
                // Builds a new playlist from the current one's metadata plus tracks read from four
                // string-array resources named by the extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = Audioplayer_1595095138_2ee7575e10_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String originalPlaylistId = currentPlaylist.id;
                    // A missing id extra gives 0, which is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(FILENAME);
                    boolean saveAfterExpansion = !"".equals(filename)
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // An early cancel skips reading resources and building, and reports
                    // CANCELLED_EXPANDING immediately.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder starts from the current playlist's id and title.
                            // Description, author, artwork, genre and owner class are copied over
                            // below.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources
                                        .getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypeStrings = resources
                                        .getStringArray(trackTypesResId);
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.artworkUrl = currentPlaylist.artworkUrl;
                                expander.genre = currentPlaylist.genre;
                                expander.ownerClassName = currentPlaylist.ownerClassName;
                                playlist = expander.addTracks(files, titles, descriptions,
                                        trackTypeStrings).build();
                            }
                        }
                    }
                    // Checked again because CANCEL can arrive while the tracks are being built.
                    // The status test stops a second error broadcast when the early-cancel branch
                    // already sent one.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the local variable, which is the playlist as it was before
                        // expansion. The static field is replaced just below.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1595095138_2ee7575e10_PlaylistManager.currentPlaylist = playlist;
                            intent2.putExtra(PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        // Saving happens after the PLAYLIST_EXPANDED broadcast, so receivers see
                        // the expansion first and then PLAYLIST_SAVED or an error.
                        if (saveAfterExpansion) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
            } else if (SAVE.equals(action)) {
                // Saves the static current playlist. When it is null, savePlaylist records
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audioplayer_1595095138_2ee7575e10_PlaylistManager.currentPlaylist, intent
                        .getStringExtra(FILENAME));
            } else if (CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so cancellation takes effect
        // immediately instead of waiting behind queued work. stopSelf then leads to onDestroy.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
