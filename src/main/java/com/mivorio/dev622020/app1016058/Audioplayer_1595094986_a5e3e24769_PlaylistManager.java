/*
 * Runs playlist loading, expanding and saving as queued background work and reports each outcome
 * through local broadcasts. Callers start it with a LOAD, EXPAND, SAVE or CANCEL intent.
 * onHandleIntent runs LOAD, EXPAND and SAVE one at a time on a worker thread, while CANCEL is
 * caught in onStartCommand on the main thread so it can stop work already running. The latest
 * loaded or expanded playlist is kept in a static field that EXPAND and SAVE read, so they depend
 * on an earlier LOAD or on setLastPlaylist. Each status passed to setStatus is also written to
 * shared preferences, which is where the static status queries read it from.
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

public class Audioplayer_1595094986_a5e3e24769_PlaylistManager extends IntentService {

    /**
     * Actions a caller puts on the start intent; onHandleIntent dispatches on the first three, and
     * CANCEL is acted on earlier in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev622020.app1016058.Audioplayer_1595094986_a5e3e24769.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev622020.app1016058.Audioplayer_1595094986_a5e3e24769.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev622020.app1016058.Audioplayer_1595094986_a5e3e24769.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev622020.app1016058.Audioplayer_1595094986_a5e3e24769.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions sent back to receivers in this app, one per outcome; failures of
     * every kind share BROADCAST_ERROR and carry the status name to tell them apart.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev622020.app1016058.Audioplayer_1595094986_a5e3e24769.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev622020.app1016058.Audioplayer_1595094986_a5e3e24769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev622020.app1016058.Audioplayer_1595094986_a5e3e24769.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev622020.app1016058.Audioplayer_1595094986_a5e3e24769.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev622020.app1016058.Audioplayer_1595094986_a5e3e24769.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys used both on request intents and on the broadcasts; for example, EXTRA_FILENAME
     * names the file to load or save and is echoed back in the result.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String PREFIX = "com.mivorio.dev622020.app1016058.Audioplayer_1595094986_a5e3e24769.PlaylistManager.";
    /**
     * Name of the private preferences file whose PREF_STATUS_KEY entry holds the persisted status
     * name, so the status outlives this service instance.
     */
    private static final String PREFS_NAME = "com.mivorio.dev622020.app1016058.Audioplayer_1595094986_a5e3e24769.PlaylistManager";
    private static final String PREF_STATUS_KEY = "STATUS";

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it outlives any one service instance and is shared with other classes through
     * getLastPlaylist and setLastPlaylist.
     */
    private static Playlist lastPlaylist;
    /**
     * Set only by a CANCEL in onStartCommand on the main thread. LOAD checks it after loading, and
     * EXPAND checks it before building.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save; savePlaylist reuses this field, which is why
     * onDestroy checks the status before cancelling it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder of the latest expand; the LOAD branch also checks it when deciding whether work was
     * cancelled.
     */
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Builds a LOAD request for filename. A LOAD intent without the max-age extra instead gets a
     * one-day limit in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595094986_a5e3e24769_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audioplayer_1595094986_a5e3e24769_PlaylistManager() {
        // The name is given to the worker thread IntentService creates. The status starts as
        // UNKNOWN in the field only; the preferences keep whatever was stored before.
        super("Audioplayer_1595094986_a5e3e24769_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Fetched once so every broadcast from this instance uses the same in-process manager;
        // only receivers registered inside this app get them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save holds the loader field too, so the SAVING check keeps teardown from
        // marking a save as cancelled; only a pending or running load is stopped.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (builder != null && (builder.isPending() || builder.isRunning()))
            builder.cancel();

        super.onDestroy();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL can reach the loader or
        // builder while onHandleIntent is still blocked in them.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (builder != null)
                builder.cancel();
            stopSelf();
        }
        // The CANCEL intent is still queued; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing max-age extra means one day (86,400,000 ms); createLoadIntent always
            // passes 0, which turns the staleness check off.
            long maxDiff = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    android.text.format.DateUtils.DAY_IN_MILLIS);

            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxDiff);

                // Cancellation wins over any result: a playlist read before the cancel took effect
                // is dropped and reported as CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Published before the broadcast goes out, so a receiver can fetch the
                        // playlist with getLastPlaylist when it handles PLAYLIST_LOADED.
                        lastPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING, also when the open failed without throwing.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // A null or empty filename never reaches the loader; it is reported at once as
                // ERROR_LOADING.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);

            }
        } else if (ACTION_EXPAND.equals(action)) {
            Playlist newPlaylist = null;
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = lastPlaylist;
            if (playlist != null) {
                String currentPlaylistId = playlist.id;
                // Each id names a string array resource; an id left off the intent reads as 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so save can be true without a name;
                // savePlaylist then rejects it and reports ERROR_SAVING.
                boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // The builder keeps the old id and title, and the next lines copy author,
                        // artwork and owner, so the expanded playlist differs only in its tracks.
                        builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (builder != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            builder.author = playlist.author;
                            builder.artworkUrl = playlist.artworkUrl;
                            builder.ownerClassName = playlist.ownerClassName;

                            // The four arrays are handed to addTracks side by side, as files,
                            // titles, descriptions and track types.
                            newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // builder.cancel from onStartCommand or onDestroy can land during addTracks or
                // build; this check reports that as CANCELLED_EXPANDING even if a playlist came
                // back.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replacing lastPlaylist before the broadcast means a later SAVE stores
                        // the expanded playlist, not the one that was loaded.
                        lastPlaylist = newPlaylist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
                    // first and then PLAYLIST_SAVED or ERROR.
                    if (save) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else {
                // With no playlist loaded yet, there is nothing to expand; the error carries
                // neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever the last LOAD or EXPAND produced; a null playlist or filename ends as
            // ERROR_SAVING inside savePlaylist.
            Playlist playlist = lastPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Returns the playlist only when the file opens, is not cancelled or failed, and passes the
     * age check. Every other path returns null with the reason left in status, except a cancel,
     * which keeps the previous status.
     */
    private Playlist loadPlaylist(String filename, long maxDiff) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // FileNotFoundException is caught before IOException because it is a subclass, so a
            // missing file gives NOT_FOUND instead of ERROR_LOADING.
            try {
                // Taken before load, so the time spent opening the file does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed open returns null. A failure sets ERROR_LOADING; a cancel
                // leaves the status to the caller.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Age against the stored timestamp. With maxDiff 86,400,000 and a timestamp
                    // 90,000,000 ms old, diff exceeds maxDiff and the result is STALE. A timestamp
                    // in the future gives a negative diff and is also STALE.
                    long diff = now - loader.timestamp;
                    if (maxDiff > 0 && (diff < 0 || diff > maxDiff))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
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
     * Success broadcasts PLAYLIST_SAVED and returns early. A null playlist, a null or empty
     * filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // The loader wraps the playlist for writing and replaces the field, so a CANCEL
            // arriving now cancels the save's loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field serves this instance's broadcasts; the preference serves getStatus and the
        // is... queries, which read only the stored value.
        this.status = status;
        putStatusPref(PREF_STATUS_KEY, status);
    }

    private void putStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a status query made right
                // after sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastintent = new Intent();
        broadcastintent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastintent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastintent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(broadcastintent);
    }

    /**
     * EXTRA_STATUS is always set from the current status. The filename and id are added only when
     * non-null, so receivers must allow either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastintent = new Intent();
        broadcastintent.setAction(BROADCAST_ERROR);
        broadcastintent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastintent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastintent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        localBroadcastManager.sendBroadcast(broadcastintent);
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Reads the persisted name, not a live field, so it works from any component without a service
     * instance; with no stored entry the answer is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS_KEY))
            return PlaylistStatus.valueOf(sp.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        else
            return PlaylistStatus.UNKNOWN;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist newPlaylist) {
        lastPlaylist = newPlaylist;
    }

    /**
     * These checks read the persisted status, so EXPANDING counts as busy in both this query and
     * isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
