/*
 * Runs playlist work one request at a time on an IntentService worker thread: loading from a file,
 * expanding with tracks from string-array resources, saving to a file, and cancelling. Requests
 * arrive as intents, such as the one createLoadIntent builds. Each step records a PlaylistStatus
 * both in a field and in private shared preferences, so the static readStatus and is… helpers can
 * check progress without a service instance. Results go out as local broadcasts that carry the
 * status name, file name or playlist id, while the playlist itself is kept in a static field that
 * outlives the service. A CANCEL intent acts in onStartCommand on the main thread by setting
 * volatile fields that the worker checks after each step.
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

public class Audioplayer_1595095335_8b207b1659_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by static callers, so it survives after the service stops; load
     * and expand replace it and save reads it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Request actions handled by onHandleIntent, except CANCEL, which takes effect in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev622020.app1016058.Audioplayer_1595095335_8b207b1659.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev622020.app1016058.Audioplayer_1595095335_8b207b1659.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev622020.app1016058.Audioplayer_1595095335_8b207b1659.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev622020.app1016058.Audioplayer_1595095335_8b207b1659.PlaylistManager.action.CANCEL";



    /**
     * Local broadcast actions that report outcomes; each is sent with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev622020.app1016058.Audioplayer_1595095335_8b207b1659.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev622020.app1016058.Audioplayer_1595095335_8b207b1659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev622020.app1016058.Audioplayer_1595095335_8b207b1659.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev622020.app1016058.Audioplayer_1595095335_8b207b1659.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = "com.mivorio.dev622020.app1016058.Audioplayer_1595095335_8b207b1659.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys; unlike the action and broadcast names, these do not start with getPrefix().
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader is in use, for a load or for a save, so a cancel reaches it.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast send its
     * name, so it must be updated before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1595095335_8b207b1659_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super(Audioplayer_1595095335_8b207b1659_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns the common start of every ACTION_ and BROADCAST_ name in this class.
     */
    public static String getPrefix() { return "com.mivorio.dev622020.app1016058.Audioplayer_1595095335_8b207b1659.PlaylistManager."; }

    static boolean isLoading(ContextWrapper owner) {
        PlaylistStatus lastStatus = readStatus(owner);

        // EXPANDING counts as loading here and also as saving in isSaving.
        return ((lastStatus == PlaylistStatus.LOADING) ||
                (lastStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper owner) {
        PlaylistStatus lastStatus = readStatus(owner);

        return (lastStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper owner) {
        PlaylistStatus lastStatus = readStatus(owner);

        return ((lastStatus == PlaylistStatus.SAVING) ||
                (lastStatus == PlaylistStatus.EXPANDING));
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored yet; the preferences file name and the
     * "STATUS" key must match storeStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper owner) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = owner.getSharedPreferences(
                "com.mivorio.dev622020.app1016058.Audioplayer_1595095335_8b207b1659.PlaylistManager",
                Context.MODE_PRIVATE);

        if ((preferences != null) && (preferences.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Builds a LOAD request; a max age of 0 turns off the staleness check in loadPlaylist, so a
     * saved file that loads is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1595095335_8b207b1659_PlaylistManager.class
        );

        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // These outlive the action branches: fileName and playlistLoaded feed the LOAD broadcast
        // at the end of the method.
        Playlist playlist = null;
        String fileName = null;
        boolean playlistLoaded = false;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set at once so readStatus shows LOADING while the file is read.
                updateStatus(PlaylistStatus.LOADING);

                fileName = intent.getStringExtra(EXTRA_FILENAME);

                // defaults to one day
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if ((fileName == null) ||
                        ("".equals(fileName))) {
                    // No filename specified
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // loadPlaylist has already set the status for fresh, stale, missing or failed
                    // files; only a cancel leaves it at LOADING.
                    playlist = loadPlaylist(fileName, maxAgeMilliseconds);

                    // Checked after the load returns, so a cancel during the read turns any result
                    // into CANCELLED_LOADING and nothing is published.
                    if ((cancelled) ||
                            ((store != null) && (store.isCancelled())) ||
                            ((expander != null) && (expander.isCancelled()))) {
                        // Cancelled while loading
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        // Publishing waits until the end of the method, where loadedPlaylist is
                        // replaced and PLAYLIST_LOADED is sent.
                        playlistLoaded = true;
                    } else {
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING, also when the loader
                        // failed without throwing.
                        Intent broadcast = new Intent();

                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            // EXPAND works on the playlist held in loadedPlaylist, not on a file.
            if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                playlist = loadedPlaylist;

                if (playlist != null) {
                    final Playlist originalPlaylist = playlist;
                    // Kept so error broadcasts can still name the playlist after playlist has been
                    // replaced or set to null.
                    String originalPlaylistId = playlist.id;

                    // Each resource id defaults to 0 when its extra is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String destinationFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saves only when the extra asks for it and the name is not empty; a missing
                    // name passes this check and then ends in ERROR_SAVING inside savePlaylist.
                    final boolean saveAfterExpanding = !("".equals(destinationFileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        // Cancelled before expanding
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);

                        playlist = null;
                        // The early return ends the request with status CANCELLED_EXPANDING and no
                        // further broadcast.
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();

                            if (resources != null) {
                                // The builder keeps the id and title, so the expanded playlist has
                                // the same id as the loaded one; author, description, artwork and
                                // owner class are copied next.
                                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                                if (expander != null) {
                                    // The four arrays are read by resource id and passed together
                                    // to addTracks.
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    expander.author = playlist.author;
                                    expander.description = playlist.description;
                                    expander.artworkUrl = playlist.artworkUrl;
                                    expander.ownerClassName = playlist.ownerClassName;

                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        }
                    }

                    // Checked after build, so a cancel from onStartCommand or onDestroy that
                    // arrives while tracks are added wins over a built result.
                    if ((expander != null) && (expander.isCancelled())) {
                        // Cancelled while expanding
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);

                        // AudioService is given the playlist as it was before expansion.
                        AudioService.onPlaylistExpanded(originalPlaylist);

                        if (playlist != null) {
                            // broadcast expanded playlist
                            Intent broadcast = new Intent();

                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast so that a receiver calling
                            // getLoadedPlaylist gets the expanded playlist.
                            loadedPlaylist = playlist;

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving runs in this same request, after the EXPANDED broadcast; its
                        // outcome is reported by its own SAVED or ERROR broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, destinationFileName);
                        }
                    } else {
                        // Expanding failed
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // No playlist loaded
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);

                fileName = intent.getStringExtra(EXTRA_FILENAME);

                // SAVE writes whatever loadedPlaylist holds right now; savePlaylist reports
                // ERROR_SAVING if it is null or the name is empty.
                playlist = loadedPlaylist;

                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }

        // Only a successful LOAD reaches this point; EXPAND and SAVE send their own broadcasts
        // above.
        if (playlistLoaded) {
            if (playlist != null) {
                // broadcast loaded playlist
                Intent broadcast = new Intent();

                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                // Set before the broadcast so that a receiver calling getLoadedPlaylist gets this
                // playlist.
                loadedPlaylist = playlist;

                broadcast.putExtra(EXTRA_FILENAME, fileName);

                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                broadcastManager.sendBroadcast(broadcast);
            }
        }
    }

    @Override
    public void onCreate () {
        super.onCreate();

        // Set here because every broadcast helper uses it, and IntentService calls onCreate before
        // it handles any intent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy () {
        // While the status is SAVING the loader is left alone, so the save in progress runs on;
        // otherwise a pending or running loader is marked CANCELLED directly through its state
        // field.
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if ((store.isPending()) ||
                        (store.isRunning())) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // A builder that is still pending or running is cancelled whatever the status.
        if (expander != null) {
            if ((expander.isPending()) ||
                    (expander.isRunning())) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier request.
        if ((intent != null) &&
                (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;

            if (store != null) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
                expander.cancel();

            // The CANCEL intent is still passed to super below and queued; onHandleIntent does
            // nothing with it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the load was cancelled, failed, was stale, was missing, or hit an I/O
     * error. Status is updated for every case except cancel. Only a fresh
     * playlist is reported to AudioService.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        Playlist playlist = null;

        store = new Playlist.PlaylistLoader();

        if (store != null) {
            try {
                // now is taken before the read, so the age is measured from the start of the load.
                long now = System.currentTimeMillis();
                long age;

                store.load(this, fileName);

                // A cancelled load leaves the status unchanged; onHandleIntent sets
                // CANCELLED_LOADING afterwards.
                if ((store.isCancelled()) ||
                        (store.isFailed())) {
                    if (store.isFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: with the one-day default of 86400000 ms, a file stamped 90000000 ms
                    // before now gives an age of 90000000, which is over the limit, so the status
                    // becomes STALE and null is returned; a timestamp after now gives a negative
                    // age and is also STALE.
                    age = now - store.timestamp;

                    // A max age of 0 or less skips this test entirely.
                    if ((maxAgeMilliseconds > 0) &&
                            ((age < 0) || (age > maxAgeMilliseconds))) {
                        // playlist too old
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        // load playlist from internal format
                        playlist = store.read(this);

                        updateStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes playlist to fileName and reports the result by broadcast; a null playlist, a null or
     * empty name, or an IOException from save all end in ERROR_SAVING plus an error broadcast that
     * carries the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;

        if ((playlist != null) &&
                (fileName != null) &&
                (!"".equals(fileName))) {

            updateStatus(PlaylistStatus.SAVING);

            // The new loader replaces store, so from here a cancel or onDestroy sees the saver
            // rather than the last loader.
            store = new Playlist.PlaylistLoader(playlist);

            if (store != null) {
                try {
                    store.save(this, fileName);

                    updateStatus(PlaylistStatus.SAVED);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        if ((saved) &&
                (fileName != null)) {
            // broadcast saved playlist
            broadcastSaved(fileName);
        } else {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void updateStatus(PlaylistStatus newStatus) {
        // Every status change goes through here so the field and the stored copy stay in step.
        status = newStatus;

        storeStatus("STATUS", newStatus);
    }

    private void storeStatus(String name, PlaylistStatus status) {

        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev622020.app1016058.Audioplayer_1595095335_8b207b1659.PlaylistManager",
                Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call right
                // after it sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String fileName) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends the current status as the reason; the file name and playlist id extras are added only
     * when non-null, so receivers must allow for either one to be absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

}
