/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records each step as a PlaylistStatus, both in a field and in private SharedPreferences, so
 * the static helpers can report progress to other components. Loaded or expanded playlists go into
 * a process-wide static holder, and receivers learn the outcome through local broadcasts that
 * carry only the filename, playlist id and status name. A cancel request is seen in onStartCommand
 * before it is queued: it sets a flag and cancels the active loader or builder, and the handlers
 * check both before announcing success. Expansion builds tracks from resource string arrays,
 * copies the current playlist's metadata and can go straight on to a save.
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
 * Asynchronously handles playlist-loading, -saving, -expanding, and -status requests.<p />
 *
 * <p>Sends broadcasts to notify interested parties of the process status or any problems.</p>
 */
public class Audioplayer_1595094452_c0ae02660d_PlaylistManager extends IntentService {
  // ---------------------------------------
  // Managed Playlist information
  // ---------------------------------------

  private static Playlist currentPlaylist;

  /**
   * Every request action and broadcast action is this prefix plus a suffix, so receivers must
   * match the full concatenated string.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev622020.app1016058.Audioplayer_1595094452_c0ae02660d.PlaylistManager.";
  }

  /**
   * Name of the private preferences file that holds the last status under the key "STATUS".
   * readStatus and saveStatus both open it, so they always see the same value.
   */
  private static final String PREFS_NAME = "com.mivorio.dev622020.app1016058.Audioplayer_1595094452_c0ae02660d.PlaylistManager";

  // ---------------------------------------
  // Defines for broadcasts
  // ---------------------------------------

  private static final String ACTION_LOAD = getActionPrefix().concat("action.LOAD");
  private static final String ACTION_EXPAND = getActionPrefix().concat("action.EXPAND");
  private static final String ACTION_CANCEL = getActionPrefix().concat("action.CANCEL");
  private static final String ACTION_SAVE = getActionPrefix().concat("action.SAVE");

  private static final String EXTRA_FILENAME = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME";
  /**
   * Senders may set this to limit how old a stored playlist can be. A value of 0 turns the check
   * off. When the extra is absent, onHandleIntent falls back to 86400000 ms, which is 24 hours.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * Holds status.name() in not-loaded and error broadcasts. Receivers can turn it back into an
   * enum with PlaylistStatus.valueOf.
   */
  public static final String EXTRA_STATUS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS";

  /**************************************************************************************************
   * Public interface
   *************************************************************************************************/

  public static final String ACTION_PLAYLIST_LOADED = getActionPrefix().concat("broadcast.PLAYLIST_LOADED");
  /**
   * Sent when a load finished without being cancelled but returned no playlist. Cancellation and
   * an empty filename send ACTION_ERROR instead.
   */
  public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix().concat("broadcast.PLAYLIST_NOT_LOADED");
  public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix().concat("broadcast.PLAYLIST_EXPANDED");
  private static final String ACTION_PLAYLIST_SAVED = getActionPrefix().concat("broadcast.PLAYLIST_SAVED");
  private static final String ACTION_ERROR = getActionPrefix().concat("broadcast.ERROR");

  // ---------------------------------------
  // Internal state
  // ---------------------------------------

  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
   * onHandleIntent assigns them on the worker thread. The main thread reads them to cancel work in
   * progress.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  /**
   * Error and not-loaded broadcasts read this field, so setStatus must run before every
   * sendErrorBroadcast call.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcaster;
  /**
   * Only ever set to true in this class. Once a cancel arrives, every later load or expand handled
   * by this service instance reports a cancellation.
   */
  private volatile boolean cancelled;

  /**************************************************************************************************
   * Public interface
   *************************************************************************************************/

  public Audioplayer_1595094452_c0ae02660d_PlaylistManager() {
    super("Audioplayer_1595094452_c0ae02660d_PlaylistManager");
  }

