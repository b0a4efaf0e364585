/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus
 * in the volatile status field and is also written by name to shared preferences, so the static
 * is… helpers can read it from any context without a service instance. Cancel intents are caught
 * in onStartCommand on the main thread, which flags the running loader or builder while
 * onHandleIntent is still busy. The static currentPlaylist links the steps: a load or an expansion
 * replaces it, and a save writes it out.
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

public class Audioplayer_1595094835_aec25c739d_PlaylistManager
    extends IntentService {

  /**
   * Also serves as the shared preferences file name used by getStatus and saveStatus.
   */
  private static final String ACTION_PREFIX = "com.mivorio.dev622020.app1016058.Audioplayer_1595094835_aec25c739d.PlaylistManager";

  private static final String STATUS_KEY = "STATUS";

  /**
   * broadcastError and the not-loaded broadcast put status.name() into STATUS_EXTRA, so setStatus
   * must run before either is sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";

  private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";

  private static final String ACTION_EXPAND = ACTION_PREFIX
      + ".action.EXPAND";

  private static final String ACTION_CANCEL = ACTION_PREFIX
      + ".action.CANCEL";

  static final String FILENAME_EXTRA = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME";

  private static final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS";

  private static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  private static final String FILES_RES_ID_EXTRA = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID";

  private static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID";

  private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  static final String STATUS_EXTRA = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS";

  static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.PLAYLIST_ID";

  /** broadcasts */
  static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX
      + ".broadcast.PLAYLIST_LOADED";

  static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX
      + ".broadcast.PLAYLIST_NOT_LOADED";

  static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX
      + ".broadcast.PLAYLIST_SAVED";

  static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX
      + ".broadcast.PLAYLIST_EXPANDED";

  static final String ERROR_ACTION = ACTION_PREFIX + ".broadcast.ERROR";

  /** Default maximum age in milliseconds of a playlist to load; older playlists are stale. */
  static final long PLAYLIST_BROADCAST_MAX_AGE = 1000 * 60 * 60 * 24;

  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
   * nothing here resets it, so it stays true for the rest of this service instance.
   */
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcastManager;

  /**
   * Static, so it outlives the service instance and is shared with callers of setCurrentPlaylist
   * and getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  /**
   * Holds the loader of the latest load or save, so that a cancel or onDestroy can mark it
   * cancelled from the main thread.
   */
  private volatile Playlist.PlaylistLoader playlistFile;

  private volatile Playlist.PlaylistBuilder expander;

  public Audioplayer_1595094835_aec25c739d_PlaylistManager() {
    // The string names the worker thread that IntentService creates.
    super("Audioplayer_1595094835_aec25c739d_PlaylistManager");
  }

  /**
   * Creates an intent to load the saved playlist with the specified filename.
   */
  static Intent createLoadIntent(final Context context,
      final String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Audioplayer_1595094835_aec25c739d_PlaylistManager.class);
    intent.putExtra(FILENAME_EXTRA, filename);
    // A max age of 0 turns off the staleness test in loadPlaylist, which only applies when
    // maxAgeMillisecs > 0; an intent without this extra falls back to PLAYLIST_BROADCAST_MAX_AGE
    // instead.
    intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
    return intent;
  }

  /**
   * Returns a playlist only when the file loaded without being cancelled or failing and passed the
   * age test; otherwise it returns null and leaves the reason in status, except on cancellation,
   * where the caller sets the status.
   */
  private Playlist loadPlaylist(final String filename,
      final long maxAgeMillisecs) {

    Playlist playlist = null;

    playlistFile = new Playlist.PlaylistLoader();

    if (playlistFile != null) {
      try {
        // The time is taken before load, so the time spent loading does not count toward the
        // playlist's age.
        final long now = System.currentTimeMillis();

        playlistFile.load(this, filename);

        if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
          // Example: timestamp 1,000 and now 86,402,000 give an age of 86,401,000, which is above
          // the 86,400,000 default, so the status is STALE and null is returned.
          final long ageOfPlaylist = now - playlistFile.timestamp;

          if (maxAgeMillisecs > 0 && (ageOfPlaylist < 0
              || ageOfPlaylist > maxAgeMillisecs)) {
            // time was stored in file but now is before it (unlikely) or too much time has elapsed since it was written

            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistFile.read(this);

            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (playlistFile.isFailed()) {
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
   * Reads the persisted status and returns UNKNOWN when the key is absent; values are stored with
   * name(), so valueOf maps them back to the same constant.
   */
  static PlaylistStatus getStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences preferences = context
        .getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);

    if (preferences != null && preferences.contains(STATUS_KEY)) {
      status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY,
          PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  public static String getActionPrefix() {
    // The trailing dot lets callers append an action or broadcast suffix directly.
    return ACTION_PREFIX + ".";
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename skips the write; that case and an IOException both
   * fall through to ERROR_SAVING plus an error broadcast, while success returns early after the
   * SAVED broadcast.
   */
  private void savePlaylist(final Playlist playlist,
      final String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      playlistFile = new Playlist.PlaylistLoader(playlist);

      if (playlistFile == null) {
        return;
      }

      try {
        playlistFile.save(this, filename);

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

  /**
   * Keeps the in-memory field and the preferences copy in step, so instance code and the static
   * getStatus helpers agree.
   */
  private void setStatus(final PlaylistStatus newStatus) {
    status = newStatus;

    // save status in shared prefs
    saveStatus(STATUS_KEY, newStatus);
  }

  private void broadcastPlaylistSaved(final String filename) {
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_SAVED_ACTION);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(FILENAME_EXTRA, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(final String key,
      final PlaylistStatus newStatus) {
    SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX,
        MODE_PRIVATE);

    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString(key, newStatus.name());
        // commit writes before it returns, unlike apply, so the stored status is in place once
        // setStatus returns.
        editor.commit();
      }
    }
  }

  /**
   * Each extra is added only when non-null; the status name tells receivers which failure or
   * cancellation happened.
   */
  private void broadcastError(final String filename,
      final String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ERROR_ACTION);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(STATUS_EXTRA, status.name());
    if (filename != null) {
      intent.putExtra(FILENAME_EXTRA, filename);
    }
    if (playlistId != null) {
      intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(final ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus theStatus = getStatus(context);
    return theStatus == PlaylistStatus.LOADING
        || theStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus theStatus = getStatus(context);
    return theStatus == PlaylistStatus.SAVING
        || theStatus == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // The broadcast helpers depend on this, and onCreate runs before any onStartCommand or
    // onHandleIntent.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // The loader is left alone while status is SAVING, so only a pending or running load is marked
    // cancelled on teardown.
    if (status != PlaylistStatus.SAVING && playlistFile != null
        && (playlistFile.isPending() || playlistFile.isRunning())) {
      // tell playlistFile to stop loading/saving playlist
      playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if (expander != null && (expander.isPending() || expander.isRunning())) {
      // tell expander to stop expanding
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(FILENAME_EXTRA);
        // An intent without the extra gets a one-day limit, unlike createLoadIntent, which sends
        // 0.
        final long maxAgeMillisecs = intent.getLongExtra(
            MAX_AGE_MILLISECS_EXTRA, PLAYLIST_BROADCAST_MAX_AGE);

        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

          // Checked after loadPlaylist returns, so a cancel that arrived during the load is
          // reported as CANCELLED_LOADING even when a playlist was read.
          if (cancelled || (playlistFile != null && playlistFile.isCancelled())
              || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            // broadcast the result; a null playlist is reported as not loaded
            if (playlist != null) {
              Intent outIntent = new Intent();
              outIntent.setAction(PLAYLIST_LOADED_ACTION);
              outIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist changes only on a successful load, so a later expand or save works
              // on this playlist.
              currentPlaylist = playlist;
              outIntent.putExtra(FILENAME_EXTRA, filename);
              outIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
              broadcastManager.sendBroadcast(outIntent);
            } else {
              Intent outIntent = new Intent();
              outIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
              outIntent.addCategory(Intent.CATEGORY_DEFAULT);
              outIntent.putExtra(STATUS_EXTRA, status.name());
              outIntent.putExtra(FILENAME_EXTRA, filename);
              broadcastManager.sendBroadcast(outIntent);
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // The static is read once into a local, so a concurrent setCurrentPlaylist cannot change
        // which playlist this run expands.
        final Playlist playlist = currentPlaylist;
        String playlistId = null;

        if (playlist != null) {
          playlistId = playlist.id;
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
        final int titlesResId = intent
            .getIntExtra(TITLES_RES_ID_EXTRA, 0);
        final int desribesResId = intent
            .getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
        final int trackTypesResId = intent
            .getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
        final String filename = intent.getStringExtra(FILENAME_EXTRA);
        // An empty filename turns off the save, but a null filename with the flag set still
        // reaches savePlaylist, which then reports ERROR_SAVING.
        final boolean saveAfterExpanding = !"".equals(filename)
            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA,
            false);

        Playlist expandedPlaylist = null;
        Resources resources = null;

        // A cancel that arrived before building starts ends the run here, without touching
        // resources.
        if (cancelled) {
          // cancel was requested before expanding started

          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        } else if (playlist != null && (resources = getResources()) != null) {
          // The builder is seeded with the current playlist's id and title, so the expanded
          // playlist is broadcast under the same id.
          expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

          if (expander != null) {
            final String[] fileNames = resources
                .getStringArray(filesResId);
            final String[] titles = resources
                .getStringArray(titlesResId);
            final String[] descriptions = resources
                .getStringArray(desribesResId);
            final String[] trackTypes = resources
                .getStringArray(trackTypesResId);

            // Carries shuffle and repeat over into the expanded playlist.
            expander.shuffleMode = playlist.shuffleMode;
            expander.repeatMode = playlist.repeatMode;
            expander.ownerClassName = playlist.ownerClassName;

            // The four resource arrays are passed in the order files, titles, descriptions, track
            // types.
            expandedPlaylist = expander
                .addTracks(fileNames, titles, descriptions, trackTypes)
                .build();
          }
        }

        // Cancellation is tested before the null result, so a cancelled build reports
        // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
        if (expander != null && expander.isCancelled()) {
          // cancelled before completion
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (expandedPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        } else {
          setStatus(PlaylistStatus.EXPANDED);

          // AudioService is given the playlist read at the start of this run, not
          // expandedPlaylist.
          AudioService.onPlaylistExpanded(playlist);

          // broadcast expanded playlist
          if (expandedPlaylist != null) {
            Intent outIntent = new Intent();
            outIntent.setAction(PLAYLIST_EXPANDED_ACTION);
            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            outIntent.putExtra(PLAYLIST_ID_EXTRA,
                expandedPlaylist.id);
            broadcastManager.sendBroadcast(outIntent);
          }

          // save if requested
          if (saveAfterExpanding) {
            // The save runs only after the expanded broadcast has gone out; a save failure then
            // sends its own error broadcast.
            savePlaylist(expandedPlaylist, filename);
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again itself, and on bad input it moves straight on to
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist,
            intent.getStringExtra(FILENAME_EXTRA));
      } else if (ACTION_CANCEL.equals(action)) {
        // handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread even while onHandleIntent is busy, which lets a cancel reach work that
   * is already running; the cancel intent is still passed to super, so it is also queued and later
   * reaches the empty CANCEL branch.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags,
      final int startId) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;

        // cancel load
        if (playlistFile != null) {
          // tell playlistFile to stop loading/saving playlist
          playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // cancel expand
        if (expander != null) {
          expander.cancel();
        }

        // Stopping the service leads to onDestroy, which again checks the loader and the builder.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
