/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread and reports each outcome through in-app local broadcasts. A loaded or expanded playlist
 * is kept in a static field that later expand and save requests read, so a load normally comes
 * first. Each call to setStatus also commits the new status to shared preferences, letting other
 * components poll it through the static query methods. Cancel requests are acted on in
 * onStartCommand on the main thread, which is why the flags and worker objects it touches are
 * volatile.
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

public class Audio575357_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names extend PREFIX, while extras use the shorter EXTRA_PREFIX; senders
     * and receivers must use these exact strings.
     */
    private static final String PREFIX = "com.mivorio.dev622020.app1016058.Audio575357.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.mivorio.dev622020.app1016058.PlaylistManager";
    private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    /**
     * Preference key under which the last status name is committed; getStatus reads it back.
     */
    private static final String KEY_STATUS = "STATUS";

    private static final String PREFS_NAME = PREFIX;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static so it outlives one service instance; replaced by each successful load or expansion
     * and by setSharedPlaylist.
     */
    private static Playlist sharedPlaylist;

    /**
     * Written on the main thread by a cancel request and read on the worker thread while a job
     * runs.
     */
    private volatile boolean cancelRequested;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Hold the builder or loader of the job in progress so a cancel or onDestroy can flag it
     * mid-run; the loader field is reused for saving.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;

    public Audio575357_PlaylistManager() {
        super("Audio575357_PlaylistManager");
    }

    /**
     * A zero max age turns off the staleness check in loadPlaylist; the one-day default in
     * onHandleIntent applies only when the extra is absent, which it never is here.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio575357_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        long maxAgeMillis = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        return intent;
    }

    /**
     * Sends the current status name so receivers can tell which step failed or was cancelled;
     * filename and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any onHandleIntent call, and every broadcast
        // method needs it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because onStartCommand runs on the main thread at once, whereas
        // onHandleIntent would queue it behind the running job. The intent still goes on to super,
        // so it later reaches onHandleIntent, which ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader field also holds the saver during a save, so it is not cancelled while the
        // status is SAVING; an active expansion is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // An empty or missing filename is an immediate ERROR_LOADING; otherwise cancellation
            // is checked before success, so a cancelled job never broadcasts a loaded playlist.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 1000 * 60 * 60 * 24 is 86,400,000 ms, one day, used only when the intent has no
                // max-age extra.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    if ((cancelRequested) || (playlistLoader != null && (playlistLoader.isCancelled()))
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastLoaded(filename, playlist);
                    } else {
                        // playlist not loaded
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status was set inside loadPlaylist, such as NOT_FOUND, STALE or
                        // ERROR_LOADING, so it tells receivers why nothing loaded.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Rebuilds the shared playlist with tracks from four string-array resources whose
                // ids come from the intent, copying the base playlist's id, title and metadata.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = sharedPlaylist;
                if (basePlaylist != null) {
                    final String playlistId = basePlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the extra set and a filename that is not the
                    // empty string.
                    boolean saveAfter = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist outputPlaylist = null;
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    } else if (basePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id,
                                    basePlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.description = basePlaylist.description;
                                playlistExpander.genre = basePlaylist.genre;
                                playlistExpander.author = basePlaylist.author;
                                playlistExpander.artworkUrl = basePlaylist.artworkUrl;
                                playlistExpander.ownerClassName = basePlaylist.ownerClassName;
                                outputPlaylist = playlistExpander.addTracks(files,
                                        titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Outcomes are checked in order: cancel seen before building, cancel during
                    // building, a built playlist, then error. On success AudioService gets the
                    // unexpanded base, broadcastExpanded then makes the expanded one shared, and
                    // only then is it saved if requested.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // already reported when the cancel was seen before expanding
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (outputPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(basePlaylist);
                        broadcastExpanded(outputPlaylist);
                        if (saveAfter)
                            savePlaylist(outputPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else { // sharedPlaylist is null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Writes whatever playlist is currently shared; savePlaylist reports ERROR_SAVING
                // if none is set or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Stores the playlist as the shared one before sending, so it is already in place by the time
     * any receiver runs.
     */
    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sharedPlaylist = playlist;
            localIntent.putExtra(EXTRA_FILENAME, filename);
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(localIntent);
        }
    }

    /**
     * Likewise replaces the shared playlist with the expanded one before announcing its id.
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sharedPlaylist = playlist;
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(localIntent);
        }
    }

    /**
     * Records the time before loading, then compares it with the timestamp the loader reports.
     * Example: with a one-day max age (86,400,000 ms), a file stamped two days earlier has age
     * 172,800,000 and is STALE; a timestamp in the future gives a negative age and is STALE too. A
     * zero max age skips this check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long currentMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // Cancel returns null without changing the status; failure sets ERROR_LOADING.
                if (playlistLoader.isCancelled())
                    return null;
                if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                long lastModified = playlistLoader.timestamp;
                long age = currentMillis - lastModified;

                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Only a file that passed the age check is read; AudioService is told of it before
                // the caller broadcasts it.
                Playlist basePlaylist = playlistLoader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(basePlaylist);
                return basePlaylist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Keeps the in-memory status, used in broadcasts and onDestroy, in step with the persisted
     * copy other components read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the job's next step
                // runs.
                editor.commit();
            }
        }
    }

    /**
     * Replaces the loader field with one wrapping the playlist, which onDestroy leaves alone while
     * status is SAVING. Success and failure are both broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * PREFIX with a trailing dot; every action and broadcast name begins with this string.
     */
    public static String getPrefix() {
        return PREFIX + ".";
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(KEY_STATUS)) {
            String value = settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            s = PlaylistStatus.valueOf(value);
        }
        return s;
    }

    /**
     * These helpers read the persisted status, so they reflect the last step recorded, not a live
     * check that a job is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets other code set the playlist that EXPAND and SAVE work on.
     */
    static void setSharedPlaylist(Playlist basePlaylist) {
        sharedPlaylist = basePlaylist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }
}
