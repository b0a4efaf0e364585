/*
 * Runs a playlist screen that lists tracks in a RecyclerView and mirrors the playback state of a
 * bound AudioService, which does the actual playing. The service connection decides whether the
 * screen adopts the service's playlist instance or hands its own over. After that, local
 * broadcasts from the service and from the playlist manager drive the title, seek bar, play/pause
 * buttons and the blinking paused time. The playlist is either built straight from resource arrays
 * or loaded and expanded through the playlist manager, which hands lists back through its static
 * loaded-playlist slot. Context-menu and options-menu handlers start ringtone, share, download,
 * cache and track-info work, with permission prompts parked in a pending request code and track
 * index. Lifecycle order matters: onCreate wires the views and picks the playlist source, onStart
 * binds the service and registers receivers, and onStop saves, unbinds, unregisters and drops
 * cached views.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
 * Audio player screen
 *
 * Handles user interaction with the player.
 */
public class Audioplayer_1595091038_ee6d2cb0b6 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Parent stuff
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    private static boolean firstStart = true;

    // Analytics
    private static String getEventName() {
        // Lowercases "Audio" and appends the suffix, so the result is "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    // Menu handling
    private boolean ringtoneMenuEnabled = true;
    /**
     * Together with ringtoneMenuEnabled above, these flags are checked twice: once when the track
     * context menu is built and again when one of its entries is selected. shareActionEnabled
     * instead decides whether the options-menu share item is pinned as an action or removed.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // Request codes for detecting what the permission request was for
    private final static int ID_SET_RINGTONE = 1;
    /**
     * These request codes serve as runtime-permission request codes and as the values held in
     * pendingRequestCode. setSoundWithPermission and onRequestPermissionsResult turn them into
     * ringtone types 1, 2 and 4 respectively.
     */
    private final static int ID_SET_NOTIFICATION = 2;
    private final static int ID_SET_ALARM = 3;

    // For keeping track of pending requests while we check permissions
    private int pendingRequestCode = -1;
    /**
     * -1 in both pending fields means no permission flow is waiting. They are set before any
     * prompt, because the dialog callbacks, onRequestPermissionsResult and onActivityResult read
     * these fields rather than their own arguments. They are reset after completion, denial or
     * cancel.
     */
    private int pendingTrackIndex = -1;

    // Player instance
    private Audioplayer_1595091038_ee6d2cb0b6.AudioServiceReceiver audioServiceReceiver;
    private Audioplayer_1595091038_ee6d2cb0b6.SetRingtoneReceiver setRingtoneReceiver;
    private Audioplayer_1595091038_ee6d2cb0b6.PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * onStop cancels and clears this background cache pass, so a pass never outlives the visible
     * period of the activity.
     */
    private Audioplayer_1595091038_ee6d2cb0b6.CacheSyncTask cacheSyncTask;
    /**
     * The list shown in the adapter. When the bound service already holds a matching list, it can
     * be swapped for the service's own instance so both share one current index.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences every time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // UI
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Holds the text last passed to setTrackTitle even when the view is missing. It is saved in
     * instance state, and other methods compare it with the no_track string to decide whether a
     * title may be overwritten.
     */
    private String statusText;
    /**
     * Reused by showToast, so a new message replaces the text of the current toast instead of
     * queueing another one.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Both tints start as the same translucent white. applyThemeColors recomputes them from the
     * toolbar theme or from the swatch color.
     */
    private int activeColor =  0xdfffffff;
    private int inactiveColor =  0xdfffffff;
    /**
     * -1 marks the app-name id as unresolved. onCreate fills it once, and the share paths use it
     * for the fallback text.
     */
    int themeId = -1;

    // Track info
    private View trackInfoView;
    /**
     * The track-info fields are filled by showTrackInfo, rendered by onPrepareDialog for dialog 2,
     * and written to and read back from the saved instance state. The dialog's content and scroll
     * offset therefore survive recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details dialog 3 is currently fetching. Being non-null on restore makes
     * onCreate treat the track info as still needed.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item's uri by isHtmlChanged. A live stream whose uri equals this value
     * skips the metadata fetch and shows empty stream info.
     */
    volatile String lastBadHtml;


    // Service and state
    private AudioService audioService;
    /**
     * bindingInProgress is set before bindService returns, so a second onStart cannot bind twice.
     * onStop unbinds when either flag is set, because a binding that has not connected yet still
     * holds the connection.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * playlistExpandable chooses between loading through the playlist manager and building the
     * list directly. It is saved in instance state and also gates saving in onStop and reloading
     * in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayOnStart;
    /**
     * -1 means no specific track was requested. Otherwise it holds the index from the launching
     * intent's "AutoPlayTrack" extra, and it takes priority over autoPlayOnStart.
     */
    private int autoPlayTrack = -1;
    private boolean retainingInstance;
    /**
     * Created with the activity on the main thread, so everything posted through it runs on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    // List
    protected RecyclerView recyclerView;
    /**
     * Kept so saveListState can read the first fully visible row and restoreListScroll can scroll
     * back to it.
     */
    protected LinearLayoutManager layoutManager;

    // Async startup actions
    private MenuItem refreshMenuItem;
    /**
     * progressPending remembers a request to show the refresh spinner that arrived before
     * refreshMenuItem existed. needRefreshAction decides whether the refresh item is kept in the
     * options menu at all.
     */
    private boolean progressPending;
    private boolean needRefreshAction;
    private int displayRotation = -1;

    // Restoring state
    boolean showingTrackInfo;

    // Time and progress
    private boolean blinkVisible = false;
    /**
     * Cleared when the cache service disconnects, along with cacheServiceBound.
     */
    private CacheServiceHandle cacheStatusHandler;

    /**
     * Runs the handover with AudioService. The order is: take the service reference, refresh the
     * controls, share or pass the playlist, then possibly start an auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands out the service through serviceRef. The later null checks on
            // audioService cover a get() that yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refresh the player controls
            updatePlaybackUi();

            // Blink the time display while paused
            if (audioService != null  &&  isPlayingCurrentPlaylist()  &&  audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // The service might already have a playlist.  Share it if it is the same one,
            // otherwise give it ours.
            if (playlist != null  &&  audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null  &&  servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startPosition 0 with resume disabled makes the next play start from the
                        // beginning of the track rather than from a remembered offset.
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                }

                // Start a requested track
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Auto-play happens only when the service is stopped, or paused on some other
                // list. For example, a track of this same list paused in the background is left
                // paused when the screen reopens, and anything already playing is never
                // interrupted.
                boolean canAutoPlay = audioService.isStopped()  ||  (audioService.isPaused()  &&  !samePlaylist);
                // Both auto-play requests are cleared whether or not a track was started, so a
                // later reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // The indicators are refreshed here too, because getShuffleMode and getRepeatMode can
            // fall back to the service once it is bound.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The audioService reference stays set until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the audio service. Once connected, the cache service is
            // pointed at its data file and the screen's own cache file is merged in, in that
            // order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Cache files
            audioCacheService.setCurrentItem("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1595091038_ee6d2cb0b6_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheStatusHandler = null;
        }
    };

    /**
     * Builds the share text for one track as "title (album, artist, year)", leaving out the parts
     * that are empty. Remote items also get their uri appended, and the result is passed through
     * the listening_to format string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            // Example: title "Song", no album, artist "A", year "1999" gives "Song (A, 1999)".
            // With none of the three present, the title stays bare.
            if (title != null  &&  title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.year;

                boolean hasAlbum = album != null  &&  album.length() > 0;
                boolean hasArtist = artist != null  &&  artist.length() > 0;
                boolean hasDate  = date != null  &&  date.length() > 0;

                if (hasAlbum  ||  hasArtist  ||  hasDate) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasDate) {
                            title += ", " + date;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasDate) {
                            title += ", " + date;
                        }
                    }
                    else if (hasDate) {
                        title += date;
                    }
                    title += ")";
                }

                description = title;
                // Remote items get their uri appended after a space even when they have a title,
                // so the shared text carries a link.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
            else if (item.uri != null  &&  item.uri.length() > 0) {
                description = item.uri;
            }
        }
        // A null item or one with neither title nor uri still goes through the format string, with
        // an empty argument.
        description = getString(R.string.listening_to, description);
        return description;
    }

    // Runtime permission handling.  setSoundWithPermission() will check to make sure
    // we have permission before doing anything.  onRequestPermissionsResult() will
    // check to see if permission was granted and perform the original ringtone operation.
    private void setSoundWithPermission(int requestCode, int itemId) {
        /* Save the pending stuff */
        pendingRequestCode = requestCode;
        // Parking the request before any prompt lets the confirm dialog and
        // onRequestPermissionsResult carry on with the same request code and track after this
        // method returns.
        pendingTrackIndex = itemId;

        /* Check we have permission */
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, a confirm dialog explains the need first. Only
            // its OK button goes on to request the permission, using the parked request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                final String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog attaches this one listener to both buttons, so
                                // the which value is what tells OK apart from Cancel. Cancel drops
                                // the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audioplayer_1595091038_ee6d2cb0b6.this,
                                                new String[]{permission}, pendingRequestCode);
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        };
                final DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showConfirmDialog(message, onClickListener, onCancelListener);
                return;
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
                // Nothing is done yet. The work resumes in onRequestPermissionsResult, which reads
                // pendingTrackIndex.
                return;
            }
        }

        /* Permission was granted.  Pick up with the pending request. */
        switch (requestCode) {
            case ID_SET_RINGTONE: {
                setRingtoneForItem(itemId, 1);
                break;
            }

            case ID_SET_NOTIFICATION: {
                setRingtoneForItem(itemId, 2);
                break;
            }

            case ID_SET_ALARM: {
                setRingtoneForItem(itemId, 4);
                break;
            }
        }

        /* No longer pending */
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Reflects AudioService broadcasts in the controls. Every broadcast is ignored unless the
     * service holds a list matching this screen's list, so another screen's playback never updates
     * this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // State changed - update the UI
            if ("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.STATE");
                intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);

                // valueOf needs the extra to name a PlaybackState constant exactly. A missing or
                // unknown name throws instead of reaching the switch.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);
                switch (state) {
                    // A new track is loading: show its title and the pause button, stop any
                    // blinking, and reset both the bar and the clock to zero.
                    case Preparing: {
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
                    }
                    case Playing: {
                        updatePlaybackUi();
                        // Update the button
                        updatePlayPauseButtons(true);
                        // Update the time display (resume)
                        stopBlinking();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    // The title is blanked only when it is not already the no_track text, so a "no
                    // track" message stays visible after stopping.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null  &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }

                // Every state change redraws all rows, because rows show per-track playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Position changed - update the seek bar
            if ("com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            // Now playing text changed - update title
            if ("com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.NOW_PLAYING_TEXT");
                if (title == null  ||  title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else {
                    if (audioService != null  &&  audioService.getState() == AudioService.PlaybackState.Stopped  &&
                            statusText != null  &&  !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
                return;
            }

            // Track changed - nothing to do
            if ("com.mivorio.dev622020.app1016058.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // Error - show it
            if ("com.mivorio.dev622020.app1016058.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
                return;
            }
        }
    }

    /**
     * Consumes the ringtone service's two result broadcasts without changing the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ringtone has been set
            if ("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            // Error
            if ("com.mivorio.dev622020.app1016058.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts: LOADED and EXPANDED install the list the
     * manager left in its static slot, NOT_LOADED starts an expansion, and ERROR can stop the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Called after Playlist has been loaded.  Instantiate the new list and
            // update the UI.
            if ("com.mivorio.dev622020.app1016058.Audioplayer_1595091038_ee6d2cb0b6.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Captured before playlist is replaced. A service with no list counts as playing
                // this one, so the fresh list is pushed to it below.
                boolean isPlayingCurrentPlaylist = audioService != null  &&
                        (audioService.getPlaylist() == null
                                ||  audioService.getPlaylist().matches(playlist));
                // The current modes are read before the swap, so the loaded list takes the user's
                // present shuffle and repeat choice rather than whatever it was saved with.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1595091038_ee6d2cb0b6_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Repeat, shuffle modes
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // Set the playlist on the service
                    setPlaylistOnService(playlist);

                    // Now that playlist is correct, refresh the adapter
                    refreshAdapter();
                    updateModeIndicators();

                    // Save locally
                    savePlaylist();

                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Enable the player if we have a playlist
                    updatePlaybackUi();

                    // Blink the time display while paused
                    if (audioService != null  &&  isPlayingCurrentPlaylist()  &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            // Playlist load failed.  Need to try to expand.
            if ("com.mivorio.dev622020.app1016058.Audioplayer_1595091038_ee6d2cb0b6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }


            // Handled like LOADED except that nothing is saved here, because expandPlaylist
            // already asks the manager to save after expanding. The spinner is hidden even when no
            // list came back.
            if ("com.mivorio.dev622020.app1016058.Audioplayer_1595091038_ee6d2cb0b6.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingCurrentPlaylist = audioService != null  &&
                        (audioService.getPlaylist() == null
                                ||  audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audioplayer_1595091038_ee6d2cb0b6_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // Set the playlist on the service
                    setPlaylistOnService(playlist);

                    refreshAdapter();
                    updateModeIndicators();

                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
                return;
            }

            // Saved - do nothing
            if ("com.mivorio.dev622020.app1016058.Audioplayer_1595091038_ee6d2cb0b6.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            // Error from PlaylistManager
            if ("com.mivorio.dev622020.app1016058.Audioplayer_1595091038_ee6d2cb0b6.PlaylistManager.broadcast.ERROR".equals(action)) {
                String code = intent.getStringExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS");
                if (code != null) {
                    // Same valueOf rule as the player state: the status extra must name a
                    // PlaylistStatus constant. Only ERROR_EXPANDING has a visible effect, which is
                    // stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(code);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Polls the service position into the bar and the clock. A position of -1 shows 0:00. It
     * re-posts itself every 1000 ms only while the service is playing, so the loop ends on pause
     * or stop, or once onStop clears seekBar. updatePlaybackUi restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Repeat after delay
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Controller for flashing
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Forces the clock back to visible after stopping, so it cannot be left hidden halfway through
     * a blink.
     */
    private void stopBlinking() {
        // Stop updating
        if (blinkController != null  &&  currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }


    /**
     * Checks run in order: external storage mounted, playlist present, index valid, not a live
     * stream, and telephony available when type is 1. Each failure toasts and returns. Passing all
     * checks hands the item, the playlist folder and the type to SetRingtoneService. Type is 1, 2
     * or 4.
     */
    private void setRingtoneForItem(int itemId, int type) {
        /* Make sure we can access external storage to copy the file */
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        /* Get the current playlist */
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Can we get the selected item?
        AudioItem item = null;
        if (playlist.isValidIndex(itemId)) {
            item = playlist.getItem(itemId);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        /* Not supported for live streams */
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        /* Setting ringtone only works when phone has telephony */
        if (!isPhoneCapable()  &&  type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        /* Start the service to do it */
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Maps ringtone type 1, 2 or 4 to its display name. Any other value throws
     * IllegalArgumentException, including when it is called from the error toasts in
     * setRingtoneForItem.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 1: {
                return getString(R.string.ringtone);
            }

            case 2: {
                return getString(R.string.notification_sound);
            }

            case 4: {
                return getString(R.string.alarm_sound);
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
    }


    /**
     * Shuffle keeps the current drawable and gets the active tint. Sequential, or any other value,
     * resets the shuffle icon and gets the inactive tint. A missing view makes this a no-op.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Enable/disable the image button and change the image
        ImageButton shuffleIndicator =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) {
            return;
        }

        // Enable and change image resources
        int tintColor;
        switch (shuffleMode) {
            case SHUFFLE: {
                tintColor = activeColor;
                break;
            }

            case SEQUENTIAL:
            default: {
                shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tintColor = inactiveColor;
                break;
            }
        }
        shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both with the
     * active tint. OFF shows the plain icon with the inactive tint. The final setColorFilter
     * decides the tint that shows.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Enable/disable the image button and change the image
        ImageView repeatIndicator =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }

        // Enable and change image resources
        int tintColor;
        switch (repeatMode) {
            case ONE_TRACK: {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                tintColor = activeColor;
                break;
            }

            case ALL_TRACKS: {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                tintColor = activeColor;
                break;
            }

            case OFF:
            default:
            {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tintColor = inactiveColor;
                break;
            }
        }
        repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Refreshes both indicators from the same mode lookups the menus and toggles use, so all of
     * them agree.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Updates statusText first so the saved state and the no_track comparisons see the text even
     * before the title view exists.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the list cursor, then starts the track through the service with its index. The cursor
     * moves even if nothing can play; playback needs both the adapter row and the service. The
     * play intent is reused for binding when not bound yet.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(track) : null;
        if (item != null  &&  audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", track);
            startService(intent);

            // Update UI
            trackTitleView = null;

            // When not yet bound, binding with the same intent lets onServiceConnected refresh the
            // UI. When bound, the UI is refreshed right away.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Puts a fresh, empty list carrying this screen's id, source, modes and owner into the
     * manager's static slot, then asks the manager to expand it from the four resource arrays and
     * save it to the json file. The spinner shows until PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void expandPlaylist() {
        // Try to expand
        Intent intent = new Intent(
                "com.mivorio.dev622020.app1016058.Audioplayer_1595091038_ee6d2cb0b6.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audioplayer_1595091038_ee6d2cb0b6_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // This is the same id onCreate gives the directly built list.
        builder.id = "Audioplayer_1595091038_ee6d2cb0b6/playlist_11";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audioplayer_1595091038_ee6d2cb0b6_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1595091038_ee6d2cb0b6_track_files);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1595091038_ee6d2cb0b6_track_titles);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1595091038_ee6d2cb0b6_track_descriptions);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1595091038_ee6d2cb0b6_track_types);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595091038_ee6d2cb0b6_playlist.json");
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The slot is set before startService, so the manager's SAVE request picks up this activity's
     * current list.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev622020.app1016058.Audioplayer_1595091038_ee6d2cb0b6.PlaylistManager.action.SAVE", null, this,
                Audioplayer_1595091038_ee6d2cb0b6_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595091038_ee6d2cb0b6_playlist.json");
        Audioplayer_1595091038_ee6d2cb0b6_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }


    /**
     * Asks the manager to load the saved json only if it is older than maxAgeMillis. onCreate
     * passes 24 × 3600 × 1000 = 86,400,000 ms, or 0 while track info is showing or pending.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev622020.app1016058.Audioplayer_1595091038_ee6d2cb0b6.PlaylistManager.action.LOAD", null, this,
                Audioplayer_1595091038_ee6d2cb0b6_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595091038_ee6d2cb0b6_playlist.json");
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }


    /**
     * A missing TelephonyManager counts as capable. Only PHONE_TYPE_NONE blocks ringtone actions.
     */
    private boolean isPhoneCapable() {
        // Does the phone have telephony and is ringtone supported?
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return(tm == null  ||  tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /* PlaylistItemClickListener */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    // Track info
                    menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled){
                    if (isPhoneCapable()) {
                        menu.add(CONTEXT_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    menu.add(CONTEXT_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(CONTEXT_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }

    }
    /**
     * Group ids for the entries added above. onContextItemSelected also handles plain groups 11
     * through 19 for the download, playback and cache actions.
     */
    private final static int CONTEXT_GROUP_SET_RINGTONE = 1;
    private final static int CONTEXT_GROUP_NOTIFICATION = 2;
    private final static int CONTEXT_GROUP_ALARM = 3;
    private final static int CONTEXT_GROUP_SHARE = 4;
    private final static int CONTEXT_GROUP_TRACK_INFO = 6;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case CONTEXT_GROUP_SET_RINGTONE: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(ID_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(ID_SET_RINGTONE, position);
                    }
                }
                break;
            }
            case CONTEXT_GROUP_NOTIFICATION: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(ID_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(ID_SET_NOTIFICATION, position);
                    }
                }
                break;
            }
            case CONTEXT_GROUP_ALARM: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(ID_SET_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(ID_SET_ALARM, position);
                    }
                }
                break;
            }
            // Shares the tapped row's description as plain text. If the description comes back
            // empty, it uses the listening_to text with the app name instead.
            case CONTEXT_GROUP_SHARE: {
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String description = describeTrack(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        AppNameHelper.getAppName(this, themeId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Only stores the item and opens progress dialog 3. onPrepareDialog then starts the
            // fetch.
            case CONTEXT_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Download, then play: builds a PendingIntent that tells AudioService to play this
            // index in this list once the download finishes. It carries a nested PendingIntent
            // that reloads the saved playlist json.
            case 11: {  // Download, then play
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null  &&  audioItem.isRemote()  &&  !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a new request code from IdGenerator, so earlier
                        // download-and-play requests are not merged with this one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // Intent that starts playback once the download completes
                        Intent playIntent = new Intent("com.mivorio.dev622020.app1016058.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1595091038_ee6d2cb0b6_PlaylistManager.getPrefix());
                        if (title != null  &&  !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TITLE", title);
                        }
                        Intent loadIntent = Audioplayer_1595091038_ee6d2cb0b6_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1595091038_ee6d2cb0b6_playlist.json");
                        playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent trackCompleteIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (trackCompleteIntent != null) {
                            // With the cache service bound, it is called directly. Otherwise a
                            // DOWNLOAD intent starts the service with autoplay on and the same
                            // completion intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false,
                                        true, trackCompleteIntent);
                            }
                            else {
                                // Not connected, let the cache service start and download it
                                Intent downloadIntent =
                                        new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY_INTENT",
                                        trackCompleteIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Plain download of a remote, non-live item, with no playback afterwards. It takes the
            // direct call when bound and a DOWNLOAD intent otherwise.
            case 12: {  // Download
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null  &&  audioItem.isRemote()) {
                        if (!audioItem.type.isLiveStream()) {
                            Intent downloadIntent;

                            if (audioCacheService != null) {
                                audioCacheService.downloadDefault(audioItem.uri);
                            } else {
                                downloadIntent =
                                        new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            }

            // Cancelling needs the cache service already bound. Without it this entry does
            // nothing.
            case 13: {  // Cancel download
                if (playlist != null  &&  audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 14:
            case 15: {  // Play
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and Stop act only when the row is the current index of a list that matches the
            // service's list. For other rows the entry does nothing.
            case 16: {  // Pause
                if (audioService != null  &&  playlist != null) {
                    boolean isCurrentUri = false;
                    if (playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            isCurrentUri = true;
                        }
                    }
                    if (isCurrentUri) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }

            case 17: {  // Stop
                if (audioService != null  &&  playlist != null) {
                    boolean isCurrentUri = false;
                    if (playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            isCurrentUri = true;
                        }
                    }
                    if (isCurrentUri) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }

            // Resets the row's saved progress to 0. For the current track it also seeks the
            // service to 0. Rows are redrawn only if one of those resets took place.
            case 18: {  // Clear
                if (audioService != null  &&  playlist != null) {
                    boolean updateUi = false;
                    if (playlist.matches(audioService.getPlaylist())  &&  playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }

                        updateUi = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);

                        updateUi = true;
                    }

                    if (updateUi) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Removes the cached copy through the bound service, or through a DELETE intent that
            // starts the cache service.
            case 19: {  // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            Intent uncacheIntent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            uncacheIntent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", audioItem.uri);
                            startService(uncacheIntent);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Handled groups return true even when a check above made them do nothing.
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play) {
            // Hands the list to the service and plays its current index, or index 0 when there is
            // no list, restarting from the beginning of the track.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int index = (playlist != null  ?  playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }

        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        }

        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
        }

        else if (viewId == R.id.prev) {
            // When the service holds this list, previous/next is sent to the service. Otherwise
            // only the local cursor moves and the rows redraw, so the highlighted track changes
            // without any playback.
            if (isPlayingCurrentPlaylist()) {
                Intent backIntent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(backIntent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }

        else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent forwardIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(forwardIntent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }

        else if (viewId == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle, with a toast that names the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * True whenever the service and the list exist and the lists match, whether the service is
     * playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return(audioService != null  &&  playlist != null  &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Asks the cache service for the full path of a cached file name and checks that the file
     * exists on disk. It is false without a bound cache service or for an empty name.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null  &&  path != null  &&  path.length() > 0
                &&  new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Before API 23 it returns true. From API 23 on, it follows Settings.System.canWrite for this
     * app.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }
    /**
     * Parks the request, explains in a confirm dialog, and on OK opens the system's write-settings
     * screen for this package with request code 50. onActivityResult resumes the parked request.
     * Cancel or dismiss clears it.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
        /* Save the pending stuff */
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemId;

        /* Explain, then open the system settings screen */
        final String message = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent writeSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev622020.app1016058"));
                                startActivityForResult(writeSettingsIntent, 50);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
        final DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case ID_SET_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, 1);
                }
                break;
            }
            case ID_SET_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, 2);
                }
                break;
            }
            case ID_SET_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1  &&  pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Custom title and toolbar
        setToolbarTitle(R.string.Audioplayer_1595091038_ee6d2cb0b6_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With -1 (View.NO_ID), the inflated root keeps whatever id its own layout gives it
            // instead of taking one from the stub.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
                }
            }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Use a linear layout manager
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Cache the ID used for the share text
        if (themeId == -1) {
            themeId = AppNameHelper.getAppNameId(this);
        }

        // Restore state
        boolean needTrackInfo = false;
        // These keys must match the ones onSaveInstanceState writes, including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            needTrackInfo = (pendingTrackInfoItem != null);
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

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto play settings from the intent
        final Intent activityIntent = getIntent();
        boolean startedFromNotification = false;
        if (activityIntent != null) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            startedFromNotification = activityIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track happens only on a fresh launch that did not come from the
        // notification. A rotation or a notification tap keeps the current playback.
        autoPlayOnStart = (savedInstanceState == null  &&
                !startedFromNotification);

        // Build the playlist directly, or load/expand it through the playlist manager
        if (!Audioplayer_1595091038_ee6d2cb0b6_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audioplayer_1595091038_ee6d2cb0b6_track_types,
                            R.array.Audioplayer_1595091038_ee6d2cb0b6_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistIfStale(!(showingTrackInfo  ||  needTrackInfo) ?
                        (24 * 3600 * 1000) : 0);
            }
            else {
                // Build playlist
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audioplayer_1595091038_ee6d2cb0b6/playlist_11";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audioplayer_1595091038_ee6d2cb0b6_track_files,
                        R.array.Audioplayer_1595091038_ee6d2cb0b6_track_titles,
                        R.array.Audioplayer_1595091038_ee6d2cb0b6_track_descriptions,
                        R.array.Audioplayer_1595091038_ee6d2cb0b6_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                refreshAdapter();
            }
        }
        else {
            // While the manager is busy, a fresh start recomputes expandability and a recreation
            // keeps the restored flag. An expansion in progress shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1595091038_ee6d2cb0b6_track_types,
                        R.array.Audioplayer_1595091038_ee6d2cb0b6_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audioplayer_1595091038_ee6d2cb0b6_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        // Display rotation
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply colors
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {   // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }

            case 3: {   // Progress while getting track info
                final Dialog progressDialog = new ProgressDialog(this);
                ((ProgressDialog)progressDialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)progressDialog).setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog stops the running fetch and
                                // clears the item. removeDialog discards the dialog, so the next
                                // showDialog(3) builds it afresh.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                dialog = progressDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show share as an action if enabled
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Might need to hide or show the refresh item
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the base class's own three-argument overload instead of the platform one.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        blinkController.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            //
            // Refresh the list
            //
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            //
            // Set shuffle mode
            //
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            //
            // Set repeat mode
            //
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            //
            // Go to current track
            //
            case R.id.goto_current_track: {
                // This always shows the no_current_track message.
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            //
            // Share currently playing song
            //
            case R.id.share: {
                // Uses the service's now-playing text, plus the uri for a remote current item,
                // when a track is loaded. Otherwise it describes the list's current item, and if
                // nothing came out it shares the listening_to text with the app name.
                String description = "";
                if (audioService != null  &&  audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null  &&  title.length() > 0  &&
                            !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null  &&  item2.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += item2.uri;
                    }
                }
                else if (playlist != null  &&  playlist.getCurrentIndex() != -1) {
                    description = describeTrack(playlist.getCurrentItem());
                }

                // Description might still be unset if there was no current track or
                // no current position in the playlist
                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            AppNameHelper.getAppName(this, themeId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;
            }

            //
            // Stop if currently playing
            //
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            }

            default: {
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText((trackInfoTitle != null  && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null  &&  trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog lays out its text.
                        // Before layout there is no height to scroll into.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (!isHtmlChanged(item.uri)) {
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }

                    // Fetch the stream's metadata
                    pendingTrackInfoItem = item;
                    MetadataTask task = new MetadataTask(new ShoutcastResultListener(this, item));
                    trackInfoTask = task;
                    task.execute(item.uri);
                } else {
                    // Read the track's tags
                    pendingTrackInfoItem = item;
                    TrackInfoListener callback = new TrackInfoResultListener(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoTask = task;

                        try {
                            // A non-empty folder is prefixed, for example folder "audio" with uri
                            // "a.mp3" opens "audio/a.mp3"; a null or empty folder uses the uri
                            // unchanged.
                            final String assetFolder = playlist != null ? playlist.folder : null;
                            String assetName = item.uri;
                            if (assetFolder != null  &&  !"".equals(assetFolder)) {
                                assetName = assetFolder + "/" + assetName;
                            }

                            // openFd() throws IOException if the asset cannot be opened as a
                            // descriptor. The catch block then shows the item's own details.
                            AssetFileDescriptor assetLocalFd = getAssets().openFd(assetName);
                            task.execute(assetLocalFd);
                        }
                        catch (IOException e) {
                            e.printStackTrace();

                            // Error
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                // Posted through the handler, so it runs after onPrepareDialog has
                                // returned.
                                handler.post(new ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new TrackInfoErrorTask(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle modes
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                int shuffleModeMenuItemId;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeMenuItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleModeMenuItemId = R.id.shuffle_mode_on;
                }
                shuffleModeMenuItem = shuffleModeSubMenu.findItem(shuffleModeMenuItemId);
                if (shuffleModeMenuItem != null) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }

        // Repeat modes
        shuffleModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu repeatModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                int repeatModeMenuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatModeMenuItemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        repeatModeMenuItemId = R.id.repeat_mode_all;
                        break;
                    }

                    case OFF: {
                        break;
                    }
                }
                shuffleModeMenuItem = repeatModeSubMenu.findItem(repeatModeMenuItemId);
                if (shuffleModeMenuItem != null) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Try to expand or reload the list on restart.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audioplayer_1595091038_ee6d2cb0b6_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand again
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 3600 * 1000;
                loadPlaylistIfStale(maxAge);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    @Override
    public void onStart() {
        super.onStart();

        // Get preference parameters for initializing the service
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!serviceBound && !bindingInProgress) {
            // Set before bindService so that a second onStart before the connection arrives does
            // not bind twice.
            bindingInProgress = true;

            Intent intent = new Intent("com.mivorio.dev622020.app1016058.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the receiver
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev622020.app1016058.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev622020.app1016058.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audioplayer_1595091038_ee6d2cb0b6.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Set ringtone receiver
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev622020.app1016058.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Audioplayer_1595091038_ee6d2cb0b6.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev622020.app1016058.Audioplayer_1595091038_ee6d2cb0b6.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595091038_ee6d2cb0b6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595091038_ee6d2cb0b6.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595091038_ee6d2cb0b6.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595091038_ee6d2cb0b6.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audioplayer_1595091038_ee6d2cb0b6.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Populate UI, if possible
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audioplayer_1595091038_ee6d2cb0b6_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancel the cache sync
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBound  ||  bindingInProgress) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        // Unregister the app's receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the set ringtone receiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the playlist manager receiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear any views it's safe to clean up
        trackTitleView = null;
        seekBar = null;

        // Stop refresh if it is there
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int themeColor) {
        // Set the controls background
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Apply color to single-colored views
        applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * With -1, the active color becomes the toolbar theme's primary text color; a zero theme
     * resource keeps the current value. The inactive color is the theme's secondary text color
     * derived from it. Transport controls and times get the active tint, while shuffle and repeat
     * start inactive until updateModeIndicators runs.
     */
    private void applyThemeColors(int activeColor) {
        if (activeColor == -1) {
            final int themeColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeColor != 0) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeColor));
            }
        }
        else {
            this.activeColor = activeColor;
        }
        inactiveColor = this.activeColor;
        final int themeColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeColor != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeColor), this.activeColor);
        }

        // Play and pause buttons
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        // Title and time
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        // Prev, next, shuffle, repeat
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Does nothing when the service holds a different, non-matching list instance. For a matching
     * list, it carries the service's current track over into the new list, copies the player
     * state, and then installs the new list on the service.
     */
    private void setPlaylistOnService(Playlist newPlaylist) {
        if (audioService != null  &&  newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Keep the service's current track selected in the new list
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if that slot still holds the item
                    // being played. Otherwise the item is looked up in the new list, first as an
                    // item and then by uri; for example, an item at service index 3 that now sits
                    // at index 5 in the reloaded list makes index 5 current.
                    if (index == -1  ||  !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service already had a list, including
                // when it is the same instance.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the list's player
     * state name and current index, in this activity's private preferences. commit writes them
     * synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemPosition == RecyclerView.NO_POSITION) {
                firstItemPosition = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItemPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * On first use, creates the adapter with this activity as its click and context-menu listener;
     * later calls only swap its list. It then restores the scroll and applies the same auto-play
     * rule as the service connection: stopped, or paused on another list.
     */
    private void refreshAdapter() {
        // Make the adapter and listen to clicks
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_audioplayer_1595091038_ee6d2cb0b6));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        // Start a requested track
        if (playlist != null  &&  audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()  ||
                        (audioService.isPaused()  &&  !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()  ||
                        (audioService.isPaused()  &&  !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // Without any auto-play request, the flags are left as they are.
                return;
            }

            // Reset starting properties
            autoPlayOnStart = false;
        }
    }

    /**
     * Scrolls to the row saved as "listIndex", or to the top when nothing was saved.
     */
    private void restoreListScroll() {
        // Scroll to the last location
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * True for a non-null uri that differs from the remembered lastBadHtml.
     */
    private boolean isHtmlChanged(String html) {
        return (html != null  &&  !html.equals(lastBadHtml));
    }

    // Steps of the track-info role classes (TrackInfoResultListener, ShowTrackInfoTask).
    void resetTrackInfo() {
        trackInfoTask = null;
    }

    /**
     * Only resets the stored scroll offset of the info sheet.
     */
    void applyTrackInfo() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        pendingTrackInfoItem = null;
    }

    // Fill in the track info and show it
    void showTrackInfo(final AudioItem InitialAudioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    final String lineSeparator = System.getProperty("line.separator");

                    AudioItem audioItem = InitialAudioItem;
                    if (shoutcastInfo == null  ||
                            shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String shoutcastTitle = shoutcastInfo.getSongTitle();
                        // With a current song, the title becomes the item title, two line breaks,
                        // then the song, for example "Radio X\n\nSome Song".
                        if (shoutcastTitle.length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator
                                    + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // A non-zero status reads as online. The lines that follow list current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(shoutcastInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                shoutcastInfo.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isHtmlChanged(audioItem.uri);
                }
            });
        }
    }

    /**
     * If the menu item does not exist yet, the request is parked in progressPending for
     * onCreateOptionsMenu to apply.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * The file that holds the shuffle and repeat modes. The list scroll position is kept
     * separately, through getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev622020.app1016058.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. loadSavedShuffleMode defaults to SEQUENTIAL whenever getPrefs
     * returns a file, so the list and service fallbacks apply only when it returns none.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
         }
         return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode savedRepeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Whatever name is stored must match a RepeatMode constant, because valueOf throws on
            // any other text.
            savedRepeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return savedRepeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode savedShuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            savedShuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return savedShuffleMode;
    }

    /**
     * Sets the mode on both the local list and the service's list and shuffles when turning
     * shuffle on. It then updates the indicator, persists the choice under "PLAYLIST_MODE" and
     * shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String infoMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Do the same to the service playlist
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // Skip shuffling it if it's sharing underlying data
            if (mode == Playlist.ShuffleMode.SHUFFLE  &&
                    (playlist == null  ||  !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        // Update indicator
        updateShuffleIndicator(mode);

        // Persist
        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        // Toast
        if (infoMessage != null  &&  infoMessage.length() > 0) {
            showToast(infoMessage);
        }
    }

    /**
     * Routes the mode through the service's setter and sets the local list's field, then updates
     * the indicator, persists it under "REPEAT_MODE" and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String infoMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Also apply it to our own playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update indicator
        updateRepeatIndicator(mode);

        // Persist
        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        // Toast
        if (infoMessage != null  &&  infoMessage.length() > 0) {
            showToast(infoMessage);
        }
    }

    /**
     * Null or empty messages are skipped. Otherwise the single toast is created once with blank
     * text and reused.
     */
    private void showToast(String message) {
        if (message != null  &&  message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage makes the ringtone actions stop with
     * a toast.
     */
    private static boolean isExternalStorageMounted() {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                return true;
            }
            return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1595091038_ee6d2cb0b6_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
            return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return(false);
    }
    @Override
    public String[] getParentClassNamesArray() {
        return(getResources().getStringArray(R.array.activity_000_classes));
    }
    @Override
    protected boolean isDetailActivity() {
        return(false);
    }
    /**
     * Delegates to the shared static checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return(themeChecker.isReachable(this, "material"));
    }
    @Override
    protected boolean isToolbarEnabled() {
        return(true);
    }

    /**
     * The same click listener serves OK and Cancel, so callers switch on which. Back or a touch
     * outside the dialog reaches onCancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        final AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(android.R.string.ok, onClickListener);
        dialogBuilder.setNegativeButton(android.R.string.cancel, onClickListener);
        dialogBuilder.setOnCancelListener(onCancelListener);
        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }


    /**
     * A "playing" request is downgraded unless the service holds this list. Exactly one of play
     * and pause is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying) {
            isPlaying = isPlayingCurrentPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the seek bar on every call, since onStop clears it. With no matching service list
     * it disables and zeroes the controls and shows no_track. Otherwise it enables the bar, sets
     * its maximum to the duration, fills the title and both clocks, starts polling while playing,
     * and attaches the drag listener.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null
                    || !isPlayingCurrentPlaylist()) {
                // Can't do anything until the service connects.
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
            else {
                // Enable the player
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when no title view is cached
                    // yet, or the status is unset or no_track, so an error message or blank title
                    // stays.
                    if (trackTitleView == null  ||  statusText == null  ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String timeText;
                    // A position or duration of -1 shows as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormatter.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    }
                    else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        // Initiate updating progress on the seek bar.  It will repeat
                        // until playback is paused or stopped.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Seek when the user drags the bar
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // fromUser filters out the programmatic updates from the poller
                                // and broadcasts, so only a drag seeks. While the service is on
                                // another list, only the clock text follows the drag.
                                if (fromUser  &&  audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );

                // Set the buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Zeroes the bar and clock after a stop, looking the bar up again if onStop dropped it.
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

    /**
     * Background pass that brings cache entries in line with the player. Its activity field must
     * be set before execute. It returns a Boolean telling whether anything changed, and
     * onPostExecute redraws the rows only when true and not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1595091038_ee6d2cb0b6 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null  &&  activity.audioCacheService != null) {
                boolean thresholdEnabled = CacheSettings.isEnabled();
                boolean autoUncacheEnabled = CacheSettings.isAutoDownloadEnabled();

                // Without a service, no track can be current. Downloaded entries keep their cached
                // flag only when the threshold setting is on and the file exists. DOWNLOADED
                // entries become flagged or drop back to NONE.
                if (activity.audioService == null) {
                    int size = activity.playlist.size();
                    for (int i=0;  i<size;  i++) {
                        // The loop checks for cancellation on each item, so the cancel(true) in
                        // onStop ends the pass early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                // Item is in the middle of downloading - should we cancel?
                                boolean keepCached = thresholdEnabled
                                        &&  activity.isCachedFileAvailable(cacheItem.fileName);
                                if (!keepCached) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                boolean keepCached = thresholdEnabled
                                        &&  activity.isCachedFileAvailable(cacheItem.fileName);
                                if (keepCached) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Only a matching list supplies a current item. Otherwise every row is
                    // compared with AudioItem.empty().
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i=0;  i<size;  i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrentUri = item.isSameAs(currentItem);

                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                // Item is in the middle of downloading - should we cancel?
                                boolean keepCached = thresholdEnabled
                                        &&  activity.isCachedFileAvailable(cacheItem.fileName);
                                if (!keepCached) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean keepCached = thresholdEnabled
                                        &&  activity.isCachedFileAvailable(cacheItem.fileName);
                                if (keepCached) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // Queued items get downloaded; stale playing states get stopped
                            CacheItem.CacheState cacheItemState = cacheItem.state;
                            // With the auto-download setting on, QUEUED remote non-live items are
                            // handed to downloadDefault. Rows still marked PLAYING or STREAMING
                            // that are not the service's current track become STOPPED.
                            if (autoUncacheEnabled  &&
                                    cacheItemState == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote()  &&  !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadDefault(item.uri);
                                }
                            }
                            else if ((cacheItemState == CacheItem.CacheState.PLAYING  ||
                                    cacheItemState == CacheItem.CacheState.STREAMING)  &&
                                    (!isCurrentPlaylist  ||  !isCurrentUri)) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's entry follows the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused. In any other state the entry is left as it
                        // is.
                        if (isCurrentPlaylist && isCurrentUri) {
                         // Sync the current item with the player state
                         CacheItem.CacheState cacheItemState;

                         if (activity.audioService.isPlaying()) {
                             if (activity.audioService.isStreaming()) {
                                 cacheItemState = CacheItem.CacheState.STREAMING;
                             }
                             else {
                                 cacheItemState = CacheItem.CacheState.PLAYING;
                             }
                         }
                         else if (activity.audioService.isPaused())
                         {
                             cacheItemState = CacheItem.CacheState.PAUSED;
                         }
                         else {
                             continue;
                         }

                            // Update state
                            activity.audioCacheService.setItemStatus(uri, cacheItemState);
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                // No cache service - nothing to do
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // The result is the Boolean returned by doInBackground and unboxed here.
            if (isCancelled()  ||  !changed) {
                return;
            }

            // Refresh the list
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
