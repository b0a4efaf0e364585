/*
 * Runs the audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback by binding to AudioService and sending it action intents. The playlist is
 * built straight from resource arrays, or, when it is expandable, comes from the playlist manager
 * service; that service's broadcasts are handled by PlaylistManagerReceiver and passed to the
 * audio service through syncServicePlaylist. AudioServiceReceiver keeps the seek bar, time labels,
 * title and play/pause buttons in step with service state, while progressUpdater polls the
 * position once a second during playback. The bind is requested in onStart, or by playTrack when
 * not yet bound, and released in onStop together with the three local receivers registered in
 * onStart. A long-press menu on each track can share it, show its metadata through dialogs 3 and
 * 2, set it as a ringtone, notification or alarm sound after the write-settings and storage
 * permission steps, or drive the download cache service.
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
 * Activity that implements the click, item-click and context-menu callbacks itself, so the
 * playlist adapter and every player button report straight back to this instance. Managed dialogs
 * are addressed by the integer ids 2 (track details) and 3 (wait while metadata loads).
 */
public class Audioplayer_1595095161_67653d56e3
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Text of the track-details dialog. It is filled by showTrackInfo and the track-info listener
     * classes, read in onPrepareDialog, and written to and restored from the saved-instance bundle
     * so the dialog survives recreation.
     */
    String
            trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackInfoShoutcast,
            trackInfoDescription;
    /**
     * Vertical scroll offset of the details dialog's ScrollView. It is captured in
     * onSaveInstanceState, re-applied after layout in onPrepareDialog, and reset to 0 whenever new
     * details are shown.
     */
    int trackInfoScrollY;
    /**
     * Background metadata fetch started for dialog 3. It is cancelled when that dialog is
     * cancelled or the activity is destroyed, and set to null once results are shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose details are being fetched. A non-null value means the wait dialog was open,
     * which is why onCreate treats a restored value as a pending wait and onPrepareDialog uses it
     * to start the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * True while dialog 2 is on screen. It is set in showTrackInfo, cleared by the dialog's OK
     * button or by cancel, and checked in onPrepareDialog before the dialog is filled.
     */
    boolean showingTrackInfo;
    /**
     * Phase of the paused-time blink: the blink runnable shows the current-time label when this is
     * true, hides it when false, then flips the value.
     */
    private boolean blinkVisible = false;
    /**
     * Last text put in the title view by setTrackTitle. It is saved across recreation and compared
     * with the 'no track' string to decide whether a new now-playing text may replace it.
     */
    private String statusText;
    /**
     * Holds the value from AppNameHelper.getAppNameId, looked up once in onCreate while still -1
     * and later passed to AppNameHelper.getAppName to build the fallback share text.
     */
    int lastRotation = -1;
    /**
     * URL compared by hasNewBadHtml: a live stream whose URL equals this value gets empty metadata
     * instead of a new MetadataTask. Volatile, so a read sees the latest write made on any thread.
     */
    volatile String lastBadHtml;
    /**
     * playlistExpandable means the playlist comes from the playlist manager, so it is loaded,
     * expanded and saved through that service. autoPlayPending asks for the first track to start
     * once service and playlist are both ready. retainingConfig is set while a non-configuration
     * instance is handed over and cleared on pause.
     */
    private boolean
            playlistExpandable,
            autoPlayPending,
            retainingConfig;
    /**
     * Refresh entry of the options menu, kept so its action view can be swapped for a progress
     * spinner. It is null until the menu is created, and also when the refresh entry was removed.
     */
    private MenuItem refreshItem;
    /**
     * progressWhenReady records that the spinner was requested before refreshItem existed, so
     * onCreateOptionsMenu shows it later; needRefreshAction keeps the refresh entry in the menu at
     * all. Both are saved across recreation.
     */
    private boolean
            progressWhenReady,
            needRefreshAction;
    /**
     * State carried across the asynchronous permission steps: pendingRequestCode holds the request
     * code (1, 2 or 3, one per sound kind) and pendingRingtoneType holds the playlist position of
     * the chosen track. Both go back to -1 when a flow ends, is declined or is cancelled.
     */
    private int
            pendingRequestCode = -1,
            pendingRingtoneType = -1;

    /**
     * Lowercases the type word and appends the suffix, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private LocalBroadcastManager broadcastManager;

    private static boolean firstLaunch = true;
    /**
     * Shared by all instances; isParentReachable asks it about this activity with the key
     * "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * The parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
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

    /**
     * Bound AudioService instance, set in onServiceConnected and dropped in onDestroy. Most
     * controls check it for null and do nothing without it.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called, so onStart does not bind twice and onStop unbinds when either is set.
     * The *MenuEnabled flags gate the share action and each context-menu entry; all start true.
     */
    private boolean
            serviceBound = false,
            bindRequested = false,
            ringtoneMenuEnabled = true,
            notificationMenuEnabled = true,
            alarmMenuEnabled = true,
            shareContextMenuEnabled = true,
            shareMenuEnabled = true;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    protected RecyclerView recyclerView;

    //<editor-fold desc="widgets">
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView, currentTimeView, totalTimeView;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    //</editor-fold>

    private Playlist playlist;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Colours for active controls and for dimmed indicators. Both start as the same translucent
     * white and are replaced in applyToolbarColors from the toolbar theme or from the swatch text
     * colour.
     */
    private int accentColor = 0xDFFFFFFF, dimColor = 0xDFFFFFFF;

    /**
     * Receives -1 for either argument when that colour is unavailable. A real background colour is
     * stored and painted on the player bar; the text colour, or -1, goes on to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarPopulaceColor, int textColor) {
        if (toolbarPopulaceColor != -1) {
            toolbarColor = toolbarPopulaceColor;
            LinearLayout playerView = findViewById(R.id.music_controls);
            if (playerView != null)
                playerView.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(textColor);
    }

    private int toolbarColor;

    /**
     * Tints the player bar: play, pause, previous, next, the title and both time labels get
     * accentColor, while the shuffle and repeat indicators get dimColor as their inactive look.
     * Each view is looked up and skipped when absent, so a missing control does not stop the
     * others from being tinted.
     */
    private void applyToolbarColors(int textColor) {
        // -1 means no explicit text colour: the primary text colour of the toolbar theme is used,
        // and when the theme attribute does not resolve, accentColor keeps its previous value.
        if (textColor == -1) {
            int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
            }
        } else
            accentColor = textColor;
        // dimColor starts as a copy of the accent and is replaced by the theme's secondary text
        // colour, derived from the accent, when the toolbar theme resolves.
        dimColor = accentColor;
        int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), accentColor);
        }
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1595095161_67653d56e3_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Single Toast reused by showToast, so each new shuffle or repeat message replaces the text of
     * the same toast rather than creating another one.
     */
    private Toast toast = null;

    /**
     * Created while the activity is constructed on the main thread, so its Runnables run on the UI
     * thread; used to post dialog changes from metadata callbacks.
     */
    private final Handler handler = new Handler();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the views, restores dialog and refresh state, then decides how the playlist is
     * obtained: built from resource arrays, loaded from disk by the playlist manager, or left to a
     * manager job already in progress. Binding to the audio service happens later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1595095161_67653d56e3_activity_title);
        {
            // The player controls are inflated from a ViewStub; setInflatedId(NO_ID) leaves the
            // inflated root with the id its own layout gives it. If inflation yields no view, the
            // stub is hidden.
            ViewStub stub = findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.music_controls);
                stub.setInflatedId(ViewStub.NO_ID);
                View stubView = stub.inflate();
                if (stubView == null) {
                    stub.setVisibility(View.GONE);
                }
            }
        }

        // Each player button sends its clicks to onClick, which dispatches on the view id; buttons
        // absent from the layout are skipped.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain R.id.recycler, because this method and several later ones use
        // recyclerView without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (lastRotation == -1) {
            lastRotation = AppNameHelper.getAppNameId(this);
        }

        //<editor-fold desc="RESTORE">
        boolean
                showWaitDialog = false;
        // Restores only when the activity is recreated; every key read here has to match the one
        // written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key spelling here and in onSaveInstanceState has to stay identical, or the value
            // restores as null.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored trackInfoItem means the wait dialog was showing, which later makes the
            // playlist load use a zero age limit.
            showWaitDialog = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Re-applies the title text that was on screen before recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        //</editor-fold>

        //<editor-fold desc="FILL LIST">
        Intent intent = getIntent();
        // AutoPlayTrack is a track index to start once the service is connected, -1 for none;
        // fromNotification marks a launch from the playback notification.
        boolean startedFromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh launch that did not come from the notification starts the first track
        // automatically; a recreation or a notification tap leaves playback as it is.
        autoPlayPending = savedInstanceState == null && !startedFromNotification;
        // When the manager is idle this activity starts the playlist work itself; otherwise it
        // waits for the manager's broadcasts and only restores the refresh state.
        if (!Audioplayer_1595095161_67653d56e3_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1595095161_67653d56e3_track_types, R.array.Audioplayer_1595095161_67653d56e3_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Age limit for the saved playlist file: 24 * 60 * 60 * 1000 = 86,400,000 ms, one
                // day. It reaches the manager as MAX_AGE_MILLISECS.
                long maxAge = 24 * 60 * 60 * 1000L;
                // When the details or wait dialog is being restored, 0 is passed as the age limit
                // instead of one day.
                if (showingTrackInfo || showWaitDialog) {
                    maxAge = 0;
                }
                loadPlaylistFromDisk(maxAge);
            } else {
                // Create and fill list.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id as expandPlaylist uses, so both ways of building this playlist give it
                // the same id.
                builder.id = "Audioplayer_1595095161_67653d56e3/playlist_30";
                Playlist.PlaylistBuilder filledBuilder = builder.fromResources(this, R.array.Audioplayer_1595095161_67653d56e3_track_files, R.array.Audioplayer_1595095161_67653d56e3_track_titles, R.array.Audioplayer_1595095161_67653d56e3_track_descriptions, R.array.Audioplayer_1595095161_67653d56e3_track_types);
                // Shuffle and repeat modes come from the saved preferences through getShuffleMode
                // and getRepeatMode, and this activity's class name is recorded as the owner.
                filledBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                filledBuilder.shuffleMode = getShuffleMode();
                filledBuilder.repeatMode = getRepeatMode();
                filledBuilder.ownerClassName = getClass().getName();
                playlist = filledBuilder.build();
                refreshList();
            }
        } else {
            // Expandability is recomputed only on a fresh launch; after recreation the restored
            // flags stay as they are.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1595095161_67653d56e3_track_types, R.array.Audioplayer_1595095161_67653d56e3_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding right now the spinner is requested; showRefreshAction
            // defers it when the menu does not exist yet.
            if (Audioplayer_1595095161_67653d56e3_PlaylistManager.isExpanding(Audioplayer_1595095161_67653d56e3.this)) {
                showRefreshAction();
            }
        }
        //</editor-fold>

        // setup the volume control stream as the media audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation in lastDisplayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastDisplayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take its colours from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch colour.
        applyToolbarColors(-1);
    }

    /**
     * Saves dialog, status and refresh state. The details dialog's scroll offset is stored only
     * while that dialog is showing; otherwise the key is absent and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Writes scroll and playback state to this activity's own preferences from getPreferences,
     * which is a different file from the named one getPrefs returns. Called from onPause and
     * before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Index of the first fully visible row; NO_POSITION, as with an empty list, is stored
            // as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the caller
                    // continues.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

    }

    /**
     * True only when the service is known, a local playlist exists and the service's list matches
     * it; controls and broadcasts use this to ignore playback of any other playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * A null TelephonyManager counts as having telephony; otherwise any phone type other than NONE
     * does. A false result hides the ringtone entry in the context menu and blocks type 1 in
     * setAsRingtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Sounds are only set while external storage reports MEDIA_MOUNTED; any other state makes
     * setAsRingtone show an error toast.
     */
    private static boolean isExternalStorageMounted() {
        // Check access to external sources for ringtones/notification sounds/alarms
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * From API 23 (M) the grant is read with Settings.System.canWrite; earlier versions always get
     * true here.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);
        else
            canWriteSettings = true;
        return canWriteSettings;
    }

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastDisplayRotation = -1;

    /**
     * OK and Cancel share one click handler that tells them apart by its which argument; the
     * cancel handler covers dismissing the dialog without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener permissionHandler, DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, permissionHandler)
                .setNegativeButton(android.R.string.cancel, permissionHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Second permission step: WRITE_EXTERNAL_STORAGE is needed before setAsRingtone runs. The
     * ringtoneType argument is the request code 1, 2 or 3 and goes to pendingRequestCode; the
     * playlist position goes to pendingRingtoneType, where onRequestPermissionsResult and
     * onActivityResult read them back.
     */
    private void setRingtoneWithPermission(final int ringtoneType, final int itemPosition) {
        pendingRequestCode = ringtoneType;
        pendingRingtoneType = itemPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, a dialog explains the need first and only its OK
            // button issues the request, with the stored request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1595095161_67653d56e3.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                // Request permission. It's possible this can be auto answered if device policy sets the permission in a given state or the user denied the permission previously and checked "Never ask again".
                ActivityCompat.requestPermissions(Audioplayer_1595095161_67653d56e3.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // We have permission, do the thing!
            // Request codes 1, 2, 3 map to ringtone types 1, 2, 4.
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(itemPosition, 1);
                    break;
                case 2:
                    setAsRingtone(itemPosition, 2);
                    break;
                case 3:
                    setAsRingtone(itemPosition, 4);
                    break;
            }
            // The direct path is complete, so the pending state is cleared at once.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Request codes 1, 2 and 3 come from setRingtoneWithPermission and map to ringtone types 1, 2
     * and 4, while the track position comes from pendingRingtoneType. For example, code 3 granted
     * with pendingRingtoneType 5 calls setAsRingtone(5, 4). An empty grantResults array counts as
     * not granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRingtoneType, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRingtoneType, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending state is cleared for every request code, including codes passed on to the
        // superclass.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Request code 50 is the system write-settings screen opened by showWriteSettingsDialog. The
     * result code is not consulted; the grant is read again with canWriteSettings, and if present
     * the stored request continues with the storage-permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // We may have just returned from the "manage write settings" activity. What is the current permission?
            boolean canWrite = canWriteSettings();
            if (!canWrite) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            } else {
                // Permission was granted, so continue with the request that started all this and begin with a check for the external storage permission.
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First permission step, used when the app cannot write system settings: stores the request
     * code and position, then offers to open the system screen where the user grants it.
     */
    private void showWriteSettingsDialog(final int ringtoneType, final int position) {

        pendingRequestCode = ringtoneType;
        pendingRingtoneType = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Launch the settings activity.
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen on this app's own entry.
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev622020.app1016058"));
                        // The return arrives in onActivityResult under request code 50.
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        // create a toast and show it
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audioplayer_1595095161_67653d56e3.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the indicator,
     * persists the choice under PLAYLIST_MODE and optionally shows a toast. Switching to
     * SEQUENTIAL calls no method on either list; it only sets the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
        // set the internal player's shuffle mode
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled on its own only when there is no local list or its
            // order differs from the local one, so a list already in the local order is not
            // shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(mode);

        // getPrefs is the named shared file that readSavedShuffleMode reads back; commit writes
        // synchronously.
        SharedPreferences settings = Audioplayer_1595095161_67653d56e3.this.getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && !statusMessage.isEmpty()) {
            showToast(statusMessage);
        }
    }

    /**
     * Same pattern as setShuffleMode for repeat: the service is told through setRepeatMode, the
     * local list's field is set, the indicator is updated and the mode is stored under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        // set the repeat mode indicator
        updateRepeatIndicator(mode);

        SharedPreferences settings = Audioplayer_1595095161_67653d56e3.this.getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && !statusMessage.isEmpty()) {
            showToast(statusMessage);
        }
    }

    /**
     * SHUFFLE tints the current icon with the accent colour; any other mode restores the plain
     * shuffle icon with the dimmed colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE: {
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case SEQUENTIAL:
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * ALL_TRACKS shows the repeat icon in the accent colour, ONE_TRACK the repeat-one icon in the
     * accent colour, and OFF or any other value the repeat icon dimmed.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stops the blinker and leaves the time label visible, since the blink may have ended on its
     * hidden phase. Nothing happens while currentTimeView has not been looked up yet.
     */
    private void stopBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Polls the service once a second: writes the position to the seek bar and time label, then
     * reposts itself while the service still reports playing. It returns without reposting when
     * the service or seek bar is gone, so onStop clearing seekBar ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar == null)
                return;

            // -1 means the service has no position; the label then shows 0:00.
            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }

            // enqueue the next progress update if we're still playing
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    /**
     * Each run toggles the time label between visible and invisible. The blinker is started when
     * the service reports Paused and stopped through stopBlink.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * statusText is updated before the view is touched, so the value is saved even when the view
     * is absent; the view is looked up again after trackTitleView was cleared.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Runs when a bind from onStart or playTrack completes. It refreshes the controls, starts the
     * blink if our playlist is paused, reconciles playlists with the service, then handles any
     * pending automatic play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the null checks below allow for get()
            // returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                        if (blinker != null)
                            blinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no list, or an empty one, receives the local list. A service
                    // already holding a matching list keeps its own instance, which becomes the
                    // local list and is given to the adapter, so both sides then share one object
                    // and its current index.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // Service has no previous playlist, so set it with ours.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                    } else if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // canAutoPlay is true when the service is stopped, or paused on a different
                    // playlist; it is false while anything plays or while our own list is paused,
                    // so a running track is not interrupted.
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                    // An explicit AutoPlayTrack index wins over the default first track. Either
                    // request is consumed whether or not playback could start, so it fires at most
                    // once.
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }

            // Indicators are refreshed after the playlist exchange because getShuffleMode and
            // getRepeatMode can fall back to the playlist's or the service's values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private int autoPlayTrack = -1;

    /**
     * Connection to the cache service: on connect the file names are passed to setCurrentItem and
     * loadAndMerge; on disconnect cacheRequest is dropped too.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentItem("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1595095161_67653d56e3_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Binds to the service and registers three local receivers for the visible period; onStop
     * undoes each of these.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        //<editor-fold desc="START SERVICE">
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before binding so a second onStart before the connection
            // arrives does not bind again. The intent carries the START action and player type 0,
            // and BIND_AUTO_CREATE creates the service if needed.
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev622020.app1016058.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        //</editor-fold>

        //<editor-fold desc="CREATE RECEIVERS/OBSERVERS">
        if (audioServiceReceiver == null) {
            // Broadcasts from the audio service handled by AudioServiceReceiver: state,
            // now-playing text, position, track change and error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev622020.app1016058.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev622020.app1016058.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Result broadcasts of SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev622020.app1016058.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error, all handled by
        // PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app1016058.Audioplayer_1595095161_67653d56e3.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595095161_67653d56e3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595095161_67653d56e3.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595095161_67653d56e3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595095161_67653d56e3.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        //</editor-fold>

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters the receivers and resets view references so progressUpdater
     * stops and setTrackTitle looks the title view up afresh.
     */
    @Override
    public void onStop() {
        super.onStop();

        //<editor-fold desc="SAVE STATE">
        if (playlistExpandable && !Audioplayer_1595095161_67653d56e3_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        //</editor-fold>
        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the background loop, which also checks isCancelled before
            // each item.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        //<editor-fold desc="UNBIND">
        if (serviceBound || bindRequested) {
            // Unbinding also covers a bind that was requested but has not connected yet.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        //</editor-fold>

        //<editor-fold desc="CLEAR RECEIVERS">
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        //</editor-fold>

        stopBlink();
        // Nulling seekBar stops progressUpdater at its next run; hideRefreshAction removes the
        // spinner and any deferred request for it.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the options menu, pins share to the toolbar when enabled and keeps the refresh
     * entry only while needRefreshAction is set. A spinner requested earlier through
     * showRefreshAction is applied here, once refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshAction();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);

        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Handles toolbar actions and returns true for the handled ones, otherwise defers to the
     * superclass. The shuffle entries leave handled false, so after the mode changes the item also
     * goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(Audioplayer_1595095161_67653d56e3.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Refresh saves the scroll position first, then asks the manager to rebuild the
            // playlist from resources.
            case R.id.refresh:
                handled = true;
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat entries act only when a local playlist exists.
            case R.id.repeat_mode_off:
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
            // Share text prefers what the service plays: its now-playing text, plus the URI when
            // the item is remote. Without a loaded track it describes the playlist's current item,
            // and with nothing at all it falls back to the app name.
            case R.id.share: {
                handled = true;
                String descr = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The 'no track' placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        descr = getString(R.string.listening_to, trackTitle);
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (descr.length() > 0)
                            descr += " ";
                        descr += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    descr = describeItem(playlist.getCurrentItem());
                }
                if (descr.length() == 0)
                    descr = getString(R.string.listening_to, AppNameHelper.getAppName(this, lastRotation));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, descr);
                startActivity(shareIntent);
            }
            break;
            // Stop goes through an intent with the service's own stop action rather than a direct
            // call.
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audioplayer_1595095161_67653d56e3.this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches player-bar clicks by view id. Play, pause and stop send actions to the service;
     * previous and next go to the service only when it plays our list, otherwise they move the
     * local selection.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the local list to the service and starts its current index, or index
                // 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // Without service playback the selection moves locally and the whole list is
                // redrawn to show the new current row.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, with a toast naming
            // the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
            switch (getRepeatMode()) {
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

    /**
     * Builds the "listening to" text: the title followed by any of artist, album and year in
     * parentheses, separated by commas, plus the URI for remote items. For example, title "Song",
     * artist "Band", album "Live" and no year give "Song (Band, Live)". Without a title the URI is
     * used; a null item formats an empty name.
     */
    private String describeItem(AudioItem item) {
        String msg = "";
        if (item != null) {
            String title = item.title;
            boolean hasTitle = title != null && title.length() > 0;
            if (hasTitle) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                msg = title;
                if (hasArtist || hasAlbum || hasYear) {
                    msg += " (";
                    if (hasArtist) {
                        msg += artist;
                        if (hasAlbum)
                            msg += ", " + album;
                        if (hasYear)
                            msg += ", " + year;
                    } else if (hasAlbum) {
                        msg += album;
                        if (hasYear) {
                            msg += ", " + year;
                        }
                    } else if (hasYear) {
                        msg += year;
                    }
                    msg += ")";
                }
                // Remote items append their URI after a space.
                if (item.isRemote()) {
                    if (msg.length() > 0)
                        msg += " ";
                    msg += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    msg = item.uri;
            }
        }
        return getString(R.string.listening_to, msg);
    }

    /**
     * On returning to the activity an expandable playlist is brought up to date from the manager's
     * last status: EXPANDED runs the expansion again, SAVED reloads from disk with a one-day age
     * limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            // readStatus reports the manager's last stored status for this playlist.
            PlaylistStatus status = Audioplayer_1595095161_67653d56e3_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000L;
                loadPlaylistFromDisk(maxAge);
            }
        }
    }

    /**
     * Rebuilds the player bar from the service. The seek bar is looked up every time because
     * onStop clears it, and without it nothing updates. Controls are active only when the service
     * plays our playlist; otherwise everything resets to 0:00 and 'no track'.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());
                // The service's now-playing text replaces the title only when none is set or it
                // still shows 'no track', so an error text set by the receiver stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                String currentPosition;
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    currentPosition = TimeFormatter.format(progress);
                } else {
                    seekBar.setProgress(0);
                    currentPosition = "0:00";
                }
                setCurrentTimeText(currentPosition);

                String totalTime;
                int duration = audioService.getDuration();
                if (duration != -1)
                    totalTime = TimeFormatter.format(duration);
                else
                    totalTime = "0:00";
                setTotalTimeText(totalTime);
                // Starts the one-second progress loop while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener each refresh: user drags seek the service only while it still plays
            // our list, but always update the time label.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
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
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }

    }

    /**
     * Shows pause instead of play only when the service is playing our own playlist; isPlaying
     * alone is not enough.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean visible = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (visible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (visible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Saves the scroll position and playback state on every pause and ends any configuration
     * hand-over flag.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Creates the managed dialogs: 3 is an indeterminate progress dialog whose cancel stops the
     * metadata task, and 2 is the details dialog built around a freshly inflated trackInfoView.
     * Both are filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the fetch and removes dialog 3 so it is created anew next time;
                // nothing happens when no task is running.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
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
            case 2: {
                // trackInfoView is kept in a field so onPrepareDialog and onSaveInstanceState can
                // reach its text and scroll views.
                trackInfoView = LayoutInflater.from(Audioplayer_1595095161_67653d56e3.this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }
    /**
     * Root view of dialog 2, set in onCreateDialog; null until that dialog is first created.
     */
    private View trackInfoView;

    /**
     * Fills dialogs each time they are shown. For 2, each detail section appears only when its
     * text is non-empty. For 3, it starts the fetch that suits the item and leaves the result to
     * the listener and runnable classes.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section's heading, divider and text are shown or hidden together; an empty
                // title shows a placeholder instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackTitleView = trackInfoView.findViewById(R.id.title_text);
                    if (trackTitleView != null)
                        trackTitleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved offset is applied after layout through post, since a
                                // scroll before the text is measured would be clamped to the empty
                                // content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            // Live streams use MetadataTask unless their URL equals lastBadHtml, in which case
            // empty info is shown at once; bundled assets use AssetMetadataTask on an asset file
            // descriptor; anything else uses StreamInfoTask on the URI.
            case 3: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            MetadataTask task = new MetadataTask(new Audioplayer_1595095161_67653d56e3_MetadataResultListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoListener listener = new Audioplayer_1595095161_67653d56e3_TrackTagsListener(this, item);
                        if (item.isAsset()) {
                            final AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
                            this.trackInfoTask = assetMetadataTask;
                            try {
                                String filename = item.uri;
                                // Asset names are relative to the playlist folder: folder "music"
                                // and uri "a.mp3" open "music/a.mp3"; a null or empty folder
                                // leaves the name unchanged.
                                String path = playlist != null ? playlist.folder : null;
                                if (path != null && !"".equals(path)) {
                                    filename = path + '/' + filename;
                                }
                                assetMetadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                            } catch (IOException e) {
                                // When the asset cannot be opened the task and item are cleared
                                // and a fallback runnable is posted instead of a fetch.
                                e.printStackTrace();
                                Audioplayer_1595095161_67653d56e3.this.trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audioplayer_1595095161_67653d56e3_TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Dialog 3 opened without a selected item. It is closed and an
                    // error is shown.
                    if (handler != null) {
                        handler.post(new Audioplayer_1595095161_67653d56e3_TrackInfoErrorRunnable(this));
                    }
                }
            }
            break;
        }
    }

    /**
     * Receives a stream's metadata or empty info, clears the fetch state, then on the UI thread
     * closes the wait dialog, composes the details text and opens dialog 2. Artist, album and year
     * are always blank on this path.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audioplayer_1595095161_67653d56e3.this.removeDialog(3);
                    String sep = System.getProperty("line.separator");
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // A non-empty song title goes under the item title after a blank line:
                        // "Station" and "Song" give "Station\n\nSong" where the line separator is
                        // \n.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + sep + sep + info.getSongTitle() : item.title;
                        // Lines for status (online when status is non-zero), current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + sep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                        + sep + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                        + sep + getString(R.string.metadata_max_listeners, info.maxListeners)
                                        + sep + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 reads these fields in onPrepareDialog, so they are set before it is
                    // shown.
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL always gives false.
     */
    private boolean hasNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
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

    /**
     * Checks the submenu entries matching the saved shuffle and repeat modes each time the menu
     * opens; an unknown shuffle mode checks "on", an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu msubmenu = mi.getSubMenu();
            if (msubmenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id;
                switch (mode) {
                    case SEQUENTIAL:
                        id = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                    default:
                        id = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem item = msubmenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu msubmenu = mi.getSubMenu();
            if (msubmenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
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
                MenuItem item = msubmenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Marks the configuration hand-over; the flag stays set until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Cancels any metadata fetch so its result is not delivered to a destroyed activity; the
     * service reference is dropped here, not in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME with the given age limit;
     * PlaylistManagerReceiver handles the loaded and not-loaded broadcasts.
     */
    private void loadPlaylistFromDisk(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595095161_67653d56e3.PlaylistManager.action.LOAD", null, this, Audioplayer_1595095161_67653d56e3_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev622020.app1016058.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Since readSavedRepeatMode returns OFF whenever the file is
     * available, the playlist, service and final OFF fallbacks apply only when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then playlist, then service, then SEQUENTIAL;
     * the later steps apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences settings = Audioplayer_1595095161_67653d56e3.this.getPrefs();
        Playlist.RepeatMode mode;
        if (settings != null)
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            mode = null;
        return mode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences settings = Audioplayer_1595095161_67653d56e3.this.getPrefs();
        Playlist.ShuffleMode mode;
        if (settings != null)
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            mode = null;
        return mode;
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist, not the intent; only
     * the file name goes in the extras.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595095161_67653d56e3.PlaylistManager.action.SAVE", null, Audioplayer_1595095161_67653d56e3.this, Audioplayer_1595095161_67653d56e3_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audioplayer_1595095161_67653d56e3_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a rebuild: an empty playlist carrying this activity's id, source and modes is handed
     * to the manager along with the resource array ids it is built from, and SAVE_AFTER_EXPANDING
     * asks for the result to be written to PLAYLIST_FILENAME. The spinner stays until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595095161_67653d56e3.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1595095161_67653d56e3_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audioplayer_1595095161_67653d56e3/playlist_30";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audioplayer_1595095161_67653d56e3_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1595095161_67653d56e3_track_files);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1595095161_67653d56e3_track_titles);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1595095161_67653d56e3_track_descriptions);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1595095161_67653d56e3_track_types);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Attaches the playlist to the adapter, creating the adapter on first use, restores the saved
     * scroll, then runs any pending automatic play with the same stopped-or-paused-elsewhere rule
     * as onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            // Assign adapter to new list.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1595095161_67653d56e3));
        } else {
            // Update adapter list.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                // Without a service neither branch runs, so both pending requests stay set for
                // onServiceConnected.
                if (autoPlayTrack >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean currentTrackIsSame = playlist.matches(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !currentTrackIsSame)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean currentTrackIsSame = playlist.matches(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !currentTrackIsSame)) {
                        playTrack(0);
                    }
                } else
                    return;
                // Cleared after either branch; the plain return above skips it when nothing was
                // pending.
                autoPlayPending = false;
            }
        }
    }

    /**
     * Makes trackIndex current, then, if the adapter has an item there and the service is known,
     * hands the list to the service and starts that track. Without a service only the local index
     * changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        AudioItem newTrack = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            newTrack = (AudioItem) adapter.getItem(trackIndex);
        if (newTrack != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumeEnabled(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audioplayer_1595095161_67653d56e3.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the title view makes setTrackTitle look it up again.
                trackTitleView = null;

                // Binds with the play intent when not yet connected; the connection callback then
                // refreshes the controls.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Row taps play that row; negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Label for the sound type used in error toasts; only 1, 2 and 4 are accepted and any other
     * value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String type;
        switch (ringtoneType) {
            case 4:
                type = getString(R.string.alarm_sound);
                break;
            case 1:
                type = getString(R.string.ringtone);
                break;
            case 2:
                type = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return type;
    }

    /**
     * Last ringtone step after the permissions: checks storage, playlist and index, that the item
     * is not a live stream and, for type 1, that the device has telephony, then hands item, folder
     * and type to SetRingtoneService. Each failed check shows its own toast.
     */
    private void setAsRingtone(final int spinnerPosition, final int ringtoneType) {
        if (isExternalStorageMounted()) {

            // check that there is a playlist
            if (playlist != null) {

                AudioItem selectedItem = playlist.isValidIndex(spinnerPosition) ? playlist.getItem(spinnerPosition) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        // Live streams cannot be set as ringtones.
                        Toast.makeText(
                                Audioplayer_1595095161_67653d56e3.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        if (!hasTelephony() && ringtoneType == 1) {
                            // Cannot set ringtones on wi-fi only devices.
                            Toast.makeText(
                                    Audioplayer_1595095161_67653d56e3.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();

                        } else {
                            Intent intent = new Intent(Audioplayer_1595095161_67653d56e3.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    // Playlist did not have a selected item.
                    Toast.makeText(Audioplayer_1595095161_67653d56e3.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // Playlist was null.
                Toast.makeText(Audioplayer_1595095161_67653d56e3.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    Audioplayer_1595095161_67653d56e3.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Builds the long-press menu for a row. Each entry's group id selects the action (6 details, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and its item id carries the track position,
     * which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
        AudioItem item;
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is added only on devices with telephony.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareContextMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Replaces the refresh icon with a spinner or, before the menu exists, sets progressWhenReady
     * so onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else
            progressWhenReady = true;
    }

    /**
     * Restores the refresh icon and drops any deferred spinner request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        progressWhenReady = false;
    }

    /**
     * Dispatches on the group id, using the item id as the track position; -1 and unknown groups
     * go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AudioItem selectedItem;

        /*
         * The context menu item's item ID is the track index in the playlist.
         */
        Intent intent;
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        // Ringtone, notification and alarm start with the write-settings check; their request
        // codes 1, 2 and 3 are carried through the permission steps.
        switch (item.getGroupId()) {
            case 1: // ringtone
                if (ringtoneMenuEnabled) {
                    // check whether we have legit permission to change ringtone
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        showWriteSettingsDialog(1, position);
                    }
                }
                break;
            case 2: // notification
                if (notificationMenuEnabled) {
                    // check whether we have legit permission to change notification sound
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        showWriteSettingsDialog(2, position);
                    }
                }
                break;
            case 3: // alarm
                if (alarmMenuEnabled) {
                    // check whether we have legit permission to change alarm sound
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);

                    } else {
                        showWriteSettingsDialog(3, position);
                    }
                }
                break;
            case 4: // share
                if (shareContextMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String descr = describeItem(selectedItem);
                            if (descr.length() == 0)
                                descr = getString(R.string.listening_to, AppNameHelper.getAppName(this, lastRotation));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, descr);
                        } else {
                            Toast.makeText(Audioplayer_1595095161_67653d56e3.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audioplayer_1595095161_67653d56e3.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            case 11: // Download and play
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        // Download and play: a play intent for this track is wrapped in a
                        // PendingIntent and given to the cache service with the download, and a
                        // second PendingIntent that reloads the playlist file travels inside it.
                        // Each takes its request code from IdGenerator.next().
                        int requestCode = IdGenerator.next();
                        Playlist playlistObject = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev622020.app1016058.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                        if (playlistObject != null)
                            playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_ID", playlistObject.id);
                        playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1595095161_67653d56e3_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TITLE", title);
                        Intent listIntent = Audioplayer_1595095161_67653d56e3_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent pendingListIntent = PendingIntent.getService(this, IdGenerator.next(), listIntent, 0);
                        playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_LOAD_INTENT", pendingListIntent);
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            // When the cache service is not bound the same request goes as a
                            // DOWNLOAD intent carrying the URI, the autoplay flag and the pending
                            // play intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(selectedItem.uri, false, true, pendingPlayIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }

                }
                break;
            case 12: // Download without playing
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        // Download only, for remote non-live items: through the bound cache
                        // service when present, else through a DOWNLOAD intent with AUTOPLAY
                        // false.
                        if (audioCacheService != null) {
                            audioCacheService.downloadDefault(selectedItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD", null, Audioplayer_1595095161_67653d56e3.this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13: // Cancel
                // Cancelling a download needs the bound cache service; there is no intent path.
                if (playlist != null && audioCacheService != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }

                }
                break;
            case 14: // Play
            case 15: // Resume
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service holds our playlist and this row is
                    // its current track.
                    boolean canOperate = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (canOperate) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        intent = new Intent(audioService.getPauseAction(), null, Audioplayer_1595095161_67653d56e3.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    boolean canOperate = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (canOperate) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        intent = new Intent(audioService.getStopAction(), null, Audioplayer_1595095161_67653d56e3.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18: // Restart
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Restart on the current track seeks to 0 and resets stored progress; on any
                    // other track only the cache's stored progress is reset, which needs the cache
                    // service.
                    boolean canOperate = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (canOperate) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19: // Delete
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // Deleting goes through a DELETE intent when the cache service is not
                        // bound.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(selectedItem.uri);
                        }
                    }
                }
                break;
            // Details: remembers the item and opens dialog 3, whose preparation starts the fetch.
            case 6: {
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        trackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. A service list that is a different object
        // from the local one has to match the new list, otherwise the service keeps it untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                if (!currentPlaylist.isSameInstance(playlist)) {
                    if (!currentPlaylist.matches(newPlaylist))
                        return;
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // The old current index is kept only if the item there is still the service's
                    // current item; otherwise that item is searched in the new list, first as an
                    // item and then by URI. For example, a service item found at index 3 of the
                    // new list makes index 3 current there.
                    if ((currentIndex == -1) || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                            currentIndex = -1;
                    }
                    // An item not found (-1) leaves the new list's index as it was.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The service's playback state is copied onto the new list whenever the service
                // had a list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True when the cache service is bound and the path, mapped through getFilePath, names an
     * existing file.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Receives the audio service's local broadcasts while the activity is started; each is ignored
     * unless the service plays our playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED".equals(action)) {

                final String stateExtra = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.STATE");
                intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);

                // The STATE extra has to name a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
                switch (state) {
                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A stopped track blanks the title unless it is unset or already shows 'no
                        // track'.
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            // no change
                        } else {
                            // Reset status to empty.
                            setTrackTitle("");
                        }
                        break;
                    // While preparing, the pause button is shown already and the position resets
                    // to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Paused brings back the play button and starts the time label blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                }
                // Rows are redrawn after every state change so the adapter reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped once onStop cleared seekBar; a missing
                // SEEK_POSITION counts as 0.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }

            } else if ("com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes 'no track'. While the service is stopped, a
                // non-empty text becomes an empty title unless the title is unset or still 'no
                // track'.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // Leave it.
                    } else {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);

            } else if ("com.mivorio.dev622020.app1016058.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev622020.app1016058.broadcast.ERROR".equals(action)) {
                // Error messages go to the title line, where refreshPlaybackUi then leaves them.
                final String error = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev622020.app1016058.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives the playlist manager's results: LOADED and EXPANDED both adopt the manager's
     * current playlist, NOT_LOADED starts an expansion, and an ERROR_EXPANDING status ends the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095161_67653d56e3.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Remember if the current playlist is attached to the service.
                boolean updatingCurrentPlaylist = false;
                // Checked before the local list is replaced: the service follows the new list when
                // it has none or its list matches the old local one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
                    updatingCurrentPlaylist = true;

                // Modes are read before the swap and copied onto the incoming list, so the saved
                // choices override whatever the file or expansion produced.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1595095161_67653d56e3_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back at once through savePlaylist.
                    savePlaylist();

                    // audioService is non-null here because updatingCurrentPlaylist is only set
                    // when it was.
                    if (updatingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                                if (blinker != null)
                                    blinker.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095161_67653d56e3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the playlist from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095161_67653d56e3.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Remember if the current playlist is attached to the service.
                boolean updatingCurrentPlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
                    updatingCurrentPlaylist = true;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audioplayer_1595095161_67653d56e3_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updatingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner ends even when the manager had no playlist to hand over.
                hideRefreshAction();

            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095161_67653d56e3.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095161_67653d56e3.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS names a PlaylistStatus constant; only ERROR_EXPANDING hides the spinner.
                String status = intent.getStringExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS");
                if (status != null) {
                    if (PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING)
                        hideRefreshAction();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * File name the manager loads from and saves to.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1595095161_67653d56e3_playlist.json";

    private CacheServiceHandle cacheRequest;

    /**
     * Background reconciliation of cache records with files on disk and with playback: it walks
     * the owner's playlist, updates each downloaded item's cached flag and state, and reports
     * whether anything changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>{
        /**
         * Activity whose playlist and services are read; it has to be set before execute, since
         * doInBackground uses it unchecked.
         */
        Audioplayer_1595095161_67653d56e3 owner;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist playlist = owner.playlist;
            boolean changed = false;
            if (playlist != null && owner.audioCacheService != null) {
                // Cache use and automatic download come from CacheSettings; a file only counts
                // when caching is on and isCachedFileAvailable finds it.
                boolean useCache = CacheSettings.isEnabled();
                boolean enableQueue = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean samePlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // so no item of ours counts as current.
                    AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();

                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean itemIsCurrentItem = item.isSameAs(currentItem);
                            if (owner.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                // A cached item whose file is gone, or with caching turned off,
                                // loses its cached flag.
                                if (cacheItem.cached) {
                                    if (!(useCache && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download not yet flagged is flagged when its file
                                    // is present and caching is on, otherwise reset to NONE;
                                    // either way the list has changed.
                                    if (useCache && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    } else
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued remote non-live items are downloaded when automatic
                                // download is on; a PLAYING or STREAMING record for anything but
                                // the service's current item of our list becomes STOPPED.
                                if (enableQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                        owner.audioCacheService.downloadDefault(item.uri);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !itemIsCurrentItem)) {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; in any other state the record is
                            // left alone.
                            if (samePlaylist && itemIsCurrentItem) {
                                CacheItem.CacheState currentState;
                                if (owner.audioService.isPlaying()) {
                                    currentState = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!owner.audioService.isPaused())
                                        continue;
                                    currentState = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setItemStatus(url, currentState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs; the continue statements
                    // skip items whose records already agree with the disk.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (useCache && owner.isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    owner.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (useCache && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return changed;
        }

        /**
         * Runs on the UI thread and redraws the list only for a run that was not cancelled and
         * changed something.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled()) {
                if (changed) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
