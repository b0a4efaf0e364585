/*
 * Runs a playlist screen whose list, transport buttons, seek bar and track-info dialogs all act on
 * one Playlist shared with a bound AudioService. onStart binds the service and registers three
 * local broadcast receivers, and onStop saves an expandable list, unbinds the service and
 * unregisters the receivers, so service updates reach the UI only while the screen is started.
 * Expandable lists are loaded, expanded and saved by a PlaylistManager service whose broadcasts
 * replace the playlist and resync the service; fixed lists are built from resources in onCreate.
 * Track info is fetched by a background task started from onPrepareDialog and shown through the
 * managed dialogs 2 and 3.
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

// Playlist screen: track list, music controls and track info, played through AudioService.
public class Audioplayer_1595095240_d040b3e43f extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Class containing broadcast handler for the AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is dropped unless isPlaylistActive reports that the service is playing
         * this screen's playlist, so playback started from another screen never moves these
         * controls. After that check, the action string picks exactly one branch below.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            // Handle receiving new state from AudioService
            if ("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.STATE");
                intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                // The state extra must be the name of a PlaybackState constant: Enum.valueOf
                // throws IllegalArgumentException for an unknown name and NullPointerException
                // when the extra is missing, and neither is caught here.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);

                // Display new state info
                switch (newState) {
                    // While preparing, the title comes from the service and the position resets to
                    // 0:00. updatePlayPauseButtons(true) shows the pause button, because the guard
                    // above has already established that this playlist is active.
                    case Preparing:
                        // Player is starting prep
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
                        // Player is stopped - clear seekbar GUI controls and buttons
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it shows something other than the
                        // no-track string, so a no-track message stays visible after a stop.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            statusText = "";
                            setTrackTitle(statusText);
                        }
                        break;
                    // updateSeekBarAndTitles re-reads the duration, position and title from the
                    // service and restarts the one-second progressUpdater while the service is
                    // playing.
                    case Playing:
                        // Player is running - change play / pause buttons
                        updateSeekBarAndTitles();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused is the only state that starts the Blinker. Every other state calls
                    // stopBlinking, which also leaves the time view visible.
                    case Paused:
                        // Player is paused - change play / pause buttons
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Update recycler view now playing status (play/pause buttons)
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // Handle receiving position update from AudioService
            else if ("com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is applied directly as seek bar progress, so it uses the same
                // units as the maximum that updateSeekBarAndTitles takes from getDuration. A
                // missing extra moves the bar to 0.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }

            // Handle receiving now playing text changed from AudioService
            else if ("com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text shows the no-track string. Otherwise the new text is
                // replaced by an empty title, but only while the service is stopped and the title
                // does not already show the no-track string.
                String track = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.NOW_PLAYING_TEXT");
                if (track == null || track.length() == 0) {
                    track = getString(R.string.no_track);
                }
                else {
                    // Clear the title while the service is stopped
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            track = "";
                        }
                    }
                }
                // setTrackTitle also stores the text in statusText, which onSaveInstanceState
                // writes so that onCreate can show the title again after recreation.
                setTrackTitle(track);
            }

            // Handle receiving TRACK_CHANGED from AudioService
            else if ("com.mivorio.dev622020.app1016058.broadcast.TRACK_CHANGED".equals(action)) {
                // No operation
            }

            // Handle receiving ERROR from AudioService
            else if ("com.mivorio.dev622020.app1016058.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title unchanged. There is no toast; the
                // error text takes the title's place.
                String errorMessage = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Class containing broadcast handler for the SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both actions are matched and nothing is done for either, so registering this receiver
         * has no visible effect on the screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Handle receiving RINGTONE_SET from SetRingtoneService
            if ("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No operation
            }

            // Handle receiving ERROR from SetRingtoneService
            else if ("com.mivorio.dev622020.app1016058.SetRingtoneService.ERROR".equals(action)) {
                // No operation
            }
        }
    }

    // Class containing broadcast handler for the PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both swap in the manager's current playlist and carry over the
         * repeat and shuffle modes that were read before the swap. LOADED additionally saves the
         * list and refreshes the controls, while EXPANDED hides the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Handle receiving PLAYLIST_LOADED from PlaylistManager
            if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095240_d040b3e43f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed against the old list before it is replaced. It is true when the
                // service has no playlist, or when its playlist matches the old list. Example: the
                // service follows the old list A and the new list B arrives, so B is pushed to the
                // service below.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The modes are captured before the playlist field changes, so the new list takes
                // the current choice instead of whatever modes the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1595095240_d040b3e43f_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist may move the new list's current index onto the track the
                    // service is playing, then gives the service the new list, so both point at
                    // the same instance.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    // The loaded list is written straight back through the PlaylistManager;
                    // savePlaylistToFile hands it over through the manager's static
                    // current-playlist slot.
                    savePlaylistToFile();

                    // When the service was following the old list, it is pointed at the new one
                    // and its start position is reset to 0.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // isPlaylistActive now compares against the new list, so this refresh shows
                    // the real position and title, or the no-track state if the service plays
                    // something else.
                    updateSeekBarAndTitles();

                    // Blinking is restarted when the service is paused on this list, matching what
                    // a Paused state broadcast would do.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            // Handle receiving PLAYLIST_NOT_LOADED from PlaylistManager
            else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095240_d040b3e43f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded from file is rebuilt by asking the manager to
                // expand it from the track resources. Its answer comes back as PLAYLIST_EXPANDED
                // or ERROR.
                expandPlaylist();
            }

            // Handle receiving PLAYLIST_EXPANDED from PlaylistManager
            else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095240_d040b3e43f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for LOADED, except that the list is not saved here: expandPlaylist
                // already asked the manager to save after expanding.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1595095240_d040b3e43f_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // This runs even when getCurrentPlaylist returned null, so the refresh spinner
                // started by expandPlaylist is always removed after an expand result.
                hideRefreshAction();
            }

            // Handle receiving PLAYLIST_SAVED from PlaylistManager
            else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095240_d040b3e43f.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No operation
            }

            // Handle receiving ERROR from PlaylistManager
            else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095240_d040b3e43f.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant, and valueOf throws for any
                // other name. Only ERROR_EXPANDING has an effect: it stops the spinner that was
                // started for the expansion.
                String status = intent.getStringExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Constants

    private static final String THEME_IMAGE = "material";

    private static final String ANALYTICS_CATEGORY = "Audio";
    /**
     * Lowercases the category with the default locale and appends a suffix, so "Audio" becomes
     * "audio_event".
     */
    private static String getAnalyticsCategory() {
        return ANALYTICS_CATEGORY.toLowerCase() + "_event";
    }

    /**
     * The SharedPreferences file read and written through prefs(); it holds the REPEAT_MODE and
     * PLAYLIST_MODE keys. List position and player state go to getPreferences instead.
     */
    private static final String MIVORIO_PREFS = "com.mivorio.dev622020.app1016058.AudioActivity";

    // Intent extras
    public static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * When this extra is true in the starting intent, onCreate leaves autoPlayPending false, so
     * opening the screen from a notification does not start track 0. An AUTO_PLAY_TRACK index is
     * still read.
     */
    public static final String FROM_NOTIFICATION = "fromNotification";

    /**
     * Static, so every instance shares one checker; isParentReachable passes it the theme image
     * name.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    // App name resource
    int accentColor = -1;

    // Theme values
    private int toolbarColor;
    /**
     * Tint for play, pause, previous, next, the title and both time views. applyToolbarTheme
     * replaces it in onCreate and again when a toolbar swatch arrives.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when they are off. applyToolbarTheme derives it
     * from primaryColor through the toolbar theme.
     */
    private int secondaryColor = 0xdfffffff;

    // Shared data
    private String statusText;

    // Dialog ids
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. Preparing dialog 3
     * starts the info fetch, and dialog 2 shows the result once trackInfoReady is set.
     */
    private static final int GETTING_INFO_DIALOG = 3;

    // Context menu ids
    static final int SET_RINGTONE_MENU = 1;
    /**
     * The group ids 1 to 3 are also used as permission request codes, so
     * onRequestPermissionsResult can tell which sound type was requested.
     */
    static final int SET_NOTIFICATION_MENU = 2;
    static final int SET_ALARM_MENU = 3;
    /**
     * Context menu rows add their group with the row position as the item id, so
     * onContextItemSelected recovers the track from getItemId.
     */
    static final int SHARE_MENU = 4;
    static final int TRACK_INFO_MENU = 6;

    // startActivityForResult() request codes
    private static final int REQUEST_STORAGE_PERMISSION = 50;

    // Pending ringtone menu
    private int pendingRequestCode = -1;
    /**
     * Holds the second argument of setAsSoundWithPermission and showWriteSettingsDialog, which
     * callers pass as the row position; pendingRequestCode holds the menu group. -1 in either
     * field means nothing is pending, and both are reset together.
     */
    private int pendingRingtoneType = -1;

    // Player type from preferences
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The list this screen shows. PlaylistManager broadcasts replace it entirely, and
     * onServiceConnected replaces it with the service's instance when the two match. It stays null
     * while an expandable list is still loading.
     */
    private Playlist playlist;

    // Broadcast receivers.
    private AudioServiceReceiver audioReceiver;  // Note: null between OnStart and OnStop
    private SetRingtoneReceiver ringtoneReceiver;  // Note: null between OnStart and OnStop
    private PlaylistManagerReceiver playlistReceiver;  // Note: null between OnStart and OnStop
    /**
     * Set in onCreate, before onStart registers the receivers; local broadcasts are delivered only
     * within this app's process.
     */
    private LocalBroadcastManager broadcastManager; // Broadcast registrar

    // Binary connections to services
    private boolean serviceBound = false;               // TRUE if service is bound
    /**
     * onServiceConnected leaves this flag set; together with serviceBound it keeps onStart from
     * binding a second time.
     */
    private boolean bindPending = false;                // TRUE if bindService() called but ServiceConnection callback not called yet
    /**
     * Assigned in onServiceConnected and set back to null only in onDestroy, so it keeps its old
     * reference after a disconnect or onStop. Most callers check it for null because it is absent
     * until the first bind completes.
     */
    private AudioService audioService;                  // Reference to service

    // GUI ids
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up lazily; onStop sets it to null, and updateSeekBarAndTitles looks it up again on
     * every call.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Blink phase for currentTimeView; each Blinker tick applies it and then flips it.
     */
    private boolean titleVisible = false;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single Toast reused by showToast, so repeated mode changes replace the message instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    /**
     * True for expandable lists. It decides whether onCreateOptionsMenu keeps the refresh item,
     * and it is saved across recreation as NeedRefreshAction.
     */
    private boolean refreshNeeded;  // From PlaylistManager
    /**
     * Set in onCreateOptionsMenu. It is null before the menu exists and for lists without a
     * refresh item, and in either case showRefreshAction falls back to startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request that arrived before the menu existed; onCreateOptionsMenu shows
     * the spinner when this is set.
     */
    private boolean startProgressWhenReady;

    // Context menu options
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Controls the toolbar share action only; the share entry in the row context menu uses
     * shareMenuEnabled.
     */
    private boolean shareOptionEnabled = true;

    // Progress handler
    private final Handler handler = new Handler();

    // Playlist menu data
    private boolean playlistExpandable;

    // Playlist pending start
    private boolean autoPlayPending;
    /**
     * Track index from the AUTO_PLAY_TRACK extra, with -1 meaning none. It is used once, by
     * whichever of onServiceConnected or refreshPlaylistAdapter first finds both a playlist and a
     * service, and is reset to -1 whether or not it played.
     */
    private int autoPlayTrack = -1;

    // For track info dialog (genre, comment and path fill the year, station and description rows)
    boolean trackInfoReady;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoGenre;
    String infoComment;
    String infoPath;
    /**
     * Scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from the open
     * dialog, and onPrepareDialog restores it after layout; showTrackInfo sets it to 0 for new
     * info.
     */
    int trackInfoScrollY;

    // For detecting rotation
    private int displayRotation = -1;

    /**
     * Saved and restored under the LastBad7Html key. hasNewBadHtml compares an item uri against it
     * to choose between running MetadataTask and showing empty info. Being volatile, a write from
     * any thread is visible to reads on the UI thread.
     */
    volatile String redirectUrl;

    /**
     * The item whose info is being fetched. It is set before showDialog(3) and read by
     * onPrepareDialog, and it is saved as GettingTrackInfo so that a recreated screen still treats
     * info as showing.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask infoTask;  // Track info task (for canceling)

    private boolean retaining;

    // Track info dialog
    private View trackInfoView;

    /**
     * Runs the bind result: stores the service, shows its state, reconciles which Playlist
     * instance the screen and the service share, and then performs at most one pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder. If serviceRef.get returns null, audioService
            // stays null and the later null checks skip all service work.
            Audioplayer_1595095240_d040b3e43f.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Show UI state from service - eg. status, duration, position

            updateSeekBarAndTitles();

            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service already holds a non-empty list that matches, the screen adopts the
            // service's instance so both share one Playlist and its current index. A non-matching
            // service list is left alone, and only an absent or empty service list is replaced by
            // this screen's list.
            if (playlist != null && audioService != null) {
                Playlist serviceTracks = audioService.getPlaylist();
                if (serviceTracks != null && serviceTracks.size() != 0) {
                    if (playlist.matches(serviceTracks)) {
                        playlist = serviceTracks;
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);

                        // recyclerView is set in onCreate before any bind can complete.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceTracks);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                }

                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so auto-play runs when the service is stopped, or when
                // it is paused on a different list. Example: paused on this same list gives false,
                // so the paused track is not restarted.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                // An explicit track index takes precedence over the generic pending flag. Both are
                // cleared after one attempt, whether or not playback started.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }

                else if (autoPlayPending) {
                    if (canAutoPlay) {
                        // With no index requested, a fresh launch starts at track 0 if canAutoPlay
                        // allows it.
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Display shuffle and repeat mode
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps the old reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    // Blinks the current time display while paused
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Does nothing until setCurrentTimeText has looked up and cached currentTimeView.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    // Progress updater
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls the service once per second while it plays. A position of -1 shows 0:00, and
            // the runnable reposts itself only while isPlaying is true, so the chain ends at a
            // pause or stop until updateSeekBarAndTitles starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar, so it runs on the UI thread 1000 ms later.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Overrides

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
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
    protected boolean isParentReachable() {
        // Reachability is decided by the shared ParentChecker using the material theme image name.
        return parentHelper.isReachable(this, THEME_IMAGE);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1595095240_d040b3e43f_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_CATEGORY;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the system write-settings screen: if writing is now allowed and a request
        // is pending, the sound flow resumes with the stored group and row position. Otherwise the
        // pending pair is dropped.
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        setAsSoundWithPermission(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the controls and the list, restores the dialog and refresh state, reads the auto-play
     * extras, then either builds a fixed list or asks the PlaylistManager to load the expandable
     * one. Binding to the service waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get broadcast registrar
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Banner

        setToolbarTitle(R.string.Audioplayer_1595095240_d040b3e43f_activity_title);

        // Music controls

        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls live in a ViewStub. If inflation returns no view, the stub is hidden so no
        // empty space remains.
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(0xffffffff);
            View stubView = musicStub.inflate();
            if (stubView == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // A button may already be cached, so it is looked up only when the field is null. Every
        // transport button routes its clicks to onClick in this class.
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Track list

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its rows, so row changes skip a full
        // relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the value is later passed to AppNameHelper.getAppName when share text
        // falls back to the app name.
        if (accentColor == -1) {
            accentColor = AppNameHelper.getAppNameId(this);
        }

        // Initialize

        boolean showingInfo;
        // Restores the info dialog state. A pending info item also counts as showing info, which
        // makes the load below use a maximum age of 0 instead of one day.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoReady = showingInfo;
            redirectUrl = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                showingInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            // These keys must match the ones onSaveInstanceState writes, or the restored fields
            // come back null.
            infoGenre = savedInstanceState.getString("TrackInfoYear");
            infoComment = savedInstanceState.getString("TrackInfoShoutcast");
            infoPath = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown immediately, before the service reconnects and the title is
            // refreshed from it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }

        // Intent

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // A missing extra gives -1, which means no particular track is requested.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        // Auto-play data
        autoPlayPending =
                (savedInstanceState == null && !fromNotification);

        // Restore playlist

        if (!Audioplayer_1595095240_d040b3e43f_PlaylistManager.isLoading(this)) {
            // When no load is in progress, expandable lists go through the PlaylistManager and
            // fixed lists are built here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1595095240_d040b3e43f_track_types, R.array.Audioplayer_1595095240_d040b3e43f_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Load and expand in receiver
                boolean refreshOld = !trackInfoReady && !showingInfo;
                // 1000*60*60*24 is 86,400,000 ms, one day, for a normal start. While a track-info
                // dialog is open or being fetched, the maximum age is 0. The result arrives later
                // through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                loadPlaylist(refreshOld ? 1000 * 60 * 60 * 24 : 0);
            } else {
                // Build baked-in track list immediately
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id string is used in expandPlaylist, so a fixed build and an expanded
                // build carry the same id.
                builder.id = "Audioplayer_1595095240_d040b3e43f/playlist_32";
                builder = builder.fromResources(this, R.array.Audioplayer_1595095240_d040b3e43f_track_files, R.array.Audioplayer_1595095240_d040b3e43f_track_titles, R.array.Audioplayer_1595095240_d040b3e43f_track_descriptions, R.array.Audioplayer_1595095240_d040b3e43f_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // Attaches the list to the adapter and, if the service is already bound, may start
                // the pending auto-play.
                refreshPlaylistAdapter();
            }
        } else {
            // A load is already in progress. The expandable flag is recomputed only on a fresh
            // start, because saved state has already restored it, and the new list will arrive
            // through playlistReceiver.
            if (savedInstanceState == null) {
                refreshNeeded =
                        playlistExpandable =
                                Playlist.isExpandable(this, R.array.Audioplayer_1595095240_d040b3e43f_track_types, R.array.Audioplayer_1595095240_d040b3e43f_track_files);
            }
            // An expansion already in progress shows the spinner, or queues it until the menu
            // exists.
            if (Audioplayer_1595095240_d040b3e43f_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add the ad into the content ad layout
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save initial rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation at creation is kept in displayRotation.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply toolbar theme
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called once per id until removeDialog discards the dialog. Dialog 2 wraps a freshly
        // inflated view kept in trackInfoView for onPrepareDialog, and both of its close paths
        // clear trackInfoReady so it is not reopened after recreation.
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                trackInfoReady = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                trackInfoReady = false;
                            }
                        }).
                        create();
                break;
            case GETTING_INFO_DIALOG:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling the progress dialog cancels the task with interruption allowed,
                // clears the pending item and removes the dialog so it is rebuilt next time. With
                // no task, the dialog just closes.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Request the asynchronous task to cancel
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(GETTING_INFO_DIALOG);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the list menu. Share is moved to the app bar when enabled, and refresh is
        // removed for lists that cannot be expanded.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show share option on app bar
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Set up refresh action

        if (refreshNeeded) {
            // A spinner requested before the menu existed is shown now that the refresh item is
            // known.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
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

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancel obsolete track info task
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;

        titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The repeat items count as handled only when a playlist exists. The shuffle items change
        // the mode and still fall through to the base class.
        int id = item.getItemId();
        boolean handled = false;

        switch (id) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                // Stop goes through startService with the service's stop action; state changes
                // come back as STATE_CHANGED broadcasts.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Audioplayer_1595095240_d040b3e43f.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshPlaylistAdapter can restore it
                // when the expanded list replaces the current one.
                saveListPosition();
                expandPlaylist();
                getAnalyticsCategory();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String trackInfo = "";
                // The share text prefers the service's now-playing text, followed by the uri of a
                // remote item. With no track loaded it uses the list's current item, and finally
                // the app name. Example: title T on a remote item gives listening_to(T), a space
                // and the uri.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (trackItem.isRemote()) {
                            if (trackInfo.length() > 0)
                                trackInfo += " ";
                            trackInfo += trackItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildNowPlayingText already wraps its result in listening_to.
                    trackInfo = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, AppNameHelper.getAppName(this, accentColor));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(sharingIntent);
                handled = true;
                break;
            default:
                break;
        }
        // Unhandled ids, and shuffle choices, go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position, player state and current index are written on every pause.
        saveListPosition();

        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog call. For dialog 2 it fills the rows from the info fields; for
        // dialog 3 it starts the fetch for pendingInfoItem.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Nothing is filled until showTrackInfo or a restore has set trackInfoReady. An
                // empty or null title shows the no-title string.
                if (trackInfoReady && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(infoTitle != null && infoTitle.length() > 0 ?
                                infoTitle : getString(R.string.track_has_no_title));
                    }

                    // Each optional row hides its heading, divider and text together when its
                    // value is null or empty, so no labelled blank rows remain.
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(infoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(infoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (infoGenre != null && infoGenre.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(infoGenre);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // This row shows the station status, listener counts and bitrate text that
                    // showTrackInfo builds.
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoComment != null && infoComment.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(infoComment);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (infoPath != null && infoPath.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(infoPath);
                            tv.setVisibility(View.VISIBLE);
                            // Posted so the scroll runs after the new text is laid out, restoring
                            // the saved offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GETTING_INFO_DIALOG:
                if (pendingInfoItem != null) {
                    final AudioItem item = pendingInfoItem;
                    // A live stream fetches server metadata only when its uri differs from
                    // redirectUrl; otherwise empty ShoutcastInfo is shown right away.
                    if (item.type.isLiveStream()) {
                        if (hasNewBadHtml(item.uri)) {
                            // Get shoutcast data from the stream server
                            pendingInfoItem = item;
                            MetadataTask.ResultListener listener = new Audioplayer_1595095240_d040b3e43f_MetadataResultListener(this, item);
                            MetadataTask task = new MetadataTask(listener);
                            // infoTask keeps the task so that the dialog's cancel listener and
                            // onDestroy can cancel it.
                            infoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // Create Async Task according to asset/stream requirements
                        pendingInfoItem = item;
                        TrackInfoListener listener = new Audioplayer_1595095240_d040b3e43f_TrackTagsListener(this, item);
                        if (item.isAsset()) {
                            // Local asset track
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            infoTask = task;
                            try {
                                // Get relative filename
                                String filename = item.uri;
                                // Assets are opened relative to the playlist folder: folder m and
                                // uri a.mp3 open m/a.mp3. A null or empty folder uses the uri as
                                // it is.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                // openFd throws IOException for an asset it cannot open. The catch
                                // clears the task and pending item and posts the fallback runnable
                                // to the handler.
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(afd);
                            } catch (IOException e) {
                                // Close "getting info" dialog
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    // Posted, so the fallback runs on a later turn of the handler,
                                    // after this preparation has finished.
                                    handler.post(new Audioplayer_1595095240_d040b3e43f_TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            // Get track data from URL
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Close "getting info" dialog
                    if (handler != null) {
                        // With no pending item, no task is started and the error runnable is
                        // posted instead.
                        handler.post(new Audioplayer_1595095240_d040b3e43f_TrackInfoErrorRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show proper state
        MenuItem shuffleTop = menu.findItem(R.id.shuffle_mode);
        if (shuffleTop != null) {
            SubMenu shuffleMenu = shuffleTop.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatTop = menu.findItem(R.id.repeat_mode);
        if (repeatTop != null) {
            SubMenu repeatMenu = repeatTop.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the menu groups 1 to 3. On a grant, pendingRingtoneType supplies
        // the row position. The pending pair is cleared whatever the outcome, including for codes
        // handled by the base class.
        switch (requestCode) {
            case SET_RINGTONE_MENU:
                // An empty grantResults array, which is what an interrupted request returns, is
                // treated as a denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneForType(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_NOTIFICATION_MENU:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneForType(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_ALARM_MENU:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneForType(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        // Applies only to expandable lists: an EXPANDED status expands again, SAVED reloads with a
        // maximum age of 86,400,000 ms (one day), and any other status does nothing.
        super.onRestart();

        // Only expandable lists are refreshed on return to this screen.
        if (playlistExpandable) {
            AdHelper.reset();

            // Refresh
            final PlaylistStatus status = Audioplayer_1595095240_d040b3e43f_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears the mark.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes everything needed to rebuild the info dialogs, the refresh spinner and the title
        // after recreation; onCreate reads the same keys.
        super.onSaveInstanceState(outState);

        // Save state for track info dialog
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", redirectUrl);
        outState.putBoolean("ShowingTrackInfo", trackInfoReady);
        // The scroll offset is read only while the info dialog is showing. Otherwise it is not
        // written, and a restore falls back to 0.
        if (trackInfoReady && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoGenre);
        outState.putString("TrackInfoShoutcast", infoComment);
        outState.putString("TrackInfoDescription", infoPath);

        // Save state for progress action and status text

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Reads the player type, binds once, registers the receivers and then refreshes the
        // controls; the bind result arrives later in onServiceConnected.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to service

        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent audioIntent = new Intent("com.mivorio.dev622020.app1016058.audio.action.START", null, Audioplayer_1595095240_d040b3e43f.this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not already running, for as long as
            // the binding lasts.
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start up receivers for broadcasts from the services

        if (audioReceiver == null) {
            // Receivers are created only when absent, so a repeated onStart without an onStop does
            // not register them twice.
            IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev622020.app1016058.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev622020.app1016058.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app1016058.Audioplayer_1595095240_d040b3e43f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595095240_d040b3e43f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595095240_d040b3e43f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595095240_d040b3e43f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595095240_d040b3e43f.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Initialize UI from service

        updateSeekBarAndTitles();
    }

    @Override
    public void onStop() {
        // Saves an expandable list, unbinds, unregisters the receivers and drops the cached title
        // and seek bar views.
        super.onStop();

        // Save playlist to file
        if (playlistExpandable) {
            // Skips the save while the manager is already writing the file.
            if (!Audioplayer_1595095240_d040b3e43f_PlaylistManager.isSaving(this)) {
                savePlaylistToFile();
            }
        }

        // Unbind service
        if (serviceBound || bindPending) {
            // bindPending is cleared only here, together with the unbind.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }

        // Stop broadcast receivers

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear GUI

        titleView = null;
        // Both views are looked up again on next use, by setTrackTitle and by
        // updateSeekBarAndTitles.
        seekBar = null;

        // Clear Action

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int swatchInt, int swatchText) {
        // A swatch of -1 means no colour: the background stays unchanged, and if swatchText is
        // also -1, applyToolbarTheme reads the theme colours instead.
        if (swatchInt != -1) {
            toolbarColor = swatchInt;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // Apply custom swatch text color to player controls
        applyToolbarTheme(swatchText);
    }

    // Implementations

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsCategory();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Make sure context menu item points to a valid track index
        if (playlist == null || !playlist.isValidIndex(position)) {
            // An invalid or stale position builds no menu at all.
            return;
        }

        AudioItem item = playlist.getItem(position);
        // A null item still gets the sound and share entries, but no track-info entry.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_MENU, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only when hasPhoneService reports a phone type.
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(SET_RINGTONE_MENU, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(SET_NOTIFICATION_MENU, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(SET_ALARM_MENU, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(SHARE_MENU, position, 0, R.string.audio_context_menu_share);
        }
    }

    private boolean canWriteSettings() {
        // Below Android M (API 23) there is no runtime grant for writing system settings, so this
        // returns true there.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
        // none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsSoundWithPermission(int requestCode, int type) {
        // Stores the request first. Without storage permission it asks the system, showing a
        // rationale dialog first when the system advises one, and continues in
        // onRequestPermissionsResult. With the permission it sets the sound immediately and clears
        // the pending pair.
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code passed here is the group id, so
                                // onRequestPermissionsResult can map it back to the sound type.
                                ActivityCompat.requestPermissions(Audioplayer_1595095240_d040b3e43f.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel pending operation
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), confirmListener, cancelListener);
            } else {
                // Same request code scheme as the confirm path above.
                ActivityCompat.requestPermissions(Audioplayer_1595095240_d040b3e43f.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We have external storage permission, update the ringtone
            switch (requestCode) {
                // requestCode selects the RingtoneManager type. An unknown code sets nothing, but
                // the pending pair is still cleared.
                case SET_RINGTONE_MENU:
                    setRingtoneForType(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_MENU:
                    setRingtoneForType(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_MENU:
                    setRingtoneForType(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Clear pending operation
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    private void showWriteSettingsDialog(int requestCode, int type) {
        // Used when the app cannot write system settings. OK opens the system screen for this
        // package, and the answer returns to onActivityResult with REQUEST_STORAGE_PERMISSION.
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;

        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Ask the system settings screen for write settings permission
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev622020.app1016058"));
                        startActivityForResult(settingsIntent, REQUEST_STORAGE_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel pending operation
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), confirmListener, cancelListener);
    }

    private void showConfirmDialog(String confirmMessage, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(confirmMessage)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private static boolean isExternalStorageMounted() {
        // A ringtone can be set only while external storage is mounted.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void showToast(String message) {
        // Null or empty messages show nothing; otherwise the cached toast's text is replaced and
        // the toast is shown again.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarTheme(int swatchText) {
        // Set primary color used on player controls
        if (swatchText == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = swatchText;
        }

        // Set secondary color used on repeat/shuffle indicators
        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        // Change tinting of widgets to match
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

    private void setRingtoneForType(int position, int type) {
        // The checks run in order: storage mounted, playlist present, valid position, not a live
        // stream, and a phone for ringtones. Only then does SetRingtoneService receive the item,
        // the folder and the type, and each failed check shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneLabel(int type) {
        int id;
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    private void setCurrentTimeText(String text) {
        // Looks the view up once and caches it; a missing view makes the call do nothing.
        // setTotalTimeText follows the same pattern.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is written even when the view is missing, so the text is still saved and
        // restored.
        statusText = text;  // Save for state change
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void resetSeekBar() {
        // Caches the seek bar again if onStop cleared it; the time text resets even without a bar.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean hasNewBadHtml(String uri) {
        // A null uri counts as not new.
        return uri != null && !uri.equals(redirectUrl);
    }

    // Steps of the track-info classes (TrackTagsListener, TrackInfoFallbackRunnable).
    void clearInfoTask() {
        infoTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearPendingInfoItem() {
        pendingInfoItem = null;
    }

    private void loadPlaylist(long maxOldMillis) {
        // Load file contents on background thread
        Intent loadIntent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595095240_d040b3e43f.PlaylistManager.action.LOAD", null, Audioplayer_1595095240_d040b3e43f.this, Audioplayer_1595095240_d040b3e43f_PlaylistManager.class);
        // Pass playlist filename to PlaylistManager in Intent extra
        loadIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595095240_d040b3e43f_playlist.json");
        loadIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS", maxOldMillis);
        startService(loadIntent);
    }

    private void savePlaylistToFile() {
        Intent loadIntent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595095240_d040b3e43f.PlaylistManager.action.SAVE", null, Audioplayer_1595095240_d040b3e43f.this, Audioplayer_1595095240_d040b3e43f_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595095240_d040b3e43f_playlist.json");
        // The list is passed through the manager's static current-playlist slot rather than the
        // intent, so it must be set before startService.
        Audioplayer_1595095240_d040b3e43f_PlaylistManager.setCurrentPlaylist(playlist);
        startService(loadIntent);
    }

    private void expandPlaylist() {
        // Expand the playlist in the background
        Intent refreshIntent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595095240_d040b3e43f.PlaylistManager.action.EXPAND", null, Audioplayer_1595095240_d040b3e43f.this.getApplicationContext(), Audioplayer_1595095240_d040b3e43f_PlaylistManager.class);

        // The manager's slot is seeded with a list that has no tracks but carries the id and the
        // modes; the resource ids below let the manager build the tracks.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audioplayer_1595095240_d040b3e43f/playlist_32";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audioplayer_1595095240_d040b3e43f_PlaylistManager.setCurrentPlaylist(builder.build());

        // Pass track resources to PlaylistManager in Intent extras
        refreshIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1595095240_d040b3e43f_track_files);
        refreshIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1595095240_d040b3e43f_track_titles);
        refreshIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1595095240_d040b3e43f_track_descriptions);
        refreshIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1595095240_d040b3e43f_track_types);
        refreshIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595095240_d040b3e43f_playlist.json");
        // Asks the manager to save the list once the expansion is done.
        refreshIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The expand runs with the application context, and the spinner shows until
        // PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
        startService(refreshIntent);

        // Show progress action
        showRefreshAction();
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // Close "getting info" dialog
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Close "getting info" dialog and show "track info" dialog
                    removeDialog(GETTING_INFO_DIALOG);
                    String shoutcastTitleInfo = "";
                    String title;
                    // Empty info is detected by identity with ShoutcastInfo.empty(), so only that
                    // exact instance counts as empty.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        title = shoutcastInfo.getSongTitle();
                        // A song title goes after a blank line: item R with song S gives R, two
                        // line separators, then S. An empty song title leaves just the item title.
                        if (title.length() > 0) {
                            title = item.title + eol + eol + shoutcastInfo.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        // Any non-zero status shows the online text.
                        int resourceId = shoutcastInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline;
                        shoutcastTitleInfo = getString(resourceId) + eol +
                                getString(R.string.metadata_current_listeners,
                                        shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        title = item.title;
                    }
                    infoTitle = title;

                    // Show track data
                    infoArtist = "";
                    infoAlbum = "";
                    infoGenre = "";
                    infoComment = shoutcastTitleInfo;
                    infoPath = item.uri;

                    // Show it
                    trackInfoScrollY = 0;
                    // trackInfoReady must be true before showDialog, or onPrepareDialog leaves the
                    // rows unfilled.
                    trackInfoReady = true;
                    showDialog(TRACK_INFO_DIALOG);

                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(MIVORIO_PREFS, Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // First the saved repeat mode pref
        Playlist.RepeatMode repeat = loadRepeatModePref();
        if (repeat == null) {
            // Else the current playlist repeat mode
            if (playlist != null) {
                repeat = playlist.repeatMode;
            }

            // Else the service's repeat mode
            else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            }

            // Else the default value
            else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeat;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // First the saved shuffle mode pref
        Playlist.ShuffleMode shuffle = loadShuffleModePref();
        if (shuffle == null) {
            // Else the current playlist shuffle mode
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            }
            // Else the service's shuffle mode
            else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            }
            // Else the default value
            else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            // The shuffle mode is stored under PLAYLIST_MODE; an unknown stored name makes valueOf
            // throw.
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffle;
    }

    private void restoreListPosition() {
        // Reads the index that saveListPosition writes to this activity's own preferences, not to
        // the modes file.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // A missing entry scrolls to the top.
            int firstVisiblePosition = prefs.getInt("listIndex", 0);
            // Position list view
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }

    private void refreshPlaylistAdapter() {
        // Creates the adapter on the first call and swaps the list in afterwards. It then restores
        // the scroll position and, if the service is bound, uses up any auto-play request the same
        // way onServiceConnected does.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1595095240_d040b3e43f));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Set position to the last saved list index

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||: it plays when the service is stopped, or when it is
                // paused on another list.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // The requested track is used up whether or not it was played.
                autoPlayTrack = -1;
            } else {
                // Without pending auto-play there is nothing more to do.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when none is fully visible; commit writes
            // the change synchronously.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);

                    // Save player state
                    if (playlist != null) {
                        // The player state name and the current index are stored along with the
                        // position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void playTrackAt(int position) {
        // Sets the list's current index even without a service; playback starts only when a
        // service exists and the adapter has an item at that position.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {// Tell service
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumeEnabled(false);

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                        Audioplayer_1595095240_d040b3e43f.this, audioService.getClass());
                // The service receives the list directly and the track index through the play
                // intent.
                serviceIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", position);
                startService(serviceIntent);

                // Cleared so the next setTrackTitle looks the view up again.
                titleView = null;
                // audioService is set only together with serviceBound, so reaching here unbound
                // means onStop or a disconnect came after an earlier bind; the play intent is
                // reused to bind again.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBarAndTitles();
                }
            }
        }
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a different instance that matches the new list, the service's
        // current track is carried into the new list. A non-matching service list returns early
        // and keeps its own list. Otherwise the new list takes the service's state and becomes the
        // service's list.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceTracks = audioService.getPlaylist();
            if (serviceTracks != null) {
                // Callers pass the playlist field itself, so this compares the service's instance
                // with the new list.
                if (!serviceTracks.isSameInstance(playlist)) {
                    if (!serviceTracks.matches(newPlaylist)) {
                        return;
                    }
                    int currentIndex = serviceTracks.getCurrentIndex();
                    // Example: the service's index is 2, but its item differs from getCurrentItem,
                    // so the playing item is searched in the new list, first by identity and then
                    // by uri. If it is still -1, the new list's index is left unchanged.
                    if (currentIndex == -1 || !AudioItem.areSame(serviceTracks.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private String buildNowPlayingText(AudioItem item) {
        // Example: title T, album A and year Y with no artist give "T (A, Y)". Remote items append
        // a space and the uri, and with no title the uri alone is used. The result is always
        // wrapped in listening_to.
        String trackInfo = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            trackInfo = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean albumKnown = album != null && album.length() > 0;
            boolean artistKnown = artist != null && artist.length() > 0;
            boolean yearKnown = year != null && year.length() > 0;
            if (albumKnown || artistKnown || yearKnown) {
                trackInfo += " (";
                if (albumKnown) {
                    trackInfo += album;
                    if (artistKnown) {
                        trackInfo += ", " + artist;
                    }
                    if (yearKnown) {
                        trackInfo += ", " + year;
                    }
                } else if (artistKnown) {
                    trackInfo += artist;
                    if (yearKnown) {
                        trackInfo += ", " + year;
                    }
                } else if (yearKnown) {
                    trackInfo += year;
                }
                trackInfo += ")";
            }

            if (item.isRemote()) {
                if (trackInfo.length() > 0)
                    trackInfo += " ";
                trackInfo += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            trackInfo = item.uri;
        }

        trackInfo = getString(R.string.listening_to, trackInfo);
        return trackInfo;
    }

    private void showRefreshAction() {
        // Shows the spinner on the refresh item, or records the request in startProgressWhenReady
        // until the menu exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void updateSeekBarAndTitles() {
        // Looked up on every call, because onStop clears seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service, or with another list active, the bar is disabled and the no-track
            // state is shown. Otherwise the maximum, position, duration and title come from the
            // service, polling restarts while it plays, and a listener is installed that seeks on
            // user drags.
            if (audioService == null || !isPlaylistActive()) {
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
            } else {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    int audioDuration = 0;
                    // The title is refreshed from the service only when nothing meaningful is
                    // shown: no cached view, no status, or the no-track string.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());  // Refresh
                    }
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means unknown and shows as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    audioDuration = audioService.getDuration();
                    // A duration of -1 also shows as 0:00.
                    setTotalTimeText(audioDuration != -1 ? TimeFormatter.format(audioDuration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Seeks only when this list is active, but the time text follows the drag
                        // whenever a service exists.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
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
            }
        }
    }

    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and uses the primary tint; every other mode resets
        // the icon and uses the secondary tint.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        // Update the activity's playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the service's playlist
        Playlist audioTracks = audioService != null ? audioService.getPlaylist() : null;
        if (audioTracks != null) {
            audioTracks.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (!(playlist != null ? audioTracks.hasSameOrder(playlist) : false)) {
                    audioTracks.shuffle();
                }
            }
        }

        // Update the display and store the current mode as the default
        updateShuffleButton(shuffleMode);

        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The key must match the one read in loadShuffleModePref.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        // OFF and unknown modes use the plain icon with the secondary tint. ONE_TRACK uses the
        // repeat-one icon, and the active modes end with the primary tint.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        // Update the service's repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Update the activity's playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the display and store the current mode as the default
        updateRepeatButton(repeatMode);

        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The key must match the one read in loadRepeatModePref.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void stopBlinking() {
        // Acts only once currentTimeView is cached; making the view visible ends any hidden blink
        // phase.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);  // Make sure we leave it visible
        }
    }

    // True if the service is playing this activity's playlist
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Play and pause are never shown together. A service that is playing another list still
        // shows play here.
        isPlaying = isPlaying && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // MediaPlayer implementation

    @Override
    public void onClick(View view) {
        // Play hands this list to the service and plays the current index, or 0 with no list.
        // Previous and next go through the service only when it plays this list; otherwise they
        // move the local current index and redraw the rows.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, Audioplayer_1595095240_d040b3e43f.this, audioService.getClass());

                serviceIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);

                serviceIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);

                startService(serviceIntent);

                getAnalyticsCategory();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(),
                        null, Audioplayer_1595095240_d040b3e43f.this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(),
                        null, Audioplayer_1595095240_d040b3e43f.this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlaylistActive()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                        null, Audioplayer_1595095240_d040b3e43f.this, audioService.getClass());
                startService(serviceIntent);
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
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(),
                        null, Audioplayer_1595095240_d040b3e43f.this, audioService.getClass());
                startService(serviceIntent);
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
        } else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle mode
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle repeat mode
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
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
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                case SET_RINGTONE_MENU:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(SET_RINGTONE_MENU, id);
                        } else {
                            showWriteSettingsDialog(SET_RINGTONE_MENU, id);
                        }
                    }
                    break;
                case SET_NOTIFICATION_MENU:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(SET_NOTIFICATION_MENU, id);
                        } else {
                            showWriteSettingsDialog(SET_NOTIFICATION_MENU, id);
                        }
                    }
                    break;
                case SET_ALARM_MENU:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(SET_ALARM_MENU, id);
                        } else {
                            showWriteSettingsDialog(SET_ALARM_MENU, id);
                        }
                    }
                    break;
                case SHARE_MENU:
                    if (shareMenuEnabled) {
                        Intent sharingIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(id);
                            if (trackItem != null) {
                                // buildNowPlayingText already wraps its result in listening_to;
                                // the app-name text is used only if that result is empty.
                                String trackInfo = buildNowPlayingText(trackItem);
                                if (trackInfo.length() == 0) {
                                    trackInfo = getString(R.string.listening_to, AppNameHelper.getAppName(this, accentColor));
                                }
                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;
                case TRACK_INFO_MENU:
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(id);
                        if (item2 != null) {
                            pendingInfoItem = item2;  // Set up dialog in onPrepareDialog
                            // onPrepareDialog for dialog 3 starts the fetch for this item.
                            showDialog(GETTING_INFO_DIALOG);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every known group is consumed here.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }
}
