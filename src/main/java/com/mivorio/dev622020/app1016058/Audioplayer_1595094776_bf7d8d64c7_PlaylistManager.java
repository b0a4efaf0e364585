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
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Each
 * status is also written to shared preferences, so getStatus can read it from outside without
 * binding to the service.
 */
public class Audioplayer_1595094776_bf7d8d64c7_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives this service instance and is shared with every caller of
   * getCurrentPlaylist and setCurrentPlaylist in the process.
   */
  private static Playlist currentPlaylist;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder builder;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled = false;

  public Audioplayer_1595094776_bf7d8d64c7_PlaylistManager()
  {
    super("Audioplayer_1595094776_bf7d8d64c7_PlaylistManager");
  }

  public static String getActionPrefix()
  {
    return "com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager.";
  }

  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager.action.LOAD", null, paramContext, Audioplayer_1595094776_bf7d8d64c7_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", paramString);
    // A max age of 0 turns off the staleness check in loadPlaylist, because only a positive age is
    // tested. Without this extra, the LOAD handler defaults to 86,400,000 ms (one day).
    localIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    // Stored in the field before opening, so a CANCEL handled in onStartCommand can mark this
    // loader cancelled while the load is running.
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localLoader = this.loader;
    Playlist localPlaylist = null;
    if (localLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        long l1 = System.currentTimeMillis();
        this.loader.load(this, paramString);
        // A cancelled open returns null without changing the status, leaving it to the caller. A
        // failed open sets ERROR_LOADING.
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          // For example, if now is 10,000 and the timestamp is 4,000, the age is 6,000. With a max
          // age of 5,000 that is STALE. A negative age means the timestamp is ahead of the clock.
          long l2 = l1 - this.loader.timestamp;
          // A positive maximum age rejects playlists that are too old or dated in the future
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          localPlaylist = this.loader.read(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told here; the LOADED broadcast and the currentPlaylist swap happen
          // later in onHandleIntent.
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        else if (this.loader.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only through one of the exceptions above.
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }

  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager", MODE_PRIVATE);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  // Expanding counts as loading as well
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  // Expanding counts as saving as well
  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    Audioplayer_1595094776_bf7d8d64c7_PlaylistManager.currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null playlist, or a null or empty file name, skips the save and ends in ERROR_SAVING with
    // an error broadcast.
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    // broadcastError reads this field, so setStatus has to run before it.
    this.status = paramPlaylistStatus;
    putStatus("STATUS", paramPlaylistStatus);
  }

  private void broadcastSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  private void putStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager", MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit writes synchronously, so the new status is stored before the next step runs.
        localEditor.commit();
      }
    }
  }

  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader in the middle of a save is left running so the save completes. A pending or running
    // load or build is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.builder != null) && ((this.builder.isPending()) || (this.builder.isRunning())))
      this.builder.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String localFileName = paramIntent.getStringExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME");
        long l1 = paramIntent.getLongExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 24L * 3600L);
        if ((localFileName != null) && (!"".equals(localFileName)))
        {
          Playlist localPlaylist1 = loadPlaylist(localFileName, l1);
          // A CANCEL seen at any point overrides the load result, and the outcome is reported as
          // CANCELLED_LOADING.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.builder == null) || (!this.builder.isCancelled())))
          {
            if (localPlaylist1 != null)
            {
              Intent localIntent1 = new Intent();
              localIntent1.setAction("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager.broadcast.PLAYLIST_LOADED");
              localIntent1.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is replaced only by a load that succeeded and was not cancelled.
              currentPlaylist = localPlaylist1;
              localIntent1.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", localFileName);
              localIntent1.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
              this.broadcastManager.sendBroadcast(localIntent1);
              return;
            }
            Intent localIntent1 = new Intent();
            localIntent1.setAction("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent1.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, also when the
            // open failed.
            localIntent1.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS", this.status.name());
            localIntent1.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", localFileName);
            this.broadcastManager.sendBroadcast(localIntent1);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(localFileName, null);
          return;
        }
        // Reached when the file name is null or empty.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(localFileName, null);
        return;
      }
      if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localCurrent = currentPlaylist;
        if (localCurrent != null)
        {
          // Kept before building so that cancel and error broadcasts can still name the playlist.
          String localPlaylistId = localCurrent.id;
          boolean saveAfterExpanding = false;
          // All four ids must name string-array resources. A missing extra gives 0, and
          // getStringArray then throws Resources.NotFoundException.
          int i = paramIntent.getIntExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID", 0);
          int j = paramIntent.getIntExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int m = paramIntent.getIntExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String localFileName = paramIntent.getStringExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME");
          // A null file name still passes this test. savePlaylist later rejects it with
          // ERROR_SAVING.
          if ((!"".equals(localFileName)) && (paramIntent.getBooleanExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist localExpanded;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localCurrent.id);
            localExpanded = null;
            return;
          }
          else if (localCurrent != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.builder = new Playlist.PlaylistBuilder(localCurrent.id, localCurrent.title);
              if (this.builder != null)
              {
                String[] localFiles = localResources.getStringArray(i);
                String[] localTitles = localResources.getStringArray(j);
                String[] localDescriptions = localResources.getStringArray(k);
                String[] localTrackTypes = localResources.getStringArray(m);
                Playlist.PlaylistBuilder localBuilder = this.builder;
                // The expanded playlist keeps the current playlist's metadata. Only its tracks
                // come from the resource arrays.
                localBuilder.author = localCurrent.author;
                localBuilder.artworkUrl = localCurrent.artworkUrl;
                localBuilder.genre = localCurrent.genre;
                localBuilder.ownerClassName = localCurrent.ownerClassName;
                localExpanded = localBuilder.addTracks(localFiles, localTitles, localDescriptions, localTrackTypes).build();
              }
              else
              {
                localExpanded = null;
              }
            }
            else
            {
              localExpanded = null;
            }
          }
          else
          {
            localExpanded = null;
          }
          // A cancel that arrives during the build wins over a built result.
          if ((this.builder != null) && (this.builder.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylistId);
            return;
          }
          if (localExpanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the playlist as it was before expansion; currentPlaylist is
            // replaced just after.
            AudioService.onPlaylistExpanded(localCurrent);
            Intent localIntent2 = new Intent();
            localIntent2.setAction("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent2.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = localExpanded;
            localIntent2.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.PLAYLIST_ID", localExpanded.id);
            this.broadcastManager.sendBroadcast(localIntent2);
            // The save runs after the EXPANDED broadcast, so the status goes from EXPANDED to
            // SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
            {
              savePlaylist(localExpanded, localFileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, localPlaylistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager.action.SAVE".equals(str1))
      {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME"));
        return;
      }
      if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager.action.CANCEL".equals(str1))
      {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives. This lets a CANCEL reach work in progress
   * instead of waiting in the queue behind it.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      // Nothing in this class resets the flag. Later LOAD or EXPAND intents handled by this
      // instance report cancellation.
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.builder != null)
        this.builder.cancel();
      stopSelf();
    }
    // The CANCEL intent is still passed on and queued, where onHandleIntent ignores it.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
