/*
 * Runs playlist loading, saving and expansion as queued background requests and reports each
 * outcome through local broadcasts. onHandleIntent handles one request at a time on the worker
 * thread, passing it to load, save or the inline expansion code. Meanwhile onStartCommand, on the
 * main thread, acts on a cancel request at once by flagging the running loader or builder. Every
 * state change goes through setStatus, which updates both the volatile field and a
 * shared-preferences entry, so other components can poll it with readStatus and its helpers. The
 * static current playlist is set by successful loads and expansions and is the input of both save
 * and expand.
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

public class Audioplayer_1595084457_eb31237a57_PlaylistManager extends IntentService
{
  /**
   * Obtained in onCreate; every broadcast helper uses it, so no broadcast can be sent before
   * onCreate has run.
   */
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
   * thread while the worker thread writes it. broadcastError and the not-loaded broadcast send its
   * name, so it must be set before either is called.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the loader of the most recent load or save; save replaces it with a saving loader, which
   * is why onDestroy checks for SAVING before cancelling it.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Builder of the expansion in progress; onStartCommand and onDestroy cancel it from the main
   * thread.
   */
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set by a cancel request; nothing here clears it, so once set it makes every later load or
   * expansion handled by the same service instance end as cancelled.
   */
  private volatile boolean cancelled;
  private static String ACTION_LOAD = "com.mivorio.dev622020.app1016058.Audioplayer_1595084457_eb31237a57.PlaylistManager.action.LOAD";
  private static String ACTION_SAVE = "com.mivorio.dev622020.app1016058.Audioplayer_1595084457_eb31237a57.PlaylistManager.action.SAVE";
  private static String ACTION_EXPAND = "com.mivorio.dev622020.app1016058.Audioplayer_1595084457_eb31237a57.PlaylistManager.action.EXPAND";
  private static String ACTION_CANCEL = "com.mivorio.dev622020.app1016058.Audioplayer_1595084457_eb31237a57.PlaylistManager.action.CANCEL";
  private static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev622020.app1016058.Audioplayer_1595084457_eb31237a57.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev622020.app1016058.Audioplayer_1595084457_eb31237a57.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev622020.app1016058.Audioplayer_1595084457_eb31237a57.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev622020.app1016058.Audioplayer_1595084457_eb31237a57.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static String BROADCAST_ERROR = "com.mivorio.dev622020.app1016058.Audioplayer_1595084457_eb31237a57.PlaylistManager.broadcast.ERROR";
  private static String EXTRA_FILENAME = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME";
  private static String EXTRA_STATUS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS";
  private static String EXTRA_PLAYLIST_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.PLAYLIST_ID";
  private static String EXTRA_FILES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID";
  private static String EXTRA_TITLES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID";
  private static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Name of the preferences file that carries the status across components; readStatus and
   * putStatus both use it.
   */
  private static String PREFS_FILENAME = "com.mivorio.dev622020.app1016058.Audioplayer_1595084457_eb31237a57.PlaylistManager";
  private static String PREF_STATUS = "STATUS";
  private static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**
   * Used only when a load intent has no max-age extra, giving 86,400,000 ms. createLoadIntent
   * always supplies 0, which turns the age check off.
   */
  private static long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;  // 1 day
  // last loaded or expanded playlist, shared with other components
  private static Playlist currentPlaylist;

  public Audioplayer_1595084457_eb31237a57_PlaylistManager()
  {
    super(Audioplayer_1595084457_eb31237a57_PlaylistManager.class.getSimpleName());
  }

  // a load request without a maximum age accepts a saved playlist of any age
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595084457_eb31237a57_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist newPlaylist)
  {
    currentPlaylist = newPlaylist;
  }

  /**
   * Returns the prefix shared by the ACTION_ and BROADCAST_ names so other components can build or
   * match them; the EXTRA_ keys do not start with it.
   */
  public static String packagePrefix()
  {
    return "com.mivorio.dev622020.app1016058.Audioplayer_1595084457_eb31237a57.PlaylistManager.";
  }

  /**
   * These checks read the persisted status rather than the field, so they work from components
   * that hold no reference to the running service.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  // for calling from other components - the status is persisted in shared preferences
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    // before first status is saved
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
    // valueOf below relies on the stored string being an enum constant name, which holds because
    // putStatus writes status.name().
    if (prefs != null)
      if (prefs.contains(PREF_STATUS))
        status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // stop unfinished loading unless a save is in progress
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    // The builder is cancelled whether or not a save is running.
    if (expander != null && (expander.isPending() || expander.isRunning()))
      expander.cancel();

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      // Intents run one at a time here on the worker thread, so a cancel sent meanwhile is seen
      // first by onStartCommand.
      final String action = intent.getAction();
      // methods update status internally
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Falls back to one day only when the extra is missing; a value of 0 or less accepts any
        // age (see load).
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        // A null or empty name skips loading and reports ERROR_LOADING instead.
        if (filename != null && !"".equals(filename))
        {
          Playlist playlist = load(filename, maxAgeMillis);

          // A cancel can show up in three places: the service flag, the loader, or a builder left
          // from an earlier expansion. Any of them turns the result into CANCELLED_LOADING even if
          // a playlist was read.
          if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
          {
            if (playlist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast is sent, so receivers calling getCurrentPlaylist see
              // the new playlist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              localBroadcastManager.sendBroadcast(broadcastIntent);
            }
            else
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Carries whatever load() left: STALE, NOT_FOUND or ERROR_LOADING, including when
              // the storage reported failure without an exception.
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              localBroadcastManager.sendBroadcast(broadcastIntent);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever playlist is current when this request is handled; save itself reports the
        // outcome.
        save(currentPlaylist, filename);
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion starts from the current playlist; without one there is nothing to expand.
        Playlist orig = currentPlaylist;
        if (orig == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = orig.id;
        // Each of the four resource IDs defaults to 0 when its extra is missing.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Only an empty filename turns the follow-up save off here; a null filename with the flag
        // set still reaches save, which rejects it with ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        Playlist expanded;
        // Checked before any work, so a cancel that arrived while an earlier intent ran stops this
        // expansion.
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, orig != null ? orig.id : null);
          expanded = null;
          return;
        }
        else if (orig != null)
        {
          Resources r = getResources();
          if (r != null)
          {
            // Stored in the field before building so a cancel from the main thread can reach it.
            expander = new Playlist.PlaylistBuilder(orig.id, orig.title);
            if (expander != null)
            {
              // The four arrays are handed to addTracks in this order; the copied fields keep the
              // expanded playlist's author, artwork, description and owner the same as the
              // original's.
              String[] files = r.getStringArray(filesResId), titles = r.getStringArray(titlesResId), descriptions = r.getStringArray(descriptionsResId), trackTypes = r.getStringArray(trackTypesResId);
              expander.author = orig.author;
              expander.artworkUrl = orig.artworkUrl;
              expander.description = orig.description;
              expander.ownerClassName = orig.ownerClassName;
              expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
            else
              expanded = null;
          }
          else
            expanded = null;
        }
        else
          expanded = null;

        // Cancellation is checked after build, so a cancel during building discards the result
        // even if build returned a playlist.
        if (expander != null && expander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else
        {
          if (expanded != null)
          {
            // Status becomes EXPANDED before the optional save, which then moves it to SAVING and
            // then to SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(orig);
            if (expanded != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaces the current playlist, so a later save request writes the expanded
              // version.
              currentPlaylist = expanded;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
              localBroadcastManager.sendBroadcast(broadcastIntent);
            }

            if (saveAfterExpanding)
            {
              save(expanded, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      // Runs on the main thread while onHandleIntent may be busy, which is why cancellation is
      // applied here and not in the queued handler.
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
          expander.cancel();
        stopSelf();
      }
    }
    // The cancel intent is still queued to onHandleIntent, where its branch does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  // have to handle status and broadcast manually
  private Playlist load(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // Time is taken before loading, so age counts from the start of this request. Example:
        // with the default 86,400,000 ms and a timestamp 90,000,000 ms before now, age exceeds the
        // limit and the result is STALE with no playlist.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled loader leaves the status at LOADING; only a failed, uncancelled one sets
        // ERROR_LOADING.
        if (!loader.isCancelled() && !loader.isFailed())
        {
          long age = now - loader.timestamp;
          // a negative age means the clock was set back since the playlist was saved
          if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (!loader.isCancelled())
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException fnfe)
      {
        // A missing file is kept apart from other read errors so receivers see NOT_FOUND.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  private void save(Playlist playlist, String filename)
  {
    if (playlist != null && filename != null && !"".equals(filename))
    {
      // Set again here because the expand path calls save after setting EXPANDED.
      setStatus(PlaylistStatus.SAVING);
      // Replacing the loader field makes it a saving loader, which onDestroy leaves running while
      // the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
        return;
      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        // Returning here keeps a successful save from reaching the error report below.
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    // Reached for a null playlist, a null or empty filename, or an IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Writes both the field and the preferences entry; every status change in this class goes
   * through here, so readers in other components stay in step.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    putStatus(PREF_STATUS, newStatus);
  }

  private void broadcastSaved(String filename)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME,  filename);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent errorBroadcastIntent = new Intent();
    errorBroadcastIntent.setAction(BROADCAST_ERROR);
    errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends the status current at call time, so callers set the error status first.
    errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    localBroadcastManager.sendBroadcast(errorBroadcastIntent);
  }

  private void putStatus(String pref, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null)
      {
        ed.putString(pref, status.name());
        // commit writes synchronously, so a readStatus issued right after setStatus returns sees
        // the new value.
        ed.commit();
      }
    }
  }
}
