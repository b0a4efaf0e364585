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

public class Audioplayer_1595094808_9bf3c6c0e9 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener {
  private static boolean firstLaunch = true;

  /**
   * Static, so one checker serves every instance; isParentReachable asks it with a fixed key.
   */
  private static MivorioActivity.ParentChecker parentResolver =
      new MivorioActivity.ParentChecker();
  /**
   * -1 means not yet resolved; onCreate fills it from AppNameHelper.getAppNameId, and it is later
   * passed to AppNameHelper.getAppName for the share fallback text.
   */
  int themeId = -1;
  /**
   * Holds the sound type (1 ringtone, 2 notification, 3 alarm) across an asynchronous permission
   * prompt; -1 means nothing is pending, and every outcome of the prompt resets it.
   */
  private int pendingPermissionType = -1;
  /**
   * Track index paired with pendingPermissionType; both are set together and reset together, and
   * onActivityResult resumes only when neither is -1.
   */
  private int pendingTrackIndex = -1;
  /**
   * Taken from the binder in onServiceConnected; null before the first connection and after
   * onDestroy, so every use is guarded by a null check.
   */
  private AudioService audioService;
  /**
   * Null until cacheServiceConnection connects; the cache actions fall back to starting
   * AudioCacheService with DOWNLOAD or DELETE intents while it is null.
   */
  private AudioCacheService audioCacheService;
  /**
   * The activity's own playlist, replaced wholesale on PLAYLIST_LOADED or PLAYLIST_EXPANDED;
   * onServiceConnected may swap it for the service's matching instance so both sides share one
   * object.
   */
  private Playlist playlist;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Created lazily by showToast and reused, so consecutive messages go through one Toast instance.
   */
  private Toast toast = null;
  /**
   * The three receiver fields are non-null exactly while registered: onStart creates and registers
   * each one, onStop unregisters it and sets it back to null.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Translucent white until applyToolbarColors runs; paints the play, pause, previous and next
   * icons and the title and time texts.
   */
  private int accentColor = 0xDFFFFFFF;
  /**
   * Colour for the shuffle and repeat indicators in their inactive state; applyToolbarColors
   * derives it from the accent and the toolbar theme.
   */
  private int tintColor = 0xDFFFFFFF;
  private int toolbarColor;
  /**
   * True between onServiceConnected and onStop (or an unexpected disconnect); decides whether
   * playTrackAt can refresh the UI at once or must bind first.
   */
  private boolean serviceBound = false;
  /**
   * Set as soon as bindService is called so onStart and playTrackAt do not bind twice; onStop
   * unbinds when either flag is set and then clears both.
   */
  private boolean serviceBinding = false;
  private boolean cacheServiceBound;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheServiceHandle cacheObserver;
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * These four flags gate both the context menu entries offered for a track and the handling of
   * their selections.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  /**
   * When false, onCreateOptionsMenu removes the share action.
   */
  private boolean shareMenuEnabled = true;
  /**
   * Flipped by every titleBlinker tick to alternate the current-time view between visible and
   * invisible.
   */
  private boolean titleBlinkVisible = false;
  /**
   * Created with the activity, so runnables posted to it run on the thread that constructed the
   * activity; track info callbacks post their dialog work through it.
   */
  private final Handler handler = new Handler();
  /**
   * Track index from the AutoPlayTrack intent extra; -1 means none. Consumed, and reset to -1, by
   * the first of onServiceConnected or refreshAdapter that finds both a playlist and a bound
   * service.
   */
  private int autoPlayTrack = -1;
  /**
   * True only on a fresh launch not opened from a notification; starts track 0 when no explicit
   * autoPlayTrack was given, and is cleared after one attempt.
   */
  private boolean autoPlayPending;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;
  /**
   * Root view of the track info dialog, inflated in onCreateDialog and searched by onPrepareDialog
   * and onSaveInstanceState.
   */
  private View trackInfoView;
  /**
   * True while dialog 2 is meant to be visible; both of its close paths clear it, and it is saved
   * so the dialog content can be rebuilt after recreation.
   */
  boolean showingTrackInfo;
  /**
   * Vertical scroll of the description, captured in onSaveInstanceState and reapplied when dialog
   * 2 is prepared.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo* strings are the content of dialog 2; they are saved and restored as instance
   * state so onPrepareDialog can repopulate it after recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * True when the track arrays need expanding through PlaylistManager instead of building the
   * playlist directly; enables the save in onStop and the reload in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Item whose info is being fetched; non-null means a fetch is in flight, and it is saved as a
   * parcelable so the fetch restarts after recreation.
   */
  AudioItem trackInfoItem;
  /**
   * Running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared with item URIs by hasNewHtml; a live stream whose URI equals it skips the network
   * fetch and shows empty info. Declared volatile so a write on one thread is visible on another.
   */
  volatile String lastBadHtml;
  /**
   * The RecyclerView.
   */
  protected RecyclerView recyclerView;
  /**
   * The LayoutManager.
   */
  protected LinearLayoutManager layoutManager;
  /**
   * The cached views are looked up lazily on first use; onStop drops titleView and seekBar so
   * stale views are not kept, and playTrackAt drops titleView to force a fresh lookup.
   */
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private SeekBar seekBar;
  /**
   * Last text passed to setTrackTitle, kept even when no view exists; compared with the no_track
   * string to decide whether a title needs replacing, and saved in instance state.
   */
  private String statusText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Refresh action item; non-null only between onCreateOptionsMenu (when needRefreshAction holds)
   * and a later menu rebuild that removes it.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a refresh animation requested before the menu existed; onCreateOptionsMenu starts it
   * once the item is available.
   */
  private boolean progressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
   * expandable.
   */
  private boolean needRefreshAction;
  /**
   * Display rotation sampled in onCreate; -1 until then.
   */
  private int displayRotation = -1;

