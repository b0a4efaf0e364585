/*
 * Shows an audio playlist screen and controls playback through a bound AudioService by sending it
 * start-service intents for play, pause, stop, next and previous. The playlist is either built
 * directly from resource arrays or requested from a playlist manager service, which loads or
 * expands it and replies with local broadcasts. Playback state also arrives by local broadcast and
 * drives the seek bar, time labels, play/pause buttons and title, while a runnable posted every
 * second advances the seek bar during playback. Shuffle and repeat modes live in shared
 * preferences and are pushed into both the local playlist and the service's playlist. A per-track
 * context menu opens track info dialogs filled by background metadata tasks, sets a track as
 * ringtone, notification or alarm sound after a chain of permission steps, shares it, or drives
 * cache downloads.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audioplayer_1595084457_eb31237a57 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean firstStart = true;
    /**
     * Holds -1 until onCreate looks up the app name resource once through AppNameHelper; both
     * share paths use it when no track text is available.
     */
    int appNameId = -1;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. It is saved across
     * recreation, reapplied after the description is filled in, and reset to 0 whenever fresh info
     * is shown.
     */
    int trackInfoScrollY;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Text for the track info dialog (id 2). applyTrackInfo fills these strings,
     * onSaveInstanceState persists them, and onPrepareDialog hides the heading, divider and value
     * of any section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched or about to be fetched. onPrepareDialog for the progress
     * dialog (id 3) reads it to choose a task, and a non-null value restored from the bundle marks
     * an unfinished fetch.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Sound request code awaiting a permission answer (1 ringtone, 2 notification, 3 alarm), or -1
     * when none; it travels through both the write-settings and the storage permission steps.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index of the track to set as a sound, paired with pendingPermissionRequest and
     * reset to -1 together with it.
     */
    private int pendingItemId = -1;
    /**
     * Set when refresh progress is requested before the refresh menu item exists;
     * onCreateOptionsMenu then starts the spinner and startRefreshProgress clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it follows playlistExpandable and survives
     * recreation through the saved bundle.
     */
    private boolean needRefreshAction;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean retainingConfig;
    /**
     * Reused by showToast, so a new status message replaces the shown text instead of queuing
     * another toast.
     */
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True only on a fresh launch that did not come from the notification; cleared once the first
     * playback decision is made, either in onServiceConnected or in updateAdapter, whichever has
     * both a playlist and a service first.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index from the launching intent that should play once both the playlist and the
     * service are ready, or -1; when set it takes priority over autoPlayOnStart.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the track resources must be expanded by the playlist manager service instead of
     * being built here; it controls loading in onCreate, saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Content view of the track info dialog, kept so onPrepareDialog and onSaveInstanceState can
     * reach its child views.
     */
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * True while the track info dialog is up; cleared by its OK button or by cancelling, and saved
     * so a recreated activity knows.
     */
    boolean showingTrackInfo;
    /**
     * A live stream whose uri equals this value skips the metadata task and is shown with empty
     * Shoutcast info; it is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Null until onCreateOptionsMenu finds it and also null when the refresh action is removed;
     * startRefreshProgress and stopRefreshProgress swap its action view.
     */
    private MenuItem refreshMenuItem;

    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;
    /**
     * Playlist shown in the list. It can be replaced by the service's matching instance on
     * connect, or by the manager's playlist when a load or expansion finishes.
     */
    private Playlist playlist;
    private CacheServiceHandle cacheServiceHandle;
    private boolean cacheBound;
    /**
     * Set by cacheServiceConnection; while it is null, download and delete actions start the cache
     * service with an intent instead of calling it.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheRefreshTask cacheRefreshTask;
    private int iconColor = 0xDFFFFFFF; // toolbar foreground color
    private int indicatorColor = 0xDFFFFFFF; // toolbar indicator color
    /**
     * Vibrant swatch color used as the music controls background.
     */
    private int toolbarColor;
    /**
     * Gates showing the share item as an always-visible action; when false, the item is removed
     * from the menu.
     */
    private boolean showShareAction = true;
    /**
     * These flags gate both the context menu entries and the handling of their selections.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * serviceBinding is set when bindService is called and serviceBound once connected; onStart
     * binds only when both are false and onStop unbinds when either is true, so every bind gets
     * exactly one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Flipped on each blinker tick to flash the current-time label while paused.
     */
    private boolean blinkVisible = false;
    private Blinker blinker;
    /**
     * Created with the activity, so posted runnables run on the thread that constructed it;
     * showTrackInfo and the track-info fallbacks post their UI work here.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation when the activity was created.
     */
    private int lastRotation = -1;
    /**
     * Last text passed to setTrackTitle; it is saved with the instance state and compared with the
     * no_track string to decide whether the title may be overwritten.
     */
    private String statusText;

    /**
     * Builds the blinker whose runnable toggles the current-time label between visible and
     * invisible on each tick; the runnable does nothing until setCurrentTime has looked the label
     * up.
     */
    public Audioplayer_1595084457_eb31237a57() {
        super();
        blinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The screen's title string doubles as the analytics title.
        return getString(R.string.Audioplayer_1595084457_eb31237a57_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lower-cases the activity type and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A vibrant color of -1 means no swatch color, so the music controls keep their background;
     * the theme pass always runs so the icons still get a foreground color.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int complementaryColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(complementaryColor);
    }

    /**
     * Picks the icon color from the complementary color, or from the toolbar theme's primary text
     * color when that is -1; the indicator color starts equal to it and is replaced by the theme's
     * secondary text color when the theme resolves. Transport buttons, title and times take the
     * icon color, while the shuffle and repeat indicators take the indicator color, which the
     * indicator updaters also use for their off states.
     */
    private void applyToolbarTheme(int complementaryColor) {
        int id;
        if (complementaryColor == -1) {
            // No complementary color was found so take the color from the
            // toolbar theme.
            id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // When the theme attribute does not resolve, iconColor keeps its previous value, which
            // on the first call is the field default.
            if (id != 0) {
                complementaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, id));
                iconColor = complementaryColor;
            }
        } else {
            iconColor = complementaryColor;
        }

        // first assume that indicator color == foreground color
        indicatorColor = iconColor;

        // now see if we can get a better one
        id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            // Passes the icon color along with the themed context when deriving the secondary
            // color.
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, id), iconColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(iconColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(iconColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls, restores dialog and refresh state, then decides how to obtain the
     * playlist: an idle manager with expandable track resources gets a load request, an idle
     * manager with plain resources leads to a playlist built right here, and a busy manager only
     * sets the refresh flags because its result will arrive by broadcast. Binding to the service
     * is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1595084457_eb31237a57_activity_title);

        // The stub's inflated id is set to NO_ID so the inflated root keeps the id from its own
        // layout; if inflation returns nothing, the stub is hidden.
        final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View control = musicControls.inflate();
            if (control == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility on every state change; the other buttons only need the click listener.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // If we know that our recycler view's content will not change in
        // child size, we can enable this optimization.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // application name used in the share text
        if (appNameId == -1) {
            // Looked up once; later calls see a value other than -1 and skip it.
            appNameId = AppNameHelper.getAppNameId(this);
        }

        boolean fromNotification = false;
        boolean restoringTrackInfo = false;

        // The keys read here must match those written in onSaveInstanceState exactly, including
        // their spelling.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means the progress dialog was fetching info, which counts as restoring
            // track info so the playlist load below uses a max age of 0.
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapply the last title so the controls show it before the service reconnects and
            // refreshes them.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Both extras fall back to defaults when missing: no auto-play track (-1) and not from
            // the notification.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play applies only to a fresh launch: not after recreation, which has a saved
        // bundle, and not when the intent marks the launch as coming from the notification.
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // When the manager service is idle this activity decides how to get the playlist; when it
        // is loading or expanding, PlaylistManagerReceiver will receive the result.
        if (!Audioplayer_1595084457_eb31237a57_PlaylistManager.isLoadingOrExpanding(this)) {
            // Validate the track metadata
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1595084457_eb31237a57_track_types,
                    R.array.Audioplayer_1595084457_eb31237a57_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 while track info is shown or being restored and otherwise one day,
                // DateUtils.DAY_IN_MILLIS or 86,400,000 ms; the manager receives it as the
                // MAX_AGE_MILLISECS extra.
                startPlaylistLoad(showingTrackInfo || restoringTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);

            } else {
                // metadata is good, load the playlist
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                // The same id string is set in expandPlaylist, so a directly built playlist and an
                // expanded one carry the same id.
                pb.id = "Audioplayer_1595084457_eb31237a57/playlist_4";
                pb = pb.fromResources(this,
                        R.array.Audioplayer_1595084457_eb31237a57_track_files,
                        R.array.Audioplayer_1595084457_eb31237a57_track_titles,
                        R.array.Audioplayer_1595084457_eb31237a57_track_descriptions,
                        R.array.Audioplayer_1595084457_eb31237a57_track_types);
                pb.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from preferences first; see getShuffleMode and getRepeatMode.
                pb.shuffleMode = getShuffleMode();
                pb.repeatMode = getRepeatMode();
                pb.ownerClassName = getClass().getName();
                playlist = pb.build();
                // On a new instance audioService is still null here, so the auto-play part of
                // updateAdapter waits for onServiceConnected.
                updateAdapter();
            }

        } else {
            // After recreation the restored flags are kept; only a fresh start recomputes
            // expandability and the refresh action.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1595084457_eb31237a57_track_types,
                        R.array.Audioplayer_1595084457_eb31237a57_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh spinner, or defers it until the menu exists, while an expansion is
            // already running.
            if (Audioplayer_1595084457_eb31237a57_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // media volume should be controlled independent of ringer (phone) volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // fill out the ad
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the display rotation in lastRotation when a default display is available.
        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // apply the initial toolbar theme; it is updated again when the
        // toolbar swatch is ready
        applyToolbarTheme(-1);
    }

    /**
     * Builds the managed dialogs: id 2 is the track info dialog, whose content view is kept in
     * trackInfoView for onPrepareDialog to fill, and id 3 is the indeterminate progress dialog
     * shown while metadata is fetched. Any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both the OK button and cancelling clear the flag, so
                                // onSaveInstanceState does not record the dialog as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
            }
            break;

            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only acts while a fetch is running: the task is cancelled, its item
                        // forgotten, and the dialog removed so the next showDialog(3) builds a new
                        // one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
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

    /**
     * Checks the submenu entries that match the current modes, read through getShuffleMode and
     * getRepeatMode so the stored preference wins. Any shuffle mode other than SEQUENTIAL checks
     * the "on" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // shuffle
        MenuItem whichShuffleItem = menu.findItem(R.id.shuffle_mode);
        if (whichShuffleItem != null) {
            SubMenu shuffleModeSubMenu = whichShuffleItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                MenuItem shuffleItem = shuffleModeSubMenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // repeat
        MenuItem whichRepeatItem = menu.findItem(R.id.repeat_mode);
        if (whichRepeatItem != null) {
            SubMenu repeatModeSubMenu = whichRepeatItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Default for a mode not listed in the switch below.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = repeatModeSubMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the menu, shows share as an action when allowed, and keeps the refresh item only
     * while needRefreshAction is set. A refresh requested before the menu existed, recorded in
     * startProgressWhenReady, starts its spinner here. The result comes from the superclass
     * overload that takes the inflater and a false flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        if (showShareAction) {
            item = menu.findItem(R.id.share);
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
        if (needRefreshAction) {
            // Kept so the spinner helpers can swap this item's action view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles mode, share, refresh and stop items; anything left unhandled goes to the superclass.
     * The shuffle cases leave handled false, so those items are also passed to the superclass
     * after the mode changes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            // Repeat items count as handled only with a playlist present; without one they fall
            // through to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            case R.id.goto_current_track: {
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            case R.id.share: {
                // Prefers what the service is playing: its now-playing text unless empty or equal
                // to the no_track placeholder, plus the uri of a remote item. Without a loaded
                // track it formats the playlist's current item. If the text is still empty, the
                // app name fills the listening_to string instead.
                String shareText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    // get the track title and description
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // Only remote items have a uri worth sharing; a space separates it from any
                    // text already built.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem selectedItem = playlist.getCurrentItem();
                        shareText = formatNowPlaying(selectedItem);
                    }
                }
                // If shareText is empty use the application name
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
            }
            break;

            case R.id.refresh: {
                // The scroll position is saved first because the expanded playlist replaces the
                // list contents; expandPlaylist also starts the refresh spinner.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    // The intent uses the service's own stop action and class, so the same service
                    // instance receives it.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position whenever the screen loses focus, so restoreScrollPosition can
        // return to it.
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Runs before each showDialog. For the info dialog (2) it fills every section from the
     * trackInfo fields, hiding the heading, divider and value of any empty one. For the progress
     * dialog (3) it starts the fetch that fits the item: Shoutcast metadata for a live stream with
     * a new uri, an asset tag reader for bundled files, or a stream tag reader for other uris,
     * each reporting to a listener created here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Only filled while showingTrackInfo is set; otherwise the dialog keeps its
                // previous content.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (title != null) {
                        // An empty or null title shows the track_has_no_title text instead of a
                        // blank line.
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView
                            .findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView
                            .findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView
                            .findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView
                            .findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            // scroll the scrollview
                            ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                final ScrollView sv = scrollview;
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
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
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
            }

            break;

            case 3: {
                // retrieving information about the track
                final AudioItem audioItem = trackInfoItem;

                if (audioItem != null) {

                    if (audioItem.type.isLiveStream()) {

                        // A live stream whose uri equals lastBadHtml skips the network fetch and
                        // shows the item with empty Shoutcast info.
                        if (isNewHtml(audioItem.uri)) {

                            // start the meta data task
                            trackInfoItem = audioItem;
                            // The listener gets both this activity and the item, so the fetched
                            // result can be tied back to the track that was asked about.
                            final MetadataTask.ResultListener listener = new Audioplayer_1595084457_eb31237a57_MetadataResultListener(this, audioItem);

                            MetadataTask task = new MetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] {
                                audioItem.uri
                            });

                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }

                    } else {
                        trackInfoItem = audioItem;

                        final TrackInfoListener listener = new Audioplayer_1595084457_eb31237a57_TrackTagsListener(this, audioItem);

                        if (audioItem.isAsset()) {
                            final AssetMetadataTask task = new AssetMetadataTask(listener);
                            trackInfoTask = task;

                            // Assets sit under the playlist folder when one is set: folder "music"
                            // with uri "a.mp3" opens "music/a.mp3", while a null or empty folder
                            // opens "a.mp3".
                            try {
                                String name = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String asset = folder != null && !"".equals(folder)
                                        ? folder + "/" + name
                                        : name;

                                AssetFileDescriptor afd = getAssets().openFd(asset);
                                task.execute(new AssetFileDescriptor[] {
                                    afd
                                });

                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audioplayer_1595084457_eb31237a57_TrackInfoFallbackRunnable(this, audioItem));
                                }
                            }

                        } else {
                            // Items that are neither live streams nor assets have their tags read
                            // from the uri by a stream task.
                            final StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;

                            task.execute(new String[] {
                                audioItem.uri
                            });
                        }

                    }

                } else {
                    // No item was set: the error runnable is posted and the method returns before
                    // the break.
                    if (handler != null) {
                        handler.post(new Audioplayer_1595084457_eb31237a57_TrackInfoErrorRunnable(this));
                    }
                    return;
                }
            }

            break;
        }
    }

    /**
     * Request codes 1, 2 and 3 carry the storage permission answer for ringtone, notification and
     * alarm; only a grant sets the sound. The pending request is cleared afterwards whatever the
     * outcome, including for codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {

        // An empty grant array counts as denied.
        boolean granted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        switch (requestCode) {
            case 1: {
                if (granted) {
                    // If request is granted, set the sound, otherwise do nothing
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if (granted) {
                    // If request is granted, set the sound, otherwise do nothing
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if (granted) {
                    // If request is granted, set the sound, otherwise do nothing
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
            break;
        }

        // reset the pending request, regardless of the outcome
        pendingPermissionRequest = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Audioplayer_1595084457_eb31237a57_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // reload the playlist
                long oneDayMs = DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(oneDayMs);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is retained across a configuration change; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View vs = trackInfoView.findViewById(R.id.scrollview);
            if (vs != null) {
                trackInfoScrollY = vs.getScrollY();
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
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service if necessary
        if (!serviceBound && !serviceBinding) {
            // Marked before bindService so a repeated onStart before the connection completes does
            // not bind a second time.
            serviceBinding = true;
            Intent audioIntent = new Intent("com.mivorio.dev622020.app1016058.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // register the audio service receiver if not already registered
        if (audioServiceReceiver == null) {
            // Registered with LocalBroadcastManager, so only broadcasts sent through it inside
            // this process arrive.
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED");
            intentFilter
                    .addAction("com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter
                    .addAction("com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED");
            intentFilter
                    .addAction("com.mivorio.dev622020.app1016058.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev622020.app1016058.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // register the set ringtone receiver if not already registered
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev622020.app1016058.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // register the playlist manager receiver if not already registered
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev622020.app1016058.Audioplayer_1595084457_eb31237a57.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595084457_eb31237a57.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595084457_eb31237a57.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595084457_eb31237a57.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595084457_eb31237a57.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes from whatever service reference is held now; a fresh bind refreshes again in
        // onServiceConnected.
        refreshNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // save the playlist
        if (playlistExpandable && !Audioplayer_1595084457_eb31237a57_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // cancel any cache refresh task
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // unbind from the audio service
        if (serviceBound || serviceBinding) {
            // Also unbinds a bind that has not connected yet, since serviceBinding alone is
            // enough.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // unregister the set ringtone receiver
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // unregister the playlist manager receiver
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing seekBar makes a pending progressUpdater skip its update and stop rescheduling.
        trackTitleView = null;
        seekBar = null;

        // stop the refresh progress
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingItemId != -1) {
                        requestSoundPermission(pendingPermissionRequest, pendingItemId);
                    }
                } else {
                    // reset the pending request
                    pendingPermissionRequest = -1;
                    pendingItemId = -1;
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // The service gets this playlist before the PLAY intent and plays from
                        // position 0 at the current index, or index 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);

                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                case R.id.prev: {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);

                    } else {
                        // otherwise, select the previous track with the associated logic
                        if (playlist != null) {
                            // Nothing is sent to the service here; the list is redrawn to show the
                            // newly selected track.
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);

                    } else {
                        // otherwise, select the next track with the associated logic
                        if (playlist != null) {
                            // The advance is marked MANUAL, as a user choice.
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

                case R.id.indicator_shuffle: {
                    // toggle shuffle
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;

                case R.id.indicator_repeat: {
                    // cycle through the repeat modes
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                        }
                        break;

                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                        }
                        break;

                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; the sound and share entries are
                // added regardless.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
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
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // The progress dialog's onPrepareDialog reads trackInfoItem to start the fetch, so the
        // field must be set before showDialog.
        if (groupId == 6) {
            // show the track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            // Sound groups first need the write-settings permission, checked on Android M and
            // later, then the storage permission; the same code 1, 2 or 3 travels through both
            // steps in pendingPermissionRequest.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
            }
            break;

            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
            }
            break;

            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
            }
            break;

            case 4: {
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // An empty share text is replaced by the listening_to string with the
                            // app name.
                            String shareText = formatNowPlaying(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppNameHelper.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
            }
            break;

            // Download then play: the PLAY intent is wrapped in a PendingIntent and handed to the
            // cache download as its autoplay intent. It also carries the playlist id, the
            // manager's package prefix, the title when present, and a PendingIntent that asks the
            // manager to load the saved playlist file.
            case 11: {
                // download the track and play it when it is ready
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Only remote items that are not live streams can be downloaded.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent apart from earlier ones,
                        // since PendingIntent matching ignores extras and an equal intent with the
                        // same code would return the existing one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev622020.app1016058.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1595084457_eb31237a57_PlaylistManager.packagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TITLE", title);
                        }
                        Intent loadIntent = Audioplayer_1595084457_eb31237a57_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1595084457_eb31237a57_playlist.json");
                        playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise the cache service is started with a DOWNLOAD intent
                            // carrying the same uri and autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, true, pendingPlay);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY_INTENT",
                                        pendingPlay);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            case 12: {
                // download the track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Plain download without autoplay, through the bound service when
                        // available or through a DOWNLOAD intent otherwise.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadDefault(audioItem.uri);
                        }
                    }
                }
            }
            break;

            case 13: {
                // cancel the download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

            // Both groups play the chosen track.
            case 14:
            case 15: {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case 16: {
                // pause the track if it is the current one
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            break;

            case 17: {
                // stop the track if it is the current one
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;

            case 18: {
                // restart the track from the beginning
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track the service seeks to 0 and the stored cache progress
                    // is cleared; for any other track only the stored progress is cleared, which
                    // needs the cache service. The list is redrawn only when something changed.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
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

            case 19: {
                // delete the downloaded track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletion goes through the bound cache service when available, otherwise
                        // through a DELETE intent with the item's uri.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev622020.app1016058.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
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
     * Replaces the refresh item with the progress layout; if the menu is not built yet,
     * startProgressWhenReady defers this to onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh icon and clears any deferred start, so a later menu rebuild does
     * not start the spinner.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * On connect it takes the service from the binder, refreshes the controls, restarts the pause
     * blink, and reconciles playlists: an empty service gets this playlist, and a matching one
     * replaces the local playlist so both share one instance. Pending auto-play is then applied
     * and the mode indicators updated.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshNowPlaying();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // start the audio if it is supposed to start
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist is replaced by this one without starting
                // playback.
                if ((audioServicePlaylist == null)
                        || (audioServicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                } else {
                    if (playlist.matches(audioServicePlaylist)) {
                        // Adopting the service's instance keeps the list's current index and state
                        // in step with what the service plays.
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Auto-play may interrupt only a stopped service or one paused on another
                // playlist; a service paused on this same list stays paused. Either way the
                // pending request is consumed.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service and passes it this screen's two cache file names, one as the
     * current item and one to load and merge.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef
                    .get();
            cacheBound = true;

            audioCacheService.setCurrentItem("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1595084457_eb31237a57_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flags are cleared; audioCacheService keeps its reference.
            cacheBound = false;
            cacheServiceHandle = null;
        }
    };

    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // First check to see if we can write system settings
            return Settings.System.canWrite(this);
        } else {
            // No runtime permission is needed before Android M
            return true;
        }
    }

    /**
     * Selects the index in the playlist, then plays only if the adapter yields an item at that
     * position and a service is held; the service gets this playlist, position 0 and disabled
     * resume before the PLAY intent. While the connection is not established, the same intent is
     * used to bind and onServiceConnected refreshes the controls; otherwise they refresh at once.
     */
    private void playTrack(int selectedItem) {
        if (playlist != null) {
            playlist.setCurrentIndex(selectedItem);
        }
        // The item is taken from the adapter, so a position the adapter does not hold plays
        // nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? (AudioItem) adapter.getItem(selectedItem)
                : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", selectedItem);

            startService(intent);

            // look the title view up again on the next update
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshNowPlaying();
            }
        }
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service while it plays this
     * playlist; otherwise shows a disabled bar, zero times and the no_track title, stops the blink
     * and redraws the list. The service's title replaces the shown one only when no title view is
     * cached, no title was set, or the title is the placeholder. The seek listener is attached
     * again on each call.
     */
    private void refreshNowPlaying() {
        // get the seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    // The bar's max is the track duration, and positions go straight to
                    // setProgress and seekTo, so both share one scale.
                    seekBar.setMax(audioService.getDuration());
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    String pos_string = "0:00";
                    // -1 means no position: the bar shows 0 and the label "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        pos_string = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(pos_string);
                    int totalDuration = audioService.getDuration();
                    pos_string = "0:00";
                    if (totalDuration != -1) {
                        pos_string = TimeFormatter.format(totalDuration);
                    }
                    setTotalTime(pos_string);
                    if (audioService.isPlaying()) {
                        // The once-a-second updater starts only while playing and reschedules
                        // itself until playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                        // Only user drags seek; the service is asked only while it plays this
                        // list, but the time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // nothing to do
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // nothing to do
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0); // 0% progress

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only with a held service, a local playlist, and a match between the two; callers use it
     * to choose between steering the service and editing the local list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause replaces play only when playing and this playlist is the one playing; the buttons
        // are looked up again if onCreate did not find them.
        boolean playing = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String status) {
        // Null or empty status text shows nothing.
        if (status != null && status.length() > 0) {
            // display a toast
            if (toast == null) {
                toast = Toast
                        .makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(status);
                toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon in the indicator color, while SHUFFLE keeps the current
     * drawable and uses the icon color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    shuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                }
                break;

                case SHUFFLE: {
                    color = iconColor;
                }
                break;

                default: {
                    shuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(indicatorColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, reshuffling each when
     * switching to SHUFFLE; the service's list is shuffled again only when its order differs from
     * the local list just shuffled. Then it updates the indicator, stores the mode name under
     * PLAYLIST_MODE and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,
            String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameList = (playlist != null
                        ? audioServicePlaylist.hasSameOrder(playlist)
                        : false);
                if (!sameList) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // store the new mode in the preferences
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * OFF shows the repeat icon in the indicator color, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the repeat icon, both of which end with the icon color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color;
            switch (mode) {
                case OFF: {
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                }
                break;

                case ONE_TRACK: {
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                }
                break;

                case ALL_TRACKS: {
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    color = iconColor;
                }
                break;

                default: {
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service through its setter and to the local playlist field, updates
     * the indicator, stores the mode name under REPEAT_MODE and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
            String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // store the new mode in the preferences
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Starts SetRingtoneService with the item, the playlist folder and the RingtoneManager type
     * once every check passes: external storage mounted, a playlist present, a valid index, an
     * item that is not a live stream, and telephony for a ringtone. Each failed check shows its
     * own toast and returns.
     */
    private void setItemAsSound(int itemId, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds work without telephony; only the ringtone type
                    // needs it.
                    if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    return;
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

        } else {
            int id = R.string.unable_to_set_no_external_storage;
            Toast.makeText(this, getString(id, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE, as on a Wi-Fi-only
        // tablet, means no telephony.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only the fully mounted state counts; read-only or removed storage does not.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean isNewHtml(String html) {
        // A null uri is never new; any other uri is new unless it equals lastBadHtml.
        final String lastHtml = lastBadHtml;
        return html != null
                && !html.equals(lastHtml);
    }

    // Steps of the track-info classes (TrackTagsListener, TrackInfoFallbackRunnable).
    void cancelTrackInfoTask() {
        // Only drops the reference; the task itself is not cancelled here.
        trackInfoTask = null;
    }

    void updateTrackInfoDialog() {
        // Resets the stored scroll offset, so the next info dialog opens at the top.
        trackInfoScrollY = 0;
    }

    void resetTrackInfoState() {
        // Forgets the item being fetched, so onSaveInstanceState no longer stores it as an
        // unfinished fetch.
        trackInfoItem = null;
    }

    /**
     * Whether the cached file with the given name exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        // False without a cache service or with a null or empty name; otherwise checks the path
        // the cache service derives from the name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts, appends the uri for remote
     * items, and uses the bare uri when there is no title, then wraps the result in listening_to.
     * Example: title "Intro", empty album, artist "Band", year "1999", local file gives "Intro
     * (Band, 1999)"; no title with uri "a.mp3" gives "a.mp3". A null item, or one with neither
     * title nor uri, wraps an empty string.
     */
    private String formatNowPlaying(AudioItem item) {
        // make a string with the now playing information
        String shareText = "";
        if (item != null) {
            String title = item.title;
            boolean hasTitle = title != null && title.length() > 0;
            if (hasTitle) {
                String album = item.album;
                String artist = item.artist;
                String genre = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;

                shareText = title;
                // The parentheses appear only when at least one of the three parts is present, and
                // commas go only between present parts.
                if (hasAlbum || hasArtist || hasGenre) {
                    shareText += " (";
                    if (hasAlbum) {
                        shareText += album;
                        if (hasArtist) {
                            shareText += ", " + artist;
                        }
                        if (hasGenre) {
                            shareText += ", " + genre;
                        }
                    } else if (hasArtist) {
                        shareText += artist;
                        if (hasGenre) {
                            shareText += ", " + genre;
                        }
                    } else if (hasGenre) {
                        shareText += genre;
                    }
                    shareText += ")";
                }

                // add the url
                if (item.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }
            } else {
                String url = item.uri;
                boolean hasUrl = url != null && url.length() > 0;
                if (hasUrl) {
                    // show the url
                    shareText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    private void setTrackTitle(String title) {
        // statusText is set even when no view is found, so the text survives for
        // onSaveInstanceState and later title checks.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        // The label is looked up once and cached; the blinker toggles the same cached view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers back press and outside touches.
     */
    private void showChoiceDialog(String message,
            DialogInterface.OnClickListener buttonListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Clears the fetch state at once, then posts the swap from the progress dialog (3) to the info
     * dialog (2), with the fields filled and the scroll offset reset. Posting matters when this is
     * reached from onPrepareDialog itself, because the progress dialog is removed only after its
     * showDialog call has finished.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real Shoutcast info, the title gets the stream's song title after a blank line and the
     * Shoutcast text lists online status, current and unique listeners, peak, maximum and bitrate,
     * one per line. Otherwise only the item title is used and the Shoutcast section stays empty.
     * Artist, album and year are always cleared, so onPrepareDialog hides them, and the
     * description comes from the item.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        // The empty info is recognised by identity with the instance empty() returns, not by its
        // contents.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: item "Radio" and song "Tune" give "Radio", a blank line, then "Tune"; an
            // empty song title leaves just "Radio".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle()
                    : item.title;
            shoutcast = getString(
                    info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) +
                    newline +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + newline +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private SharedPreferences getPrefs() {
        // A private file shared by name that holds PLAYLIST_MODE and REPEAT_MODE, separate from
        // the activity's own getPreferences file used for the list position.
        return getSharedPreferences(
                "com.mivorio.dev622020.app1016058.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins, and because it defaults to OFF, the playlist or service
        // fallback applies only when getPrefs returns null.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            mode = (playlist != null
                    ? playlist.repeatMode
                    : (audioService != null
                            ? audioService.getRepeatMode()
                            : Playlist.RepeatMode.OFF));
        }

        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            mode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: stored preference, defaulting to SEQUENTIAL, then the
        // playlist, the service and finally SEQUENTIAL.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            mode = (playlist != null
                    ? playlist.shuffleMode
                    : (audioService != null
                            ? audioService.getShuffleMode()
                            : Playlist.ShuffleMode.SEQUENTIAL));
        }

        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Position the list with the last cached index value.
     */
    private void restoreScrollPosition() {
        // scroll to the last selected item
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to the first row when no position has been saved yet.
            int selectedItemIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(selectedItemIndex);
            }
        }
    }

    /**
     * Save the list position (in case the activity is deleted).
     */
    private void saveScrollPosition() {
        // Stores the first fully visible row, or 0 when none is fully visible, as with one row
        // taller than the list, together with the playlist's player state name and current index.
        if (layoutManager != null) {
            // get the most visible position in the list
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Second step of setting a sound: with storage permission granted it calls setItemAsSound at
     * once and clears the pending request; otherwise it requests WRITE_EXTERNAL_STORAGE with the
     * sound code as request code, first showing an explanation when the system says one is due.
     * The answer arrives in onRequestPermissionsResult.
     */
    private void requestSoundPermission(int requestCode, int id) {
        // Store the item and type we're waiting to set
        pendingPermissionRequest = requestCode;
        pendingItemId = id;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Provide an explanation of why we need storage permission
            // if the user has denied the permission previously.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation asynchronously.
                showChoiceDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audioplayer_1595084457_eb31237a57.this,
                                                        new String[] {
                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                        },
                                                        pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // reset the pending request
                                        pendingPermissionRequest = -1;
                                        pendingItemId = -1;
                                        break;

                                    default:
                                        // reset the pending request
                                        pendingPermissionRequest = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // reset the pending request
                                pendingPermissionRequest = -1;
                                pendingItemId = -1;
                            }
                        }
                        );
            } else {
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[] {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                },
                                requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Codes 1, 2 and 3 map to ringtone, notification and alarm, the same mapping as in
                // onRequestPermissionsResult.
                case 1: {
                    setItemAsSound(id, RingtoneManager.TYPE_RINGTONE);
                }
                break;

                case 2: {
                    setItemAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

                case 3: {
                    setItemAsSound(id, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // reset the pending request, regardless of the outcome
            pendingPermissionRequest = -1;
            pendingItemId = -1;
        }
    }

    /**
     * First step when the app may not write system settings: after an explanation, the system
     * screen for this package opens with REQUEST_WRITE_SETTINGS and onActivityResult resumes with
     * the stored code and item. Declining or cancelling forgets the request.
     */
    private void requestWriteSettingsPermission(
            int soundRequestCode, int itemId) {

        // Store the item and type we're waiting to set
        pendingPermissionRequest = soundRequestCode;
        pendingItemId = itemId;

        // Show an explanation asynchronously.
        showChoiceDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // open the system screen for the write settings permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: data uri makes the system screen open for this
                                // app's own package.
                                Uri uri = Uri.parse("package:com.mivorio.dev622020.app1016058");
                                intent.setData(uri);
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // reset the pending request
                                pendingPermissionRequest = -1;
                                pendingItemId = -1;
                                break;

                            default:
                                // reset the pending request
                                pendingPermissionRequest = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // reset the pending request
                        pendingPermissionRequest = -1;
                        pendingItemId = -1;
                    }
                });

    }

    /**
     * Asks the playlist manager service to load the saved JSON file no older than the given age;
     * results come back as broadcasts to PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED
     * triggers an expansion.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent(
                "com.mivorio.dev622020.app1016058.Audioplayer_1595084457_eb31237a57.PlaylistManager.action.LOAD",
                null,
                Audioplayer_1595084457_eb31237a57.this,
                Audioplayer_1595084457_eb31237a57_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME",
                "Audioplayer_1595084457_eb31237a57_playlist.json");
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    private void savePlaylistFile() {
        Intent intent = new Intent(
                "com.mivorio.dev622020.app1016058.Audioplayer_1595084457_eb31237a57.PlaylistManager.action.SAVE",
                null,
                Audioplayer_1595084457_eb31237a57.this,
                Audioplayer_1595084457_eb31237a57_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME",
                "Audioplayer_1595084457_eb31237a57_playlist.json");
        // The playlist reaches the manager through its static current-playlist slot, not the
        // intent, so it must be set before the service starts.
        Audioplayer_1595084457_eb31237a57_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager's current playlist with a track-less build carrying id, source, modes and
     * owner, then passes the resource array ids so the service builds the tracks;
     * SAVE_AFTER_EXPANDING asks it to write the file as well. The spinner started here is stopped
     * by PLAYLIST_EXPANDED or by an ERROR with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev622020.app1016058.Audioplayer_1595084457_eb31237a57.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audioplayer_1595084457_eb31237a57_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.id = "Audioplayer_1595084457_eb31237a57/playlist_4";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.ownerClassName = getClass().getName();
        Audioplayer_1595084457_eb31237a57_PlaylistManager.setCurrentPlaylist(pb.build());
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1595084457_eb31237a57_track_files);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1595084457_eb31237a57_track_titles);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1595084457_eb31237a57_track_descriptions);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1595084457_eb31237a57_track_types);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME",
                "Audioplayer_1595084457_eb31237a57_playlist.json");
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Hand an updated playlist to the audio service, keeping the track that
     * is currently playing selected.
     */
    private void updateServicePlaylist(Playlist updateList) {
        // When the service plays a different instance, the update goes through only if it matches
        // the playing list, and the current index is carried over: taken from the playing list
        // when its current item is the one the service has, otherwise found in the new list by
        // item and then by uri. The new list also takes the service's playback state before it is
        // handed over with position 0.
        if (audioService != null && updateList != null) {
            Playlist playingList = audioService.getPlaylist();
            if (playingList != null) {
                // When the service already holds this activity's instance, no index mapping is
                // needed.
                if (!playingList.isSameInstance(playlist)) {
                    if (!playingList.matches(updateList)) {
                        return;
                    }
                    int playingIndex = playingList.getCurrentIndex();
                    if (playingIndex == -1 || !AudioItem.areSame(playingList.getItem(playingIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Example: the service plays track X at index 3 of the old list, and X
                            // sits at index 5 in the updated list, so 5 becomes the current index.
                            playingIndex = updateList.indexOf(item);
                            if (playingIndex == -1) {
                                playingIndex = updateList.indexOfUri(item.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }

                    // Using the item index we know is equivalent, set the index
                    // in the new list to the index in playing list.
                    if (updateList.isValidIndex(playingIndex)) {
                        // Only a valid index is applied, so a track missing from the new list
                        // leaves the new list's index as it was.
                        updateList.setCurrentIndex(playingIndex);
                    }
                }

                // Make sure the state of the playlist to be updated is the same
                // as the service's playlist.
                updateList.playerState = audioService.getState();
            }

            // Update the service
            audioService.setPlaylist(updateList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Leaves the label visible, since the blinker may have stopped on its invisible phase.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reschedules itself every second only while playing and while the seekBar field is set;
     * onStop clears the field and onDestroy the service, either of which ends the chain. A
     * position of -1 is passed to the bar, which clamps it to 0, and the label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // update the progress bar if the activity has not been destroyed
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));

                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // call again in 1 second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Creates the adapter on first use, passing this activity as item click and context menu
     * listener, or swaps the playlist into the existing adapter; then restores the scroll position
     * and applies pending auto-play with the same rules as onServiceConnected.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        // create or update the adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView
                    .setAdapter(
                            new PlaylistAdapter(
                                    this, this, this, playlist,
                                    R.layout.audio_list_row_audioplayer_1595084457_eb31237a57));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore whichever item is top of the list
        restoreScrollPosition();

        // if the player is active and there's something to play, load
        // the new playlist into the audio service and start playing
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
                boolean isStopped = audioService.isStopped();
                // Auto-play may interrupt only a stopped service or one paused on another
                // playlist.
                boolean startPlaying = (isStopped || (audioService.isPaused() && !isThisPlaylist));
                if (startPlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
                boolean isStopped = audioService.isStopped();
                boolean startPlaying = (isStopped || (audioService.isPaused() && !isThisPlaylist));
                if (startPlaying) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Reconciles each playlist item's cache record with disk and playback in the background.
     * Cached flags are dropped when caching is off or the file is gone, DOWNLOADED records gain
     * the flag or fall back to NONE, queued items resume downloading when auto-download is on, and
     * PLAYING or STREAMING records for anything but the current track become STOPPED. The current
     * track's record follows the service's state, and onPostExecute redraws the list when anything
     * changed.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        Audioplayer_1595084457_eb31237a57 owner;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            // Needs both a playlist and the cache service; without either, the result is false.
            if (owner.playlist != null && owner.audioCacheService != null) {
                // Both cache settings are read once per run, before the loop.
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean resumeCacheEnabled = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isCurrentList = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentList
                            ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int numItems = owner.playlist.size();
                    changed = false;
                    // The loop ends early once the task is cancelled, as onStop does.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (owner.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                // A cached item keeps its flag only while caching is enabled and
                                // its file still exists.
                                if (!(cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                    owner.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    owner.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            if (resumeCacheEnabled
                                    && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    owner.audioCacheService
                                            .downloadDefault(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentList || !isCurrentItem)) {
                                // change state to stopped because player has not restarted
                                owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's state is written even when the item has no cache
                        // record.
                        if (isCurrentList && isCurrentItem) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flag and the DOWNLOADED state are
                    // reconciled; playback states are left as they are.
                    int numItems = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (owner.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                owner.audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    owner.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Skips the redraw when the task was cancelled or nothing changed.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service is not playing this playlist. STATE_CHANGED drives
     * the controls for each playback state and redraws the list; POSITION_CHANGED moves the seek
     * bar; NOW_PLAYING_TEXT_CHANGED updates the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent
                        .getStringExtra("com.mivorio.dev622020.app1016058.extra.STATE");
                intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(status);

                switch (state) {
                    case Stopped: {
                        // set the state indicators
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // status message
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                    case Playing: {
                        refreshNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;

                    // Paused makes the current time blink; Playing and Preparing stop the blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    break;

                    case Preparing: {
                        // set the state indicators
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing shows the pause button as if already playing, with the seek
                        // bar and time reset to zero.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra(
                            "com.mivorio.dev622020.app1016058.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    String progressString = TimeFormatter.format(progress);
                    setCurrentTime(progressString);
                }

            } else if ("com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String now_playing = intent
                        .getStringExtra("com.mivorio.dev622020.app1016058.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; non-empty text is blanked while the service is
                // stopped and a real title is shown, matching the Stopped case above.
                if ((now_playing == null) || (now_playing.length() == 0)) {
                    now_playing = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            now_playing = "";
                        }
                    }
                }
                setTrackTitle(now_playing);

            } else if ("com.mivorio.dev622020.app1016058.broadcast.TRACK_CHANGED"
                    .equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev622020.app1016058.broadcast.ERROR".equals(action)) {
                String message = intent
                        .getStringExtra("com.mivorio.dev622020.app1016058.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev622020.app1016058.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED adopt the manager's current playlist with
     * the preferred modes and sync the service and the list; LOADED also saves the file and
     * refreshes the controls, while EXPANDED stops the spinner. NOT_LOADED starts the first
     * expansion, and an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev622020.app1016058.Audioplayer_1595084457_eb31237a57.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // its list matches the old local one, in which case the new list is handed to the
                // service below.
                boolean wasPlaying = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audioplayer_1595084457_eb31237a57_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // The preferred modes are applied over whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // save it in the cache file
                    savePlaylistFile();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshNowPlaying();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        // A paused service playing this list blinks the current time again.
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595084457_eb31237a57.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Expand the playlist for the first time
                expandPlaylist();
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595084457_eb31237a57.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same test as for LOADED, taken before the local playlist is replaced.
                boolean wasPlaying = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audioplayer_1595084457_eb31237a57_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshProgress();
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595084457_eb31237a57.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595084457_eb31237a57.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent
                        .getStringExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name; only
                    // ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                        }
                        break;
                    }
                }
            }
        }
    }
}
