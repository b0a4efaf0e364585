/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, records each
 * step's status in shared preferences and reports outcomes through local broadcasts. A load reads
 * a named file through a Playlist.PlaylistLoader, checks its age and makes the result the static
 * current playlist. An expand builds a new playlist from four string-array resources on top of
 * that current playlist, and can then save it. Cancel intents are acted on in onStartCommand on
 * the main thread, before queued work reaches the worker. That step sets a shared volatile flag
 * and cancels the active loader or builder. Other components poll the persisted status through the
 * static readStatus-based helpers.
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
public class Audioplayer_1595095481_c5106c9da4_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and set its state to
     * CANCELLED while onHandleIntent may be using it on the worker. It is replaced on every load
     * and every save.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    /**
     * Created anew for each expand. Volatile for the same reason as loader, since cancel() can be
     * called on it from the main thread.
     */
    private volatile Playlist.PlaylistBuilder builder;
    
    /**
     * Builds a load request aimed at this service for the given file name.
     */
    static Intent createLoadIntent(Context context, String playlistName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595095481_c5106c9da4_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistName);
        // 0 to always load playlist
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /* loads a playlist */
    private Playlist loadPlaylist(String inFileName, long inMaxAgeMillisecs) {
        // Returns null unless the file loads without being cancelled or failing and passes the age
        // check. A cancelled loader sets no status here, leaving onHandleIntent to detect it.
        Playlist lPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        long lTimestamp;
        if (loader != null) {
            try {
                // The age is measured from the moment before loading began. With a limit of
                // 86,400,000 and a loader.timestamp one hour earlier, lAge is 3,600,000, so the
                // file is read. A negative age, meaning the timestamp is ahead of the clock, is
                // treated as stale whenever a positive limit is set.
                lTimestamp = System.currentTimeMillis();
                loader.load(this, inFileName);
                if ( !loader.isCancelled() && !loader.isFailed()) {
                    long lAge = lTimestamp - loader.timestamp;
                    /* only load item if no max age is given or it is not older than the max age */
                    if ((inMaxAgeMillisecs <= 0) || ((lAge >= 0) && (lAge <= inMaxAgeMillisecs))) {
                        lPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent replaces sCurrentPlaylist, so
                        // at that moment getCurrentPlaylist still returns the previous playlist.
                        AudioService.onPlaylistLoaded(lPlaylist);
                    } else {
                        /* playlist item too old */
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException err) {
                // This catch must come before the IOException one, since FileNotFoundException is
                // its subclass; it is the only path that yields NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException err) {
                err.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return lPlaylist;
    }

    /**
     * A missing key yields UNKNOWN. A stored value must be the name of a PlaylistStatus constant,
     * because valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper inContextWrapper) {
        PlaylistStatus lStatus = PlaylistStatus.UNKNOWN;

        // This is the same preferences file and key that saveStatus writes, so any component with
        // a context sees the status the service last set.
        SharedPreferences lSharedPrefs = inContextWrapper.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
        if (lSharedPrefs != null) {
            if (lSharedPrefs.contains(STATUS_KEY)) {
                lStatus = PlaylistStatus.valueOf(lSharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return lStatus;
    }
    
    /* sets the current playlist */
    static void setCurrentPlaylist(Playlist inPlaylist) {
        // This is the same static field that successful loads and expands overwrite, so a later
        // request can replace what was set here.
        sCurrentPlaylist = inPlaylist;
    }

    /**
     * Every request and broadcast action constant below begins with this string, so receivers can
     * match on it.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    /** current playlist */
    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    static boolean isExpanding(ContextWrapper inContextWrapper) {
        boolean lExpanding = false;
        PlaylistStatus lStatus = readStatus(inContextWrapper);
        // Only EXPANDING counts here. EXPANDED and the other finished states return false.
        if (lStatus == PlaylistStatus.EXPANDING) {
            lExpanding = true;
        }

        return lExpanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper inContextWrapper) {
        boolean lLoadingOrExpanding = false;
        PlaylistStatus lStatus = readStatus(inContextWrapper);
        // EXPANDING is counted alongside LOADING, so a caller checking this helper also sees an
        // expand in progress.
        if ((lStatus == PlaylistStatus.LOADING) || (lStatus == PlaylistStatus.EXPANDING)) {
            lLoadingOrExpanding = true;
        }

        return lLoadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper inContextWrapper) {
        boolean lSavingOrExpanding = false;
        PlaylistStatus lStatus = readStatus(inContextWrapper);
        // EXPANDING is counted alongside SAVING because an expand can end with a save of the built
        // playlist.
        if ((lStatus == PlaylistStatus.SAVING) || (lStatus == PlaylistStatus.EXPANDING)) {
            lSavingOrExpanding = true;
        }

        return lSavingOrExpanding;
    }

    public Audioplayer_1595095481_c5106c9da4_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(NAME);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needs a context, so it is created here, before any onHandleIntent call that broadcasts.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /* cancel active loader/builder; the loader is left running while saving */
        if (mStatus != PlaylistStatus.SAVING) {
            // While SAVING, the loader is the one writing the file, so it is left untouched. In
            // every other state a running or pending loader is marked CANCELLED.
            if ((loader != null) && ( loader.isRunning() ||  loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The builder is cancelled regardless of status.
        if ((builder != null) && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time, in arrival order, on its worker
        // thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String lFileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is 86,400,000 ms, one day. createLoadIntent
                // always sets the extra to 0, which disables the age check.
                final long lMaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                Playlist lNewPlaylist = null;
                // A null or empty name skips loading entirely, giving ERROR_LOADING and an error
                // broadcast without a file name.
                if ((lFileName != null) && !"".equals(lFileName)) {
                    lNewPlaylist = loadPlaylist(lFileName, lMaxAgeMillisecs);
                    // Cancellation is checked after loading and wins over a successful result. The
                    // loaded playlist is then dropped and never becomes current.
                    if (mCancelled || ((loader != null) && loader.isCancelled())
                            || ((builder != null) && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(lFileName, null);
                    } else if (lNewPlaylist != null) {
                        if (lNewPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only on this success path.
                            sCurrentPlaylist = lNewPlaylist;
                            localIntent.putExtra(EXTRA_FILENAME, lFileName);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, lNewPlaylist.id);

                            // Broadcasts the Intent to receivers in this app.
                            mBroadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        // The status extra tells why nothing was loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS, mStatus.name());
                        localIntent.putExtra(EXTRA_FILENAME, lFileName);

                        // Broadcasts the Intent to receivers in this app.
                        mBroadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(lFileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a current playlist from an earlier load or setCurrentPlaylist;
                // without one the result is ERROR_EXPANDING and an error broadcast carrying no id.
                Playlist lBasePlaylist = getCurrentPlaylist();
                String lId = null;
                Playlist lPlaylist = null;
                if (lBasePlaylist != null) {
                    lId = lBasePlaylist.id;
                    // Each id falls back to 0 when its extra is missing. All four must name
                    // string-array resources, because getStringArray throws
                    // Resources.NotFoundException for an unknown id.
                    final int lFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int lTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int lDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int lTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String lFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null name passes the empty-string test. savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean lSaveAfterExpanding = !"".equals(lFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // mCancelled is checked once, before building starts. Once a cancel has
                    // arrived it stays set, so every later expand in this service instance ends as
                    // CANCELLED_EXPANDING.
                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lBasePlaylist.id);
                        return;
                    } else {
                        if (lBasePlaylist != null) {
                            Resources lResources = getResources();
                            if (lResources != null) {
                             // The new playlist keeps the base playlist's id and title. Author,
                             // genre, artwork and owner class are copied over below.
                             builder = new Playlist.PlaylistBuilder(lBasePlaylist.id, lBasePlaylist.title);
                             if (builder != null) {
                                 String[] lFiles = null;
                                 String[] lTitles = null;
                                 String[] lDescriptions = null;
                                 String[] lTrackTypes = null;

                                 lFiles = lResources.getStringArray(lFilesResId);
                                 lTitles = lResources.getStringArray(lTitlesResId);
                                 lDescriptions = lResources.getStringArray(lDescriptionsResId);
                                 lTrackTypes = lResources.getStringArray(lTrackTypesResId);

                                 builder.author = lBasePlaylist.author;
                                 builder.genre = lBasePlaylist.genre;
                                 builder.artworkUrl = lBasePlaylist.artworkUrl;
                                 builder.ownerClassName = lBasePlaylist.ownerClassName;
                                 // The four arrays are handed to addTracks in the same order as
                                 // their resource ids.
                                 lPlaylist = builder.addTracks(lFiles, lTitles, lDescriptions, lTrackTypes).build();
                             }
                            }
                        }
                    }

                    // A cancel from the main thread during building takes priority over any
                    // playlist that build() returned.
                    if ((builder != null) && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lId);
                    } else {
                        if (lPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the base playlist, not the built one, and is
                            // called before sCurrentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(lBasePlaylist);
                            if (lPlaylist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                sCurrentPlaylist = lPlaylist;
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, lPlaylist.id);

                                // Broadcasts the Intent to receivers in this app.
                                mBroadcastManager.sendBroadcast(localIntent);
                            }
                            // The save runs after the expanded broadcast, so receivers see
                            // EXPANDED first, then SAVED or an error, while the status passes
                            // through SAVING.
                            if (lSaveAfterExpanding) {
                                savePlaylist(lPlaylist, lFileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, lId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String lFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Whatever playlist is current at this point is saved. If none exists,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(sCurrentPlaylist, lFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, so a cancel reaches a
            // load or expand already running on the worker. The intent is still passed to super,
            // which queues it, and onHandleIntent then ignores it.
            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;
                // cancel loader/builder right away, before the queued intents are handled
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the loader and builder
                // again. IntentService also quits its worker looper there, so intents still queued
                // are not handled.
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    private void setStatus(PlaylistStatus inStatus) {
        // The field feeds the status extras of broadcasts. The persisted copy serves the static
        // helpers, which have no service instance.
        mStatus = inStatus;

        saveStatus(STATUS_KEY, mStatus);
    }

    /* saves a playlist; inPlaylist and inPlaylistName must not be null or empty */
    private void savePlaylist(Playlist inPlaylist, String inPlaylistName) {
        // If the playlist or name is missing, or writing fails with IOException, the status ends
        // as ERROR_SAVING and an error broadcast carries the name, which may be null.
        boolean lSaved = true;
        if ((inPlaylist != null) && (inPlaylistName != null) && !"".equals(inPlaylistName)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist being written. With the status at SAVING,
            // onDestroy leaves it running.
            loader = new Playlist.PlaylistLoader(inPlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, inPlaylistName);
                setStatus(PlaylistStatus.SAVED);

                // The saved broadcast is sent only after save returned without throwing and SAVED
                // was stored.
                broadcastPlaylistSaved(inPlaylistName);
            } catch (IOException err) {
                err.printStackTrace();
                lSaved = false;
            }
        } else {
            lSaved = false;
        }

        if (!lSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(inPlaylistName, null);
        }
    }

    private void broadcastPlaylistSaved(String inFileName) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, inFileName);
    
        // Broadcasts the Intent to receivers in this app.
        mBroadcastManager.sendBroadcast(localIntent);
    }

    private void saveStatus(String inKey, PlaylistStatus inStatus) {
        SharedPreferences lSharedPrefs = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
        if (lSharedPrefs != null) {
            SharedPreferences.Editor editor = lSharedPrefs.edit();
            if (editor != null) {
                editor.putString(inKey, inStatus.name());
                // commit writes synchronously, so the new status is stored before setStatus
                // returns and any later readStatus call sees it.
                editor.commit();
            }
        }
    }

    private void broadcastError(String inFileName, String inPlaylistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is always present and holds whatever setStatus stored just before this
        // call. The file name and id are added only when given.
        localIntent.putExtra(EXTRA_STATUS, mStatus.name());
        if (inFileName != null) {
            localIntent.putExtra(EXTRA_FILENAME, inFileName);
        }
        if (inPlaylistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, inPlaylistId);
        }
    
        // Broadcasts the Intent to receivers in this app.
        mBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Request actions, matched in onHandleIntent and onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev622020.app1016058.Audioplayer_1595095481_c5106c9da4.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev622020.app1016058.Audioplayer_1595095481_c5106c9da4.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev622020.app1016058.Audioplayer_1595095481_c5106c9da4.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev622020.app1016058.Audioplayer_1595095481_c5106c9da4.PlaylistManager.action.CANCEL";
    private static final String ACTION_PREFIX = "com.mivorio.dev622020.app1016058.Audioplayer_1595095481_c5106c9da4.PlaylistManager";

    /**
     * Extra keys share a shorter prefix than the action strings.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS";
    
    /**
     * Result actions sent through mBroadcastManager to receivers in this app.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev622020.app1016058.Audioplayer_1595095481_c5106c9da4.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev622020.app1016058.Audioplayer_1595095481_c5106c9da4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev622020.app1016058.Audioplayer_1595095481_c5106c9da4.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev622020.app1016058.Audioplayer_1595095481_c5106c9da4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "com.mivorio.dev622020.app1016058.Audioplayer_1595095481_c5106c9da4.PlaylistManager.broadcast.ERROR";
    
    private static final String NAME = "Audioplayer_1595095481_c5106c9da4_PlaylistManager";
    /**
     * Key under which setStatus persists the status name in the preferences file named
     * ACTION_PREFIX.
     */
    private static final String STATUS_KEY = "STATUS";
    
    // current playlist
    private static Playlist sCurrentPlaylist;
    
    /**
     * Written on the worker by setStatus and read on the main thread by onDestroy, hence volatile.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

    /** Helper to send broadcasts to local receivers */
    private LocalBroadcastManager mBroadcastManager;

    /**
     * Set on the main thread by a cancel intent and read on the worker. Nothing shown clears it,
     * so it lasts for the life of this service instance.
     */
    private volatile boolean mCancelled;
}