  /**
   * The holder is shared across the whole process. onHandleIntent replaces it only after a
   * successful load or expansion, and getCurrentPlaylist reads it back.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    Audioplayer_1595094452_c0ae02660d_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * The intent names this class explicitly, so starting it queues the load for onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent i = new Intent(ACTION_LOAD, null, context,
        Audioplayer_1595094452_c0ae02660d_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 disables the staleness check
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return i;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns UNKNOWN when no status has been stored yet. Otherwise it maps the stored name back to
   * an enum, so the name must be one written by saveStatus. For example, after a successful load
   * it reads "FRESH".
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
        Context.MODE_PRIVATE);
    if (null != settings && settings.contains("STATUS")) {
      return PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return statusValue;
  }

  /**
   * Reads the persisted value, so it reports the last recorded step even when no service instance
   * is running.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus statusValue = readStatus(context);
    return statusValue == PlaylistStatus.LOADING || statusValue == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus statusValue = readStatus(context);
    return statusValue == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus statusValue = readStatus(context);
    return statusValue == PlaylistStatus.SAVING || statusValue == PlaylistStatus.EXPANDING;
  }

  /**************************************************************************************************
   * Service overrides
   *************************************************************************************************/

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // The loader is left alone while status is SAVING, so an unfinished save is not marked
    // cancelled. The builder is cancelled whenever it is pending or running.
    if (status != PlaylistStatus.SAVING && playlistLoader != null
        && (playlistLoader.isPending() || playlistLoader.isRunning())) {
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread before the intent is queued, which is why cancelling does not
    // wait behind queued work. The cancel intent still goes to super, so it is also queued and
    // later reaches the empty branch in onHandleIntent.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // Cancel the running operations immediately; queued intents see the cancelled flag
        // when they are handled.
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
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // For example, createLoadIntent stores 0 here, so loads it starts skip the age check.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

        // When the filename is null, the error broadcast carries no filename extra, because
        // sendErrorBroadcast adds it only when it is non-null.
        if (null == filename || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(filename, null);

        } else {
          // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself. The cancellation
          // check below then overrides that status with CANCELLED_LOADING, even when a playlist
          // was loaded.
          Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

          // Abort if cancelled
          if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
              || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendErrorBroadcast(filename, null);

          } else {
            // Notify success or error
            if (loadedPlaylist != null) {
              Intent localIntent = new Intent();
              localIntent.setAction(ACTION_PLAYLIST_LOADED);
              localIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // Keep the loaded playlist in a static holder, only its id is broadcast
              setCurrentPlaylist(loadedPlaylist);

              localIntent.putExtra(EXTRA_FILENAME, filename);
              localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
              // On success the status stays FRESH, as set inside loadPlaylist.
              broadcaster.sendBroadcast(localIntent);
            } else {
              // Loading gave no playlist
              Intent localIntent = new Intent();
              localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
              localIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Tells receivers why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING, also
              // when the loader failed without an exception.
              localIntent.putExtra(EXTRA_STATUS, status.name());
              localIntent.putExtra(EXTRA_FILENAME, filename);
              broadcaster.sendBroadcast(localIntent);
            }
          }
        }

      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        String playlistId = null;
        Playlist expandedPlaylist = null;