  private ServiceConnection audioServiceConnection =
      new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
          // serviceRef.get() may yield null, so audioService can still be null after a successful
          // bind; the checks below allow for that.
          audioService = (AudioService)(
              ((ServiceBinder)service).serviceRef.get());
          // Marked bound before updatePlaybackUi so the seek bar and buttons reflect the new
          // service straight away.
          serviceBound = true;
          updatePlaybackUi();
          if (audioService != null) {
            // A service already paused on this playlist restarts the blink so the paused state
            // shows at once.
            if (isPlayingThisPlaylist()) {
              if (audioService.getState() ==
                  AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                  titleBlinker.start();
                }
              }
            }
          }
          if (playlist != null) {
            if (audioService != null) {
              final Playlist servicePlaylist =
                  audioService.getPlaylist();
              if ((servicePlaylist != null)
                  && (servicePlaylist.size() != 0)) {
                // When the service already holds a non-empty playlist equal to ours, its instance
                // is adopted so both sides share one object, including its current index and
                // state.
                if (playlist.matches(servicePlaylist)) {
                  playlist = servicePlaylist;
                  // Resets the start offset and disables resume so the next play begins from the
                  // start.
                  audioService.startPosition = 0;
                  audioService.setResumeEnabled(false);
                  final PlaylistAdapter adapter =
                      (PlaylistAdapter)
                          recyclerView.getAdapter();
                  if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                  }
                }
              } else {
                // A service without a usable playlist receives ours.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumeEnabled(false);
              }
              final boolean playingThisPlaylist =
                  playlist.matches(audioService.getPlaylist());
              // Auto-play may start only when the service is stopped, or paused on a different
              // playlist; a paused track of this playlist is left alone.
              final boolean canAutoPlay = audioService.isStopped()
                  || (audioService.isPaused() && !playingThisPlaylist);
              // An explicit track from the intent wins over the generic pending start; both flags
              // are cleared whether or not playback started, so auto-play is tried once.
              if (autoPlayTrack >= 0) {
                if (canAutoPlay) {
                  playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
              } else if (autoPlayPending) {
                if (canAutoPlay) {
                  playTrackAt(0);
                }
                autoPlayPending = false;
              }
            }
          }
          // Indicators are refreshed from getShuffleMode and getRepeatMode, where the saved
          // preferences take precedence.
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
        }

        // Called when the connection with the service disconnects
        // unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
          // Only the flag is cleared; audioService keeps its last reference.
          serviceBound = false;
        }
      };

  private ServiceConnection cacheServiceConnection =
      new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
          audioCacheService =
              (AudioCacheService)((ServiceBinder)service).serviceRef.get();
          cacheServiceBound = true;
          // Hands the cache service two fixed file names: one through setCurrentItem, the other to
          // loadAndMerge.
          audioCacheService.setCurrentItem("audio_cache.dat");
          audioCacheService.loadAndMerge(
              "Audioplayer_1595094808_9bf3c6c0e9_cache.dat");
        }

        // Called when the connection with the service disconnects
        // unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
          cacheServiceBound = false;
          cacheObserver = null;
        }
      };

  /**
   * Builds the share text for a track as "title (album, artist, year)" with only the non-empty
   * parts; e.g. title "Song", no album, artist "Band", no year gives "Song (Band)", and with none
   * of the three parts only "Song" is left.
   */
  private String buildTrackLabel(AudioItem item) {
    String str = "";
    if (item != null) {
      final String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        final String albumTitle = item.album;
        final String artist = item.artist;
        final String year = item.year;
        final boolean hasAlbum =
            (albumTitle != null) && (albumTitle.length() > 0);
        final boolean hasArtist =
            (artist != null) && (artist.length() > 0);
        final boolean hasYear =
            (year != null) && (year.length() > 0);

        String musicIdentifier = title;
        if (hasAlbum || hasArtist || hasYear) {
          musicIdentifier += " (";
          if (hasAlbum) {
            musicIdentifier += albumTitle;
            if (hasArtist) {
              musicIdentifier += ", " + artist;
            }
            if (hasYear) {
              musicIdentifier += ", " + year;
            }
          } else {
            if (hasArtist) {
              musicIdentifier += artist;
              if (hasYear) {
                musicIdentifier += ", " + year;
              }
            } else {
              if (hasYear) {
                musicIdentifier += year;
              }
            }
          }
          musicIdentifier += ")";
        }

        // Remote items also get their URI appended after a space, so the shared text carries the
        // link.
        if (item.isRemote()) {
          if (musicIdentifier.length() > 0) {
            musicIdentifier += " ";
          }
          musicIdentifier += item.uri;
        }
        str = musicIdentifier;
      } else {
        // no title, fall back to the track's URI if available
        final String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          str = item.uri;
        }
      }
    }
    // The result always passes through the listening_to format string, even when str is empty.
    return getString(R.string.listening_to, str);
  }

  /**
   * Sets a track as ringtone, notification or alarm sound once storage write permission is held;
   * otherwise it stores the request and asks for permission, and onRequestPermissionsResult
   * resumes it.
   */
  private void setAsSystemSound(
      final int soundType, final int trackIndex) {
    pendingPermissionType = soundType;
    pendingTrackIndex = trackIndex;

    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
      // When the platform says a rationale should be shown, a confirm dialog explains the request
      // first, and only its OK button asks for the permission.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog,
                                  int whichButton) {
                switch (whichButton) {
                case DialogInterface.BUTTON_POSITIVE:
                  // The request code is the sound type (1, 2 or 3), which is how
                  // onRequestPermissionsResult tells the three cases apart.
                  ActivityCompat.requestPermissions(
                      Audioplayer_1595094808_9bf3c6c0e9.this,
                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      pendingPermissionType);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingPermissionType = -1;
                  pendingTrackIndex = -1;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface arg0) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            soundType);
      }
      // Returns without clearing the pending values, since the permission callback still needs
      // them.
      return;
    }

    // Maps sound type 1, 2 and 3 to the RingtoneManager constants; any other value starts nothing,
    // but the pending values are still cleared.
    switch (soundType) {
      case 1:
        startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        startSetRingtoneService(trackIndex, RingtoneManager
                .TYPE_NOTIFICATION); break;
      case 3:
        startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
    }
    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Asks PlaylistManager to load the saved playlist file; the answer comes back as a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAgeMilliSecs is passed through, e.g.
   * onCreate sends 0 while track info was showing and 86,400,000 ms (24 hours) otherwise.
   */
  private void loadPlaylistFile(final long maxAgeMilliSecs) {
    final Intent loadIntent = new Intent(
        "com.mivorio.dev622020.app1016058.Audioplayer_1595094808_9bf3c6c0e9.PlaylistManager.action.LOAD",
        null, this, Audioplayer_1595094808_9bf3c6c0e9_PlaylistManager.class);
    loadIntent.putExtra(
        "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME",
        "Audioplayer_1595094808_9bf3c6c0e9_playlist.json");
    loadIntent.putExtra(
        "com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMilliSecs);
    startService(loadIntent);
  }

  /**
   * Called with the stream metadata result of a track info fetch; clears the task and item first
   * so the fetch counts as finished (and is not saved for restart), then does the dialog work on
   * the handler's thread.
   */
  void showTrackInfo(final AudioItem item,
                             final ShoutcastInfo result) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // Dismisses the "getting track info" progress dialog before the info dialog opens.
          removeDialog(3);
          String details = "";
          // ShoutcastInfo.empty() is compared by reference, so only a real result fills in the
          // stream details.
          if ((result != null) && (result != ShoutcastInfo.empty())) {
            final String separator = System.getProperty(
                "line.separator");
            // With a current song title the dialog title becomes the item title, a blank line,
            // then the song title.
            if (result.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + separator
                  + separator + result.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            final StringBuilder description = new StringBuilder();
            // The details text has one line each for online status, current and unique listeners,
            // peak listeners, maximum listeners and bitrate.
            description.append(getString(result.status != 0 ?
                R.string.metadata_status_online :
                R.string.metadata_status_offline))
                .append(separator).append(getString(
                R.string.metadata_current_listeners,
                result.currentListeners, result.uniqueListeners))
                .append(separator).append(getString(
                R.string.metadata_peak_listeners, result.peakListeners))
                .append(separator).append(getString(
                R.string.metadata_max_listeners, result.maxListeners))
                .append(separator).append(getString(
                R.string.metadata_bitrate, result.bitrate));
            details = description.toString();
          } else {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = details;
          // Artist, album and year are blanked so onPrepareDialog hides those sections for
          // streams.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // showDialog(2) makes onPrepareDialog fill the dialog from the trackInfo* fields just
          // set.
          showDialog(2);
          hasNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * SEQUENTIAL restores the shuffle icon in the tint colour; SHUFFLE only recolours it with the
   * accent; any other mode resets icon and tint and returns early.
   */
  private void updateShuffleIndicator(
      final Playlist.ShuffleMode shuffleMode) {
    final ImageButton view = findViewById(R.id.indicator_shuffle);
    if (view != null) {
      int newColor = tintColor;
      switch (shuffleMode) {
        case SEQUENTIAL:
          view.setImageDrawable(getResources().getDrawable(R.drawable
              .ic_shuffle_black_24dp));
          newColor = tintColor;
          break;

        case SHUFFLE:
          newColor = accentColor;
          break;

        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable
              .ic_shuffle_black_24dp));
          view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode to the local playlist, to the service's playlist and to the indicator,
   * and persists it; toast may be null or empty, in which case nothing is shown.
   */
  private void setPlaylistMode(
      final Playlist.ShuffleMode mode, final String toast) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    final Playlist servicePlaylist =
        (audioService != null) ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      // When the service's playlist already has the same order as ours, as happens when both are
      // one shared instance that was just shuffled above, it is not shuffled a second time.
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        final boolean sameOrder = (playlist != null)
            && servicePlaylist.hasSameOrder(playlist);
        if (!sameOrder) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // Stored under PLAYLIST_MODE, the key loadSavedShuffleMode reads; commit writes
        // synchronously.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((toast != null) && (toast.length() > 0)) {
      showToast(toast);
    }
  }

  /**
   * OFF and ALL_TRACKS share the plain repeat icon and differ only in colour (tint versus accent);
   * ONE_TRACK switches to the repeat-one icon.
   */
  private void updateRepeatIndicator(
      final Playlist.RepeatMode repeatMode) {
    final ImageView view = findViewById(R.id.indicator_repeat);
    if (view != null) {
      switch (repeatMode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable
              .ic_repeat_black_24dp));
          view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable
              .ic_repeat_one_black_24dp));
          view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable
              .ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this, R.attr
              .colorPrimary));
          view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable
              .ic_repeat_black_24dp));
          view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Pushes the repeat mode to the service and the local playlist, updates the indicator and
   * persists it under REPEAT_MODE, the key loadSavedRepeatMode reads.
   */
  private void setRepeatMode(
      final Playlist.RepeatMode repeatMode, String toast) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((toast != null) && (toast.length() > 0)) {
      showToast(toast);
    }
  }

  /**
   * One listener serves both buttons, so it must switch on whichButton; dismissing without a
   * button goes to cancelListener instead.
   */
  private void showConfirmDialog(final String message,
                                 final DialogInterface.OnClickListener
                                     listener,
                                 final DialogInterface.OnCancelListener
                                     cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Exactly one of play and pause is visible: pause only when playback is on and the service is
   * using this playlist, play otherwise.
   */
  private void updatePlayPauseButtons(final boolean playing) {
    final boolean playingThisPlaylist = playing
        && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(
          playingThisPlaylist ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(
          playingThisPlaylist ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * True when the URI is non-null and differs from lastBadHtml; null URIs count as not new.
   */
  private boolean hasNewHtml(final String currentTitle) {
    return (currentTitle != null) && (!currentTitle.equals(lastBadHtml));
  }

  // Steps of the track-info role classes (TrackInfoLoadListener, TrackInfoFallbackRunnable).
  void clearTrackInfo() {
    // Drops only the task reference; trackInfoItem is left as it is.
    trackInfoTask = null;
  }

  void updateTrackDisplay() {
    // Makes the next info dialog start at the top of the description.
    trackInfoScrollY = 0;
  }

  void prepareTrackInfoDialog() {
    // Clearing the item means onSaveInstanceState no longer saves a fetch to restart.
    trackInfoItem = null;
  }

  /**
   * True only when the cache service is bound, the name is non-empty and a file exists at the path
   * the service reports for it.
   */
  private boolean isCachedFileAvailable(final String fileName) {
    return (audioCacheService != null) && (fileName != null)
        && (fileName.length() > 0)
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * Asks the user to grant write-settings access for this package; code 50 is matched by
   * onActivityResult, which rechecks the permission and resumes setAsSystemSound with the stored
   * type and index.
   */
  private void requestWriteSettingsPermission(
      final int pendingType, final int pendingIndex) {
    pendingPermissionType = pendingType;
    pendingTrackIndex = pendingIndex;

    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog,
                              int whichButton) {
            switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
              /* request write settings permission */
              final Intent intent =
                  new Intent(
                  Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse(
                  "package:com.mivorio.dev622020.app1016058"));
              startActivityForResult(intent, 50);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingPermissionType = -1;
              pendingTrackIndex = -1;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface arg0) {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Reconciles a freshly loaded playlist with the service before handing it over. When the service
   * plays a different, non-matching playlist, the method returns without touching the service.
   */
  private void syncPlaylistFromService(final Playlist newPlaylist) {
    if ((audioService != null) && (newPlaylist != null)) {
      final Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // Callers assign newPlaylist to playlist first, so this asks whether the service already
        // holds the new instance; if it does, no index needs carrying over.
        if (!servicePlaylist.isSameInstance(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // The service's own index is trusted only while it still points at the service's current
          // item; otherwise the item is searched in the new playlist by identity, then by URI,
          // else -1.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || !AudioItem.areSame(
              servicePlaylist.getItem(index),
              audioService.getCurrentItem())) {
            final AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1 or out of range leaves the new playlist's current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the service's playback state so the list can show it.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      // Reached when the service has no playlist too, in which case it simply receives the new
      // one.
      audioService.startPosition = 0;
    }
  }

  /**
   * Null or empty text shows nothing.
   */
  private void showToast(final String text) {
    if ((text != null) && (text.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * Opaque white (0xFFFFFFFF, which equals the -1 onCreate passes) means "no swatch": the accent
   * then comes from the toolbar theme's primary text colour, or keeps its previous value when that
   * theme attribute is unset.
   */
  private void applyToolbarColors(final int accentColor) {
    if (accentColor == 0xFFFFFFFF) {
      final int themeId = ThemeUtils.resolveResourceId(this, R
          .attr.toolbar_theme);
      if (themeId != 0) {
        this.accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext
            (this, themeId));
      }
    } else {
      this.accentColor = accentColor;
    }
    // The tint defaults to the accent and becomes the theme's secondary text colour derived from
    // it when a toolbar theme exists.
    tintColor = this.accentColor;
    final int themeId = ThemeUtils.resolveResourceId(this, R.attr
        .toolbar_theme);
    if (themeId != 0) {
      tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId),
          this.accentColor);
    }
    final ImageView playView = findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.accentColor, PorterDuff.Mode
          .SRC_IN);
    }

    final ImageView pauseView = findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.accentColor, PorterDuff.Mode
          .SRC_IN);
    }

    final TextView trackTitleView = findViewById(R.id
        .track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(this.accentColor);
    }
    final TextView currentTimeView = findViewById(R.id
        .time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(this.accentColor);
    }

    final ImageView prevView = findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(this.accentColor, PorterDuff.Mode
          .SRC_IN);
    }
    final ImageView nextView = findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(this.accentColor, PorterDuff.Mode
          .SRC_IN);
    }
    final ImageView shuffleView = findViewById(R.id
        .indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(tintColor, PorterDuff.Mode
          .SRC_IN);
    }
    final ImageView repeatView = findViewById(R.id
        .indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(tintColor, PorterDuff.Mode
          .SRC_IN);
    }
    final TextView totalTimeView = findViewById(R.id
        .time_total);
    if (totalTimeView != null) {
      totalTimeView.setTextColor(this.accentColor);
    }
  }

  /**
   * Runs the checks in order (storage mounted, playlist present, valid index, not a live stream,
   * and telephony for ringtones) and shows a long toast naming the sound type for the first one
   * that fails; only then does SetRingtoneService start.
   */
  private void startSetRingtoneService(
      final int itemIndex, final int ringtoneType) {
    if (!isExternalStorageMounted()) {
      final String typeName =
          getRingtoneTypeName(ringtoneType);
      Toast.makeText(this, getString(
          R.string.unable_to_set_no_external_storage,
          typeName), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null) {
      final AudioItem item =
          playlist.isValidIndex(itemIndex) ?
              playlist.getItem(itemIndex) : null;
      if (item != null) {
        if (item.type.isLiveStream()) {
          final String typeName =
              getRingtoneTypeName(ringtoneType);
          Toast.makeText(this, getString(R.string
                  .unable_to_set_live_stream, typeName),
              Toast.LENGTH_LONG).show();
          return;
        }
        if (!isPhoneAvailable()
            && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
          Toast.makeText(this, R.string
              .unable_to_set_ringtone_on_wifi, Toast
              .LENGTH_LONG).show();
          return;
        }

        // The service receives the item, the playlist's folder and the RingtoneManager type.
        final Intent setRingtoneIntent = new Intent(this,
                SetRingtoneService.class);
        setRingtoneIntent.putExtra(
            "com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_ITEM", item);
        setRingtoneIntent.putExtra(
            "com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_FOLDER",
            playlist.folder);
        setRingtoneIntent.putExtra(
            "com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_TYPE",
            ringtoneType);
        startService(setRingtoneIntent);
      } else {
        Toast.makeText(this, R
                .string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string
              .error_no_playlist,
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Looks the view up lazily, so calls before layout inflation do nothing.
   */
  private void setTotalTime(final String time) {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Makes index the current track, hands the playlist to the service and starts playback there.
   * Nothing plays when the adapter has no item at index or the service is not bound yet; only the
   * playlist index moves.
   */
  private void playTrackAt(final int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    final PlaylistAdapter adapter =
        (PlaylistAdapter) recyclerView.getAdapter();
    final AudioItem item = (adapter != null)
        ? (AudioItem) adapter.getItem(index) : null;
    if (item != null) {
      if (audioService != null) {
        // set playlist - may have changed
        audioService.setPlaylist(playlist);
        // have service start playing track at index
        audioService.startPosition = 0;
        // Start offset zero and resume disabled so the track plays from the beginning.
        audioService.setResumeEnabled(false);
        final Intent playIntent = new Intent(
            audioService.getPlayAction(), null,
            this, audioService.getClass());
        playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX",
            index);
        startService(playIntent);

        // Dropping titleView forces the next setTrackTitle to look the view up again.
        titleView = null;
        if (serviceBound) {
          updatePlaybackUi();
        } else {
          // When not yet bound, binding with the play intent makes onServiceConnected refresh the
          // UI once the connection arrives.
          serviceBinding = true;
          bindService(playIntent, audioServiceConnection,
              Context.BIND_AUTO_CREATE);
        }
      }
    }
  }

  private void setCurrentTime(final String time) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private static String buildEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Returns the display name for a RingtoneManager type; any other value throws
   * IllegalArgumentException, so callers pass only the three constants.
   */
  private String getRingtoneTypeName(final int ringtoneType) {
    final int typeNameId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        typeNameId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeNameId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        typeNameId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: "
            + ringtoneType);
    }
    return getString(typeNameId);
  }

  private void setTrackTitle(final String title) {
    // statusText is updated even when the view is missing, so it still reaches the instance state
    // and the no_track comparisons.
    statusText = title;
    if (titleView == null) {
      titleView = findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Asks PlaylistManager to rebuild the playlist from the four track arrays and save it
   * afterwards. An empty playlist carrying the fixed id, current modes and owner class is staged
   * with setLoadedPlaylist before startService, so it is in place when the request is sent.
   */
  private void expandPlaylist() {
    final Intent expandIntent = new Intent(
        "com.mivorio.dev622020.app1016058.Audioplayer_1595094808_9bf3c6c0e9.PlaylistManager.action.EXPAND",
        null, getApplicationContext(),
        Audioplayer_1595094808_9bf3c6c0e9_PlaylistManager.class);
    final Playlist.PlaylistBuilder expander = new Playlist
        .PlaylistBuilder(this);
    expander.id = "Audioplayer_1595094808_9bf3c6c0e9/playlist_18";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audioplayer_1595094808_9bf3c6c0e9_PlaylistManager.setLoadedPlaylist(expander.build());
    expandIntent.putExtra(
        "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audioplayer_1595094808_9bf3c6c0e9_track_files);
    expandIntent.putExtra(
        "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audioplayer_1595094808_9bf3c6c0e9_track_titles);
    expandIntent.putExtra(
        "com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R
        .array.Audioplayer_1595094808_9bf3c6c0e9_track_descriptions);
    expandIntent.putExtra(
        "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audioplayer_1595094808_9bf3c6c0e9_track_types);
    expandIntent.putExtra(
        "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME",
        "Audioplayer_1595094808_9bf3c6c0e9_playlist.json");
    expandIntent.putExtra(
        "com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
    startRefreshAnimation();
  }

  /**
   * Points the list at the current playlist, restores the scroll position and consumes any pending
   * auto-play. Without a bound service the auto-play flags stay untouched, so onServiceConnected
   * can act on them later.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      // The first call creates the adapter with this activity as context and as both click and
      // context-menu listener; later calls only swap the playlist.
      recyclerView.setAdapter(new PlaylistAdapter(
          this, this, this,
          playlist, R.layout.audio_list_row_audioplayer_1595094808_9bf3c6c0e9));
    } else {
      final PlaylistAdapter adapter =
          (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();
    if (playlist != null) {
      if (audioService != null) {
        if (autoPlayTrack >= 0) {
          final boolean playingThisPlaylist =
              playlist.matches(audioService.getPlaylist());
          // Same rule as in onServiceConnected: play when stopped, or when paused on another
          // playlist, and clear the flags either way.
          if (audioService.isStopped()) {
            playTrackAt(autoPlayTrack);
          } else if (audioService.isPaused()) {
            if (!playingThisPlaylist) {
              playTrackAt(autoPlayTrack);
            }
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          final boolean playingThisPlaylist =
              playlist.matches(audioService.getPlaylist());
          if (audioService.isStopped()) {
            playTrackAt(0);
          } else if (audioService.isPaused()) {
            if (!playingThisPlaylist) {
              playTrackAt(0);
            }
          }
          autoPlayPending = false;
        }
      }
    }
  }

  /**
   * Shared file holding the shuffle and repeat modes; the list position lives separately in
   * getPreferences.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev622020.app1016058.AudioActivity",
        Context.MODE_PRIVATE);
  }

  /**
   * Because loadSavedRepeatMode falls back to OFF when nothing is stored, it returns null only if
   * getSharedPreferences does; only then are the playlist, service or OFF consulted.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else {
        if (audioService != null) {
          repeatMode = audioService.getRepeatMode();
        } else {
          repeatMode = Playlist.RepeatMode.OFF;
        }
      }
    }
    return repeatMode;
  }

  /**
   * Same precedence as getRepeatMode: the saved preference (default SEQUENTIAL) wins, and the
   * playlist, service or SEQUENTIAL are used only when no preferences are available.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else {
        if (audioService != null) {
          shuffleMode = audioService.getShuffleMode();
        } else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode loadSavedRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final String repeatModeStr = prefs.getString(
          "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      // valueOf throws IllegalArgumentException for a stored string that is not a constant name.
      repeatMode =
          Playlist.RepeatMode.valueOf(repeatModeStr);
    }
    return repeatMode;
  }

  private Playlist.ShuffleMode loadSavedShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final String shuffleModeStr = prefs.getString(
          "PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode =
          Playlist.ShuffleMode.valueOf(shuffleModeStr);
    }
    return shuffleMode;
  }

  /**
   * Scrolls to the saved listIndex, or to 0 when nothing is saved.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      final int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      // The first completely visible row is saved; NO_POSITION, e.g. for an empty list, is stored
      // as 0.
      int firstVisiblePosition =
          layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisiblePosition == RecyclerView.NO_POSITION) {
        firstVisiblePosition = 0;
      }
      final SharedPreferences prefs =
          getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex",
              firstVisiblePosition);
          if (playlist != null) {
            // Player state and current track are stored next to the list position.
            editor.putString("playerState",
                playlist.playerState.name());
            editor.putInt(
                "currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * False when the service or the playlist is missing, or the service's playlist does not match
   * ours.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null) && (playlist != null)
        && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Below API 23 there is no runtime check for writing system settings, so true is returned.
   */
  private boolean canWriteSettings() {
    return (Build.VERSION.SDK_INT >=
        Build.VERSION_CODES.M)
        ? Settings.System.canWrite(this) : true;
  }

  /**
   * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE makes this false.
   */
  private boolean isPhoneAvailable() {
    final TelephonyManager telManager =
        (TelephonyManager) getSystemService(
        Context.TELEPHONY_SERVICE);
    return (telManager == null)
        || (telManager.getPhoneType()
        != TelephonyManager.PHONE_TYPE_NONE);
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(
        Environment.getExternalStorageState());
  }

  /**
   * Without a menu item yet, the request is remembered in progressWhenReady and honoured by
   * onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(
          refreshMenuItem, R.layout.refresh_progress);
      progressWhenReady = false;
    } else {
      progressWhenReady = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(
          refreshMenuItem, (View) null);
    }
    // Always cleared, so a stop also cancels a deferred start.
    progressWhenReady = false;
  }

  /**
   * Rebuilds the seek bar, times, title and play/pause buttons from the service. Controls are
   * enabled only while the service uses this playlist; otherwise everything is reset to "no track"
   * and the list is refreshed.
   */
  private void updatePlaybackUi() {
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((audioService != null) && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        final boolean hasTrack = audioService.isTrackLoaded();
        if (hasTrack) {
          seekBar.setMax(audioService.getDuration());
          // The title is taken from the service when the view is not set up yet or still shows
          // no_track, so a meaningful title is not overwritten.
          if ((titleView == null)
              || (statusText == null)
              || statusText.equals(getString(R.string.no_track))) {
            // get track title from service if track view
            // not fully initialized yet
            setTrackTitle(audioService.getNowPlayingText());
          }

          final int currentPosition = audioService.getCurrentPosition();

          String currentTimeStr = "0:00";
          // A position of -1 means unknown and is shown as progress 0 and "0:00".
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            currentTimeStr = TimeFormatter.format(currentPosition);
          } else {
            seekBar.setProgress(0);
          }
          setCurrentTime(currentTimeStr);

          final int totalTime = audioService.getDuration();
          String durationStr = "0:00";
          if (totalTime != -1) {
            durationStr = TimeFormatter.format(totalTime);
          }
          setTotalTime(durationStr);

          // Starts the once-a-second progress polling; progressUpdater reschedules itself while
          // playback lasts.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
              @Override
              public void onProgressChanged(SeekBar seekBar,
                                            int progress, boolean fromTouch) {
                // Only user drags seek, and only while the service plays this playlist; the time
                // label follows the drag in either case.
                if (fromTouch && (audioService != null)) {
                  if (isPlayingThisPlaylist()) {
                    audioService.seekTo(progress);
                  }
                  setCurrentTime(TimeFormatter.format(progress));
                }
              }

              @Override
              public void onStartTrackingTouch(SeekBar seekBar) {
              }

              @Override
              public void onStopTrackingTouch(SeekBar seekBar) {
              }
            });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();
        final RecyclerView.Adapter adapter = recyclerView
            .getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private void savePlaylist() {
    final Intent saveIntent = new Intent(
        "com.mivorio.dev622020.app1016058.Audioplayer_1595094808_9bf3c6c0e9.PlaylistManager.action.SAVE",
        null, this,
        Audioplayer_1595094808_9bf3c6c0e9_PlaylistManager.class);
    saveIntent.putExtra(
        "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME",
        "Audioplayer_1595094808_9bf3c6c0e9_playlist.json");
    Audioplayer_1595094808_9bf3c6c0e9_PlaylistManager
        .setLoadedPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Does nothing until currentTimeView has been looked up; afterwards it forces the view visible
   * so a stopped blink never leaves it hidden.
   */
  private void stopTitleBlink() {
    if ((titleBlinker != null) && (currentTimeView != null)) {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Each tick flips currentTimeView between visible and invisible; Blinker's start and stop decide
   * when ticks run.
   */
  private Blinker titleBlinker = new Blinker(
      new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(titleBlinkVisible
            ? View.VISIBLE : View.INVISIBLE);
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });

  /**
   * Updates seek bar and current time, then reposts itself after 1000 ms only while the service is
   * playing; a null service or seek bar (onStop drops it) ends the loop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          final int currentPosition = audioService.getCurrentPosition();
          String progressStr = "0:00";

          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            progressStr = TimeFormatter.format(currentPosition);
          } else {
            seekBar.setProgress(currentPosition);
          }
          // update Ui
          setCurrentTime(progressStr);

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  @Override
  public final void onItemClick(final int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    buildEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry carries its action in the group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4
   * share) and the track position in the item id, which onContextItemSelected reads back.
   */
  @Override
  public final void onCreateItemContextMenu(final ContextMenu menu,
                                            final int position) {
    if ((playlist != null) && playlist.isValidIndex(position)) {
      final AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // The info entry is offered only when the item exists; otherwise the header falls back to
        // a generic title.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Ringtone also needs telephony, matching the check in startSetRingtoneService.
      if (ringtoneAllowed && isPhoneAvailable()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, position, 0,
            R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public void onActivityResult(final int requestCode,
                               final int resultCode,
                               final Intent data) {
    switch (requestCode) {
    // Code 50 is the write-settings screen opened by requestWriteSettingsPermission; a granted
    // permission resumes the stored request, a refusal discards it.
    case 50:
      /* write settings permission */
      if (canWriteSettings()) {
        if ((pendingPermissionType != -1)
            && (pendingTrackIndex != -1)) {
          setAsSystemSound(
              pendingPermissionType, pendingTrackIndex);
        }
      } else {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
      break;
    }

    // The superclass sees every result, including code 50.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(final View view) {
    if (view != null) {
      final int id = view.getId();
      // Play hands the (possibly changed) playlist to the service and plays its current index, or
      // 0 without a playlist.
      if (id == R.id.play) {
        if (audioService != null) {
          // set playlist - may have changed
          audioService.setPlaylist(playlist);
          // have service start playing track at index
          audioService.startPosition = 0;
          final Intent playIntent = new Intent(
              audioService.getPlayAction(), null,
              this, audioService.getClass());
          playIntent.putExtra(
              "com.mivorio.dev622020.app1016058.extra.TRACK_INDEX",
              (playlist != null) ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra(
              "com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE",
              0);
          startService(playIntent);
          buildEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          final Intent pauseIntent = new Intent(
              audioService.getPauseAction(), null,
              this, audioService.getClass());
          startService(pauseIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          final Intent stopIntent = new Intent(
              audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (id == R.id.prev) {
        // While the service plays this playlist the service moves; otherwise only the local
        // selection steps back and the list redraws, without starting playback.
        if (isPlayingThisPlaylist()) {
          final Intent prevIntent = new Intent(
              audioService.getPreviousAction(), null,
              this, audioService.getClass());
          startService(prevIntent);
        } else {
          if (playlist != null) {
            playlist.previous();
            final RecyclerView.Adapter adapter =
                recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          final Intent nextIntent = new Intent(
              audioService.getNextAction(), null,
              this, audioService.getClass());
          startService(nextIntent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            final RecyclerView.Adapter adapter =
                recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        final Playlist.ShuffleMode shuffleMode =
            getShuffleMode();
        // Toggles between SEQUENTIAL and SHUFFLE starting from the effective mode.
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        final Playlist.RepeatMode repeatMode =
            getRepeatMode();
        // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
        switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF,
              getString(R.string.repeat_is_off));
          break;
        }
      }
    }
  }

  /**
   * The item id is the track position and the group id selects the action; every recognised group
   * counts as handled, even when its checks fail, and any other group goes to the superclass.
   */
  @Override
  public boolean onContextItemSelected(
      final MenuItem item) {
    final int itemIndex = item.getItemId();
    boolean handled = false;
    // An item id of -1 carries no track, so no action runs.
    if (itemIndex != -1) {
      Intent sendIntent = null;
      switch (item.getGroupId()) {
      case 6: // track info
        if (playlist != null) {
          final AudioItem trackItem = playlist.getItem(itemIndex);
          if (trackItem != null) {
            trackInfoItem = trackItem;
            showDialog(3);
          }
        }
        handled = true;
        break;
      case 1: // ringtone
        if (ringtoneAllowed) {
          // Without write-settings access the request is parked and resumed by onActivityResult.
          if (canWriteSettings()) {
            setAsSystemSound(1, itemIndex);
          } else {
            requestWriteSettingsPermission(1, itemIndex);
          }
        }
        handled = true;
        break;
      case 2: // notification sound
        if (notificationAllowed) {
          if (canWriteSettings()) {
            setAsSystemSound(2, itemIndex);
          } else {
            requestWriteSettingsPermission(2, itemIndex);
          }
        }
        handled = true;
        break;
      case 3: // alarm sound
        if (alarmAllowed) {
          if (canWriteSettings()) {
            setAsSystemSound(3, itemIndex);
          } else {
            requestWriteSettingsPermission(3, itemIndex);
          }
        }
        handled = true;
        break;
      case 4: // share
        if (shareAllowed) {
          int errorMessageId = 0;
          if (playlist != null) {
            final AudioItem trackItem = playlist.getItem(itemIndex);
            if (trackItem != null) {
              String musicIdentifier = buildTrackLabel(trackItem);
              // Falls back to the app name when the label text comes out empty.
              if (musicIdentifier.length() == 0) {
                musicIdentifier = getString(R.string.listening_to,
                    AppNameHelper.getAppName(this, themeId));
              }
              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, musicIdentifier);
            } else {
              errorMessageId = R.string.error_could_not_get_selected_item;
            }
          } else {
            errorMessageId = R.string.error_no_playlist;
          }
          if (sendIntent != null) {
            startActivity(sendIntent);
          } else {
            Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
          }
        }
        handled = true;
        break;
      // Remote, non-live tracks only: builds a play request for AudioService (track index,
      // playlist id, manager prefix, title, and a pending reload of the playlist file) and hands
      // it to the cache service to fire when the download is ready.
      case 11: // download and play
        PendingIntent autoPlayIntent = null;
        handled = true;
        if (playlist != null) {
          final AudioItem trackItem = playlist.getItem(itemIndex);
          if (trackItem != null) {
            if (trackItem.isRemote()) {
              if (!trackItem.type.isLiveStream()) {
                // Fresh request codes keep these PendingIntents distinct, since PendingIntents
                // with the same code and an equal intent would be treated as one.
                final int requestCode = IdGenerator.next();
                final Playlist playlistRef = playlist;
                final String trackTitle = trackItem.title;
                final Intent playIntent = new Intent(
                    "com.mivorio.dev622020.app1016058.audio.action.PLAY", null,
                    this, AudioService.class);
                playIntent.putExtra(
                    "com.mivorio.dev622020.app1016058.extra.TRACK_INDEX",
                    itemIndex);
                playIntent.putExtra(
                    "com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE",
                    0);
                if (playlistRef != null) {
                  playIntent.putExtra(
                      "com.mivorio.dev622020.app1016058.extra.PLAYLIST_ID",
                      playlistRef.id);
                }
                playIntent.putExtra(
                    "com.mivorio.dev622020.app1016058.extra.PLAYLIST_MANAGER_PREFIX",
                    Audioplayer_1595094808_9bf3c6c0e9_PlaylistManager.getPrefix());
                if ((trackTitle != null)
                    && !trackTitle.isEmpty()) {
                  playIntent.putExtra(
                      "com.mivorio.dev622020.app1016058.extra.TITLE", trackTitle);
                }
                final Intent loadIntent =
                    Audioplayer_1595094808_9bf3c6c0e9_PlaylistManager.createLoadIntent(
                    this,
                    "Audioplayer_1595094808_9bf3c6c0e9_playlist.json");
                playIntent.putExtra(
                    "com.mivorio.dev622020.app1016058.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(
                        this, IdGenerator.next(),
                        loadIntent, 0));
                autoPlayIntent = PendingIntent.getService(this,
                    requestCode, playIntent, 0);
                if (autoPlayIntent != null) {
                  // A bound cache service is called directly; otherwise the same request is sent
                  // as a DOWNLOAD intent with the autoplay extras.
                  if (audioCacheService != null) {
                    audioCacheService.downloadItem(trackItem.uri,
                        false, true, autoPlayIntent);
                  } else {
                    final Intent cacheIntent = new Intent(
                        "com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(),
                        AudioCacheService.class);
                    cacheIntent.putExtra(
                        "com.mivorio.dev622020.app1016058.extra.FROM_URI",
                        trackItem.uri);
                    cacheIntent.putExtra(
                        "com.mivorio.dev622020.app1016058.extra.AUTOPLAY",
                        true);
                    cacheIntent.putExtra(
                        "com.mivorio.dev622020.app1016058.extra.AUTOPLAY_INTENT",
                        autoPlayIntent);
                    startService(cacheIntent);
                  }
                  buildEventName();
                  getActivityTitleForAnalytics();
                } else {
                  Toast.makeText(this, R.string
                          .error_unable_to_start_audio_service,
                      Toast.LENGTH_LONG).show();
                }
              }
            }
          }
        }
        break;
      case 12: // download
        handled = true;
        if (playlist != null) {
          final AudioItem trackItem = playlist.getItem(itemIndex);
          if (trackItem != null) {
            if (trackItem.isRemote()) {
              if (!trackItem.type.isLiveStream()) {
                // Plain download without autoplay, through the bound service when there is one, or
                // a DOWNLOAD intent otherwise.
                if (audioCacheService == null) {
                  final Intent cacheIntent = new Intent(
                      "com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(),
                      AudioCacheService.class);
                  cacheIntent.putExtra(
                      "com.mivorio.dev622020.app1016058.extra.FROM_URI",
                      trackItem.uri);
                  cacheIntent.putExtra(
                      "com.mivorio.dev622020.app1016058.extra.AUTOPLAY", false);
                  startService(cacheIntent);
                } else {
                  audioCacheService.downloadDefault(trackItem.uri);
                }
              }
            }
          }
        }
        break;
      // Cancelling needs the bound cache service; otherwise nothing happens.
      case 13: // cancel download
        handled = true;
        if (playlist != null) {
          if (audioCacheService != null) {
            final AudioItem trackItem = playlist.getItem(itemIndex);
            if (trackItem != null) {
              audioCacheService.cancelDownload(trackItem.uri);
            }
          }
        }
        break;
      case 14:
      case 15: // play
        handled = true;
        playTrackAt(itemIndex);
        buildEventName();
        getActivityTitleForAnalytics();
        break;
      case 16: // pause
        handled = true;
        if (audioService != null) {
          if (playlist != null) {
            // Pause and stop act only when the selected row is the current track of the playlist
            // the service is playing.
            final boolean currentTrackInPlaylist =
                playlist.matches(audioService.getPlaylist())
                    && playlist.isCurrentIndex(itemIndex);
            if (currentTrackInPlaylist) {
              audioService.startPosition = 0;
              audioService.setResumeEnabled(false);
              final Intent pauseIntent = new Intent(
                  audioService.getPauseAction(), null, this,
                  audioService.getClass());
              startService(pauseIntent);
            }
          }
        }
        break;
      case 17: // stop
        handled = true;
        if (audioService != null) {
          if (playlist != null) {
            final boolean currentTrackInPlaylist =
                playlist.matches(audioService.getPlaylist())
                    && playlist.isCurrentIndex(itemIndex);
            if (currentTrackInPlaylist) {
              audioService.startPosition = 0;
              audioService.setResumeEnabled(false);
              final Intent stopIntent = new Intent(
                  audioService.getStopAction(), null, this,
                  audioService.getClass());
              startService(stopIntent);
            }
          }
        }
        break;
      case 18: // rewind to start
        handled = true;
        boolean advanced = false;
        if (audioService != null) {
          if (playlist != null) {
            final boolean currentTrackInPlaylist =
                playlist.matches(audioService.getPlaylist())
                    && playlist.isCurrentIndex(itemIndex);
            // For the playing track the service seeks to 0 and the saved progress is reset; for
            // any other track only the saved progress is reset, which needs the cache service. The
            // list redraws only when something changed.
            if (currentTrackInPlaylist) {
              audioService.startPosition = 0;
              audioService.setResumeEnabled(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
              }
              advanced = true;
            } else {
              if (audioCacheService != null) {
                audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                advanced = true;
              }
            }
            if (advanced) {
              final RecyclerView.Adapter adapter = recyclerView
                  .getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
        }
        break;
      // Deletes through the bound service, or sends a DELETE intent when it is not bound.
      case 19: // delete from cache
        handled = true;
        if (playlist != null) {
          final AudioItem trackItem = playlist.getItem(itemIndex);
          if (trackItem != null) {
            if (audioCacheService == null) {
              final Intent cacheIntent = new Intent(
                  "com.mivorio.dev622020.app1016058.AudioCache.action.DELETE",
                  null, getApplicationContext(),
                  AudioCacheService.class);
              cacheIntent.putExtra(
                  "com.mivorio.dev622020.app1016058.extra.FROM_URI",
                  trackItem.uri);
              startService(cacheIntent);
            } else {
              audioCacheService.deleteItem(trackItem.uri);
            }
          }
        }
        break;
      }
    }

    if (!handled) {
      handled = super.onContextItemSelected(item);
    }

    return handled;
  }

  /**
   * Order matters: views and listeners first, then saved state, then the playlist request, since
   * refreshAdapter needs recyclerView and the saved flags affect the load.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager
        .getInstance(this);

    setToolbarTitle(
        R.string.Audioplayer_1595094808_9bf3c6c0e9_activity_title);

    final ViewStub musicControlsStub =
        findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(
          R.layout.music_controls);
      // With NO_ID the inflated root keeps the id from its own layout instead of taking the
      // stub's.
      musicControlsStub.setInflatedId(View.NO_ID);
      if (musicControlsStub.inflate() == null) {
        musicControlsStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    final ImageButton prevButton = findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    final ImageButton nextButton = findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    final ImageButton shuffleIndicator = findViewById(R.id
        .indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }
    final ImageButton repeatIndicator = findViewById(R.id
        .indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    recyclerView = findViewById(R.id.recycler);
    // Declares that the list's own size does not depend on its content.
    recyclerView.setHasFixedSize(true);

    // Create a vertical layout manager for the RecyclerView
    layoutManager =
        new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeId == -1) {
      themeId = AppNameHelper.getAppNameId(this);
    }
    boolean showingInfo = false;
    if (savedInstanceState != null) {
      showingInfo = savedInstanceState
          .getBoolean("ShowingTrackInfo");
      // Restores the track info dialog content and state; a saved in-flight item also counts as
      // showing info.
      showingTrackInfo = showingInfo;
      lastBadHtml = savedInstanceState
          .getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        showingInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString(
              "TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString(
              "TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString(
              "TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString(
              "TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString(
              "TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString(
              "TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt(
              "TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean(
          "StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean(
          "NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean(
          "PlaylistIsExpandable");
    }

    final Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null) {
      // AutoPlayTrack picks a track to start; pending auto-play applies only to a fresh launch
      // that did not come from a notification.
      autoPlayTrack = intent.getIntExtra(
          "AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra(
          "fromNotification", false);
    }
    autoPlayPending = (savedInstanceState == null)
        && !fromNotification;

    // While PlaylistManager is already loading or expanding, no new request is made; its broadcast
    // will deliver the playlist.
    if (!Audioplayer_1595094808_9bf3c6c0e9_PlaylistManager
        .isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audioplayer_1595094808_9bf3c6c0e9_track_types,
          R.array.Audioplayer_1595094808_9bf3c6c0e9_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // With a track info dialog involved, any saved file is acceptable (age limit 0); otherwise
        // the file must be at most 86,400,000 ms (24 hours) old.
        final long ageLimit =
            (showingTrackInfo || showingInfo)
                ? 0L : 86400000L;
        loadPlaylistFile(ageLimit);
      } else {
        // Non-expandable arrays are turned into a playlist right here, with the saved modes, and
        // shown at once.
        final Playlist.PlaylistBuilder expander =
            new Playlist.PlaylistBuilder(this);
        expander.id = "Audioplayer_1595094808_9bf3c6c0e9/playlist_18";
        final Playlist.PlaylistBuilder filledExpander = expander.fromResources(this,
            R.array.Audioplayer_1595094808_9bf3c6c0e9_track_files,
            R.array.Audioplayer_1595094808_9bf3c6c0e9_track_titles,
            R.array.Audioplayer_1595094808_9bf3c6c0e9_track_descriptions,
            R.array.Audioplayer_1595094808_9bf3c6c0e9_track_types);

        filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        filledExpander.shuffleMode = getShuffleMode();
        filledExpander.repeatMode = getRepeatMode();
        filledExpander.ownerClassName = getClass().getName();
        playlist = filledExpander.build();
        // prepare adapter for playlist
        refreshAdapter();
      }
    } else {
      // On recreation the expandable flag came from saved state; only a fresh launch recomputes
      // it.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audioplayer_1595094808_9bf3c6c0e9_track_types,
            R.array.Audioplayer_1595094808_9bf3c6c0e9_track_files);
        needRefreshAction = playlistExpandable;
      }
      final boolean expanding =
          Audioplayer_1595094808_9bf3c6c0e9_PlaylistManager
              .isExpanding(this);
      if (expanding) {
        startRefreshAnimation();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadContentAd(this,
      (LinearLayout) findViewById(R.id.contentAdLayout));

    final Display display =
        ((WindowManager) getSystemService(
        Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 is 0xFFFFFFFF, so the accent comes from the toolbar theme until onToolbarSwatchReady
    // supplies a swatch.
    applyToolbarColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(final int id) {
    Dialog dialog = null;
    switch (id) {
    // Both closing paths clear showingTrackInfo so the dialog is not rebuilt after recreation.
    case 2: // track info
      trackInfoView = LayoutInflater.from(this)
          .inflate(R.layout.audio_track_info,
              null);
      dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setCancelable(true).setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(
                final DialogInterface dialog, final int whichButton) {
              showingTrackInfo = false;
            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
              showingTrackInfo = false;
            }
          }).create();
      break;
    // Cancelling the progress dialog stops the fetch, clears the item so it is not restarted from
    // saved state, and removes the dialog so the next showDialog(3) builds it anew.
    case 3: // progress while fetching track info
      final ProgressDialog progressDialog =
          new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(
          R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(
                final DialogInterface dialog) {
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
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share item is always shown as an action with its icon; when sharing is disabled it is
    // removed.
    if (shareMenuEnabled) {
      final MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          // enable share button on action bar
          shareItem.setShowAsAction(MenuItem
              .SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for expandable playlists, and a deferred spinner request is
    // honoured now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdHelper.loadContentAd(this,
      (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    // Cancels any running info fetch and drops the item and service references.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
    // The shuffle entries leave handled false, so the superclass also sees them.
    case R.id.shuffle_mode_on:
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.shuffle_mode_off:
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.repeat_mode_off:
      // The repeat entries act, and count as handled, only when a playlist exists.
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    case R.id.goto_current_track:
      handled = true;
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      break;
    case R.id.refresh:
      handled = true;
      // The scroll position is saved before expanding so refreshAdapter can restore it when the
      // new playlist arrives.
      saveListPosition();
      expandPlaylist();
      buildEventName();
      getActivityTitleForAnalytics();
      break;
    case R.id.share:
      handled = true;
      String musicIdentifier = "";
      // With a loaded track the text uses the service's now-playing text (unless it is no_track)
      // plus the URI for remote items; otherwise the playlist's current item through
      // buildTrackLabel; the app name is the last fallback.
      if ((audioService != null) && audioService.isTrackLoaded()) {
        final String title = audioService.getNowPlayingText();
        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
          musicIdentifier = getString(R.string.listening_to, title);
        }
        final AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null) {
          if (currentItem.isRemote()) {
            if (musicIdentifier.length() > 0) {
              musicIdentifier += " ";
            }
            musicIdentifier += currentItem.uri;
          }
        }
      } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
        musicIdentifier = buildTrackLabel(playlist.getCurrentItem());
      }
      if (musicIdentifier.length() == 0) {
        musicIdentifier = getString(R.string.listening_to,
            AppNameHelper.getAppName(this, themeId));
      }

      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_TEXT, musicIdentifier);
      startActivity(sendIntent);
      break;
    case R.id.stop:
      handled = true;
      if (audioService != null) {
        final Intent stopIntent = new Intent(audioService.getStopAction(), null,
            this, audioService.getClass());
        startService(stopIntent);
      }
      break;
    }
    return handled ? handled : super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    // Saves the list position on every pause so it survives leaving the screen.
    super.onPause();
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
    // Fills each section (title, artist, album, year, stream details, description) from the
    // trackInfo* fields; an empty section hides its heading, divider and text, and a missing title
    // shows track_has_no_title.
    case 2:
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          TextView textView = trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
          }
          final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          final View artistLine = trackInfoView.findViewById(R.id.artist_line);
          textView = trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          final View albumLine = trackInfoView.findViewById(R.id.album_line);
          textView = trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          final View yearLine = trackInfoView.findViewById(R.id.year_line);
          textView = trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          textView = trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);

              final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the saved scroll applies after the text has been laid out.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
      }
      break;
    // Showing dialog 3 starts the fetch for trackInfoItem; because this runs on every show, a
    // fetch saved in instance state restarts here after recreation.
    case 3:
      {
        final AudioItem item = trackInfoItem;
        if (item != null) {
          // Live streams fetch stream metadata unless their URI equals lastBadHtml, in which case
          // empty info is shown at once.
          if (item.type.isLiveStream()) {
            if (hasNewHtml(item.uri)) {
              trackInfoItem = item;
              final MetadataTask task = new MetadataTask(new Audioplayer_1595094808_9bf3c6c0e9_MetadataResultListener(this, item));
              trackInfoTask = task;
              task.execute(item.uri);
            } else {
              showTrackInfo(item, ShoutcastInfo.empty());
            }
          } else {
            trackInfoItem = item;
            final TrackInfoListener listener = new TrackInfoLoadListener(this, item);
            // local assets are read through their file descriptor
            if (item.isAsset()) {
              // create and start task to get track info
              final AssetMetadataTask task = new AssetMetadataTask(listener);
              trackInfoTask = task;
              try {
                // Asset paths are relative to the playlist folder when one is set, e.g. folder "a"
                // and uri "b.mp3" open "a/b.mp3".
                String assetFilePath = item.uri;
                final String assetFolder = playlist != null ? playlist.folder : null;
                if ((assetFolder != null) && (!"".equals(assetFolder))) {
                  assetFilePath = assetFolder + "/" + assetFilePath;
                }
                final AssetFileDescriptor afd = getAssets().openFd(assetFilePath);
                task.execute(afd);
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new TrackInfoFallbackRunnable(this, item));
                }
              }
            } else {
              // Other non-live items are read from their URI.
              final StreamInfoTask task;
              task = new StreamInfoTask(listener);
              trackInfoTask = task;
              task.execute(item.uri);
            }
          }
        } else {
          // With no item to fetch, an error runnable is posted.
          if (handler != null) {
            handler.post(new Audioplayer_1595094808_9bf3c6c0e9_TrackInfoErrorRunnable(this));
          }
        }
        break;
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    // Checks the submenu entries matching the effective shuffle and repeat modes, so the menu
    // reflects saved preferences.
    MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
    if (submenuItem != null) {
      final SubMenu subMenu = submenuItem.getSubMenu();
      if (subMenu != null) {
        final MenuItem shuffleMenuItem =
            subMenu.findItem(
            (getShuffleMode() == Playlist.ShuffleMode
                .SEQUENTIAL) ? R.id
                .shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleMenuItem != null) {
          shuffleMenuItem.setChecked(true);
        }
      }
    }
    submenuItem = menu.findItem(R.id.repeat_mode);
    if (submenuItem != null) {
      final SubMenu subMenu = submenuItem.getSubMenu();
      if (subMenu != null) {
        final Playlist.RepeatMode repeatMode =
            getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (repeatMode) {
        case ONE_TRACK:
          id = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          id = R.id.repeat_mode_all;
          break;
        case OFF:
        default:
          break;
        }
        final MenuItem repeatMenuItem = subMenu.findItem(id);
        if (repeatMenuItem != null) {
          repeatMenuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode,
                                         final String permissions[],
                                         final int[] grantResults) {
    // Request codes 1 to 3 are the sound types setAsSystemSound used; a grant resumes the stored
    // track, and an empty result array means the request was cancelled.
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0]
            == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0]
            == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0]
            == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(
          requestCode, permissions, grantResults);
      }
    }
    // Pending values are cleared after every result, unrelated codes included.
    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Returning to an expandable playlist re-expands it or reloads the saved file (24-hour limit),
    // depending on the status PlaylistManager reports.
    if (playlistExpandable) {
      AdHelper.reset();
      final PlaylistStatus status
           = Audioplayer_1595094808_9bf3c6c0e9_PlaylistManager
               .readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
       loadPlaylistFile(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Flagged so the retaining state is known until the next onPause.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(
      final Bundle outState) {
    super.onSaveInstanceState(outState);

    // need to save currently fetching track info so
    // we can re-fetch after rotation/pause/resume
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo",
          trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo",
        showingTrackInfo);
    if (showingTrackInfo) {
      // The scroll offset is read from the live dialog only while it is showing; otherwise the
      // last known value is not re-saved.
      if (trackInfoView != null) {
        final View scrollView = trackInfoView
            .findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY",
              trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle",
        trackInfoTitle);
    outState.putString("TrackInfoAlbum",
        trackInfoAlbum);
    outState.putString("TrackInfoArtist",
        trackInfoArtist);
    outState.putString("TrackInfoYear",
        trackInfoYear);
    outState.putString("TrackInfoShoutcast",
        trackInfoShoutcast);
    outState.putString("TrackInfoDescription",
        trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady",
        progressWhenReady);
    outState.putBoolean("NeedRefreshAction",
        needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable",
        playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();
    // The player type is reread on every start.
    playerType = PodcastPreferences.getPlayerType(this);
    // Binds with a START request unless a binding already exists or is under way;
    // onServiceConnected finishes the setup.
    if (!serviceBound) {
      if (!serviceBinding) {
        serviceBinding = true;
        final Intent startIntent = new Intent(
            "com.mivorio.dev622020.app1016058.audio.action.START", null,
            this, AudioService.class);
        startIntent.putExtra(
            "com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE",
            0);
        bindService(startIntent, audioServiceConnection,
            Context.BIND_AUTO_CREATE);
      }
    }

    // Each receiver is registered with the local broadcast manager for its actions and stays
    // registered until onStop.
    if (audioServiceReceiver == null) {
      final IntentFilter audioServiceFilter =
          new IntentFilter("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED");
      audioServiceFilter.addAction(
          "com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter.addAction(
          "com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED");
      audioServiceFilter.addAction(
          "com.mivorio.dev622020.app1016058.broadcast.TRACK_CHANGED");
      audioServiceFilter.addAction("com.mivorio.dev622020.app1016058.broadcast.ERROR");
      audioServiceFilter.addCategory(
          Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver,
            audioServiceFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      final IntentFilter setRingtoneFilter =
          new IntentFilter(
              "com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_SET");
      setRingtoneFilter.addAction(
          "com.mivorio.dev622020.app1016058.SetRingtoneService.ERROR");
      setRingtoneFilter.addCategory(
          Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver,
            setRingtoneFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      final IntentFilter playlistManagerFilter =
          new IntentFilter(
              "com.mivorio.dev622020.app1016058.Audioplayer_1595094808_9bf3c6c0e9.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistManagerFilter.addAction(
          "com.mivorio.dev622020.app1016058.Audioplayer_1595094808_9bf3c6c0e9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistManagerFilter.addAction(
          "com.mivorio.dev622020.app1016058.Audioplayer_1595094808_9bf3c6c0e9.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistManagerFilter.addAction(
          "com.mivorio.dev622020.app1016058.Audioplayer_1595094808_9bf3c6c0e9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistManagerFilter.addAction(
          "com.mivorio.dev622020.app1016058.Audioplayer_1595094808_9bf3c6c0e9.PlaylistManager.broadcast.ERROR");
      playlistManagerFilter.addCategory(
          Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver,
            playlistManagerFilter);
      }
    }

    // Run even without a service, which puts the controls in their disabled "no track" state.
    updatePlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();

    // The playlist is saved only when PlaylistManager is not already saving or expanding.
    if (playlistExpandable) {
      final boolean busy =
          Audioplayer_1595094808_9bf3c6c0e9_PlaylistManager
              .isSavingOrExpanding(this);
      if (!busy) {
        // save playlist
        savePlaylist();
      }
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinds when a binding exists or was requested, then clears both flags so onStart binds
    // again.
    if (serviceBound || serviceBinding) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Stops blinking and drops cached views so the next start looks them up fresh.
    stopTitleBlink();
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(final int toolbarColor,
                                      final int accentColor) {
    // An opaque white toolbar colour is ignored; any other colour fills the music controls
    // background.
    if (toolbarColor != 0xFFFFFFFF) {
      this.toolbarColor = toolbarColor;
      final LinearLayout musicControls = findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }
    // An opaque white accent again selects the toolbar theme's text colour.
    applyToolbarColors(accentColor);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(
        R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(
        R.string.Audioplayer_1595094808_9bf3c6c0e9_activity_title);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    // Asks the shared checker with the fixed key "material".
    return parentResolver.isReachable(this, "material");
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Background pass that brings the cache service's per-track flags and states in line with cache
   * settings, files on disk and current playback; activity must be assigned before execute, as
   * doInBackground uses it without a check.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    Audioplayer_1595094808_9bf3c6c0e9 activity;

    @Override
    protected final Boolean doInBackground(
        final Void[] unused) {
      boolean invalidateList = false;
      // Works only with both a playlist and the cache service; otherwise it reports no change.
      if ((activity.playlist != null) && (activity.audioCacheService != null)) {
        final boolean cacheEnabled = CacheSettings.isEnabled();
        final boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          final boolean playingThisPlaylist =
              activity.playlist.matches(activity.audioService.getPlaylist());
          final AudioItem currentTrack = playingThisPlaylist
              ? activity.audioService.getCurrentItem() : AudioItem.empty();
          final int itemCount = activity.playlist.size();
          for (int i = 0; i < itemCount; i++) {
            // Cancellation is checked once per track, so a cancel stops the loop before the next
            // item.
            if (isCancelled()) {
              break;
            }

            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String url = item.uri;
              final boolean isCurrentTrack = item.isSameAs(currentTrack);
              if (activity.audioCacheService.isDownloaded(url)) {
                final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                // A track flagged as cached loses the flag when caching is off or its file is
                // gone; an unflagged DOWNLOADED track gains the flag when the file exists, or
                // drops back to NONE otherwise.
                if (cacheItem.cached) {
                  final boolean doCache = (cacheEnabled
                      && activity.isCachedFileAvailable(cacheItem.fileName));
                  if (!doCache) {
                    activity.audioCacheService.setItemFlag(url, false);
                    invalidateList = true;
                  }
                } else {
                  final CacheItem.CacheState cacheState = cacheItem.state;
                  if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                    final boolean doCache = (cacheEnabled
                        && activity.isCachedFileAvailable(cacheItem.fileName));
                    if (doCache) {
                      activity.audioCacheService.setItemFlag(url, true);
                    } else {
                      activity.audioCacheService.setItemStatus(url,
                          CacheItem.CacheState.NONE);
                    }
                    invalidateList = true;
                  }
                }
                final CacheItem.CacheState cacheState = cacheItem.state;
                // Unless auto-download is on and the track is QUEUED, any track still marked
                // PLAYING or STREAMING that is not the service's current track here is set to
                // STOPPED.
                if (!queueEnabled
                    || (cacheState != CacheItem.CacheState.QUEUED)) {
                  if ((cacheState == CacheItem.CacheState.PLAYING)
                      || (cacheState == CacheItem.CacheState.STREAMING)) {
                    final boolean isPlayingTrack = playingThisPlaylist
                        && isCurrentTrack;
                    if (!isPlayingTrack) {
                      activity.audioCacheService.setItemStatus(url,
                          CacheItem.CacheState.STOPPED);
                      invalidateList = true;
                    }
                  }
                } else {
                  // Queued remote, non-live tracks start their download when auto-download is on.
                  if (item.isRemote()) {
                    if (!item.type.isLiveStream()) {
                      activity.audioCacheService.downloadDefault(item.uri);
                    }
                  }
                }
              }
              // The current track's state mirrors the service: STREAMING or PLAYING while playing,
              // PAUSED when paused; any other state leaves it unchanged.
              final boolean isPlayingTrack = playingThisPlaylist && isCurrentTrack;
              if (isPlayingTrack) {
                CacheItem.CacheState newCacheState =
                    CacheItem.CacheState.NONE;
                if (activity.audioService.isPlaying()) {
                  newCacheState = activity.audioService.isStreaming() ?
                      CacheItem.CacheState.STREAMING :
                      CacheItem.CacheState.PLAYING;
                } else if (activity.audioService.isPaused()) {
                  newCacheState =
                      CacheItem.CacheState.PAUSED;
                }
                if (newCacheState
                    != CacheItem.CacheState.NONE) {
                  activity.audioCacheService.setItemStatus(url,
                      newCacheState);
                  invalidateList = true;
                }
              }
            }
          }
        } else {
          // Without a service only the cached-flag reconciliation runs.
          final int itemCount = activity.playlist.size();
          for (int i = 0; i < itemCount; i++) {
            if (isCancelled()) {
              break;
            }
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String url = item.uri;
              if (activity.audioCacheService.isDownloaded(url)) {
                final CacheItem cacheItem =
                    activity.audioCacheService.getItem(url);
                if (cacheItem.cached) {
                  final boolean doCache = (cacheEnabled
                      && activity.isCachedFileAvailable(cacheItem.fileName));
                  if (!doCache) {
                    activity.audioCacheService.setItemFlag(url,
                        false);
                    invalidateList = true;
                  }
                } else {
                  final CacheItem.CacheState cacheState = cacheItem.state;
                  if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                    final boolean doCache = (cacheEnabled
                        && activity.isCachedFileAvailable(cacheItem.fileName));
                    if (doCache) {
                      activity.audioCacheService.setItemFlag(url, true);
                    } else {
                      activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                    }
                    invalidateList = true;
                  }
                }
              }
            }
          }
        }
      }
      return invalidateList;
    }

    @Override
    protected final void onPostExecute(final Boolean result) {
      // The list redraws only for a pass that finished uncancelled and changed something.
      if (!isCancelled()) {
        final boolean changed = result.booleanValue();
        if (changed) {
          if (activity.recyclerView != null) {
            final RecyclerView.Adapter adapter =
                activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  public class AudioServiceReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context,
                          final Intent intent) {
      final String action = intent.getAction();
      // Broadcasts are ignored unless the service is playing this playlist.
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED"
          .equals(action)) {
        final String stateStr = intent.getStringExtra(
            "com.mivorio.dev622020.app1016058.extra.STATE");
        intent.getIntExtra(
            "com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
        // valueOf throws when the state extra is missing or not a PlaybackState name.
        final AudioService.PlaybackState playbackState =
            AudioService.PlaybackState.valueOf(
            stateStr);
        switch (playbackState) {
        // While preparing, the pause button shows and the progress resets before any position is
        // known.
        case Preparing:
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          stopTitleBlink();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          break;
        case Playing:
          updatePlaybackUi();
          updatePlayPauseButtons(true);
          stopTitleBlink();
          break;
        // Paused shows play again and blinks the current time.
        case Paused:
          updatePlayPauseButtons(false);
          if (titleBlinker != null) {
            titleBlinker.start();
          }
          break;
        case Stopped:
          if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          updatePlayPauseButtons(false);
          stopTitleBlink();
          // Stopping clears the title, unless it already reads no_track.
          if (statusText != null) {
            if (!statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
          }
          break;
        }
        // Every state change redraws the list so rows can show the new state.
        final RecyclerView.Adapter adapter =
            recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED"
          .equals(action)) {
        if (seekBar != null) {
          final int position = intent.getIntExtra(
              "com.mivorio.dev622020.app1016058.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED"
          .equals(action)) {
        String nowPlayingTextStr = intent.getStringExtra(
            "com.mivorio.dev622020.app1016058.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track; text arriving while the service is stopped is blanked, unless
        // the title already reads no_track.
        if ((nowPlayingTextStr == null)
            || (nowPlayingTextStr.length() == 0)) {
          nowPlayingTextStr =
              getString(R.string.no_track);
        } else {
          if (audioService != null) {
            if (  (audioService.getState() == AudioService.PlaybackState.Stopped)
                && (statusText != null)) {
              if (!statusText.equals(getString(R.string.no_track))) {
                nowPlayingTextStr = "";
              }
            }
          }
        }
        setTrackTitle(nowPlayingTextStr);
      } else if ("com.mivorio.dev622020.app1016058.broadcast.TRACK_CHANGED"
          .equals(action)) {
        // nothing to update
      } else if ("com.mivorio.dev622020.app1016058.broadcast.ERROR"
          .equals(action)) {
        // Errors replace the title; a missing message leaves it unchanged.
        final String errorMessage = intent.getStringExtra(
            "com.mivorio.dev622020.app1016058.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context,
                          final Intent intent) {
    }
  }

  public class SetRingtoneReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context,
                          final Intent intent) {
      final String action = intent.getAction();

      if ("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_SET"
          .equals(action)) {
      } else if ("com.mivorio.dev622020.app1016058.SetRingtoneService.ERROR"
          .equals(action)) {
      }
    }
  }

  public class PlaylistManagerReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context,
                          final Intent intent) {
      // PLAYLIST_LOADED and PLAYLIST_EXPANDED both install the manager's staged playlist; LOADED
      // also saves it and refreshes the playback UI, while EXPANDED stops the refresh spinner.
      final String action = intent.getAction();
      if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094808_9bf3c6c0e9.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // hand the new playlist to the service if it uses this one
        final boolean checkIfPlaying =
           (audioService != null) &&
                   ((audioService.getPlaylist() == null)
                || audioService.getPlaylist().matches(playlist));
        // The saved modes are reapplied so values stored in the file do not override the user's
        // choice.
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist loadedPlaylist =
            Audioplayer_1595094808_9bf3c6c0e9_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistFromService(playlist);
          refreshAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          savePlaylist();
          if (checkIfPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updatePlaybackUi();
          if (audioService != null) {
            // A service already paused on this playlist restarts the blink.
            if (isPlayingThisPlaylist()) {
              if (audioService.getState() ==
                  AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                  titleBlinker.start();
                }
              }
            }
          }
        }
      } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094808_9bf3c6c0e9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // When the saved file could not be loaded, the playlist is rebuilt by expansion.
        expandPlaylist();
      } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094808_9bf3c6c0e9.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // hand the new playlist to the service if it uses this one
        final boolean checkIfPlaying =
            (audioService != null) &&
            ((audioService.getPlaylist() == null) ||
             audioService.getPlaylist().matches(playlist));
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist loadedPlaylist =
            Audioplayer_1595094808_9bf3c6c0e9_PlaylistManager
                .getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistFromService(playlist);
          refreshAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (checkIfPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshAnimation();
      } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094808_9bf3c6c0e9.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094808_9bf3c6c0e9.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        final String statusStr = intent.getStringExtra(
            "com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          // valueOf throws for a status string that is not a PlaylistStatus name; only
          // ERROR_EXPANDING has an effect, stopping the spinner.
          final PlaylistStatus status =
              PlaylistStatus.valueOf(statusStr);
          switch (status) {
            case ERROR_EXPANDING: {
              stopRefreshAnimation();
              break;
            }
            default:
              break;
          }
        }
      }
    }
  }
}
