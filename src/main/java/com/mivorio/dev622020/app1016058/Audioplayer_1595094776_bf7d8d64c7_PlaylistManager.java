/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one intent at a time,
 * driven by LOAD, EXPAND and SAVE action intents. Each outcome is announced by a local broadcast.
 * Every status change goes through setStatus, which stores it both in a volatile field (reported
 * by the broadcasts) and in SharedPreferences (read by the static getStatus/isLoading/isSaving
 * helpers from any context). A successful load or expand is kept in the static currentPlaylist,
 * which EXPAND and SAVE then work on, so one of them, or setCurrentPlaylist, must run first. A
 * CANCEL intent is handled in onStartCommand on the main thread: it sets the cancelled flag and
 * cancels the loader and builder, and the worker checks these after each step.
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

public class Audioplayer_1595094776_bf7d8d64c7_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives one service instance; written by a successful LOAD or EXPAND and by
   * setCurrentPlaylist, read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy touch the loader and builder on the main thread
   * while onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder builder;
  private LocalBroadcastManager broadcastManager;
  /**
   * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
   * this value's name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Only ever set to true, by CANCEL in onStartCommand, so once set it stays set for the rest of
   * this instance.
   */
  private volatile boolean cancelled = false;

  public Audioplayer_1595094776_bf7d8d64c7_PlaylistManager()
  {
    super("Audioplayer_1595094776_bf7d8d64c7_PlaylistManager");
  }

  /**
   * The action and broadcast strings below start with this prefix; the extra keys use a shorter
   * one.
   */
  public static String getActionPrefix()
  {
    return "com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager.";
  }

  /**
   * Max age 0 turns off the age check in loadPlaylist, so a playlist with any timestamp is
   * accepted.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent localIntent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager.action.LOAD", null, context, Audioplayer_1595094776_bf7d8d64c7_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", filename);
    localIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Returns the playlist only when the open neither failed nor was cancelled and the age check
   * passes; otherwise it returns null, with the status set to STALE, ERROR_LOADING or NOT_FOUND.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader newLoader = this.loader;
    Playlist playlist = null;
    if (newLoader != null)
    {
      PlaylistStatus playlistStatus;
      try
      {
        // Taken before load, so the age is measured from when loading started. With maxAgeMillis
        // 86,400,000 and a timestamp two days old, ageMillis is 172,800,000, which is over the
        // limit, so the result is STALE and null.
        long nowMillis = System.currentTimeMillis();
        this.loader.load(this, filename);
        // A cancelled open returns null without changing the status, leaving it to the caller. A
        // failed open sets ERROR_LOADING.
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          long ageMillis = nowMillis - this.loader.timestamp;
          // A positive maximum age rejects playlists that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          // Read only after the age check has passed; AudioService is told of the new playlist
          // before it is returned.
          playlist = this.loader.read(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.loader.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        playlistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        playlistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(playlistStatus);
    }
    return playlist;
  }

  /**
   * Reads the value that putStatus persisted, so any context can query it, not only the running
   * service; returns UNKNOWN when no status has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  // Expanding counts as loading as well
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = getStatus(context);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  // Expanding counts as saving as well
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = getStatus(context);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    Audioplayer_1595094776_bf7d8d64c7_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * Needs a non-null playlist and a non-empty filename. Success gives SAVED and a PLAYLIST_SAVED
   * broadcast; bad input or an IOException from save gives ERROR_SAVING and an error broadcast
   * carrying the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Updates the field first, so broadcasts built right after see the new value; the persisted copy
   * serves the static queries.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    putStatus("STATUS", playlistStatus);
  }

  private void broadcastSaved(String filename)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  private void putStatus(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, playlistStatus.name());
        // commit writes synchronously, so the status is stored before the broadcast that follows
        // it is sent.
        editor.commit();
      }
    }
  }

  /**
   * The status name lets receivers tell one failure type from another; the filename and playlist
   * id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      localIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      localIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must exist before any broadcast; onCreate runs before the first onHandleIntent call.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // An active save is left running. A pending or running loader is marked CANCELLED by setting
    // its state directly, and the builder is stopped through cancel().
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.builder != null) && ((this.builder.isPending()) || (this.builder.isRunning())))
      this.builder.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME");
        // The default of one day (1000 × 24 × 3600 = 86,400,000 ms) applies only when the extra is
        // absent; createLoadIntent always supplies 0.
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 24L * 3600L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // A cancel from the service, loader or builder turns the result into CANCELLED_LOADING
          // with an error broadcast, even if a playlist was read.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.builder == null) || (!this.builder.isCancelled())))
          {
            if (playlist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast, so receivers can fetch it at once through
              // getCurrentPlaylist.
              currentPlaylist = playlist;
              loadedIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", filename);
              loadedIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(loadedIntent);
              return;
            }
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, also when the
            // open failed.
            notLoadedIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // A missing or empty filename skips loading and ends in ERROR_LOADING.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Without a current playlist there is nothing to expand, and the result is ERROR_EXPANDING
        // with neither filename nor id.
        Playlist unexpandedPlaylist = currentPlaylist;
        if (unexpandedPlaylist != null)
        {
          String playlistId = unexpandedPlaylist.id;
          boolean saveAfterExpanding = false;
          // Four array resources give the files, titles, descriptions and track types; each is
          // passed straight to getStringArray.
          int filesResId = intent.getIntExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME");
          // A save is done only when both requested and given a non-empty filename.
          if ((!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expandedPlaylist;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, unexpandedPlaylist.id);
            expandedPlaylist = null;
            return;
          }
          else if (unexpandedPlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The builder keeps the id, title, author, artwork URL, genre and owner class name
              // of the unexpanded playlist; only the tracks come from the resource arrays.
              this.builder = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
              if (this.builder != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistBuilder newBuilder = this.builder;
                newBuilder.author = unexpandedPlaylist.author;
                newBuilder.artworkUrl = unexpandedPlaylist.artworkUrl;
                newBuilder.genre = unexpandedPlaylist.genre;
                newBuilder.ownerClassName = unexpandedPlaylist.ownerClassName;
                expandedPlaylist = newBuilder.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // Checked after build, so a cancel that arrives while tracks are being added wins over a
          // finished result.
          if ((this.builder != null) && (this.builder.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the unexpanded playlist, passed before currentPlaylist is replaced
            // by the expanded one.
            AudioService.onPlaylistExpanded(unexpandedPlaylist);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            expandedIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
            // The save runs after the EXPANDED broadcast, so the status moves EXPANDED, then
            // SAVING, then SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
            {
              savePlaylist(expandedPlaylist, filename);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds; if it is null or the filename is missing or empty,
        // the result is ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME"));
        return;
      }
      if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.builder != null)
        this.builder.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
