/*
 * Drives an audio playlist screen: it shows the tracks in a RecyclerView, mirrors the state of a
 * bound AudioService in a seek bar, time labels and play/pause buttons, and forwards user actions
 * to that service as intents. onCreate either builds the playlist straight from resource arrays or
 * asks the playlist manager service to load or expand it, and PlaylistManagerReceiver takes the
 * result. onStart binds AudioService and registers three local broadcast receivers, and onStop
 * undoes both, so playback broadcasts reach the screen only while it is started. When the service
 * connects, the activity's playlist and the service's playlist are reconciled and a pending
 * auto-play is carried out. Context menu entries run the ringtone permission flow, sharing, cache
 * actions and a track-info lookup that moves through managed dialogs 3 (progress) and 2 (result).
 */
package com.mivorio.dev622020.app1016058;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so all user input on the list and the controls arrives at methods of this
 * activity.
 */
public class Audioplayer_1595095047_17efd5ca3f extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean initialized = true;
  /**
   * Shared by every instance of the activity; isParentReachable asks it whether the "material"
   * parent can be reached.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private int toolbarColor;
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track-info dialog's ScrollView; onSaveInstanceState captures it
   * from the live view and onPrepareDialog scrolls back to it, so the reader's place survives a
   * rotation.
   */
  int trackInfoScrollY;
  /**
   * Texts shown by dialog 2, filled by fillTrackInfo or the track-tag listener before
   * showDialog(2), and written to the saved-state bundle so a recreated dialog shows the same
   * values.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details are being fetched; non-null while a lookup runs, and it is saved as a
   * parcelable so a restored activity can restart the lookup in onPrepareDialog for dialog 3.
   */
  AudioItem trackInfoItem;
  /**
   * Background lookup currently running; cancelling the progress dialog and onDestroy both cancel
   * it and clear the reference.
   */
  TrackInfoTask trackInfoTask;
  /**
   * isNewHtml compares a live stream's uri with this value, and a match skips the metadata fetch
   * and shows empty Shoutcast info. It is saved and restored under the key "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays describe a playlist that the playlist manager must expand; it
   * decides whether the refresh action exists, whether onStop saves the playlist and whether
   * onRestart reloads it.
   */
  private boolean playlistExpandable;
  /**
   * Set only on a fresh launch that did not come from the notification; whichever of the service
   * connection or refreshList sees a connected service and a playlist first consumes it and plays
   * track 0.
   */
  private boolean autoPlayFirst;
  private boolean retaining;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh menu item, whose action view becomes a progress spinner during expansion; null
   * before the menu exists or when the refresh action was removed.
   */
  private MenuItem refreshItem;
  /**
   * Records that a spinner was requested before the menu existed, so onCreateOptionsMenu can start
   * it once refreshItem is found; also saved across rotation.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh menu item in the options menu; set whenever the playlist is expandable.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheServiceHandle cacheConnection;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 until onCreate resolves the app name id; used only to build the fallback share text.
   */
  int appKey = -1;
  /**
   * Ringtone request parked while permission dialogs, the system settings screen or the permission
   * callback are pending. Codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound,
   * and -1 in either field means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingItemId = -1;
  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * ARGB colours for controls and mode indicators until applyColors resolves them from the toolbar
   * theme or a palette swatch.
   */
  private int primaryColor = 0xdfffffff;
  private int secondaryColor = 0xdfffffff;
  /**
   * serviceBound becomes true only when the connection callback arrives, while bindingPending
   * marks that bindService was already called; together they stop onStart from binding twice, and
   * onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindingPending = false;
  /**
   * Each flag gates one context menu entry and its handler: ringtone, notification sound, alarm
   * sound and share.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareInMenu = true;
  /**
   * Phase of the paused-time blink; each blinker tick flips it.
   */
  private boolean blinkOn = false;
  /**
   * Created with the activity on its thread, and used to move dialog work requested by lookup
   * callbacks onto that thread.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation captured in onCreate; -1 if no display was available.
   */
  private int rotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is reset to
   * -1 once consumed, whether or not the track was actually started.
   */
  private int autoPlayTrack = -1;

  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder is expected to be a ServiceBinder whose serviceRef leads to the AudioService;
      // the checks below allow for a null result.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

      serviceBound = true;

      // Runs before the playlist reconciliation so the controls reflect whatever the service is
      // already doing.
      updatePlaybackUi();

      // A reconnect (for example after a rotation) while this playlist is paused would otherwise
      // show a steady time label instead of the paused blink.
      if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      if (playlist != null && audioService != null) {
        Playlist oldPlaylist = audioService.getPlaylist();

        // Three outcomes: if the service holds a non-empty playlist that matches ours, the
        // activity adopts the service's instance so both share the cursor and shuffle order and
        // the adapter is pointed at it; if the service holds none or an empty one, it gets ours;
        // if it holds a different playlist, it is left playing untouched.
        if (oldPlaylist != null && oldPlaylist.size() != 0) {
          if (playlist.matches(oldPlaylist)) {
            playlist = oldPlaylist;
            // startPosition 0 and resume disabled make a later play start at the beginning of the
            // track rather than a remembered offset.
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
              adapter.setPlaylist(oldPlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setResumeEnabled(false);
        }

        boolean isCurrent = playlist.matches(audioService.getPlaylist());
        // Auto-play may only interrupt a stopped service or one paused on some other playlist.
        // Example: paused on this playlist gives isCurrent true and canAutoPlay false, so nothing
        // restarts; playing anything gives false as well.
        boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrent);

        // An explicit track from the intent wins over auto-playing the first track; both requests
        // are cleared even when playback was not allowed, so a later reconnect cannot start
        // playback unexpectedly.
        if (autoPlayTrack >= 0) {
          if (canAutoPlay) {
            playTrack(autoPlayTrack);
          }

          autoPlayTrack = -1;
          autoPlayFirst = false;
        } else if (autoPlayFirst) {
          if (canAutoPlay) {
            playTrack(0);
          }
          autoPlayFirst = false;
        }
      }

      // The modes may have been taken over from the service's playlist, so the shuffle and repeat
      // icons are redrawn last.
      updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // Same binder convention as the audio service connection.
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

      cacheBound = true;

      // Selects the cache record file and merges the activity's own saved cache file into it.
      cacheService.setCurrentItem("audio_cache.dat");
      cacheService.loadAndMerge("Audioplayer_1595095047_17efd5ca3f_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;

      // Drops the handle so nothing keeps using the disconnected cache service.
      cacheConnection = null;
    }
  };

  // Toggles the current time label while playback is paused
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
      // currentTimeView is looked up lazily, so ticks that arrive before the first lookup do
      // nothing.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);

        // Alternates each tick, so two consecutive ticks show and then hide the label.
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Polls the service once per second while it reports playing; as soon as it is not playing the
   * runnable stops rescheduling itself, and updatePlaybackUi or a Playing broadcast starts it
   * again.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int currentPosition = audioService.getCurrentPosition();

          // -1 means the service has no position; the label then shows "0:00".
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    ProgressDialog progressDialog = null;

    // Managed dialog ids used throughout the activity: 2 shows the track information, 3 is the
    // indeterminate progress shown while it is fetched.
    switch (id) {
      case 2:
        // Kept in a field so onPrepareDialog can fill its children and onSaveInstanceState can
        // read the scroll offset.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
          .setCancelable(true)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int which) {
              // Clearing the flag on OK and on cancel keeps a rotation from reopening the dialog,
              // since the flag is saved and drives onPrepareDialog.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface di) {
              showingTrackInfo = false;
            }
          })
          .create();
        break;
      case 3:
        progressDialog = new ProgressDialog(this);

        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface di) {
            // Cancelling aborts the lookup and clears trackInfoItem so it is not saved and
            // restarted; removeDialog discards the instance so the next showDialog(3) builds a new
            // one and onPrepareDialog starts a fresh lookup.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);

              trackInfoTask = null;
              trackInfoItem = null;

              removeDialog(3);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      // The views are refreshed only while showingTrackInfo is set, which showTrackInfo and state
      // restoration arrange before the dialog is shown.
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

        if (titleView != null) {
          titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
              trackInfoTitle : getString(R.string.track_has_no_title));
        }

        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

        // Each optional section follows the same rule: heading, divider line and text become
        // visible only when the value is non-empty, otherwise all three are GONE so no empty
        // heading is left.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) { heading.setVisibility(View.VISIBLE); }
          if (line != null) { line.setVisibility(View.VISIBLE); }
          if (textView != null) { textView.setText(trackInfoArtist); textView.setVisibility(View.VISIBLE); }
        } else {
          if (heading != null) { heading.setVisibility(View.GONE); }
          if (line != null) { line.setVisibility(View.GONE); }
          if (textView != null) { textView.setVisibility(View.GONE); }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);

        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) { heading.setVisibility(View.VISIBLE); }
          if (line != null) { line.setVisibility(View.VISIBLE); }
          if (textView != null) { textView.setText(trackInfoAlbum); textView.setVisibility(View.VISIBLE); }
        } else {
          if (heading != null) { heading.setVisibility(View.GONE); }
          if (line != null) { line.setVisibility(View.GONE); }
          if (textView != null) { textView.setVisibility(View.GONE); }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);

        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) { heading.setVisibility(View.VISIBLE); }
          if (line != null) { line.setVisibility(View.VISIBLE); }
          if (textView != null) { textView.setText(trackInfoYear); textView.setVisibility(View.VISIBLE); }
        } else {
          if (heading != null) { heading.setVisibility(View.GONE); }
          if (line != null) { line.setVisibility(View.GONE); }
          if (textView != null) { textView.setVisibility(View.GONE); }
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) { heading.setVisibility(View.VISIBLE); }
          if (line != null) { line.setVisibility(View.VISIBLE); }
          if (textView != null) { textView.setText(trackInfoShoutcast); textView.setVisibility(View.VISIBLE); }
        } else {
          if (heading != null) { heading.setVisibility(View.GONE); }
          if (line != null) { line.setVisibility(View.GONE); }
          if (textView != null) { textView.setVisibility(View.GONE); }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);

        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) { heading.setVisibility(View.VISIBLE); }
          if (line != null) { line.setVisibility(View.VISIBLE); }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
              // Posted so the scroll runs after the dialog has laid out its content; scrolling
              // earlier would be clamped to a zero height. The saved offset is reapplied only when
              // a description is shown.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (heading != null) { heading.setVisibility(View.GONE); }
          if (line != null) { line.setVisibility(View.GONE); }
          if (textView != null) { textView.setVisibility(View.GONE); }
        }
      }
    } else if (id == 3) {
      final AudioItem audioItem = trackInfoItem;

      // Lookup dispatch: a live stream goes to MetadataTask unless its uri equals lastBadHtml, in
      // which case empty info is shown at once; an asset goes to AssetMetadataTask with an opened
      // file descriptor; anything else goes to StreamInfoTask with the uri.
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          if (isNewHtml(audioItem.uri)) {
            // trackInfoItem stays set while the task runs, which is what onSaveInstanceState
            // stores to resume the lookup.
            trackInfoItem = audioItem;

            MetadataTask task = new MetadataTask(new Audioplayer_1595095047_17efd5ca3f_MetadataResultListener(this, audioItem));

            trackInfoTask = task;
            task.execute(new String[]{audioItem.uri});
            return;
          }

          // showTrackInfo posts the removal of the progress dialog and the display of dialog 2, so
          // this path closes the spinner as well.
          showTrackInfo(audioItem, ShoutcastInfo.empty());
          return;
        }

        trackInfoItem = audioItem;

        TrackInfoListener callback = new Audioplayer_1595095047_17efd5ca3f_TrackTagsListener(this, audioItem);

        if (audioItem.isAsset()) {
          AssetMetadataTask assetTask = new AssetMetadataTask(callback);

          trackInfoTask = assetTask;

          try {
            String location = audioItem.uri;
            String folder = playlist != null ? playlist.folder : null;
            // Assets live under the playlist's folder when it has one. Example: folder "music" and
            // uri "a.mp3" give "music/a.mp3"; a null or empty folder opens "a.mp3" as is.
            String path = folder != null && !"".equals(folder) ? folder + "/" + location : location;

            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          } catch (IOException ioException) {
            // Opening the asset failed: the lookup state is cleared and the item is handed to
            // TrackInfoFallbackRunnable on the handler instead of leaving the progress dialog
            // open.
            ioException.printStackTrace();

            trackInfoTask = null;
            trackInfoItem = null;

            if (handler != null) {
              handler.post(new Audioplayer_1595095047_17efd5ca3f_TrackInfoFallbackRunnable(this, audioItem));
            }
            return;
          }
        }

        StreamInfoTask task = new StreamInfoTask(callback);

        trackInfoTask = task;
        task.execute(new String[]{audioItem.uri});
        return;
      }

      // With no item to look up, the progress dialog is dropped with a toast.
      if (handler != null) {
        handler.post(new Audioplayer_1595095047_17efd5ca3f_TrackInfoErrorRunnable(this));
      }
    }
  }

  private void startRefreshAnimation() {
    // With the menu item present its action view becomes a spinner now; otherwise the request is
    // remembered for onCreateOptionsMenu.
    boolean enteredProgressMode = false;

    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    } else {
      enteredProgressMode = true;
    }

    startProgressWhenReady = enteredProgressMode;
  }

  private void stopRefreshAnimation() {
    // Removing the action view restores the normal refresh icon; the deferred request is cleared
    // too so a later menu rebuild does not start the spinner again.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
    }

    startProgressWhenReady = false;
  }

  private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo loadResult) {
    // The identity check against ShoutcastInfo.empty() picks the no-metadata branch. With metadata
    // the title becomes the item title, two line separators and the current song, for example
    // "Radio" + eol + eol + "Song"; without a song title it is just the item title.
    if (loadResult != null && loadResult != ShoutcastInfo.empty()) {
      String eol = System.getProperty("line.separator");
      if (loadResult.getSongTitle().length() > 0) {
        trackInfoTitle = audioItem.title + eol + eol + loadResult.getSongTitle();
      } else {
        trackInfoTitle = audioItem.title;
      }
      // Builds the Shoutcast block as lines joined by the system line separator: online or offline
      // (status 0 means offline), current and unique listeners, peak, maximum and bitrate.
      trackInfoShoutcast = getString(
        loadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
        eol + getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) +
        eol + getString(R.string.metadata_peak_listeners, loadResult.peakListeners) +
        eol + getString(R.string.metadata_max_listeners, loadResult.maxListeners) +
        eol + getString(R.string.metadata_bitrate, loadResult.bitrate);
    } else {
      trackInfoTitle = audioItem.title;
      trackInfoShoutcast = "";
    }
    // Artist, album and year are always emptied so a previous track's tags are not shown for a
    // stream; the description comes from the item.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = audioItem.description;
  }

  // Steps of the track-info classes (TrackTagsListener, TrackInfoFallbackRunnable).
  void clearTrackInfoTask() {
    trackInfoTask = null;
  }

  void resetTrackInfoScroll() {
    trackInfoScrollY = 0;
  }

  void clearTrackInfoItem() {
    trackInfoItem = null;
  }

  private boolean isNewHtml(String html) {
    // True for a non-null uri that differs from lastBadHtml; a null uri counts as not new, which
    // leads to the empty-info path.
    return html != null && !html.equals(lastBadHtml);
  }

  void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo loadResult) {
    // Clears the lookup state at once, so a save that happens before the posted runnable runs no
    // longer records a pending lookup.
    trackInfoTask = null;
    trackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // The order matters: the progress dialog is removed first, the fields are filled and
          // scroll reset, and showingTrackInfo is set before showDialog(2) because onPrepareDialog
          // only fills the views when that flag is true.
          removeDialog(3);
          fillTrackInfo(audioItem, loadResult);

          trackInfoScrollY = 0;
          showingTrackInfo = true;

          showDialog(2);
          isNewHtml(audioItem.uri);
        }
      });
    }
  }

  private String describeItem(AudioItem item) {
    // Builds the "listening to" text for an item. Example: title "Song", no album, artist "Band",
    // year "1999" gives "Song (Band, 1999)"; a remote item then gets a space and its uri appended.
    // Without a title the uri alone is used.
    String description = "";

    if (item != null) {
      String title = item.title;

      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        description = title;

        if (hasAlbum || hasArtist || hasYear) {
          description += " (";

          if (hasAlbum) {
            description += album;

            if (hasArtist) {
              description += ", " + artist;
            }

            if (hasYear) {
              description += ", " + year;
            }
          } else if (hasArtist) {
            description += artist;

            if (hasYear) {
              description += ", " + year;
            }
          } else if (hasYear) {
            description += year;
          }

          description += ")";
        }

        if (item.isRemote()) {
          if (description.length() > 0) {
            description += " ";
          }

          description += item.uri;
        }
      } else {
        String uri = item.uri;

        if (uri != null && uri.length() > 0) {
          description = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, description);
  }

  private void showToast(String s) {
    // One Toast instance is reused, so rapid mode toggles replace its text instead of queueing
    // several toasts; null or empty text shows nothing.
    if (s != null && s.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(s);
        toast.show();
      }
    }
  }

  /**
   * primaryColorHint -1 means resolve the primary colour from the toolbar theme, keeping the
   * previous value if no theme attribute exists; any other value is used directly. The secondary
   * colour is derived from the same theme with the primary as input, or equals the primary when
   * there is no theme.
   */
  private void applyColors(int primaryColorHint) {
    int primaryColor;
    int secondaryColor;

    if (primaryColorHint == -1) {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

      if (themeId != 0) {
        primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));

        this.primaryColor = primaryColor;
      } else {
        primaryColor = this.primaryColor;
      }
    } else {
      primaryColor = primaryColorHint;

      this.primaryColor = primaryColor;
    }

    secondaryColor = primaryColor;

    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

    if (themeId != 0) {
      secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
    }

    this.secondaryColor = secondaryColor;

    // Primary goes to play, pause, previous, next, the title and both time labels; the shuffle and
    // repeat indicators get the secondary colour until update*Icon recolours an active mode.
    ImageView imageView = (ImageView) findViewById(R.id.play);

    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.pause);

    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);

    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    textView = (TextView) findViewById(R.id.time_current);

    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    imageView = (ImageView) findViewById(R.id.prev);

    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.next);

    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.indicator_shuffle);

    if (imageView != null) {
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.indicator_repeat);

    if (imageView != null) {
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView) findViewById(R.id.time_total);

    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
  }

  private void setAsWithPermission(int requestCode, int itemId) {
    // Stored first because the dialog, the permission request and the settings round trip all come
    // back asynchronously and need the request code and item.
    pendingRequestCode = requestCode;
    pendingItemId = itemId;

    int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    // Three routes: already granted runs the request now and clears the pending pair; denied with
    // a rationale shows the explanation dialog whose OK button requests the permission; otherwise
    // the permission is requested directly. Either request finishes in onRequestPermissionsResult
    // under the same code 1, 2 or 3.
    if (permission != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Uses the stored pendingRequestCode because the listener runs later, outside this
                // call.
                ActivityCompat.requestPermissions(Audioplayer_1595095047_17efd5ca3f.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                break;
              default:
                pendingRequestCode = -1;
                pendingItemId = -1;
                break;
            } } }, new DialogInterface.OnCancelListener() { @Override public final void onCancel(DialogInterface dialog) { pendingRequestCode = -1; pendingItemId = -1; } });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // Codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
      switch (requestCode) {
        case 1:
          startSetRingtoneService(itemId, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          startSetRingtoneService(itemId, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          startSetRingtoneService(itemId, RingtoneManager.TYPE_ALARM);
          break;
      }

      pendingRequestCode = -1;
      pendingItemId = -1;
    }
  }

  /**
   * The same listener serves both buttons; it tells them apart by the which argument, and any
   * button other than positive abandons the pending request.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                    DialogInterface.OnCancelListener onCancelListener) {
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, onClickListener)
      .setNegativeButton(android.R.string.cancel, onClickListener)
      .setOnCancelListener(onCancelListener)
      .create().show();
  }

  /**
   * Used when the app may not write system settings: the positive button opens the system screen
   * for this package with request code 50, and onActivityResult resumes the request if the grant
   * was given there.
   */
  private void setAsWithSettingsPermission(int requestCode, int itemId) {
    pendingRequestCode = requestCode;
    pendingItemId = itemId;

    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent action = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

            action.setData(Uri.parse("package:com.mivorio.dev622020.app1016058"));

            startActivityForResult(action, 50);
            break;
          default:
            pendingRequestCode = -1;
            pendingItemId = -1;
            break;
        } } }, new DialogInterface.OnCancelListener() { @Override public final void onCancel(DialogInterface dialog) { pendingRequestCode = -1; pendingItemId = -1; } });
  }

  private boolean canWriteSettings() {
    boolean canWrite = true;

    // Before API 23 there is no runtime write-settings grant, so writing is assumed allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }

    return canWrite;
  }

  private boolean isCellular() {
      TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

      // A missing TelephonyManager counts as cellular; only a reported PHONE_TYPE_NONE makes this
      // false. It hides the ringtone entry and blocks setting a ringtone on devices without a
      // phone radio.
      return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Checks in this order, each failure ending in a long toast: external storage mounted, a
   * playlist present, a valid index with an item, not a live stream, and for ringtones a phone
   * radio. On success SetRingtoneService receives the item, the playlist folder and the ringtone
   * type.
   */
  private void startSetRingtoneService(int itemId, int ringtoneType) {
      if (isStorageMounted()) {
          if (playlist != null) {
              AudioItem keepItem = null;

              if (playlist.isValidIndex(itemId)) {
                  keepItem = playlist.getItem(itemId);
              }

              if (keepItem != null) {
                  if (!keepItem.type.isLiveStream()) {
                      if (!isCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                  Toast.LENGTH_LONG).show();
                      }

                      else {
                          Intent service = new Intent(this, SetRingtoneService.class);

                          service.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_ITEM", keepItem);
                          service.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                          service.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                          startService(service);
                      }
                  } else {
                      // typeLabel accepts only the three ringtone types, which are the only values
                      // passed in by the shown callers.
                      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(ringtoneType)),
                              Toast.LENGTH_LONG).show();
                  }
              } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item,
                          Toast.LENGTH_LONG).show();
              }
          } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
      } else {
          Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(ringtoneType)),
                  Toast.LENGTH_LONG).show();
      }
  }

  private boolean isCurrentPlaylistPlaying() {
    // True whenever the service holds a playlist matching this one, whether it is playing, paused
    // or stopped; most UI updates and every AudioServiceReceiver broadcast depend on it.
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  private boolean isCachedFile(String cacheName) {
    // True only when the cache service is bound, the name is non-empty and the file at the
    // service's path exists on disk.
    return cacheService != null && cacheName != null && cacheName.length() > 0 &&
        new File(cacheService.getFilePath(cacheName)).exists();
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  private void stopBlinking() {
    // The label is forced visible so stopping mid-blink never leaves it hidden; without a
    // looked-up label the blinker keeps running.
    if (blinker != null && currentTimeView != null) {
      blinker.stop();

      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void restoreScroll() {
    // Reads the first visible row saved by saveScroll from the activity's own preferences,
    // defaulting to row 0.
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);

    if (preferences != null) {
      int index = preferences.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  private void saveScroll() {
    if (layoutManager != null) {
      // The first fully visible row is saved; NO_POSITION (no row fully visible, or an empty list)
      // is stored as 0.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }

      SharedPreferences preferences = getPreferences(MODE_PRIVATE);

      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();

        if (editor != null) {
          editor.putInt("listIndex", index);

          if (playlist != null) {
            // The playlist's player state name and current index are stored alongside; commit
            // writes synchronously before the activity goes further.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * Looks the seek bar up again because onStop nulls the cached reference.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }

    if (seekBar != null) {
      seekBar.setProgress(0);
    }

    setCurrentTimeText("0:00");
  }

  private void setCurrentTimeText(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  private void setTotalTimeText(String timeText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  private static String analyticsEvent() {
    // Produces "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Order of setup: controls inflated and wired, list and layout manager created, saved state
    // restored, auto-play requests read, the playlist built or requested, then volume stream, ad,
    // rotation and colours.
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audioplayer_1595095047_17efd5ca3f_activity_title);

    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      // NO_ID lets the inflated layout keep the id defined in its own layout file instead of
      // taking the stub's id.
      viewStub.setInflatedId(ViewStub.NO_ID);

      View inflated = viewStub.inflate();
      if (inflated == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);

    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }

    ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appKey == -1) {
      appKey = AppNameHelper.getAppNameId(this);
    }

    boolean playerFound = false;

    if (savedInstanceState != null) {
      // playerFound becomes true when the dialog was open or a lookup was still running; that
      // forces the playlist load below to ignore any saved copy.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      playerFound = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        playerFound = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");

      // Restores the title text shown before recreation.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean fromNotification = false;
    Intent intent = getIntent();

    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // A recreation or a launch from the notification must not start playback by itself.
    autoPlayFirst = savedInstanceState == null && !fromNotification;

    // Is the playlist manager busy with a playlist?
    if (Audioplayer_1595095047_17efd5ca3f_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        // Only a fresh start computes expandability here; a restored activity keeps the value from
        // the bundle.
        playlistExpandable = Playlist.isExpandable(this,
          R.array.Audioplayer_1595095047_17efd5ca3f_track_types, R.array.Audioplayer_1595095047_17efd5ca3f_track_files);
        needRefreshAction = playlistExpandable;
      }

      // Stay in refresh mode while the playlist is being expanded
      if (Audioplayer_1595095047_17efd5ca3f_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }

    } else {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1595095047_17efd5ca3f_track_types,
        R.array.Audioplayer_1595095047_17efd5ca3f_track_files);

      // Expandable playlists come from the playlist manager service, whose broadcasts
      // PlaylistManagerReceiver handles.
      if (playlistExpandable) {
        needRefreshAction = true;

        // Reload right away when restoring track info, otherwise accept a saved playlist up to a day old
        long maxAge = (!showingTrackInfo && !playerFound) ? 86400000L : 0L;

        startPlaylistLoad(maxAge);
      } else {
        // Build the playlist from the resources without starting the progress animation
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same playlist id that expandPlaylist uses, so both sources build playlists with one
        // identity.
        builder.id = "Audioplayer_1595095047_17efd5ca3f/playlist_26";

        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audioplayer_1595095047_17efd5ca3f_track_files,
            R.array.Audioplayer_1595095047_17efd5ca3f_track_titles,
            R.array.Audioplayer_1595095047_17efd5ca3f_track_descriptions, R.array.Audioplayer_1595095047_17efd5ca3f_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        // The saved shuffle and repeat modes are applied to the freshly built playlist.
        resourceBuilder.shuffleMode = currentShuffleMode();
        resourceBuilder.repeatMode = currentRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();

        this.playlist = resourceBuilder.build();

        refreshList();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 asks applyColors to resolve the colours from the toolbar theme.
    applyColors(-1);
  }

  /**
   * Asks the playlist manager to load the saved JSON playlist if it is no older than maxAge
   * milliseconds; PlaylistManagerReceiver handles the outcome, and a not-loaded result triggers an
   * expansion.
   */
  private void startPlaylistLoad(long maxAge) {
    Intent loadIntent = new Intent(
        "com.mivorio.dev622020.app1016058.Audioplayer_1595095047_17efd5ca3f.PlaylistManager.action.LOAD",
        null, this, Audioplayer_1595095047_17efd5ca3f_PlaylistManager.class);

    loadIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595095047_17efd5ca3f_playlist.json");
    loadIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

    startService(loadIntent);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onPause() {
    super.onPause();

      // Saves the list position and playlist state so restoreScroll can return to it.
      saveScroll();

    this.retaining = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    PlaylistStatus status;

    // Only expandable playlists are re-synchronised: a finished expansion is requested again, and
    // a saved playlist is reloaded if it is at most a day old.
    if (playlistExpandable) {
      AdHelper.reset();

      status = Audioplayer_1595095047_17efd5ca3f_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(86400000L);
      } // Ignore other values
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Stored only while a lookup is pending; its presence on restore marks the lookup for restart.
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is read from the live view only while the dialog shows; otherwise the key
    // is absent and restoration falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);

      if (view != null) {
        trackInfoScrollY = view.getScrollY();

        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int contentColor) {
    // -1 means the swatch gave no toolbar colour; the content colour is passed on as the hint, so
    // -1 there makes applyColors use the theme.
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;

      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

      if (musicControls != null) {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }

    applyColors(contentColor);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audioplayer_1595095047_17efd5ca3f_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  private void updatePlaybackUi() {
    // Looked up fresh each time because onStop clears the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
      // Two states: the service holds this playlist, so the bar is enabled and filled from the
      // service; or it does not, so every control is reset to its idle look.
      if (audioService != null && isCurrentPlaylistPlaying()) {
        seekBar.setEnabled(true);

        if (audioService.isTrackLoaded()) {
          // Update the duration values and the current position
          seekBar.setMax(audioService.getDuration());

          // Show the service's text if no track title is shown yet
          if (titleView == null || statusText == null ||
              statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int currentPosition = audioService.getCurrentPosition();

          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          int totalDuration = audioService.getDuration();

          setTotalTimeText(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");

          // Restart the progress runnable
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        // Only user drags seek, and only when the service holds this playlist; the time label
        // follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isCurrentPlaylistPlaying()) {
                audioService.seekTo(progress);
              }

              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
        });

        // A playing service shows the pause button, anything else shows play.
        updatePlayPauseButtons(this.audioService.isPlaying());

      }

      // This playlist isn't being played: reset the controls.
      else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updatePlayPauseButtons(false);

        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));

        stopBlinking();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private void setTrackTitle(String text) {
    // statusText mirrors the title so it can be saved and compared with the no-track text.
    statusText = text;

    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }

    if (titleView != null) {
      titleView.setText(text);
    }
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions (such as RecyclerView.NO_POSITION) are ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);

    analyticsEvent();
    getActivityTitleForAnalytics();
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public void onClick(View view) {
    Intent playIntent;

    if (view != null) {
      switch (view.getId()) {
        // Play hands this playlist to the service and starts its play action at the playlist's
        // current index, or 0 without a playlist, with player type 0.
        case R.id.play:
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            playIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());

            playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX",
                playlist != null ? playlist.getCurrentIndex() : 0);

            playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);

            startService(playIntent);

            analyticsEvent();
            getActivityTitleForAnalytics();
          }
          break;
        case R.id.pause:
          if (audioService != null) {
            playIntent = new Intent(audioService.getPauseAction(),
                null, this, audioService.getClass());

            startService(playIntent);
          }
          break;
        case R.id.stop:
          if (audioService != null) {
            playIntent = new Intent(audioService.getStopAction(),
                null, this, audioService.getClass());

            startService(playIntent);
          }
          break;
        case R.id.prev:
          // When the service plays this playlist the step goes through the service; otherwise only
          // the local cursor moves and the list is redrawn to show the new current row.
          if (isCurrentPlaylistPlaying()) {
            playIntent = new Intent(audioService.getPreviousAction(),
                null, this, audioService.getClass());

            startService(playIntent);
          } else {
            if (playlist != null) {
              playlist.previous();
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }

          break;
        case R.id.next:
          if (isCurrentPlaylistPlaying()) {
            playIntent = new Intent(audioService.getNextAction(),
                null, this, audioService.getClass());

            startService(playIntent);
          } else {
            if (playlist != null) {
              playlist.next(Playlist.AdvanceReason.MANUAL);

              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }

          break;
        case R.id.indicator_shuffle:
          // Shuffle toggles between the two modes; any mode other than SEQUENTIAL turns it off.
          Playlist.ShuffleMode shuffleMode = currentShuffleMode();

          if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;
        case R.id.indicator_repeat:
          Playlist.RepeatMode repeatMode = currentRepeatMode();
          // Repeat cycles OFF, then one track, then all tracks, then back to OFF, with a toast for
          // each.
          switch (repeatMode) {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              break;
          }
          break;
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The callback carries only the request code, so the item comes from pendingItemId; the
    // pending pair is cleared afterwards whether the permission was granted or not.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingItemId, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingItemId, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestCode = -1;
    pendingItemId = -1;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 50 returns from the write-settings screen; the grant is checked directly instead of
    // relying on resultCode, and on success the storage permission step follows.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingItemId != -1) {
          setAsWithPermission(pendingRequestCode, pendingItemId);
        }
      } else {
        pendingRequestCode = -1;
        pendingItemId = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // BIND_AUTO_CREATE creates the service if needed; the connection callback arrives later, so
    // bindingPending blocks a second bind meanwhile.
    if (!serviceBound && !bindingPending) {
      bindingPending = true;

      Intent startIntent = new Intent("com.mivorio.dev622020.app1016058.audio.action.START", null, this, AudioService.class);

      startIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);

      bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    // Each receiver is registered once and unregistered in onStop, so broadcasts reach the screen
    // only between onStart and onStop.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED");

      filter.addAction("com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev622020.app1016058.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev622020.app1016058.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_SET");

      filter.addAction("com.mivorio.dev622020.app1016058.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app1016058.Audioplayer_1595095047_17efd5ca3f.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595095047_17efd5ca3f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595095047_17efd5ca3f.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595095047_17efd5ca3f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595095047_17efd5ca3f.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Resets or fills the controls from the current service state; if the service has not
    // connected yet they show the idle state until the connection callback refreshes them.
    updatePlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();

    // Save an expandable playlist unless the playlist manager is still busy with it
    if (playlistExpandable &&
        !Audioplayer_1595095047_17efd5ca3f_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinding also covers a bind that has not yet connected, so the pending binding is released
    // too.
    if (serviceBound || bindingPending) {
      unbindService(serviceConnection);

      serviceBound = false;
      bindingPending = false;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);

      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);

      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);

      playlistReceiver = null;
    }

    // Cached views are dropped so the next onStart or update looks them up again.
    titleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  public void onDestroy() {
    // The lookup is cancelled so its result is not delivered to a destroyed activity; the blinker
    // is stopped so its runnable stops touching the label.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    trackInfoItem = null;
    audioService = null;

    blinker.stop();
    super.onDestroy();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share item is forced into the action bar; otherwise it is removed.
    if (shareInMenu) {
      MenuItem shareItem = menu.findItem(R.id.share);

      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item exists only for expandable playlists; a spinner requested before the menu
    // existed is started now.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean used = false;

    switch (item.getItemId()) {
      case R.id.refresh:
        saveScroll();
        expandPlaylist();
        analyticsEvent();
        getActivityTitleForAnalytics();
        used = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        used = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());

          startService(stopIntent);
        }

        used = true;
        break;
      case R.id.share:
        // Share text precedence: the service's now-playing text, plus the uri for a remote item;
        // otherwise the description of the playlist's current item; otherwise a listening-to line
        // with the app name.
        String description = "";

        if (audioService != null && audioService.isTrackLoaded()) {
          String nowPlaying = audioService.getNowPlayingText();

          if (nowPlaying != null && nowPlaying.length() > 0 &&
              !nowPlaying.equals(getString(R.string.no_track))) {
            description = getString(R.string.listening_to, nowPlaying);
          }

          AudioItem audioItem = audioService.getCurrentItem();

          if (audioItem != null && audioItem.isRemote()) {
            if (description.length() > 0) {
              description += " ";
            }

            description += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          description = describeItem(playlist.getCurrentItem());
        }

        if (description.length() == 0) {
          description = getString(R.string.listening_to, AppNameHelper.getAppName(this, appKey));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, description);

        startActivity(shareIntent);

        used = true;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          used = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          used = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          used = true;
        }
        break;
    }

    return used || super.onOptionsItemSelected(item);
  }

  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    // Only SHUFFLE keeps the current drawable and tints it with the primary colour; every other
    // mode resets the icon and tints it with the secondary colour.
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (shuffleButton != null) {
      switch (mode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode playlistMode, String notice) {
    // The mode is set on both this playlist and the service's. Example: when the service already
    // shares this playlist instance, hasSameOrder is true after the first shuffle, so the same
    // list is not shuffled twice.
    if (playlist != null) {
      playlist.shuffleMode = playlistMode;

      if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = playlistMode;

      if (playlistMode == Playlist.ShuffleMode.SHUFFLE &&
          (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }

    updateShuffleIcon(playlistMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        // Stored under "PLAYLIST_MODE", which currentShuffleMode reads back.
        editor.putString("PLAYLIST_MODE", playlistMode.name());
        editor.commit();
      }
    }

    if (notice != null && notice.length() > 0) {
      showToast(notice);
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

    if (repeatIndicator != null) {
      // ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS are tinted with the
      // primary colour, OFF and any other value with the secondary colour.
      switch (repeatMode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String notice) {
    // The service gets the new mode first, then the local playlist, the icon and the "REPEAT_MODE"
    // preference.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIcon(repeatMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (notice != null && notice.length() > 0) {
      showToast(notice);
    }
  }

  /**
   * Starts the playlist manager's expand action on the resource arrays, saving the result to the
   * JSON file afterwards; the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
   * arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
        "com.mivorio.dev622020.app1016058.Audioplayer_1595095047_17efd5ca3f.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audioplayer_1595095047_17efd5ca3f_PlaylistManager.class);

    // A playlist with this activity's id and modes is handed to the manager before the expand
    // intent starts.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Audioplayer_1595095047_17efd5ca3f/playlist_26";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = currentShuffleMode();
    builder.repeatMode = currentRepeatMode();
    builder.ownerClassName = getClass().getName();

    Audioplayer_1595095047_17efd5ca3f_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1595095047_17efd5ca3f_track_files);
    intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1595095047_17efd5ca3f_track_titles);
    intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1595095047_17efd5ca3f_track_descriptions);
    intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1595095047_17efd5ca3f_track_types);
    intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595095047_17efd5ca3f_playlist.json");
    intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    startRefreshAnimation();
  }

  /**
   * The SAVE intent carries only the file name, so the playlist itself reaches the manager through
   * setCurrentPlaylist before the service starts.
   */
  private void savePlaylist() {
    Intent intent = new Intent(
        "com.mivorio.dev622020.app1016058.Audioplayer_1595095047_17efd5ca3f.PlaylistManager.action.SAVE",
        null, this, Audioplayer_1595095047_17efd5ca3f_PlaylistManager.class);

    intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595095047_17efd5ca3f_playlist.json");

    Audioplayer_1595095047_17efd5ca3f_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  // Hands a newly loaded playlist to the player, keeping the track it is on
  private void applyPlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {

        // When the service already plays this activity's playlist instance, no index transfer is
        // needed; when it plays something that does not match the new playlist, the service is
        // left alone.
        if (!servicePlaylist.isSameInstance(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }

          int index = servicePlaylist.getCurrentIndex();

          // The service's index is kept only while it still points at the item actually playing;
          // otherwise the item is searched in the new list, first as an item, then by uri.
          // Example: the playing item moved from row 3 to row 5, so the new list's cursor is set
          // to 5.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();

            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);

              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }

          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }

        // The new playlist records whether the service is playing, paused or stopped.
        newPlaylist.playerState = audioService.getState();
      }

      // Also reached when the service had no playlist yet.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);

        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry requires both the flag and a phone radio.
      if (ringtoneEnabled && isCellular()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();

    // -1 carries no list position, so the superclass handles it.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }

    // Groups 1 to 4 and 6 come from onCreateItemContextMenu; groups 11 to 19 act on remote
    // downloads and playback of the selected row.
    switch (item.getGroupId()) {
      case 1:
        if (ringtoneEnabled) {
          // Without write-settings rights the settings screen comes first; setAsWithPermission
          // then deals with storage access.
          if (canWriteSettings()) {
            setAsWithPermission(1, itemId);
          } else {
            setAsWithSettingsPermission(1, itemId);
          }
        }
        break;
      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setAsWithPermission(2, itemId);
          } else {
            setAsWithSettingsPermission(2, itemId);
          }
        }
        break;
      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setAsWithPermission(3, itemId);
          } else {
            setAsWithSettingsPermission(3, itemId);
          }
        }
        break;
      case 4:
        if (shareEnabled) {
          Intent shareIntent = null;

          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(itemId);

            if (selectedItem != null) {
              String description = describeItem(selectedItem);

              if (description.length() == 0) {
                description = getString(R.string.listening_to, AppNameHelper.getAppName(this, appKey));
              }

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, description);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      case 6:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            // The item is stored before showDialog(3) because onPrepareDialog reads it to start
            // the lookup.
            trackInfoItem = audioItem;
            showDialog(3);
          }
        }
        break;
      case 11:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);

          // Downloads a remote, non-live track and plays it once downloaded: AudioService's play
          // intent is wrapped in a PendingIntent and passed to the cache download, either through
          // the bound cache service or a DOWNLOAD intent.
          if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
            // Distinct request codes keep each PendingIntent from matching an earlier one, which
            // with flags 0 would be returned with its old extras.
            int requestCode = IdGenerator.next();

            Playlist playlist = this.playlist;
            String title = audioItem.title;
            Intent playServiceIntent = new Intent("com.mivorio.dev622020.app1016058.audio.action.PLAY",
                null, this, AudioService.class);

            playServiceIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", itemId);
            playServiceIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);

            if (playlist != null) {
              playServiceIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_ID", playlist.id);
            }

            playServiceIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1595095047_17efd5ca3f_PlaylistManager.getPrefix());

            if (title != null && !title.isEmpty()) {
              playServiceIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TITLE", title);
            }

            // The play intent also carries a PendingIntent for reloading the saved playlist file.
            Intent loadServiceIntent = Audioplayer_1595095047_17efd5ca3f_PlaylistManager.newLoadIntent(this, "Audioplayer_1595095047_17efd5ca3f_playlist.json");

            playServiceIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadServiceIntent, 0));

            PendingIntent playIntent = PendingIntent.getService(this, requestCode, playServiceIntent, 0);

            if (playIntent != null) {
              if (cacheService != null) {
                cacheService.downloadItem(audioItem.uri, false, true, playIntent);
              } else {
                Intent downloadIntent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);

                downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY_INTENT", playIntent);

                startService(downloadIntent);
              }

              analyticsEvent();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case 12:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);

          if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
            // Without a bound cache service the download is requested by intent with autoplay off.
            if (cacheService == null) {
              Intent downloadIntent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);

              downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY", false);

              startService(downloadIntent);

            } else {
              cacheService.downloadDefault(audioItem.uri);
            }
          }
        }
        break;
      case 13:
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(itemId);

          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case 14:
      case 15:
        playTrack(itemId);

        analyticsEvent();
        getActivityTitleForAnalytics();
        break;
      case 16:
        // Pause and stop act only when the selected row is the service's current track on this
        // playlist.
        if (audioService != null && playlist != null) {
          boolean isCurrent = playlist.matches(audioService.getPlaylist());

          if (isCurrent && playlist.isCurrentIndex(itemId)) {
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);

            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                null, this, audioService.getClass());

            startService(pauseIntent);
          }
        }
        break;
      case 17:
        if (audioService != null && playlist != null) {
          boolean isCurrent = playlist.matches(audioService.getPlaylist());

          if (isCurrent && playlist.isCurrentIndex(itemId)) {
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);

            Intent stopIntent = new Intent(audioService.getStopAction(),
                null, this, audioService.getClass());

            startService(stopIntent);
          }
        }
        break;
      case 18:
        if (audioService != null && playlist != null) {
          boolean needRefresh = false;
          boolean isCurrent = playlist.matches(audioService.getPlaylist());

          // Reset the progress of the current track so the time display stays correct
          if (isCurrent && playlist.isCurrentIndex(itemId)) {
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);
            audioService.seekTo(0);

            if (cacheService != null) {
              cacheService.setItemProgress(playlist.getUri(itemId), 0);
            }

            needRefresh = true;
          } else {
            if (cacheService != null) {
              cacheService.setItemProgress(playlist.getUri(itemId), 0);

              needRefresh = true;
            }
          }

          if (needRefresh) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);

          if (audioItem != null) {
            Intent intent = null;

            // The cache entry is deleted through the bound service, or by a DELETE intent when
            // none is bound.
            if (cacheService == null) {
              intent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);

              intent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", audioItem.uri);
            } else {
              cacheService.deleteItem(audioItem.uri);
            }

            if (intent != null) {
              startService(intent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * Throws IllegalArgumentException for anything other than the three RingtoneManager types.
   */
  private String typeLabel(int ringtoneType) {
      String label;

      switch (ringtoneType) {
          case RingtoneManager.TYPE_ALARM:
              label = getString(R.string.alarm_sound);
              break;
          case RingtoneManager.TYPE_NOTIFICATION:
              label = getString(R.string.notification_sound);
              break;
          case RingtoneManager.TYPE_RINGTONE:
              label = getString(R.string.ringtone);
              break;
          default:
              throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return label;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Marks the radio items in the shuffle and repeat submenus to match the current modes each
    // time the menu is shown.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();

      if (shuffleMenu != null) {
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        int resourceId = Playlist.ShuffleMode.SEQUENTIAL == shuffleMode ? R.id.shuffle_mode_off :
          R.id.shuffle_mode_on;

        shuffleItem = shuffleMenu.findItem(resourceId);

        if (shuffleItem != null) {
          shuffleItem.setChecked(true);
        }
      }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

    if (repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();

      if (repeatMenu != null) {
        Playlist.RepeatMode repeatMode = currentRepeatMode();
        int resourceId;
        switch (repeatMode) {
          case ONE_TRACK:
            resourceId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            resourceId = R.id.repeat_mode_all;
            break;
          default:
            resourceId = R.id.repeat_mode_off;
        }

        repeatItem = repeatMenu.findItem(resourceId);

        if (repeatItem != null) {
          repeatItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Separate from the getPreferences file used for the list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev622020.app1016058.AudioActivity", MODE_PRIVATE);
  }

  private Playlist.RepeatMode savedRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();

    if (prefs != null) {
      // A missing key yields OFF, so the fallbacks in currentRepeatMode apply only when getPrefs
      // returns null; an unknown stored name makes valueOf throw.
      String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

      repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
    }

    return repeatMode;
  }

  private Playlist.ShuffleMode savedShuffleMode() {
    Playlist.ShuffleMode playlistMode = null;
    SharedPreferences prefs = getPrefs();

    if (prefs != null) {
      // Same defaulting as savedRepeatMode, with SEQUENTIAL as the default.
      String playlistModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

      playlistMode = Playlist.ShuffleMode.valueOf(playlistModeName);
    }

    return playlistMode;
  }

  private Playlist.RepeatMode currentRepeatMode() {
    Playlist.RepeatMode repeatMode = savedRepeatMode();

    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  private Playlist.ShuffleMode currentShuffleMode() {
    Playlist.ShuffleMode shuffleMode = savedShuffleMode();

    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  private void playTrack(int position) {
    // The cursor is moved even when nothing is played, so a later play button press starts from
    // this row.
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

    // Playback starts only with an adapter item at that position and a connected service.
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setResumeEnabled(false);

      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

      playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", position);

      startService(playIntent);

      // Cleared so the next title update looks the view up again.
      titleView = null;

      // A lost binding is re-established with the play intent; the connection callback then
      // refreshes the controls.
      if (!serviceBound) {
        bindingPending = true;
        bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
        return;
      }

      updatePlaybackUi();
    }
  }

  /**
   * Creates the adapter on first use, otherwise swaps its playlist, then restores the list
   * position.
   */
  private void refreshList() {
    if (recyclerView == null) return;

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
        R.layout.audio_list_row_audioplayer_1595095047_17efd5ca3f));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreScroll();

    // Same auto-play rules as the service connection, covering a playlist that arrives after the
    // service has connected; with no pending request it returns without touching the flags.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        // Play the requested track unless the player is already busy with this playlist
        boolean isCurrent = playlist.matches(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
          playTrack(autoPlayTrack);
        }

        autoPlayTrack = -1;
      } else {
        if (!autoPlayFirst) {
          return;
        }

        boolean isCurrent = playlist.matches(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
          playTrack(0);
        }
      }

      autoPlayFirst = false;
    }
  }

  private void updatePlayPauseButtons(boolean showPlay) {
    // Pause is shown only while the service is playing this playlist; in every other case play is
    // shown.
    showPlay = showPlay && isCurrentPlaylistPlaying();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (showPlay) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (showPlay) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void updateModeIcons() {
    updateShuffleIcon(currentShuffleMode());
    updateRepeatIcon(currentRepeatMode());
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!"com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev622020.app1016058.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // isCurrent is computed before the playlist is replaced: true when the service has no
      // playlist or holds one matching the old playlist.
      if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095047_17efd5ca3f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean isCurrent = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

        Playlist.RepeatMode repeatMode = currentRepeatMode();
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        Playlist newPlaylist = Audioplayer_1595095047_17efd5ca3f_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null) {
          // The loaded playlist replaces the local one and gets the saved modes, so a file written
          // under other settings does not override them.
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          applyPlaylist(playlist);

          refreshList();

          updateModeIcons();

          savePlaylist();

          if (isCurrent) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updatePlaybackUi();

          if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095047_17efd5ca3f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A missing or outdated saved playlist is rebuilt by expansion.
        expandPlaylist();
      } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095047_17efd5ca3f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isCurrent = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

        Playlist.RepeatMode repeatMode = currentRepeatMode();
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        Playlist newPlaylist = Audioplayer_1595095047_17efd5ca3f_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          applyPlaylist(playlist);

          refreshList();

          updateModeIcons();

          // No savePlaylist here, because the expand request already asked the manager to save
          // afterwards.
          if (isCurrent) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        stopRefreshAnimation();
      } else if (!"com.mivorio.dev622020.app1016058.Audioplayer_1595095047_17efd5ca3f.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev622020.app1016058.Audioplayer_1595095047_17efd5ca3f.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only an ERROR_EXPANDING status stops the spinner; other error statuses are ignored.
        String statusName = intent.getStringExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS");

        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);

          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Every broadcast is ignored unless the service holds this activity's playlist.
      if (!isCurrentPlaylistPlaying()) {
        return;
      }

      if ("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.STATE");
        intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);

        // Preparing shows pause and resets the position; Stopped resets the controls and clears
        // the title; Playing refreshes everything and restarts polling; Paused shows play and
        // starts the blink.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);
            stopBlinking();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();

            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updatePlaybackUi();

            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }

        // The rows are redrawn after every state change.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.SEEK_POSITION", 0);

          // The service pushes its position, for example after a seek.
          seekBar.setProgress(seekPosition);

          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.NOW_PLAYING_TEXT");

        // Empty text falls back to the no-track string; while the service is stopped, a title
        // other than that string is cleared instead of showing the new text.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null
            && audioService.getState() == AudioService.PlaybackState.Stopped
            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
          // The player is stopped: clear the title instead of showing the new text
          nowPlayingText = "";
        }

        setTrackTitle(nowPlayingText);
      } else if (!"com.mivorio.dev622020.app1016058.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev622020.app1016058.broadcast.ERROR".equals(action)) {
        // The service's error message replaces the track title.
        String message = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.ERROR_MESSAGE");

        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Reconciles each playlist item's cache record with the cache settings and the service's
   * playback state in the background, returning whether any record changed so onPostExecute can
   * redraw the rows.
   */
  final class CacheSyncTask extends AsyncTask {
    Audioplayer_1595095047_17efd5ca3f activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean cacheChanged = false;

      if (activity.playlist != null && activity.cacheService != null) {
        boolean keepDownloads = CacheSettings.isEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
          // Items of other playlists are compared against AudioItem.empty(); isCurrent false also
          // keeps them out of the status update below.
          AudioItem audioItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = activity.playlist.size();

          // Cancellation is checked before each item, so a cancel stops the loop between items.
          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);

            if (item != null) {
              String filename = item.uri;
              boolean same = item.isSameAs(audioItem);

              if (activity.cacheService.isDownloaded(filename)) {
                CacheItem cacheItem = activity.cacheService.getItem(filename);

                // Flagged as cached but no longer to be kept, or its file is gone: the flag is
                // cleared. Downloaded but not flagged: it is flagged when kept and present,
                // otherwise reset to NONE.
                if (cacheItem.cached) {
                  if (!(keepDownloads && activity.isCachedFile(cacheItem.fileName))) {
                    activity.cacheService.setItemFlag(filename, false);
                    cacheChanged = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (keepDownloads && activity.isCachedFile(cacheItem.fileName)) {
                    activity.cacheService.setItemFlag(filename, true);
                  } else {
                    activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                  }

                  cacheChanged = true;
                }

                CacheItem.CacheState state = cacheItem.state;

                // A queued remote, non-live track is downloaded only when automatic download is
                // enabled.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  // This track is queued for automatic download
                  if (item.isRemote() && !item.type.isLiveStream()) {
                    activity.cacheService.downloadDefault(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !same)) {
                  activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                  cacheChanged = true;
                }
              }

              if (isCurrent && same) {
                CacheItem.CacheState status;

                // The current item gets STREAMING or PLAYING while the service plays and PAUSED
                // while it is paused; a stopped service leaves its record unchanged.
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    status = CacheItem.CacheState.STREAMING;
                  } else {
                    status = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }

                  status = CacheItem.CacheState.PAUSED;
                }

                activity.cacheService.setItemStatus(filename, status);
                cacheChanged = true;
              }
            }
          }
        } else {
          // Without a connected service only the cached-flag reconciliation runs, and playback
          // states are left as they are.
          int trackCount = activity.playlist.size();

          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);

            if (item != null) {
              String filename = item.uri;

              if (activity.cacheService.isDownloaded(filename)) {
                CacheItem cacheItem = activity.cacheService.getItem(filename);

                if (cacheItem.cached) {
                  if (keepDownloads && activity.isCachedFile(cacheItem.fileName)) {
                    continue;
                  }

                  activity.cacheService.setItemFlag(filename, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }

                  if (keepDownloads && activity.isCachedFile(cacheItem.fileName)) {
                    activity.cacheService.setItemFlag(filename, true);
                  } else {
                    activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                  }
                }

                cacheChanged = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }

      return cacheChanged;
    }

    @Override
    protected final void onPostExecute(Object param) {
      // The result is the Boolean returned by doInBackground.
      Boolean modification = (Boolean) param;

      // Only update if not cancelled
      if (!isCancelled() && modification && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }
}