        // Load the current playlist and some parameters
        Playlist current = Audioplayer_1595094452_c0ae02660d_PlaylistManager.currentPlaylist;
        if (null != current) {
          playlistId = current.id;

          // Each resource id defaults to 0 when the extra is absent, and that value is passed on
          // unchanged to getStringArray.
          int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs the flag to be true and the filename to be non-empty. A null filename
          // passes this test, but savePlaylist then rejects it and reports ERROR_SAVING.
          boolean shouldSave = !"".equals(filename) && intent
              .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // ... and start the expansion
          if (cancelled) {
            // A cancel that arrived before this point returns early, before any builder is
            // created, so no arrays are read.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, current.id);
            return;
          } else if (null != current) {
            Resources resources = getResources();
            if (null != resources) {
              playlistExpander = new Playlist.PlaylistBuilder(current.id, current.title);
              if (playlistExpander != null) {
                String[] filesArray = resources.getStringArray(filesResourceId);
                String[] titlesArray = resources.getStringArray(titlesResourceId);
                String[] descriptionsArray = resources.getStringArray(descriptionsResourceId);
                String[] trackTypesArray = resources.getStringArray(trackTypesResourceId);

                // Copy the remaining properties from the current playlist to the new one
                playlistExpander.description = current.description;
                playlistExpander.artworkUrl = current.artworkUrl;
                playlistExpander.ownerClassName = current.ownerClassName;

                // The builder keeps the current playlist's id and title. The expanded playlist
                // therefore goes out under the same id that receivers already know.
                expandedPlaylist = playlistExpander
                    .addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
              }
            }
          }

          // Abort if cancelled
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlistId);

          } else {
            // Notify success or error
            if (expandedPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService receives current, the playlist as it was before expansion, while the
              // static holder still points to it.
              AudioService.onPlaylistExpanded(current);

              Intent localIntent = new Intent();
              localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
              localIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // Keep the expanded playlist in a static holder, only its id is broadcast
              setCurrentPlaylist(expandedPlaylist);

              localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcaster.sendBroadcast(localIntent);

              // ... and start saving if requested
              if (shouldSave) {
                // The save runs synchronously on the same worker thread after the expanded
                // broadcast. Status goes from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                savePlaylist(expandedPlaylist, filename);
              }

            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              sendErrorBroadcast(null, playlistId);
            }
          }

        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
        }

      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever playlist is held statically. If none is held, savePlaylist reports
        // ERROR_SAVING with this filename.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Load the current playlist and save it
        savePlaylist(Audioplayer_1595094452_c0ae02660d_PlaylistManager.currentPlaylist, filename);

      } else if (ACTION_CANCEL.equals(action)) {
        // Handled in onStartCommand(..);
      }
    }
  }

  /**************************************************************************************************
   * Private helper methods
   *************************************************************************************************/

  private void savePlaylist(Playlist playlist, String filename) {
    // Every path that does not return after a successful save falls through to ERROR_SAVING: a
    // null playlist, a null or empty filename, or an IOException.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Storing the loader in the field lets a cancel request reach it. onDestroy skips it while
      // status is SAVING.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader != null) {
        try {
          playlistLoader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          sendSavedBroadcast(filename);
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(filename, null);
  }

  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist loadedPlaylist = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      try {
        // The time is taken before the load, so age is measured from when the request started. For
        // example, with maxAge 86400000 and a timestamp 90000000 ms before now, age exceeds
        // maxAge, so the status becomes STALE and null is returned. A timestamp in the future
        // gives a negative age and is also stale. Neither check applies when maxAge is 0 or less.
        long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
          // Only allow loading playlists up to <MAX_AGE> old
          long age = now - playlistLoader.timestamp;
          if (maxAge > 0 && (age < 0 || age > maxAge)) {
            setStatus(PlaylistStatus.STALE);
            // Return here to skip loading a too old list
            return null;
          }
          loadedPlaylist = playlistLoader.read(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(loadedPlaylist);
        } else if (playlistLoader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // This handler must come before the IOException one, because FileNotFoundException is a
        // subclass of IOException and would otherwise never be reached.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return loadedPlaylist;
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // Persisting the value lets readStatus and the static is-checks see it from other components.
    saveStatus("STATUS", status);
  }

  private void saveStatus(String key, PlaylistStatus value) {
    SharedPreferences settings = getSharedPreferences(PREFS_NAME,
        Context.MODE_PRIVATE);
    if (null != settings) {
      SharedPreferences.Editor prefsEditor = settings.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(key, value.name());
        // commit writes synchronously, so the stored status is already updated when the broadcast
        // that follows is sent. apply would return before the write finished.
        prefsEditor.commit();
      }
    }
  }
  /**************************************************************************************************
   * Broadcasts
   *************************************************************************************************/

  private void sendSavedBroadcast(String filename) {
    Intent localIntent = new Intent();
    localIntent.setAction(ACTION_PLAYLIST_SAVED);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra(EXTRA_FILENAME, filename);
    // Carries only the filename. Saves triggered after an expansion send this broadcast after the
    // expanded broadcast.
    broadcaster.sendBroadcast(localIntent);
  }

  private void sendErrorBroadcast(String filename, String playlistId) {
    Intent localIntent = new Intent();
    localIntent.setAction(ACTION_ERROR);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name tells receivers which step failed, for example ERROR_SAVING or
    // CANCELLED_EXPANDING. Filename and id are added only when non-null, so receivers must allow
    // for either one being missing.
    localIntent.putExtra(EXTRA_STATUS, status.name());
    if (null != filename) {
      localIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (null != playlistId) {
      localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(localIntent);
  }
}
