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
public class Audioplayer_1595094896_8af9e82940_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev622020.app1016058.Audioplayer_1595094896_8af9e82940.PlaylistManager.action.LOAD"; //$NON-NLS-1$
    private static final String EXTRA_FILENAME = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$

    private static final String ACTION_SAVE = "com.mivorio.dev622020.app1016058.Audioplayer_1595094896_8af9e82940.PlaylistManager.action.SAVE"; //$NON-NLS-1$

    private static final String ACTION_EXPAND = "com.mivorio.dev622020.app1016058.Audioplayer_1595094896_8af9e82940.PlaylistManager.action.EXPAND"; //$NON-NLS-1$
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

    private static final String ACTION_CANCEL = "com.mivorio.dev622020.app1016058.Audioplayer_1595094896_8af9e82940.PlaylistManager.action.CANCEL"; //$NON-NLS-1$

    private static final String INTENT_ACTION_PREFIX = "com.mivorio.dev622020.app1016058.Audioplayer_1595094896_8af9e82940.PlaylistManager"; //$NON-NLS-1$
    private static final String PREFS_NAME = "com.mivorio.dev622020.app1016058.Audioplayer_1595094896_8af9e82940.PlaylistManager"; //$NON-NLS-1$
    static final String PREFS_PREFIX = "com.mivorio.dev622020.app1016058.Audioplayer_1595094896_8af9e82940.PlaylistManager."; //$NON-NLS-1$

    public static final String PREF_STATUS = "STATUS"; //$NON-NLS-1$

    private static final String ACTION_PLAYLIST_LOADED = INTENT_ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
    private static final String ACTION_PLAYLIST_NOT_LOADED = INTENT_ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$

    private static final String ACTION_PLAYLIST_SAVED = INTENT_ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$

    private static final String ACTION_PLAYLIST_EXPANDED = INTENT_ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$

    private static final String ACTION_ERROR = INTENT_ACTION_PREFIX + ".broadcast.ERROR"; //$NON-NLS-1$

    private static final String EXTRA_STATUS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS"; //$NON-NLS-1$
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$

    /**
     * Default staleness limit when a load intent has no max-age extra: 24*60*60*1000 = 86,400,000
     * ms, which fits in int arithmetic before widening to long.
     */
    private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the loaded or expanded playlist outlives this service instance, which
     * IntentService stops once its queue is empty. Callers reach it through getCurrentPlaylist().
     */
    private static Playlist currentPlaylist = null;

    /**
     * The name is given to IntentService's worker thread, where intents are handled one at a time
     * in arrival order.
     */
    public Audioplayer_1595094896_8af9e82940_PlaylistManager() {
        super("Audioplayer_1595094896_8af9e82940_PlaylistManager"); //$NON-NLS-1$
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while a save is in progress.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expansion that is still pending or running is cancelled so it stops when the service
        // goes away.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the filename check so readStatus() reports LOADING for the
                // whole request, even when it fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent always carry 0 here, which turns the staleness
                // check off. Only an intent without the extra gets the one-day default.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                // A null or empty filename fails with ERROR_LOADING. broadcastError leaves out the
                // filename extra when it is null.
                if (filename == null || "".equals(filename)) { //$NON-NLS-1$
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // If the loading or an expansion was cancelled then
                    // show no result.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Cancellation is checked before the result, so a fully loaded playlist is
                        // still dropped if a cancel arrived meanwhile. currentPlaylist is then
                        // left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Send this notification to LocalBroadcastManager
                            // registered receivers in this service's process only.
                            final Intent notificationIntent = new Intent();

                            notificationIntent.setAction(ACTION_PLAYLIST_LOADED);

                            notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Notify anyone interested that we have loaded the
                            // playlist supplied. They should ask us for a reference to it.
                            currentPlaylist = playlist;

                            // Key to detect which load request this is for.
                            notificationIntent.putExtra(EXTRA_FILENAME, filename);
                            // Key to detect which playlist has been loaded.
                            notificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            // currentPlaylist is assigned before this point, so a receiver of this
                            // intent that asks for the playlist gets the new one.
                            broadcastManager.sendBroadcast(notificationIntent);
                        }
                    } else {
                        // Send this notification to LocalBroadcastManager
                        // registered receivers in this service's process only.
                        final Intent notificationIntent = new Intent();

                        // The STATUS extra holds whatever loadPlaylist set: STALE, NOT_FOUND or
                        // ERROR_LOADING, which is also set when the loader failed without
                        // throwing.
                        notificationIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);

                        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Provide help for the receiver as to why it failed.
                        notificationIntent.putExtra(EXTRA_STATUS, status.name());

                        // Key to detect which load request this is for.
                        notificationIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(notificationIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the static currentPlaylist, so a successful LOAD or a
                // setCurrentPlaylist call must come first. Otherwise the result is ERROR_EXPANDING
                // with no ids.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = Audioplayer_1595094896_8af9e82940_PlaylistManager.this.currentPlaylist;
                if (playlist != null) {
                    // Captured before expansion so a cancellation broadcast names the source
                    // playlist.
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0, which is not a valid resource.
                    // getStringArray(0) throws Resources.NotFoundException, so callers must supply
                    // all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because only "" is excluded. savePlaylist
                    // then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); //$NON-NLS-1$

                    final Playlist expandedPlaylist;
                    // A cancel received before this request began skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Each request gets a new expander, so onStartCommand and onDestroy
                            // cancel only the current one.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Playback flags from the source playlist are carried over to the
                                // expander before expand().
                                playlistExpander.repeatMode = playlist.repeatMode;
                                playlistExpander.shuffleMode = playlist.shuffleMode;
                                playlistExpander.ownerClassName = playlist.ownerClassName;
                                // Do the expansion.
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // If the expansion was cancelled then
                    // we won't do anything after the expansion.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // This check comes before the result, so a cancel during expand() wins
                        // even if a playlist was built.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Expanded OK.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            // Send this notification to LocalBroadcastManager
                            // registered receivers in this service's process only.
                            final Intent notificationIntent = new Intent();

                            notificationIntent.setAction(ACTION_PLAYLIST_EXPANDED);

                            notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Notify anyone interested that we have expanded the
                            // playlist supplied. They should ask us for a reference to it.
                            currentPlaylist = expandedPlaylist;

                            // Key to detect which playlist has been expanded.
                            notificationIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(notificationIntent);
                        }

                        // The save runs after currentPlaylist is replaced, and its outcome gets
                        // its own SAVED or ERROR broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Expansion did not succeed.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds. No current playlist, or a null or
                // empty filename, ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) { //$NON-NLS-1$
            // Set again because EXPAND also calls this method. onDestroy reads SAVING and leaves
            // an in-progress save running.
            setStatus(PlaylistStatus.SAVING);
            // Always make a new loader as the previous one may have been set
            // to cancel.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    // Failure is reported through the status and an ERROR broadcast; the exception
                    // is not rethrown.
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that EXPAND and SAVE act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getPrefsPrefix() {
        return PREFS_PREFIX;
    }

    // Reads the last status stored in the shared preferences.
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant. Renaming a constant therefore breaks reading values stored under the old
            // name.
            result = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading too.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as saving, since an expansion ends in a save when
        // EXTRA_SAVE_AFTER_EXPANDING is set.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an intent that starts this service to load the playlist from the given file.
     * If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit component intent, so only this service receives it.
        Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1595094896_8af9e82940_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here, on the main thread as the start request arrives, because the
            // queue would hold it until onHandleIntent had finished the work it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                // This flag is never reset in this instance, so any later LOAD or EXPAND handled
                // by the same instance reports cancelled.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued through super, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load() so age is measured from when the request ran, not from when
                // reading finished.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // A timestamp two hours old gives age 7,200,000, which is fresh against
                    // 86,400,000. A timestamp one minute ahead gives -60,000, which counts as
                    // stale.
                    final long age = now - playlistLoader.timestamp;
                    // The file is stale when it is older than maxAge or dated in the future.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh file becomes the result. STALE returns null, so the caller
                        // broadcasts PLAYLIST_NOT_LOADED.
                        result = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
               // This catch must stay ahead of the IOException one, because FileNotFoundException
               // is a subclass and the reverse order does not compile.
               setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void setStatus(PlaylistStatus status) {
        // Keeps the field and the preference in step. The field feeds the STATUS extras, and the
        // preference feeds readStatus() callers.
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes before returning, so a readStatus() right after sees the new
                // value. This only runs on the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // Send this notification to LocalBroadcastManager registered receivers in this
        // service's process only.
        final Intent notificationIntent = new Intent();

        notificationIntent.setAction(ACTION_ERROR);

        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Provide help for the receiver as to why it failed.
        notificationIntent.putExtra(EXTRA_STATUS, status.name());

        // The STATUS extra is the status at call time, so setStatus must come before
        // broadcastError.
        if (filename != null) {
            // Key to detect which load or saved request this is for.
            notificationIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            // Key to detect which expanded playlist this is for.
            notificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(notificationIntent);
    }

    private void broadcastSaved(final String filename) {
        // Send this notification to LocalBroadcastManager
        // registered receivers in this service's process only.
        final Intent notificationIntent = new Intent();

        notificationIntent.setAction(ACTION_PLAYLIST_SAVED);

        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Key to detect which save request this is for.
        notificationIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(notificationIntent);
    }
}
