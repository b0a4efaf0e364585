/*
 * Drives a playlist screen made of a RecyclerView of tracks, a control bar (play, pause, previous,
 * next, shuffle, repeat) and a seek bar, all backed by a bound AudioService that does the playing.
 * The playlist is either built from resource arrays or loaded and expanded by a PlaylistManager
 * service, whose answers arrive as local broadcasts; each new list reaches the player through
 * applyPlaylist and refreshList. Service state reaches the UI through the binding, a once-a-second
 * progress runnable and AudioServiceReceiver broadcasts. Each row's context menu sets the track as
 * a ringtone, notification or alarm after permission steps, shares it, or opens a track-info
 * dialog fed by a background lookup. Binding and receivers exist from onStart to onStop.
 */
package com.mivorio.dev622020.app1016058;

import android.Manifest;
import android.app.Dialog;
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

import java.io.IOException;

// Playlist screen: the track list and player controls; AudioService plays the tracks.
public class Audioplayer_1595094937_e4cfd639d2 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean initialized = true;
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private int toolbarColor;
  /**
   * Last text given to setTrackTitle. It is saved in the instance state, and comparing it with the
   * no_track string decides whether service text may replace it or a stop clears it.
   */
  private String statusText;
  /**
   * Set in onServiceConnected and cleared only in onDestroy, so it stays non-null after onStop
   * unbinds; serviceBound tells whether the binding is live.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its children and
   * onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the info dialog's text. It is saved across recreation and reset to 0
   * whenever a fresh result is shown.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are what dialog 2 displays. A null or empty value hides the matching
   * section, and all of them are saved and restored with the instance state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being looked up. It is non-null from the context-menu choice until the
   * result arrives or the lookup is cancelled, and it is saved as "GettingTrackInfo" so a
   * recreated screen knows a lookup was in progress.
   */
  AudioItem trackInfoItem;
  /**
   * Running lookup task, kept so the progress dialog's cancel and onDestroy can stop it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Written by the metadata result listener's onError and compared with a live stream's URI in
   * isNewHtml. When they are equal, the network lookup is skipped and an empty result is shown.
   */
  volatile String lastBadHtml;
  /**
   * True when the playlist comes from the PlaylistManager (load or expand) rather than straight
   * from the resource arrays. It gates saving in onStop and the refresh in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Set in onCreate for a fresh start not launched from the notification. It is consumed by
   * refreshList or onServiceConnected once both a playlist and a service exist.
   */
  private boolean autoPlayFirst;
  private boolean retaining;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Set when the refresh spinner is requested before the options menu exists. onCreateOptionsMenu
   * starts the spinner when it sees the flag.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps its refresh item. It is only set to true for expandable
   * playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is meant to be on screen. It is saved across recreation and cleared by the
   * dialog's OK button or cancel.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Resolved once from AppNameHelper and used to fill the share text when nothing better describes
   * the track.
   */
  int appKey = -1;
  /**
   * The pending pair holds the request code (1 ringtone, 2 notification, 3 alarm) and the playlist
   * position of a set-as action that waits for a permission answer. Both are -1 when nothing is
   * pending.
   */
  private int pendingRequestCode = -1;
  private int pendingItemId = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast reused by showToast, so quick mode changes replace the previous message on screen
   * instead of queueing new toasts.
   */
  private Toast toast = null;
  /**
   * Tints for the control bar. Primary is used for the main buttons and labels, and secondary for
   * inactive shuffle and repeat indicators. applyColors recomputes both.
   */
  private int primaryColor = 0xdfffffff;
  private int secondaryColor = 0xdfffffff;
  /**
   * serviceBound is true only between onServiceConnected and unbind or disconnect. bindingPending
   * marks a bind that was issued but not yet answered.
   */
  private boolean serviceBound = false;
  private boolean bindingPending = false;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareInMenu = true;
  /**
   * Visibility to apply on the blinker's next tick.
   */
  private boolean blinkOn = false;
  private final Handler handler = new Handler();
  private int rotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It takes
   * priority over autoPlayFirst and is reset to -1 after one decision, whether or not it played.
   */
  private int autoPlayTrack = -1;

  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder carries a reference to the service. audioService is null-checked below before
      // it is used.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

      serviceBound = true;

      updatePlaybackUi();

      // A service already paused on this playlist makes the time label blink at once, as the
      // Paused broadcast would.
      if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      // When the service already holds a non-empty list that matches ours, the screen adopts the
      // service's instance so both share one order and current index. A service with no list (or
      // an empty one) is given ours. A non-empty list that doesn't match is left playing.
      if (playlist != null && audioService != null) {
        Playlist oldPlaylist = audioService.getPlaylist();

        if (oldPlaylist != null && oldPlaylist.size() != 0) {
          if (playlist.matches(oldPlaylist)) {
            playlist = oldPlaylist;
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

        // Auto-play is allowed only when the service is stopped, or paused on a different list.
        // Example: if the service is paused on this same list, canAutoPlay is false and the paused
        // track is not replaced.
        boolean isCurrent = playlist.matches(audioService.getPlaylist());
        boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrent);

        // A requested track wins over autoPlayFirst. Both flags are cleared even when playback
        // wasn't allowed, so the decision is taken only once per launch.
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

      // The icons are refreshed after binding because currentRepeatMode and currentShuffleMode can
      // fall back to the service's modes.
      updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared here; audioService keeps its reference.
      serviceBound = false;
    }
  };

  // Toggles the current time label while playback is paused
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
      // The tick is skipped until the label view has been looked up. Each tick applies blinkOn and
      // then flips it, so the label alternates between visible and invisible.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);

        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Polls the service once a second while it plays. When playback isn't playing it stops
   * rescheduling itself, and updatePlaybackUi posts it again later.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int currentPosition = audioService.getCurrentPosition();

          // -1 means the position is unknown, and the label then shows 0:00.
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

    switch (id) {
      case 2:
        // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
          .setCancelable(true)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int which) {
              // Both ways of closing the dialog clear showingTrackInfo, so the saved state no
              // longer marks it as open.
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
            // Cancelling stops the running lookup and forgets its item. Removing dialog 3 makes
            // the next showDialog(3) build a fresh one.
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
      // Fields are written only while showingTrackInfo is set, so a prepare without that flag
      // leaves the view as it was.
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

        if (titleView != null) {
          titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
              trackInfoTitle : getString(R.string.track_has_no_title));
        }

        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

        // Each of the five optional sections (artist, album, year, Shoutcast, description) has a
        // heading, a divider line and a text, and all three are hidden together when the value is
        // null or empty. Example: with trackInfoYear set to "", year_heading, year_line and
        // year_text become GONE.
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
              // The scroll is posted so it runs after the description text has been laid out, when
              // the stored offset can be reached.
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
      // Dispatch rules: a live stream uses MetadataTask unless its URI equals lastBadHtml, an
      // asset is read by AssetMetadataTask from an opened file descriptor, and anything else goes
      // to StreamInfoTask. Each task is stored in trackInfoTask so cancel and onDestroy can stop
      // it.
      final AudioItem audioItem = trackInfoItem;

      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          if (isNewHtml(audioItem.uri)) {
            trackInfoItem = audioItem;

            MetadataTask task = new MetadataTask(new Audioplayer_1595094937_e4cfd639d2_MetadataResultListener(this, audioItem));

            trackInfoTask = task;
            task.execute(new String[]{audioItem.uri});
            return;
          }

          // A live stream whose URI matched lastBadHtml gets ShoutcastInfo.empty() without a
          // lookup, so fillTrackInfo shows only the item's own title and description.
          showTrackInfo(audioItem, ShoutcastInfo.empty());
          return;
        }

        trackInfoItem = audioItem;

        TrackInfoListener callback = new Audioplayer_1595094937_e4cfd639d2_TrackTagsListener(this, audioItem);

        if (audioItem.isAsset()) {
          AssetMetadataTask assetTask = new AssetMetadataTask(callback);

          trackInfoTask = assetTask;

          try {
            String location = audioItem.uri;
            String folder = playlist != null ? playlist.folder : null;
            // Asset paths are relative to the playlist folder when one is set. Example: folder
            // "music" and uri "a.mp3" give "music/a.mp3", while a null or "" folder leaves
            // "a.mp3".
            String path = folder != null && !"".equals(folder) ? folder + "/" + location : location;

            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          } catch (IOException ioException) {
            // If the asset can't be opened, the pending lookup state is cleared and the fallback
            // runnable is posted to the handler instead of starting a task.
            ioException.printStackTrace();

            trackInfoTask = null;
            trackInfoItem = null;

            if (handler != null) {
              handler.post(new Audioplayer_1595094937_e4cfd639d2_TrackInfoFallbackRunnable(this, audioItem));
            }
            return;
          }
        }

        // Anything that is neither a live stream nor an asset is looked up by URI through
        // StreamInfoTask with the same tags callback.
        StreamInfoTask task = new StreamInfoTask(callback);

        trackInfoTask = task;
        task.execute(new String[]{audioItem.uri});
        return;
      }

      // With no item to look up, the progress dialog is dropped with a toast.
      if (handler != null) {
        handler.post(new Audioplayer_1595094937_e4cfd639d2_TrackInfoErrorRunnable(this));
      }
    }
  }

  /**
   * Shows a spinner in place of the refresh menu item. If the menu doesn't exist yet (refreshItem
   * null), only startProgressWhenReady is set and onCreateOptionsMenu starts the spinner later.
   * When the item exists, the flag is cleared because the spinner is already shown.
   */
  private void startRefreshAnimation() {
    boolean enteredProgressMode = false;

    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    } else {
      enteredProgressMode = true;
    }

    startProgressWhenReady = enteredProgressMode;
  }

  /**
   * Undoes startRefreshAnimation by removing the action view from the refresh item, if the menu
   * exists.
   */
  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
    }

    // Also cancels a deferred start that is still waiting for the menu.
    startProgressWhenReady = false;
  }

  /**
   * Turns a Shoutcast result into the dialog fields. The result is compared with
   * ShoutcastInfo.empty() by reference, so only that instance counts as no data. With a song
   * title, the title becomes the item title, a blank line and the song, for example
   * "Radio\n\nSong" when the line separator is "\n". Artist, album and year are always cleared.
   */
  private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo loadResult) {
    if (loadResult != null && loadResult != ShoutcastInfo.empty()) {
      String eol = System.getProperty("line.separator");
      if (loadResult.getSongTitle().length() > 0) {
        trackInfoTitle = audioItem.title + eol + eol + loadResult.getSongTitle();
      } else {
        trackInfoTitle = audioItem.title;
      }
      // The Shoutcast text puts the status (online for any non-zero status), current and unique
      // listeners, peak, maximum and bitrate on separate lines.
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
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = audioItem.description;
  }

  // Steps of the track-info classes (TrackTagsListener, TrackInfoFallbackRunnable).
  void clearTrackInfo() {
    trackInfoTask = null;
  }

  void refreshTrackInfoViews() {
    trackInfoScrollY = 0;
  }

  void prepareTrackInfoDialog() {
    trackInfoItem = null;
  }

  private boolean isNewHtml(String html) {
    // True for any non-null location other than the last one whose lookup came back empty.
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Receives metadata results, either from the listener or from the lastBadHtml shortcut in
   * onPrepareDialog. The pending lookup state is cleared at once. The dialog swap is posted to the
   * handler, so it never runs inside the dialog-3 prepare that can call this method. The info
   * scroll restarts at the top.
   */
  void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo loadResult) {
    trackInfoTask = null;
    trackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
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

  /**
   * Builds the share text for an item. The title comes first, then any of album, artist and year
   * in parentheses, separated by ", ", and remote items add their URI. Example: title "Song",
   * album "A", no artist and year "1999" give "Song (A, 1999)". An item without a title uses its
   * URI alone. The result is wrapped in the listening_to string.
   */
  private String describeItem(AudioItem item) {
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

        // Remote items also carry their URI, so the recipient can open the stream.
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

  /**
   * Null or empty text is ignored, so callers can pass an optional notice straight through.
   */
  private void showToast(String s) {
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
   * A hint of -1 means no colour was supplied. The primary colour then comes from the toolbar
   * theme, or stays at the last stored value when no theme is set. Any other hint is used and
   * stored. The colours are then applied to the control bar: primary to the buttons, title and
   * time labels, secondary to the shuffle and repeat indicators.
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

    // The secondary colour stays equal to the primary one when no toolbar theme is set.
    secondaryColor = primaryColor;

    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

    if (themeId != 0) {
      secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
    }

    this.secondaryColor = secondaryColor;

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

  /**
   * Second step of a set-as action, reached once WRITE_SETTINGS is granted. It stores the pending
   * pair so the permission callbacks can finish the job, then checks WRITE_EXTERNAL_STORAGE. A
   * rationale dialog comes first when the system asks for one. With the permission already held,
   * it acts at once.
   */
  private void setAsWithPermission(int requestCode, int itemId) {
    pendingRequestCode = requestCode;
    pendingItemId = itemId;

    int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if (permission != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The stored pendingRequestCode is used as the request code, so
                // onRequestPermissionsResult receives the same 1, 2 or 3 and reads pendingItemId.
                ActivityCompat.requestPermissions(Audioplayer_1595094937_e4cfd639d2.this,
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
      // Request codes map 1 to ringtone, 2 to notification and 3 to alarm. Any other code starts
      // nothing, but the pending values are still cleared below.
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
   * Both buttons share one click listener, which tells them apart by the which argument. Back or
   * an outside touch goes to the cancel listener.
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
   * Opens the system page where this package can be granted WRITE_SETTINGS, with request code 50.
   * onActivityResult continues from there using the pending pair stored here.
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

    // Before Android 6.0 there is no runtime grant for this, so it is always true there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }

    return canWrite;
  }

  /**
   * A device counts as a phone when it reports any phone type other than NONE, or when no
   * TelephonyManager is available. This decides whether ringtone actions are offered and allowed.
   */
  private boolean isCellular() {
      TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

      return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Checks in order that storage is mounted, a playlist is present, the index is valid, the item
   * is not a live stream and, for ringtones, the device is a phone. Each failure shows its own
   * toast. Otherwise SetRingtoneService receives the item, the playlist folder and the
   * RingtoneManager type.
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

  /**
   * True whenever the service's list matches this screen's, whatever the playback state. Stopped
   * or paused playback of this list also counts.
   */
  private boolean isCurrentPlaylistPlaying() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  private void stopBlinking() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();

      // Forces the label visible, since the blinker may stop during its hidden phase.
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * "listIndex" lives in this activity's own preferences from getPreferences, separate from the
   * getPrefs file that holds shuffle and repeat modes.
   */
  private void restoreScroll() {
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
      // When no row is fully visible, position 0 is saved.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }

      SharedPreferences preferences = getPreferences(MODE_PRIVATE);

      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();

        if (editor != null) {
          // Player state and current track are stored next to the scroll position, but only when a
          // playlist exists.
          editor.putInt("listIndex", index);

          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          // commit() writes synchronously, so the values are stored before onPause returns.
          editor.commit();
        }
      }
    }
  }

  private void resetSeekBar() {
    if (seekBar == null) {
      // onStop clears seekBar, so it is looked up again here.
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

  /**
   * Builds the analytics event name from the activity type, giving "audio_event".
   */
  private static String analyticsEvent() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audioplayer_1595094937_e4cfd639d2_activity_title);

    // The control bar is inflated from a stub. If inflation yields nothing, the stub is hidden so
    // it takes no space.
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      // NO_ID lets the inflated view keep the id from its own layout instead of taking the stub's.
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
      // appKey is resolved once per instance.
      appKey = AppNameHelper.getAppNameId(this);
    }

    boolean playerFound = false;

    // playerFound becomes true when the restored state had the info dialog open or a lookup
    // pending. It then changes the age limit passed to the playlist load below.
    if (savedInstanceState != null) {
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

    // Auto-play of the first track applies only to a fresh start that didn't come from the
    // notification. A recreation or a tap on the notification keeps the playback that is already
    // running.
    autoPlayFirst = savedInstanceState == null && !fromNotification;

    // Is the playlist manager busy with a playlist?
    if (Audioplayer_1595094937_e4cfd639d2_PlaylistManager.isLoading(this)) {
      // On a fresh start while the manager is busy, the expandable check is done here. After
      // recreation, the saved flags are kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
          R.array.Audioplayer_1595094937_e4cfd639d2_track_types, R.array.Audioplayer_1595094937_e4cfd639d2_track_files);
        needRefreshAction = playlistExpandable;
      }

      // Stay in refresh mode while the playlist is being expanded
      if (Audioplayer_1595094937_e4cfd639d2_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }

    } else {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1595094937_e4cfd639d2_track_types,
        R.array.Audioplayer_1595094937_e4cfd639d2_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;

        // 86400000 ms is 24 hours. A start that restores the info dialog or a pending lookup
        // passes 0 instead.
        long maxAge = (!showingTrackInfo && !playerFound) ? 86400000L : 0L;

        startPlaylistLoad(maxAge);
      } else {
        // Build the playlist from the resources without starting the progress animation
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same id string is used in expandPlaylist, so both ways of building this playlist
        // carry one id.
        builder.id = "Audioplayer_1595094937_e4cfd639d2/playlist_22";

        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audioplayer_1595094937_e4cfd639d2_track_files,
            R.array.Audioplayer_1595094937_e4cfd639d2_track_titles,
            R.array.Audioplayer_1595094937_e4cfd639d2_track_descriptions, R.array.Audioplayer_1595094937_e4cfd639d2_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = currentShuffleMode();
        resourceBuilder.repeatMode = currentRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();

        this.playlist = resourceBuilder.build();

        refreshList();
      }
    }

    // Hardware volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null) {
      // Rotation at creation time, read once from the default display.
      rotation = display.getRotation();
    }

    applyColors(-1);
  }

  /**
   * Asks the manager to load the saved playlist file, passing maxAge through as MAX_AGE_MILLISECS.
   * PlaylistManagerReceiver handles the answer, and a PLAYLIST_NOT_LOADED broadcast makes it
   * expand the playlist instead.
   */
  private void startPlaylistLoad(long maxAge) {
    Intent loadIntent = new Intent(
        "com.mivorio.dev622020.app1016058.Audioplayer_1595094937_e4cfd639d2.PlaylistManager.action.LOAD",
        null, this, Audioplayer_1595094937_e4cfd639d2_PlaylistManager.class);

    loadIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595094937_e4cfd639d2_playlist.json");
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

      saveScroll();

    this.retaining = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    PlaylistStatus status;

    if (playlistExpandable) {
      AdHelper.reset();

      status = Audioplayer_1595094937_e4cfd639d2_PlaylistManager.getStatus(this);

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

    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }

    // These bundle keys must match the ones read in onCreate, including "LastBad7Html" as spelled.
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);

      if (view != null) {
        // The live scroll position is captured only while the dialog is shown. Otherwise no
        // "TrackInfoScrollY" is written, and onCreate falls back to 0.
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
    // Set when the activity is being recreated with retained state, and cleared again in onPause.
    this.retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int contentColor) {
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
    return getString(R.string.Audioplayer_1595094937_e4cfd639d2_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Syncs the control bar with the service. With this playlist current, the seek bar is enabled
   * and, once a track is loaded, its maximum, position, both time labels and possibly the title
   * come from the service. Otherwise everything is reset to 0:00 and the no_track title.
   */
  private void updatePlaybackUi() {
    // Looked up on every call because onStop clears seekBar.
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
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

          // An unknown duration (-1) shows as 0:00.
          setTotalTimeText(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");

          // Restart the progress runnable
          if (audioService.isPlaying()) {
            // The progress runnable is restarted only while playing. Paused or preparing playback
            // leaves the position static.
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        // Only user drags act, and they seek only when the service holds this playlist. Either way
        // the label follows the thumb, provided a service is known.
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

        // true means playing, which shows the pause button.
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

        // The rows redraw so no row keeps showing the now-playing state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Also stores the text in statusText, which is saved and restored and checked by the broadcast
   * handlers.
   */
  private void setTrackTitle(String text) {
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
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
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

  /**
   * Dispatches the control-bar buttons. Play, pause and stop are sent to the service as start
   * intents. Previous and next use the service only when it holds this playlist. Shuffle and
   * repeat cycle the modes with a toast.
   */
  @Override
  public void onClick(View view) {
    Intent playIntent;

    if (view != null) {
      switch (view.getId()) {
        case R.id.play:
          if (audioService != null) {
            // Play gives the whole playlist to the service and starts at the playlist's current
            // index, or 0 when there is no playlist.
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
          // Previous and next go through the service only when it holds this playlist. Otherwise
          // they only move the local cursor and redraw the rows, without starting playback.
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
          Playlist.ShuffleMode shuffleMode = currentShuffleMode();

          // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
          if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;
        case R.id.indicator_repeat:
          Playlist.RepeatMode repeatMode = currentRepeatMode();
          // Cycles OFF -> ONE_TRACK -> ALL_TRACKS -> OFF.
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
    switch (requestCode) {
      case 1:
        // grantResults can be empty when the request was interrupted, hence the length check.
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

    // The pending values are cleared for every request code, including those passed to super.
    pendingRequestCode = -1;
    pendingItemId = -1;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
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

    // The player type is reread on each start.
    playerType = PodcastPreferences.getPlayerType(this);

    // bindingPending stops a second bind while the first connection is still on its way.
    if (!serviceBound && !bindingPending) {
      bindingPending = true;

      Intent startIntent = new Intent("com.mivorio.dev622020.app1016058.audio.action.START", null, this, AudioService.class);

      startIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);

      bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
    }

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
      IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app1016058.Audioplayer_1595094937_e4cfd639d2.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595094937_e4cfd639d2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595094937_e4cfd639d2.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595094937_e4cfd639d2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595094937_e4cfd639d2.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Runs before the new binding is answered, so it reflects the service reference kept from
    // before. onServiceConnected repeats it when the binding completes.
    updatePlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();

    // Save an expandable playlist unless the playlist manager is still busy with it
    if (playlistExpandable &&
        !Audioplayer_1595094937_e4cfd639d2_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // A bind that is still pending is unbound too. Clearing both flags lets the next onStart bind
    // again.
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

    // Cleared so the views are looked up again after a restart.
    titleView = null;
    seekBar = null;

    // Also drops a deferred animation start.
    stopRefreshAnimation();
  }

  @Override
  public void onDestroy() {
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
        // This screen always answers this item with the no_current_track toast.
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
        String description = "";

        // With a loaded track, the share text uses the service's now-playing text (unless it is
        // empty or no_track) plus the URI of a remote item. Without a loaded track, it describes
        // the playlist's current item. If all of that is empty, the app name is used.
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

  /**
   * SEQUENTIAL and any unknown mode show the shuffle drawable in the secondary tint. SHUFFLE keeps
   * the current drawable and switches it to the primary tint.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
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

  /**
   * Applies a shuffle mode to the local list, the service's list, the icon and the "PLAYLIST_MODE"
   * preference. A null notice, as the menu path passes, shows no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode playlistMode, String notice) {
    if (playlist != null) {
      // Only turning shuffle on reorders the list. Turning it off keeps the current order.
      playlist.shuffleMode = playlistMode;

      if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = playlistMode;

      // The service's list is shuffled only when its order differs from the local one, or when
      // there is no local list. When both are the same instance, the local shuffle has already
      // reordered it and it is not shuffled twice.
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
        // "PLAYLIST_MODE" holds the shuffle mode and is read back by savedShuffleMode.
        editor.putString("PLAYLIST_MODE", playlistMode.name());
        editor.commit();
      }
    }

    if (notice != null && notice.length() > 0) {
      showToast(notice);
    }
  }

  /**
   * ONE_TRACK uses the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat drawable and
   * differ only in tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

    if (repeatIndicator != null) {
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

  /**
   * Applies a repeat mode to the service, the local list, the icon and the "REPEAT_MODE"
   * preference. A null notice shows no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String notice) {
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
   * Gives the manager a playlist built without track arrays (only id, source, modes and owner),
   * plus the resource array ids, and asks it to expand them and save afterwards. The refresh
   * spinner starts now. PlaylistManagerReceiver stops it on PLAYLIST_EXPANDED or on an
   * ERROR_EXPANDING status.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
        "com.mivorio.dev622020.app1016058.Audioplayer_1595094937_e4cfd639d2.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audioplayer_1595094937_e4cfd639d2_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Audioplayer_1595094937_e4cfd639d2/playlist_22";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = currentShuffleMode();
    builder.repeatMode = currentRepeatMode();
    builder.ownerClassName = getClass().getName();

    Audioplayer_1595094937_e4cfd639d2_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1595094937_e4cfd639d2_track_files);
    intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1595094937_e4cfd639d2_track_titles);
    intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1595094937_e4cfd639d2_track_descriptions);
    intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1595094937_e4cfd639d2_track_types);
    intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595094937_e4cfd639d2_playlist.json");
    intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    startRefreshAnimation();
  }

  /**
   * The playlist goes to the manager through its static setCurrentPlaylist slot, then the SAVE
   * intent asks it to write the JSON file.
   */
  private void savePlaylist() {
    Intent intent = new Intent(
        "com.mivorio.dev622020.app1016058.Audioplayer_1595094937_e4cfd639d2.PlaylistManager.action.SAVE",
        null, this, Audioplayer_1595094937_e4cfd639d2_PlaylistManager.class);

    intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595094937_e4cfd639d2_playlist.json");

    Audioplayer_1595094937_e4cfd639d2_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  // Hands a newly loaded playlist to the player, keeping the track it is on
  private void applyPlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {

        // The receiver has already set playlist to newPlaylist, so this compares the service's
        // list with the new list itself. When they are the same instance, no index work is needed.
        if (!servicePlaylist.isSameInstance(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }

          // The service's own index is trusted only if it points at the item the service is
          // playing. Otherwise that item is searched in the new list, first as an item and then by
          // URI. Example: if the service's index is -1 while it plays X, indexOf(X) is used, then
          // indexOfUri(X.uri). An index still at -1 leaves the new list's cursor unchanged.
          int index = servicePlaylist.getCurrentIndex();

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

        // The new list records the service's playback state before the service receives it.
        newPlaylist.playerState = audioService.getState();
      }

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

      // Ringtones are offered only on devices that count as phones.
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

    // Items with id -1 go to super untouched.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }

    // For groups 1 to 3, a missing WRITE_SETTINGS grant sends the user to the settings screen
    // first. Otherwise the flow goes straight to the storage-permission step.
    switch (item.getGroupId()) {
      case 1:
        if (ringtoneEnabled) {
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
            // trackInfoItem must be set before showDialog(3), because onPrepareDialog reads it to
            // choose and start the lookup.
            trackInfoItem = audioItem;
            showDialog(3);
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * Turns a RingtoneManager type into the word used in error toasts.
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
              // Only the three RingtoneManager types are valid here.
              throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return label;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();

      if (shuffleMenu != null) {
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        // Checks the radio item matching the current mode each time the menu opens.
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
   * Shared file for the shuffle and repeat modes, separate from the activity preferences used for
   * scroll state.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev622020.app1016058.AudioActivity", MODE_PRIVATE);
  }

  /**
   * A missing key gives OFF. A stored name that isn't a RepeatMode makes valueOf throw.
   */
  private Playlist.RepeatMode savedRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();

    if (prefs != null) {
      String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

      repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
    }

    return repeatMode;
  }

  private Playlist.ShuffleMode savedShuffleMode() {
    Playlist.ShuffleMode playlistMode = null;
    SharedPreferences prefs = getPrefs();

    if (prefs != null) {
      String playlistModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

      playlistMode = Playlist.ShuffleMode.valueOf(playlistModeName);
    }

    return playlistMode;
  }

  /**
   * Because savedRepeatMode falls back to OFF for a missing key, the playlist and service modes
   * are consulted only when it returns null, which happens only when getPrefs returns null.
   */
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

  /**
   * Plays one row. The service receives this screen's playlist, resume is disabled and the track
   * index travels in the play intent.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      // The local index moves even when nothing can be played yet.
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The adapter's item gates playback. Without an adapter, an item or a service, nothing starts.
    AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setResumeEnabled(false);

      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

      playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", position);

      startService(playIntent);

      // Cleared so the next title update looks the view up again.
      titleView = null;

      // When the service isn't bound, the play intent doubles as the bind intent. The UI update
      // then comes from onServiceConnected instead of the call below.
      if (!serviceBound) {
        bindingPending = true;
        bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
        return;
      }

      updatePlaybackUi();
    }
  }

  /**
   * Shows the current playlist in the list, restores the saved scroll and, when a service is
   * known, applies any pending auto-play. This and onServiceConnected both try it, so auto-play
   * happens once, in whichever of the two first has both a playlist and a service.
   */
  private void refreshList() {
    if (recyclerView == null) return;

    // The adapter is created once. Later calls only swap its playlist.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
        R.layout.audio_list_row_audioplayer_1595094937_e4cfd639d2));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreScroll();

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        // Play the requested track unless the player is already busy with this playlist
        boolean isCurrent = playlist.matches(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
          playTrack(autoPlayTrack);
        }

        autoPlayTrack = -1;
      } else {
        // Returning here leaves autoPlayFirst unchanged, which is harmless because it is already
        // false.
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

  /**
   * The flag is ANDed with isCurrentPlaylistPlaying, so playback of another list always leaves
   * this screen's play button visible.
   */
  private void updatePlayPauseButtons(boolean showPlay) {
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

  /**
   * Both icons follow currentShuffleMode and currentRepeatMode, so they mirror the saved
   * preferences when those can be read.
   */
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

  /**
   * Reacts to PlaylistManager results. A loaded or expanded list replaces the screen's playlist
   * and is handed to the service. A failed load triggers an expand. An expand error stops the
   * spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094937_e4cfd639d2.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // isCurrent is taken before playlist is replaced, so it says whether the service had no
        // list or was on the old one.
        boolean isCurrent = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

        Playlist.RepeatMode repeatMode = currentRepeatMode();
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        Playlist newPlaylist = Audioplayer_1595094937_e4cfd639d2_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null) {
          playlist = newPlaylist;
          // The current shuffle and repeat modes are carried over onto the new list before it
          // reaches the service.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          applyPlaylist(playlist);

          refreshList();

          updateModeIcons();

          // The freshly loaded list is written back through the manager.
          savePlaylist();

          // A service that was on the old list, or had none, is switched to the new list even when
          // applyPlaylist returned early.
          if (isCurrent) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updatePlaybackUi();

          // The blinking is restored if the reloaded list is the one the service has paused.
          if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094937_e4cfd639d2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A playlist that couldn't be loaded from the saved file is rebuilt by expanding.
        expandPlaylist();
      } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094937_e4cfd639d2.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isCurrent = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

        Playlist.RepeatMode repeatMode = currentRepeatMode();
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        Playlist newPlaylist = Audioplayer_1595094937_e4cfd639d2_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          applyPlaylist(playlist);

          refreshList();

          updateModeIcons();

          if (isCurrent) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        // The spinner stops after an expand whether or not a playlist came back.
        stopRefreshAnimation();
      } else if (!"com.mivorio.dev622020.app1016058.Audioplayer_1595094937_e4cfd639d2.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev622020.app1016058.Audioplayer_1595094937_e4cfd639d2.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS");

        if (statusName != null) {
          // A status name that isn't a PlaylistStatus makes valueOf throw.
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

  /**
   * Mirrors service broadcasts in the control bar, but only while the service holds this screen's
   * playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Broadcasts about another playlist leave this screen untouched.
      if (!isCurrentPlaylistPlaying()) {
        return;
      }

      if ("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.STATE");
        intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);

        // The state name goes through valueOf, which throws for a missing or unknown state. States
        // other than the four handled only redraw the rows.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            // Preparing already shows the pause button and a zeroed time.
            updatePlayPauseButtons(true);
            stopBlinking();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");
            break;
          case Stopped:
            // Stopped resets the seek bar and shows the play button. The seek bar is looked up
            // again if onStop cleared it.
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();

            // A stopped player clears the title, unless the title shows the no_track text.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            // Playing reruns updatePlaybackUi, which also restarts the progress runnable.
            updatePlaybackUi();

            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            // Paused shows the play button and starts blinking the time label. stopBlinking undoes
            // this on the next Preparing, Stopped or Playing state.
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }

        // The rows redraw after every state change.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates are dropped while seekBar is null, until updatePlaybackUi finds it
        // again.
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.SEEK_POSITION", 0);

          seekBar.setProgress(seekPosition);

          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.NOW_PLAYING_TEXT");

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
        // A service error message replaces the track title. A missing message leaves the title
        // unchanged.
        String message = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.ERROR_MESSAGE");

        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }
}
