/*
 * Shows an audio playlist in a RecyclerView and controls a bound AudioService by sending it play,
 * pause, stop, next and previous intents. Playback state, position, titles and errors come back
 * from the service as local broadcasts, which update the seek bar, time labels, title and
 * play/pause buttons. The playlist is either built at once from resource arrays or, when it is
 * expandable, requested from the playlist manager service with load, expand and save intents, and
 * those results arrive through a second receiver. Shuffle and repeat modes are kept in shared
 * preferences and pushed to both this screen's playlist and the service's copy. A per-track
 * context menu fetches track info through background tasks and managed dialogs, shares a
 * description, manages cached downloads through the AudioCacheService (called directly when bound,
 * through intents otherwise), or sets a track as ringtone, notification or alarm sound after the
 * write-settings and storage permission steps.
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
import android.support.v4.content.ContextCompat;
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
 * Implements View.OnClickListener for the playback control buttons and the adapter's item-click
 * and context-menu callbacks, so one instance is the listener for all of them.
 */
public class Audioplayer_1595094896_8af9e82940
            extends MivorioActivity
implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Constant answers to the base activity's configuration hooks: not a detail screen, toolbar
     * on, no custom window color handling.
     */
    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }


    /**
     * Static, so a single checker instance is shared by every instance of this activity, including
     * recreated ones.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is delegated to the shared checker with a fixed key
        // string.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics reads the same string resource that onCreate uses for the toolbar title.
        return getString(R.string.Audioplayer_1595094896_8af9e82940_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent class names come from a string-array resource rather than being
        // written here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //---------------------------------------------------------------------------------------------
    //region Constants

    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Permission request codes that double as the sound "type" carried in pendingPermissionType:
     * setSoundWithPermission and onRequestPermissionsResult map 1 to
     * RingtoneManager.TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. They must stay
     * distinct from each other and from -1, which marks "nothing pending".
     */
    private static final int AUDIO_PERMISSION_REQUEST = 1;
    private static final int WRITE_PERMISSION_REQUEST = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to
     * continue a pending sound change.
     */
    private static final int REQUEST_CODE_SYSTEM_SETTINGS = 50;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled or started in
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids. Every entry's item id is the row's playlist index, so
     * onContextItemSelected takes the action from the group and the track from the item id.
     * onCreateItemContextMenu adds only the track info, ringtone, notification, alarm and share
     * groups; the remaining groups are dispatched in onContextItemSelected as well.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD = 11;
    private static final int MENU_GROUP_STREAM = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_SET_CURRENT = 15;
    private static final int MENU_GROUP_PAUSE_AT_CURRENT = 16;
    private static final int MENU_GROUP_STOP_AT_CURRENT = 17;
    private static final int MENU_GROUP_PLAY_FROM_START = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;


    //endregion
    //---------------------------------------------------------------------------------------------
    //region Member fields

    // Music controls
    private ImageButton pauseButton;
    /**
     * The control views are found with findViewById on first use and cached; titleView and seekBar
     * are set back to null in onStop, and titleView also in playTrack, so the next use looks them
     * up again.
     */
    private ImageButton playButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * True from cacheServiceConnection's connect callback until its disconnect callback.
     */
    private boolean cacheBound;

    /**
     * Inflated once in onCreateDialog for DIALOG_TRACK_INFO and refilled by onPrepareDialog every
     * time that dialog is shown.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the description's ScrollView; written to the bundle only while the
     * dialog is showing and applied after layout in onPrepareDialog, so a recreated screen reopens
     * the text where it was.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the info dialog; fillTrackInfo sets them, onSaveInstanceState and onCreate
     * carry them across recreation, and a null or empty value hides that field's section.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null while the progress dialog is up and is
     * saved as a parcelable, so onCreate can tell that a fetch was interrupted and onPrepareDialog
     * can start it again.
     */
    AudioItem pendingItem;
    /**
     * The running info task; cancelled when the progress dialog is cancelled and in onDestroy, and
     * set to null once results are shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI compared by isNewHtml: live stream metadata is fetched only for a URI different from
     * this one. volatile makes a write from another thread visible to the UI thread without
     * locking.
     */
    volatile String lastBadHtml;

    // Call back status
    private boolean needRefreshAction;
    /**
     * The refresh menu entry, or null when onCreateOptionsMenu removed it because
     * needRefreshAction was false; its action view is swapped for a progress layout while the
     * playlist is being expanded.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshProgress runs before the menu exists, so onCreateOptionsMenu can start
     * the spinner once refreshMenuItem is available; saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Last text passed to setTitleText. Several handlers compare it with the no_track string: the
     * placeholder may be replaced by a real title, while real text is cleared or kept depending on
     * the playback state.
     */
    private String statusText;

    /**
     * This screen's playlist. The playback UI follows the service only while
     * playlist.matches(audioService.getPlaylist()) holds, as checked by isPlayingCurrentPlaylist.
     */
    private Playlist playlist;
    /**
     * When true the playlist goes through the playlist manager (load, expand, save and the refresh
     * action); when false onCreate builds it directly from the resource arrays.
     */
    private boolean playlistExpandable;

    /**
     * Both service fields come from their binders; audioService is dropped in onDestroy, and each
     * use checks it for null because binding completes asynchronously.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * One-shot autoplay request set in onCreate. Whichever of onServiceConnected and setupAdapter
     * first runs with both a playlist and a service consumes and clears it; autoPlayTrack, when 0
     * or more, takes precedence over the plain "play track 0" request.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    private CacheServiceHandle pendingServiceHandle;
    /**
     * Sound type (one of the permission request codes) and track index kept while the user goes
     * through the settings screen or the permission prompt; -1 in both means nothing is pending,
     * and every outcome path sets them back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Non-null exactly while registered: created and registered in onStart, unregistered and
     * nulled in onStop, so repeated onStart calls never register twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * All receivers are registered through the local broadcast manager, so only broadcasts sent
     * inside this process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so quick successive mode changes replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    // Style colors
    private int activeColor = 0xdfffffff;
    /**
     * Tints for the controls: activeColor for buttons, texts and indicators whose mode is on,
     * inactiveColor for indicators whose mode is off. The initial values hold until
     * applyThemeColors resolves them from the toolbar theme or the swatch.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * True while the track info dialog is open; saved so that after recreation onCreate passes a
     * max age of 0 to loadPlaylist instead of the one-day default.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * serviceBound tracks a live connection, bindRequested a bindService call not yet undone.
     * onStart checks both to avoid a second bind while the first is still connecting, and onStop
     * unbinds when either is set, because a requested bind must be released even before it
     * connects.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Switches deciding which context menu entries are added and whether share appears as a
     * toolbar action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    // Blinker
    private boolean titleVisible = false;

    /**
     * Created on the thread that constructs the activity, so runnables posted to it from task
     * callbacks run on the UI thread and may touch dialogs and views.
     */
    private final Handler handler = new Handler();

    private int toolbarColor;
    /**
     * 0xffffffff means "not set yet"; onCreate then replaces it with AppNameHelper.getAppNameId,
     * and the value is passed to getAppName for the share fallback text.
     */
    int themeColor = 0xffffffff;

    /**
     * Display rotation read in onCreate; stays -1 when no display is available.
     */
    private int lastRotation = -1;

    // Toggles the visibility of the current time text
    private Blinker blinkTimer = new Blinker(new Runnable() {
        // Each tick flips the current time label between visible and invisible. titleVisible
        // starts false, so the first tick hides the label and sets the flag, the second shows it
        // again, and so on; the flag holds the state to apply on the next tick.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    // Progress updater
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position once per run and reposts itself after 1000 ms only while the
        // service reports playing, so the loop ends on its own after a pause or stop. A position
        // of -1 is shown as 0:00, and setProgress clamps the -1 to the bar's minimum.
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar == null) return;

            int seekPosition = audioService.getCurrentPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
            else {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText("0:00");
            }

            // postDelayed on the seek bar runs the next update on the UI thread through the view's
            // handler.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    //endregion
    //---------------------------------------------------------------------------------------------
    //region Service Connection

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance is taken from the binder's serviceRef; the null checks that
            // follow allow for get() returning nothing.
            audioService = (AudioService)((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, so the seek bar and title
            // show whatever the service is doing right now.
            refreshPlaybackUi();

            // A service paused on this playlist stops the blink so the time label stays still.
            if ((audioService != null) && isPlayingCurrentPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) blinkTimer.stop();
            }

            // Reconciling with the service: when it holds a non-empty playlist that matches ours,
            // this screen adopts the service's instance and hands it to the adapter, so both share
            // the current index and state; when it has no playlist or an empty one, it gets ours.
            // A non-empty, non-matching service playlist is left alone, so music started elsewhere
            // keeps its list.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The service's start position and resume flag are cleared whenever the
                        // two playlists are joined.
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);

                        // Update the UI.
                        PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                }

                // Autoplay may only begin when the service is stopped, or paused on a different
                // playlist. Example: the service is paused on this same playlist, so canAutoPlay
                // is false; the request is still cleared, leaving the user's paused track
                // untouched.
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                boolean canAutoPlay = (audioService.isStopped()) ||
                        (audioService.isPaused() && !isSamePlaylist);
                // An explicit track index wins over the generic request, and both flags are
                // cleared whether or not playback started, so autoplay is tried at most once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn after connecting because getShuffleMode and getRepeatMode may
            // now fall back on the service.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, and
            // callers still check it for null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Once bound, the cache service is pointed at a fixed item file and merges in this
            // screen's own cache file.
            audioCacheService = (AudioCacheService)((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentItem("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1595094896_8af9e82940_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // pendingServiceHandle is tied to the connection, so it is dropped with it.
            cacheBound = false;
            pendingServiceHandle = null;
        }
    };

    //endregion
    //---------------------------------------------------------------------------------------------
    //region Activity Overrides

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1595094896_8af9e82940_activity_title);

        // The controls are inflated from a stub; with setInflatedId(View.NO_ID) the inflated root
        // keeps the id from its own layout instead of taking a new one from the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control button routes to onClick(View), which switches on the view id.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that its own size does not depend on the adapter contents, so content
        // changes need not resize it.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // 0xffffffff is the unset marker for themeColor.
        if (themeColor == 0xffffffff)
            themeColor = AppNameHelper.getAppNameId(this);

        boolean gettingInfo = false;
        // Restores what onSaveInstanceState wrote; the keys must match exactly, including
        // "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // gettingInfo marks an interrupted info fetch; like showingTrackInfo it makes onCreate
            // request the playlist with a max age of 0.
            gettingInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status text goes straight back into the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean launchedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1 when absent, which setupAdapter and onServiceConnected
            // treat as "no specific track".
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Can't autoplay when coming from a notification.
        autoPlayPending = (savedInstanceState == null) &&
                !launchedFromNotification;
        // When autoplay is not allowed the requested track is discarded too. Example: after
        // recreation savedInstanceState is non-null, so even an intent with AutoPlayTrack 3 leaves
        // autoPlayTrack at -1 and autoPlayPending false.
        if (!autoPlayPending) autoPlayTrack = -1;

        // When the manager is not loading, an expandable playlist is requested from it, with the
        // answer arriving later through PlaylistManagerReceiver, while a fixed one is built here
        // at once and shown. When it is already loading, no second request is sent; the refresh
        // flag is recomputed only on a fresh start, and the spinner is restored if the manager is
        // expanding.
        if (!Audioplayer_1595094896_8af9e82940_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                            R.array.Audioplayer_1595094896_8af9e82940_track_types,
                            R.array.Audioplayer_1595094896_8af9e82940_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 when the info dialog was showing or a fetch was interrupted,
                // otherwise DEFAULT_MAX_AGE_MILLISECS, which is 1000 x 60 x 60 x 24 = 86,400,000
                // ms, one day.
                loadPlaylist(showingTrackInfo || gettingInfo ? 0 : DEFAULT_MAX_AGE_MILLISECS);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses the same fixed id, so a resource-built playlist and an
                // expanded one carry the same id.
                builder.id = "Audioplayer_1595094896_8af9e82940/playlist_21";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audioplayer_1595094896_8af9e82940_track_files,
                        R.array.Audioplayer_1595094896_8af9e82940_track_titles,
                        R.array.Audioplayer_1595094896_8af9e82940_track_descriptions,
                        R.array.Audioplayer_1595094896_8af9e82940_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from getShuffleMode and getRepeatMode, which read the saved
                // preferences first.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();

                setupAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1595094896_8af9e82940_track_types,
                        R.array.Audioplayer_1595094896_8af9e82940_track_files);
                // On recreation the restored needRefreshAction is kept instead.
                needRefreshAction = playlistExpandable;
            }
            if (Audioplayer_1595094896_8af9e82940_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Set up volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the ad control
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the rotation of the screen
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Only the rotation is read; lastRotation stays -1 without a display.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // The sentinel makes applyThemeColors resolve colors from the toolbar theme until
        // onToolbarSwatchReady supplies a real one.
        applyThemeColors(0xffffffff);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are kept by the system across recreation, and onPrepareDialog runs each
        // time they are shown. Both OK and cancel clear showingTrackInfo so the next saved state
        // records the dialog as closed.
        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();

            // Cancelling the progress dialog stops the running task and drops pendingItem;
            // removeDialog discards the instance so the next showDialog builds a fresh one and
            // onPrepareDialog starts a new fetch.
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }

        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The fields are filled only while showingTrackInfo is set and the view has been
            // inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A null or empty title shows the "no title" string instead of a blank line.
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                    else {
                        tv.setText(trackInfoTitle);
                    }
                }

                // For each optional field the heading, divider line and text are shown together
                // when the value is non-empty and all set to GONE otherwise, so no empty section
                // takes space. The same pattern repeats for album, year, shoutcast and
                // description.
                View heading, line;
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The restored scroll offset is applied in a posted runnable because
                        // scrollTo has no effect until the ScrollView has laid out the new text;
                        // trackInfoScrollY is 0 for a freshly fetched dialog.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // For live streams the metadata task runs only when isNewHtml says the URI differs
                // from lastBadHtml; otherwise the dialog is shown at once with the empty shoutcast
                // info, so its title comes from the item alone.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        MetadataTask shoutcastTask = new MetadataTask(new Audioplayer_1595094896_8af9e82940_MetadataResultListener(this, item));
                        trackInfoTask = shoutcastTask;
                        // The result listener receives this activity and the item, and
                        // trackInfoTask holds the task so the dialog's cancel and onDestroy can
                        // stop it.
                        shoutcastTask.execute(new String[]{ item.uri });
                        return;
                    }
                    showTrackInfoDialog(item, ShoutcastInfo.empty());
                    return;
                }

                this.pendingItem = item;
                TrackInfoListener listener = new Audioplayer_1595094896_8af9e82940_TrackTagsListener(this, item);

                // Assets are opened by a path joined from the playlist folder and the item URI,
                // e.g. folder "music" and uri "a.mp3" give "music/a.mp3", while a null or empty
                // folder leaves "a.mp3". openFd throws IOException for a missing asset or one
                // stored compressed; the task and pendingItem are then cleared and a fallback
                // runnable is posted.
                if (item.isAsset()) {
                    AssetMetadataTask metadataTask = new AssetMetadataTask(listener);
                    trackInfoTask = metadataTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;

                        AssetFileDescriptor afd = getAssets().openFd(path);
                        metadataTask.execute(new AssetFileDescriptor[]{afd});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audioplayer_1595094896_8af9e82940_TrackInfoFallbackRunnable(this, item));
                        }
                        return;
                    }
                }

                // Items that are not assets are read by URI through StreamInfoTask, reporting to
                // the same listener.
                StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{ item.uri });
                return;
            }

            // With no pending item no task is started; an error runnable is posted to the handler
            // instead.
            if (handler != null) {
                handler.post(new Audioplayer_1595094896_8af9e82940_TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling here keeps the task from reporting to a destroyed activity; stopping the
        // blinker keeps its runnable from touching views that are going away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        // Ensure we don't keep the service
        audioService = null;

        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Lower-cases the type string and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the current mode each time the menu is shown. Example:
        // preferences hold REPEAT_MODE "ONE_TRACK", so repeat_mode_single is checked; any other
        // unexpected repeat mode falls to the off entry.
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                mi = sm.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                int id;
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                mi = sm.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share becomes an always-visible toolbar icon when showShareAction is set; otherwise it
        // is removed from the menu.
        if (showShareAction) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                mi.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry stays only when needRefreshAction is set, and a spinner requested
        // before the menu existed (progressWhenReady) is started now that refreshMenuItem can hold
        // it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // The content ad is loaded again after the base class's delayed ad step.
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides whether the base class also sees the item: shuffle entries apply the
        // mode and still pass through to super, repeat entries are consumed only when a playlist
        // exists, and unknown ids go to super.
        final int itemId = item.getItemId();

        boolean handled = true;
        switch (itemId) {
            case R.id.goto_current_track: {
                // This entry always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
                break;

            case R.id.stop: {
                // Stop is sent as an intent carrying the service's own stop action, the same way
                // the buttons do, instead of calling the service directly.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            }
                break;

            case R.id.share: {
                // Share text in priority order: the service's now playing text when a track is
                // loaded (unless it is the no_track placeholder), followed by the URI for remote
                // items; else the playlist's current item through describeTrack; else the app
                // name. Example: title "T" on a remote item gives the listening_to text for "T", a
                // space, then the URI.
                String text = "";
                if ((audioService != null) && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = describeTrack(playlist.getCurrentItem());
                }

                // Just in case the user attempts to share before anything has played:
                if (text.length() == 0) {
                    String appName = AppNameHelper.getAppName(this, themeColor);
                    text = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
            }
                break;

            case R.id.refresh: {
                // The list position is saved before expanding so setupAdapter can scroll back to
                // it when the expanded playlist arrives; the spinner starts inside expandPlaylist.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists the manager's saved status decides the restart: EXPANDED runs
        // expansion again, SAVED reloads with the one-day age, and any other status keeps the
        // current playlist.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audioplayer_1595094896_8af9e82940_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public void onPause() {
        // Saving the scroll position here stores it however the screen is left; retainingConfig is
        // cleared for the next configuration change.
        super.onPause();
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read from preferences on every start.
        sourceType = PodcastPreferences.getPlayerType(this);

        // bindRequested is set before bindService so a second onStart before the connection
        // arrives does not bind again. The intent carries the START action and player type 0, and
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev622020.app1016058.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // One receiver handles all five audio service broadcasts; the default category is
            // added to the filter.
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev622020.app1016058.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev622020.app1016058.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev622020.app1016058.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev622020.app1016058.Audioplayer_1595094896_8af9e82940.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595094896_8af9e82940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595094896_8af9e82940.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595094896_8af9e82940.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595094896_8af9e82940.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // While audioService is still null this shows the stopped state; onServiceConnected
        // refreshes again once the binding completes.
        refreshPlaybackUi();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
        // 0xffffffff is treated as "no color": the controls background changes only for a real
        // swatch color, and applyThemeColors then resolves the primary color from the theme.
        if (toolbarColor != 0xffffffff) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(primaryColor);
    }

    private void applyThemeColors(int primaryColor) {

        // With the sentinel, activeColor becomes the toolbar theme's primary text color; when that
        // theme cannot be resolved, activeColor keeps its previous value. inactiveColor is the
        // theme's secondary text color derived from activeColor, or activeColor itself without a
        // theme.
        if (primaryColor == 0xffffffff) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context style = ThemeUtils.getThemedContext(this, themeResId);
                primaryColor = ThemeUtils.getPrimaryTextColor(style);
                activeColor = primaryColor;
            }
        }
        else {
            activeColor = primaryColor;
        }
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context style = ThemeUtils.getThemedContext(this, themeResId);
            inactiveColor = ThemeUtils.getSecondaryTextColor(style, activeColor);
        }

        // Play, pause, previous, next, the title and both time labels take activeColor; the
        // shuffle and repeat indicators start at inactiveColor until updateShuffleIndicator and
        // updateRepeatIndicator recolor them for their mode.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(activeColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView)findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
    }

    @Override
    public void onStop() {
        // Teardown order: the playlist is saved through the manager unless a save is already
        // running, the cache sync is cancelled, the service is unbound, the receivers are
        // unregistered, then the cached title and seek bar views are cleared and the spinner
        // stopped.
        super.onStop();

        if (playlistExpandable) {
            if (!Audioplayer_1595094896_8af9e82940_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }

        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that was requested but not yet connected, and both flags
        // are reset so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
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

        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Writes the keys that onCreate reads back.
        super.onSaveInstanceState(bundle);

        // pendingItem is written only while a fetch is running, so its absence on restore means no
        // fetch was interrupted.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read only while the dialog shows; otherwise the key is left
        // out and onCreate's default of 0 applies.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        // Back from the system write-settings screen: if writing is now allowed and a request is
        // pending, the storage permission step continues with the stored type and track; if not,
        // the pending request is dropped.
        switch (requestCode) {
            case REQUEST_CODE_SYSTEM_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                        setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type, so a grant calls setRingtone with the matching
        // RingtoneManager type for pendingTrackIndex.
        switch (requestCode) {
            case AUDIO_PERMISSION_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case WRITE_PERMISSION_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every outcome, granted or not; setRingtone has
        // already read the index by then.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    //endregion
    //---------------------------------------------------------------------------------------------
    //region Handling of broadcasts from services

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getAction();
            if ("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_SET".equals(command)) {
            }
            else if ("com.mivorio.dev622020.app1016058.SetRingtoneService.ERROR".equals(command)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getAction();
            // On PLAYLIST_LOADED the manager's playlist replaces ours, takes the current shuffle
            // and repeat modes, is synced with the service, shown, and saved back.
            if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094896_8af9e82940.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(command)) {
                boolean syncService = true;
                // syncService is decided before the playlist field is replaced, so it compares the
                // service with the old playlist: it is true when the service exists and either has
                // no playlist or holds one matching the old list, and only then is the service
                // switched to the loaded list.
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null)
                                && !audioService.getPlaylist().matches(playlist))) {
                    syncService = false;
                }
                // Modes are read before the field changes, since getShuffleMode and getRepeatMode
                // fall back on the playlist field when preferences are unavailable.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1595094896_8af9e82940_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist keeps the service's current track in the new list;
                    // setupAdapter then shows it and consumes any pending autoplay.
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateModeIndicators();
                    // Saving right after loading writes the list with the reapplied modes back
                    // through the manager.
                    savePlaylist();

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // As in onServiceConnected, a service paused on this playlist stops the blink.
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) blinkTimer.stop();
                    }
                }
            }
            else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094896_8af9e82940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(command)) {
                    // Nothing was saved to load, so the playlist is expanded from the resource
                    // arrays instead.
                    expandPlaylist();
            }
            else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094896_8af9e82940.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(command)) {
                // PLAYLIST_EXPANDED is handled like a load without the save here, since
                // expandPlaylist already asks the manager to save after expanding; the spinner
                // stops whether or not a playlist came back.
                boolean syncService = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().matches(playlist))) {
                    syncService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audioplayer_1595094896_8af9e82940_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateModeIndicators();

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094896_8af9e82940.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(command)) {
            }
            else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094896_8af9e82940.PlaylistManager.broadcast.ERROR".equals(command)) {
                // PlaylistStatus.valueOf throws IllegalArgumentException for a name it does not
                // know; only ERROR_EXPANDING has an effect, stopping the spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS");
                if ((statusString != null)) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
            String command = intent.getAction();

            // Only react while the service is playing this activity's playlist.
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED".equals(command)) {
                // The state extra is parsed with valueOf, so it must be one of the PlaybackState
                // names.
                String stateString = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.STATE");
                intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title and the pause button, starts the blink, and
                    // resets the bar and time to zero.
                    case Preparing:
                        if (Audioplayer_1595094896_8af9e82940.this.audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped shows the play button and clears the title unless it already holds
                    // the no_track placeholder, which stays; a null status is left alone.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    // Playing does a full refresh, which also sets the bar's maximum and restarts
                    // progressUpdater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;

                    // Paused only swaps the buttons and stops the blink, leaving the position
                    // where it was.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.stop();
                        break;

                    default:
                        break;
                }

                // After every state change the list is redrawn so rows can reflect the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED".equals(command)) {
                // A missing position extra counts as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(command)) {
                // An empty title shows the placeholder. A real title is blanked when the service
                // is stopped and statusText is non-null and not the placeholder, so a late title
                // update does not bring back a stopped track's name.
                String title = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.NOW_PLAYING_TEXT");
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
                                (statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTitleText(title);
            }
            else if ("com.mivorio.dev622020.app1016058.broadcast.TRACK_CHANGED".equals(command)) {
            }
            else if ("com.mivorio.dev622020.app1016058.broadcast.ERROR".equals(command)) {
                // An error message takes over the title area; without a message the title stays.
                String message = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    //endregion
    //---------------------------------------------------------------------------------------------
    //region User interface control methods

    @Override
    public void onItemClick(int index) {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) return;

        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play hands this screen's playlist to the service and starts it at the playlist's
                // current index (0 without a playlist), so pressing play always switches the
                // service to this list.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        intent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
                    }
                    break;
                // Previous and next go to the service only while it holds this playlist; otherwise
                // just the local cursor moves and the list is redrawn, and without a playlist a
                // toast explains.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
                // mode.
                case R.id.indicator_shuffle:
                    {
                        Playlist.ShuffleMode mode = getShuffleMode();
                        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                    getString(R.string.audio_shuffle_is_on));
                        }
                        else {
                            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                    getString(R.string.audio_shuffle_is_off));
                        }
                    }
                    break;
                // The repeat button cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // each step with its own toast.
                case R.id.indicator_repeat:
                    {
                        Playlist.RepeatMode mode = getRepeatMode();
                        switch (mode) {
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
                            default:
                                break;
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Entries are added only for a valid index, and each uses the row index as its item id so
        // onContextItemSelected can find the track again.
        if ((playlist != null) && playlist.isValidIndex(index)) {

            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Only show ringtone menu item if we have a radio
            if (ringtoneEnabled && hasPhoneRadio()) {
                // The ringtone entry needs a phone radio; hasPhoneRadio counts a missing
                // TelephonyManager as having one.
                menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        // An item id of -1 carries no index and goes straight to super; known groups return true,
        // and unknown groups go to super.
        int index = aItem.getItemId();
        if (index != -1) {
            int group = aItem.getGroupId();
            switch (group) {
                // Only pendingItem is set here; showDialog then reaches onPrepareDialog, which
                // starts the matching fetch task.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            pendingItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Sharing from the menu describes the chosen row rather than the playing track.
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String text = describeTrack(item);
                                // Just in case the user attempts to share before anything has played:
                                if (text.length() == 0) {
                                    String appName = AppNameHelper.getAppName(this, themeColor);
                                    text = getString(R.string.listening_to, appName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Each sound entry passes its request code as the sound type. If settings may be
                // written, it goes straight to the storage permission step; otherwise the user is
                // asked to open the write-settings screen, and onActivityResult resumes the
                // request.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(AUDIO_PERMISSION_REQUEST, index);
                        }
                        else {
                            requestWriteSettingsPermission(AUDIO_PERMISSION_REQUEST, index);
                        }
                    }
                    break;

                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(WRITE_PERMISSION_REQUEST, index);
                        }
                        else {
                            requestWriteSettingsPermission(WRITE_PERMISSION_REQUEST, index);
                        }
                    }
                    break;

                case MENU_GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_ALARM_PERMISSION, index);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, index);
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD:
                {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // Only remote, non-live items can be downloaded; a live stream has no
                            // file to fetch.
                            if (item.isRemote() && !item.type.isLiveStream()) {
                                // Every PendingIntent gets a fresh request code from IdGenerator.
                                // PendingIntents whose intents compare equal under filterEquals
                                // (which ignores extras) and whose request codes match resolve to
                                // the same token, and with flags 0 an existing one keeps its old
                                // extras, so a reused code could start the wrong track.
                                int requestCode = IdGenerator.next();

                                Playlist currentPlaylist = playlist;
                                String title = item.title;
                                // The autoplay intent tells AudioService which track to play, from
                                // which playlist and manager prefix, and carries a second
                                // PendingIntent that loads the saved playlist file.
                                Intent autoPlayIntent = new Intent("com.mivorio.dev622020.app1016058.audio.action.PLAY",
                                        null,
                                        Audioplayer_1595094896_8af9e82940.this,
                                        AudioService.class);
                                autoPlayIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", index);
                                autoPlayIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    autoPlayIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                autoPlayIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audioplayer_1595094896_8af9e82940_PlaylistManager.getPrefsPrefix());
                                if ((title != null) && !title.isEmpty()) {
                                    autoPlayIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TITLE", title);
                                }

                                Intent loadPlaylistIntent = Audioplayer_1595094896_8af9e82940_PlaylistManager.createLoadIntent(
                                        this, "Audioplayer_1595094896_8af9e82940_playlist.json");
                                autoPlayIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(),
                                                loadPlaylistIntent, 0));

                                PendingIntent pi = PendingIntent.getService(this, requestCode,
                                        autoPlayIntent, 0);
                                if (pi != null) {
                                    // With a bound cache service the download is requested
                                    // directly; otherwise a DOWNLOAD intent carries the URI, the
                                    // autoplay flag and the PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadItem(item.uri, false, true, pi);
                                    }
                                    else {
                                        Intent intent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI",
                                                item.uri);
                                        intent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY",
                                                true);
                                        intent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY_INTENT", pi);
                                        startService(intent);
                                    }
                                    getAnalyticsEvent();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    // A duration of 1 is the value of Toast.LENGTH_LONG.
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            1).show();
                                }
                            }
                        }
                    }
                }
                    break;

                // Streaming uses the cache service's default download, or a DOWNLOAD intent with
                // autoplay off when the service is not bound.
                case MENU_GROUP_STREAM:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (item.isRemote() && !item.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadDefault(item.uri);
                                }
                                else {
                                    Intent intent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI",
                                            item.uri);
                                    intent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; without one this entry does nothing.
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case MENU_GROUP_PLAY:
                case MENU_GROUP_SET_CURRENT:
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track.
                case MENU_GROUP_PAUSE_AT_CURRENT:
                    if ((audioService != null) && (playlist != null) &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        startService(new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass()));

                    }
                    break;

                case MENU_GROUP_STOP_AT_CURRENT:
                    if ((audioService != null) && (playlist != null) &&
                            (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        startService(new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
                    }
                    break;

                // For the service's current track, playback seeks to 0 and the cached progress is
                // reset; for any other row only the cached progress is reset, which needs the
                // cache service. The list is redrawn only when something changed.
                case MENU_GROUP_PLAY_FROM_START:
                {
                    boolean changed = false;
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                                changed = true;
                            }
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                    break;

                // Deleting uses the bound cache service when available, else a DELETE intent with
                // the URI.
                case MENU_GROUP_DELETE_DOWNLOAD:
                {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI",
                                        item.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                    break;

                default:
                    return super.onContextItemSelected(aItem);
            }
            return true;
        }

        return super.onContextItemSelected(aItem);
    }

    //endregion
    //---------------------------------------------------------------------------------------------
    //region View control methods

    private void setupAdapter() {
        // Without the RecyclerView nothing is attached, and autoplay waits for onServiceConnected.
        if (recyclerView == null) return;

        // The adapter is created once, with this activity passed for its first three arguments;
        // later playlists are swapped into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audioplayer_1595094896_8af9e82940
            );
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }

        // The saved scroll position is restored after every playlist change.
        restoreListPosition();

        // Autoplay is consumed here only when both playlist and service exist, with the same rule
        // as onServiceConnected: stopped, or paused on another playlist. When neither request is
        // pending it returns without touching the flags.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }

            autoPlayPending = false;
        }
    }

    private void restoreListPosition() {
        // getPreferences(0) opens this activity's own preference file, 0 being MODE_PRIVATE; a
        // missing listIndex scrolls to row 0.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored, and NO_POSITION (-1, for example with an
            // empty list) becomes 0. The player state name and current track are written too, and
            // commit writes synchronously before returning.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        String s = playlist.playerState.name();
                        editor.putString("playerState", s);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void startRefreshProgress() {
        // Shows the progress layout in place of the refresh icon, or records the request when the
        // menu does not exist yet so onCreateOptionsMenu can show it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        // Clearing progressWhenReady stops a later onCreateOptionsMenu from restarting the
        // spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the service's playlist matches ours, whether or not anything is playing.
        if ((audioService != null) && (playlist != null) &&
                playlist.matches(audioService.getPlaylist())
                ) {
            return true;
        }

        return false;
    }

    private String getSoundTypeName(int type) {
        // Maps a RingtoneManager type to its display name; any other value throws
        // IllegalArgumentException.
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resourceId);
    }

    private boolean canWriteSettings() {
        // Check if we have write settings permission
        boolean hasSettingsPermission = true;
        // Below Build.VERSION_CODES.M write-settings access is granted at install time, so only
        // newer versions ask Settings.System.canWrite.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasSettingsPermission = Settings.System.canWrite(this);
        }
        return hasSettingsPermission;
    }

    private void requestWriteSettingsPermission(int type, int trackIndex) {
        // The request is parked in the pending fields before the dialog so onActivityResult can
        // resume it; OK opens the system screen, while the negative button or backing out clears
        // it.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: data URI makes the settings screen open on this
                                // app's own entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev622020.app1016058"));
                                startActivityForResult(intent, REQUEST_CODE_SYSTEM_SETTINGS);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean hasPhoneRadio() {
        // Only PHONE_TYPE_NONE counts as no radio; a missing TelephonyManager is treated as having
        // one.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing is true and the service holds this playlist;
        // the play button shows otherwise, so exactly one of the two is visible.
        boolean isCurrent = playing && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void playTrack(int index) {
        // The local cursor moves even without a service. The item is read back through the
        // adapter, so an index the adapter cannot resolve stops here.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (pa != null) ? (AudioItem) pa.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumeEnabled(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // Only the track index goes with the intent; the playlist was handed over directly
                // just before.
                intent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing titleView lets refreshPlaybackUi write the new title once the track is
                // loaded, since it writes the title whenever titleView is null.
                titleView = null;

                // If we're not bound, bind.
                if (!serviceBound) {
                    // Binds with the same play intent; onServiceConnected then refreshes the UI.
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private String describeTrack(AudioItem item) {
        // Builds "title (artist, album, year)" with only the parts present, appends the URI for
        // remote items, and wraps the result in the listening_to string. Example: title "T",
        // artist "A", no album, year "Y" on a local item gives the listening_to text for "T (A,
        // Y)". Without a title the URI alone is used, and with neither the format gets an empty
        // string.
        String text = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);

            String title = item.title;
            if (hasArtist || hasAlbum || hasYear) {
                title += " (";

                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title += ", " + album;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                }
                else if (hasAlbum) {
                    title += album;
                    if (hasYear) {
                        title += ", " + year;
                    }
                }
                else if (hasYear) {
                    title += year;
                }

                title += ")";
            }

            if (item.isRemote()) {
                if (title.length() > 0) {
                    text += title + " ";
                }
                text += item.uri;
            }
            else {
                text += title;
            }
        }
        else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            text = item.uri;
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    private void setSoundWithPermission(final int type, final int index) {
        // type is one of the permission request codes. It is parked in the pending fields first
        // because the prompt's answer arrives later in onRequestPermissionsResult under that same
        // code.
        pendingPermissionType = type;
        pendingTrackIndex = index;

        // Check if we have write permission
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission, a rationale dialog comes first when the platform says one is
        // due; otherwise the system prompt appears at once.
        if (permission !=  PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending type is read when OK is tapped and is also
                                        // the request code.
                                        ActivityCompat.requestPermissions(Audioplayer_1595094896_8af9e82940.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Request permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

        } else {
            // We have storage access
            switch (type) {
                // With permission already granted the sound is set immediately and the pending
                // request cleared; an unknown type does nothing.
                case AUDIO_PERMISSION_REQUEST:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case WRITE_PERMISSION_REQUEST:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_PERMISSION:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setRingtone(int index, int type) {
        // Checks in order: storage mounted, a playlist, a valid index with an item, not a live
        // stream, and for ringtones a phone radio. Each failure shows its own toast and stops;
        // only when all pass is SetRingtoneService started with the item, the folder and the type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                1).show();
                        return;
                    }
                    if (!hasPhoneRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), 1).show();
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the which argument
     * (BUTTON_POSITIVE versus BUTTON_NEGATIVE); the cancel listener covers back presses and
     * outside taps.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service, the playlist, the indicator and preferences under
        // REPEAT_MODE as the enum name, which loadRepeatMode reads back with valueOf. The options
        // menu passes a null message, so only the button shows a toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the indicator
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
     }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Choosing SHUFFLE reshuffles the local playlist every time. The service's playlist gets
        // the same mode but is reshuffled only when its order differs from the local one or there
        // is no local playlist. The mode is saved under PLAYLIST_MODE.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the indicator
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateModeIndicators() {
        // Both indicators follow getShuffleMode and getRepeatMode, which prefer the saved
        // preferences.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        // The task and pending item are cleared at once; the dialog swap is posted to the handler
        // so it runs on the UI thread even when called from a task callback. It removes the
        // progress dialog, fills the fields, resets the scroll offset and shows the info dialog.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        // Only a real ShoutcastInfo, not the shared empty() instance (compared by identity), adds
        // stream data: the song title goes under the item title after a blank line, e.g. "R" and
        // "S" give "R", two line separators, then "S"; then lines follow for online status
        // (non-zero status means online), current and unique listeners, peak, maximum and bitrate.
        // Artist, album and year are set empty, so onPrepareDialog hides those sections.
        String shoutcastText;
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0)
                    ? item.title + newline + newline + info.getSongTitle()
                    : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Steps of the track-info classes (TrackTagsListener, TrackInfoFallbackRunnable).
    void clearTrackInfo() {
        // These three package-private helpers each reset one piece of the info state: the task,
        // the scroll offset, and the pending item.
        trackInfoTask = null;
    }

    void applyTrackInfo() {
        trackInfoScrollY = 0;
    }

    void refreshTrackInfoView() {
        pendingItem = null;
    }

    // Keeps the current track when the service already plays an equivalent playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both a service and a new playlist. If the service holds a different instance that
        // does not match the new list, the service is left untouched. If it matches, the service's
        // current track is located in the new list, by its index while that still points at the
        // service's current item, else by item and then by URI, and applied when valid. The player
        // state is then copied and the service gets the new list.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The comparison uses the playlist field, which both callers set to newPlaylist
                // before calling.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if ((currentTrack == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the service list's index is -1 while it plays an item found
                            // at position 4 of the new list; indexOf finds 4, or indexOfUri finds
                            // it by URI, so the new list's current index becomes 4.
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Copied even when the index is unchanged, so the new list reports the service's
                // playback state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    //endregion
    //---------------------------------------------------------------------------------------------
    //region Media Player methods

    private void refreshPlaybackUi() {
        // The seek bar is looked up fresh each time. When the service holds this playlist the bar
        // is enabled; with a loaded track its maximum is the duration, the title is set if needed,
        // position and total text follow (-1 shown as 0:00), and progressUpdater is scheduled
        // after 1 s while playing. Otherwise the bar is disabled and zeroed, the times reset, the
        // placeholder title shown with the blink, and the list redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only if the view has not been looked up, there is no
                    // status yet, or the placeholder is showing, so an error message already shown
                    // stays.
                    if ((titleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    // Set the seekbar and duration text
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Start the seekbar updater
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else seekBar.setProgress(0);

                // User drags seek the service only while it still holds this playlist; the time
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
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
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                startTitleBlink();

                // Update the list too
                RecyclerView.Adapter pa = recyclerView.getAdapter();
                if (pa != null) {
                    pa.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTitleText(String text) {
        // statusText is recorded even when the title view cannot be found, so later comparisons
        // still see the latest text.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        // Same lazy lookup as the other label setters.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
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

    private void showToast(String text) {
        // Null or empty text is ignored; otherwise the single toast is created once and only its
        // text is replaced.
        if ((text == null) || (text.length() <= 0)) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    //endregion
    //---------------------------------------------------------------------------------------------
    //region Utility methods

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount does not.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startTitleBlink() {
        // Starts the blinker only when the time label exists, and makes the label visible right
        // away.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Saved preferences win: loadRepeatMode returns OFF when nothing is stored, so the
        // playlist and service fallbacks apply only when preferences are unavailable.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order for shuffle; nothing stored gives SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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

    private void loadPlaylist(long maxAgeMillisecs) {
        // The LOAD request carries the playlist file name and the max age; the outcome arrives as
        // the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast that PlaylistManagerReceiver
        // handles.
        Intent intent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595094896_8af9e82940.PlaylistManager.action.LOAD",
                null,
                Audioplayer_1595094896_8af9e82940.this,
                Audioplayer_1595094896_8af9e82940_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595094896_8af9e82940_playlist.json");
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595094896_8af9e82940.PlaylistManager.action.SAVE",
                null,
                Audioplayer_1595094896_8af9e82940.this,
                Audioplayer_1595094896_8af9e82940_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595094896_8af9e82940_playlist.json");
        // The playlist is handed to the manager through its static setter before the SAVE intent
        // is sent, so the request itself only names the file.
        Audioplayer_1595094896_8af9e82940_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // The manager is seeded with a builder-made playlist carrying the fixed id, source, modes
        // and owner class; the intent carries the resource array ids and file name and asks for a
        // save afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR, and PLAYLIST_EXPANDED
        // always stops the spinner started below.
        Intent intent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595094896_8af9e82940.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audioplayer_1595094896_8af9e82940_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audioplayer_1595094896_8af9e82940/playlist_21";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audioplayer_1595094896_8af9e82940_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1595094896_8af9e82940_track_files);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1595094896_8af9e82940_track_titles);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1595094896_8af9e82940_track_descriptions);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1595094896_8af9e82940_track_types);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595094896_8af9e82940_playlist.json");
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    private boolean isCachedFile(String path) {
        // True only with a bound cache service, a non-empty path, and an existing file at the path
        // the service resolves.
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private SharedPreferences getAudioPreferences() {
        // Modes live in a named private preference file, separate from the activity's
        // getPreferences file used for the list position.
        return getSharedPreferences("com.mivorio.dev622020.app1016058.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // A missing key yields the default enum name; a stored name that is not a ShuffleMode
            // constant makes valueOf throw IllegalArgumentException.
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(mode);
        }
        return result;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // Nothing stored gives OFF; an unknown stored name makes valueOf throw as well.
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(mode);
        }
        return result;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL restores the plain icon in inactiveColor; SHUFFLE keeps the icon and tints it
        // activeColor; any other mode gets the inactive look and returns early.
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
        // activeColor, and ALL_TRACKS the plain icon, which the final setColorFilter call leaves
        // tinted activeColor.
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int color;
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void resetSeekBar() {
        // Zeroes the bar and the current time label; the bar is looked up again if onStop cleared
        // it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean isNewHtml(String uri) {
        // True for a non-null URI other than lastBadHtml; a null URI gives false.
        boolean result = ((uri != null) && !uri.equals(lastBadHtml));
        return result;
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the service's
     * playback, off the UI thread. The activity field has no constructor to set it and must be
     * assigned before execute; the boolean result tells onPostExecute whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audioplayer_1595094896_8af9e82940 activity;

        // Do the long-running work in here
        @Override
        protected Object doInBackground(Object... params) {
            boolean result = false;
            // Nothing is done without a playlist and a bound cache service, and the result stays
            // false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Cache settings are read once per run, not per item.
                boolean useExternal = CacheSettings.isEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another playlist, currentItem is AudioItem.empty(),
                    // so isSameTrack is false for every row and no row is marked as playing.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) break;

                        AudioItem playerItem = activity.playlist.getItem(i);
                        if (playerItem != null) {
                            String uri = playerItem.uri;
                            boolean isSameTrack = playerItem.isSameAs(currentItem);

                            // For a downloaded item: a record flagged as cached loses the flag
                            // when external caching is off or its file is gone; an unflagged
                            // DOWNLOADED record gains the flag when external caching is on and the
                            // file exists, else falls back to NONE. Any such change sets the
                            // result.
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!useExternal || !activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (useExternal && activity.isCachedFile(cacheItem.fileName)) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        }
                                        else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED items are downloaded when auto-download is on and they
                                // are remote and not live; rows still marked PLAYING or STREAMING
                                // that are not the service's current track are reset to STOPPED.
                                if (autoDownloadEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (playerItem.isRemote() && !playerItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(playerItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!isSamePlaylist || !isSameTrack) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The service's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; other states leave its record as it
                            // is.
                            if (isSamePlaylist && isSameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(uri,
                                               activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    result = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the disk check runs; playback states are not touched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) break;

                        AudioItem playerItem = activity.playlist.getItem(i);
                        if (playerItem != null) {
                            String uri = playerItem.uri;

                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!useExternal || !activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useExternal && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            // The boolean is boxed into the Object result and unboxed in onPostExecute.
            return result;
        }

        // This is called when doInBackground() is finished
        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only for a run that was not cancelled and changed some record.
            if (!isCancelled()) {
                if (((Boolean) result).booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter rva = activity.recyclerView.getAdapter();
                        if (rva != null) {
                            rva.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    //endregion
}
