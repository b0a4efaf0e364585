/*
 * Shows a track list in a RecyclerView and drives a bound AudioService, mirroring its state into a
 * control bar with a seek bar, times, title, play/pause buttons and shuffle/repeat icons. The
 * service reports back through local broadcasts: state, position, title and errors land in
 * AudioServiceReceiver, and loaded or expanded playlists land in PlaylistManagerReceiver. The
 * playlist comes either straight from resource arrays or, when expandable, from
 * Audio575357_PlaylistManager, which returns its result through a static shared playlist slot.
 * Context-menu choices lead to ringtone setting (through a write-settings step and a
 * storage-permission step that share the pending request fields), sharing, cache download,
 * deletion and a track-info dialog fed by background tasks. onStart binds the service and
 * registers the receivers, and onStop saves, unbinds and unregisters them; dialog and title state
 * crosses recreation through onSaveInstanceState and onCreate.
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
 * Acts as click listener for every control-bar button and as the adapter's item-click and
 * context-menu callback; the overrides further down are hooks the MivorioActivity superclass calls
 * for layout, toolbar and analytics.
 */
public class Audio575357
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * -1 marks "not yet resolved"; onCreate fills it once from AppNameHelper.getAppNameId, and the
     * share paths pass it back to AppNameHelper.getAppName for the fallback text.
     */
    int appThemeColor = -1;

    /**
     * Last text handed to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether a new title may replace it, and it is saved and restored with the instance
     * state.
     */
    private String statusText;

    // For trackinfo dialog:
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog for the info dialog; onPrepareDialog fills its sections, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog; saved on rotation, reapplied in onPrepareDialog
     * through a posted scrollTo, and set to 0 by showTrackInfo so a new info dialog opens at the
     * top.
     */
    int trackInfoScrollY;
    /**
     * The texts shown in the info dialog; onPrepareDialog hides a whole section (heading, line and
     * text) whenever its string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null means a fetch is under way. It is saved as a
     * Parcelable, and after recreation it makes onCreate request the playlist with an age of 0.
     */
    AudioItem infoTrack;
    /**
     * Running background fetch for the info dialog; cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live-stream URI equal to this value skips the metadata fetch and shows empty info instead.
     * Being volatile, a write made on any thread is seen by the next reader on another thread.
     */
    volatile String lastBadHtml;

    /**
     * Playlist the list shows; on connect it is replaced by the service's own instance when the
     * two match, and after a load or expand it is replaced by the manager's shared playlist.
     */
    private Playlist playlist;
    /**
     * playlistExpandable selects the manager load/expand path and makes onStop save the playlist;
     * autoPlayPending, when true, makes refreshList or onServiceConnected start track 0 once.
     */
    private boolean playlistExpandable, autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh animation can be asked for before the options menu exists;
     * startProgressWhenReady remembers the request, and needRefreshAction decides whether the
     * refresh item is kept in the menu.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady, needRefreshAction;

    /**
     * Ids for the managed dialogs built by onCreateDialog and filled each time by onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

    private CacheSyncTask cacheSyncTask;
    /**
     * pendingRequestType and pendingItemIndex hold a ringtone request across the write-settings
     * screen and the permission prompt, with -1 meaning none. The three request codes also serve
     * as the runtime-permission request code, so onRequestPermissionsResult can map a result back
     * to a ringtone type.
     */
    private int pendingRequestType = -1;
    private static final int REQUEST_CODE_AUDIO_RINGTONE_DOWNLOAD = 1;
    private static final int REQUEST_CODE_AUDIO_NOTIFICATION_DOWNLOAD = 2;
    private static final int REQUEST_CODE_AUDIO_ALARM_DOWNLOAD = 3;

    private int pendingItemIndex = -1;
    /**
     * Returned with the system write-settings screen's result; onActivityResult uses it to resume
     * the pending ringtone request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * View references are looked up lazily with findViewById; onStop nulls seekBar and
     * trackTitleView so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    private int toolbarColor;
    /**
     * ARGB colors with alpha 0xdf; applyThemeColor overwrites both from the toolbar theme or the
     * swatch, and the mode icons use primary for an active mode and secondary for an inactive one.
     */
    private int primaryIconColor = 0xdfffffff;
    private int secondaryIconColor = 0xdfffffff;

    /**
     * serviceBound and bindPending keep bindService and unbindService paired: bindPending is set
     * when a bind is requested, serviceBound once connected, and onStop unbinds if either is set.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean cacheServiceBound = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private static boolean autoPlayEnabled = true;

    /**
     * All start true; each flag gates both adding its context-menu entry and acting on the
     * matching selection.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Current phase of the blinking time view, flipped on every titleBlinker tick.
     */
    private boolean blinkOn = false;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity; the track-info callbacks post UI work through it.
     */
    private final Handler handler = new Handler();

    private int lastDisplayRotation = -1;
    /**
     * Track index from the launching intent, or -1. It is consumed once by onServiceConnected or
     * refreshList, whichever first has both the service and a playlist, and reset to -1 even when
     * playback could not start.
     */
    private int autoPlayTrack = -1;
    private CacheServiceHandle pendingCacheEntry;

    /**
     * Builds the control bar and list, restores saved dialog and title state, reads the auto-play
     * extra, then either hands the playlist to the manager service or builds it from resources.
     * The order matters: views must exist before restored titles are set, and the playlist source
     * depends on the restored flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio575357_activity_title);

        // Inflate the music controls into their view stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub may be missing from the layout. With NO_ID the inflated root keeps the id from
        // its own layout, which is how onToolbarSwatchReady later finds R.id.music_controls.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility; all six buttons share this activity as listener, and onClick dispatches by
        // view id.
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
        ImageButton img = (ImageButton) findViewById(R.id.prev);
        if (img != null) {
            img.setOnClickListener(this);
        }
        img = (ImageButton) findViewById(R.id.next);
        if (img != null) {
            img.setOnClickListener(this);
        }
        img = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setOnClickListener(this);
        }
        img = (ImageButton) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setOnClickListener(this);
        }

        // The layout must contain this view, because later code uses recyclerView without null
        // checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appThemeColor == -1) appThemeColor = AppNameHelper.getAppNameId(this);

        // Becomes true when the restored state shows, or is fetching, track info; the playlist
        // request then uses an age of 0 instead of one day.
        boolean needTracksJson = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needTracksJson = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            infoTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoTrack != null) {
                needTracksJson = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Shown straight away so the title survives rotation before the service reconnects and
            // sends fresh text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // Read once per creation; the value is held until the service and playlist are both
            // ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is still loading or expanding, for example after a rotation, no second
        // request is sent; its broadcast will deliver the playlist. Only a fresh start recomputes
        // the expandable flag, and an expansion in progress resumes the refresh animation.
        if (Audio575357_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio575357_track_types, R.array.Audio575357_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio575357_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio575357_track_types, R.array.Audio575357_track_files);
            if (playlistExpandable) {
                // Make sure the "Refresh" button is on the screen from the start
                needRefreshAction = true;
                // Load the JSON playlist, if it is fresh enough, or else expand it.
                long loadAge = !showingTrackInfo && !needTracksJson ? 86400000L : 0L; // One day (in millisecs)
                // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // makes the receiver call expandPlaylist.
                loadPlaylist(loadAge);
            } else {
                Playlist.PlaylistBuilder builder;
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // using the same id string that expandPlaylist gives its builder, with the saved
                // shuffle and repeat modes.
                builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio575357/playlist_0";
                builder = builder.fromResources(this, R.array.Audio575357_track_files, R.array.Audio575357_track_titles,
                        R.array.Audio575357_track_descriptions, R.array.Audio575357_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // Attaches or updates the adapter right away, since no manager broadcast will
                // follow for this path.
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display dp = wm.getDefaultDisplay();
        if (dp != null) {
            lastDisplayRotation = dp.getRotation();
        }

        // -1 makes applyThemeColor take the toolbar theme's text color until onToolbarSwatchReady
        // supplies a swatch color.
        applyThemeColor(-1);
    }

    /**
     * Registered in onStart for the service's local broadcasts. Every action is ignored while the
     * service is on another playlist, so controls for this list never show another list's
     * playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED".equals(action)) {
                // PlaybackState.valueOf throws if the state extra is missing or is not a constant
                // name, so the service must always send this extra.
                String audioStateString = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.STATE");
                intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState audioState =
                        AudioService.PlaybackState.valueOf(audioStateString);

                switch(audioState) {
                    case Playing:
                        // Playing reloads duration, position and title and, while playing,
                        // restarts the one-second progress updater; startTitleBlinking then stops
                        // any blink and leaves the time visible.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTitleBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Only the paused state starts the blinker; every other state calls
                        // startTitleBlinking, which stops blinking and shows the time view
                        // steadily.
                        if (titleBlinker != null) titleBlinker.start();
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it may need finding again here before the reset
                        // to 0.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null ) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlinking();
                        // A stop clears the title, but a "no track" title is kept as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // The title comes from the service directly because the text broadcast may
                        // arrive later than this state change.
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn so per-row playback indicators match the new state.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position arrives in seconds and feeds both the seek bar and the formatted
                    // time text, which is shown without blinking.
                    int seconds = intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seconds);
                    setCurrentTimeText(TimeFormatter.format(seconds));
                }
            } else if ("com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no_track string. Non-empty text is blanked while
                // the service is stopped and a title other than no_track is showing, so a stopped
                // player keeps its cleared title.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                        // Keep the title cleared while stopped
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev622020.app1016058.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // A missing message leaves the current title in place.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Receives the manager service's results. Loaded and expanded playlists are taken from
     * Audio575357_PlaylistManager's static shared slot, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev622020.app1016058.Audio575357.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the list this activity showed until now; a service with no
                // playlist also counts as one to update.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Modes are read before the swap so the user's saved shuffle and repeat settings
                // override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlistTemp = Audio575357_PlaylistManager.getSharedPlaylist();
                if (playlistTemp != null) {
                    playlist = playlistTemp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // Writes the loaded playlist back through the manager so the stored copy
                    // carries the current modes.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // After a reload, a paused player of this playlist resumes the blinking time
                    // that refreshPlaybackUi just stopped.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev622020.app1016058.Audio575357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist fresh enough: build a new one by expansion, which also starts
                // the refresh animation.
                expandPlaylist();
            } else if ("com.mivorio.dev622020.app1016058.Audio575357.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Mirrors the loaded case, but saving is left to the manager, since expandPlaylist
                // asked it to save after expanding, and the animation stops even if no playlist
                // arrived.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistTemp = Audio575357_PlaylistManager.getSharedPlaylist();
                if (playlistTemp != null) {
                    playlist = playlistTemp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev622020.app1016058.Audio575357.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws on an unknown name. Only an expansion error
                    // has a visible effect here: it stops the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Hide the "Refresh" progress animation
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Carries the service's current track and state over to a newly loaded playlist, then hands it to the service.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null) {
                // When the service already holds this activity's current playlist object, its
                // index is left alone and only the player state is copied to the new list.
                if (!currentServicePlaylist.isSameInstance(playlist)) {
                    // A different service playlist that does not match the new one is left
                    // untouched, and the service keeps it.
                    if (!currentServicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int originalTrackNumber = currentServicePlaylist.getCurrentIndex();
                    // Example: the service list's index is 3, but its current item differs from
                    // item 3. The item is then searched in the new list first by item and then by
                    // URI; if neither finds it, the index is -1, isValidIndex rejects it and the
                    // new list keeps its own index.
                    if (originalTrackNumber == -1 ||
                            !AudioItem.areSame(
                                    currentServicePlaylist.getItem(originalTrackNumber),
                                    audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        // Look for a match by item first, then by the track's URI.
                        if (currentTrack != null) {
                            originalTrackNumber = newPlaylist.indexOf(currentTrack);
                            if (originalTrackNumber == -1) {
                                originalTrackNumber = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            originalTrackNumber = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(originalTrackNumber)) {
                        newPlaylist.setCurrentIndex(originalTrackNumber);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when there is no service playlist, or after remapping; a mismatching list
            // returned earlier. The service then plays the new list from its start position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * On connect, adopts the service's playlist if it matches so both work on one object, or hands
     * ours over if the service has none or an empty one, then runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to the AudioService, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder)service;
            // get() can yield null, which is why the steps below check audioService before use.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // A non-empty service playlist that does not match is left in place; this list then
            // shows as not playing, because isPlayingCurrentPlaylist is false.
            if (playlist != null && audioService != null) {
                Playlist currentServicePlaylist = audioService.getPlaylist();
                if (currentServicePlaylist != null && currentServicePlaylist.size() != 0) {
                    if (playlist.matches(currentServicePlaylist)) {
                        playlist = currentServicePlaylist;
                        audioService.startPosition = 0;

                        audioService.setResumeEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    audioService.setResumeEnabled(false);
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Example: service stopped → play; paused on another playlist → play; paused on
                // this same playlist → leave it paused, so the user's pause is not overridden.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at its data file and merges this list's own cache
     * file into it; that bound reference then serves downloads and cache state from the menu.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to the AudioCacheService, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentItem("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio575357_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingCacheEntry = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible; when a tick fires is up
     * to Blinker.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reads the service position once a second; it re-posts itself on the seek bar only while the
     * service is playing, so it ends by itself after a pause or stop. A position of -1 is shown as
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seconds = audioService.getCurrentPosition();
                    if (seconds != -1) {
                        seekBar.setProgress(seconds);
                        setCurrentTimeText(TimeFormatter.format(seconds));
                    } else {
                        seekBar.setProgress(seconds);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to a single static checker shared by all instances, queried with the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The share item is forced onto the toolbar with its icon when sharing is enabled, and
        // removed otherwise.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        // The refresh item is kept only for expandable playlists. A refresh animation requested
        // before the menu existed, such as by onCreate during an expansion, starts here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Swaps the refresh item's view for a progress layout. Without a menu item yet, the request is
     * stored in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a deferred request, so a menu created later will not start an animation that was
     * already cancelled.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves scroll position and current track so restoreListPosition can scroll back after
        // refreshList.
        saveListPosition();
        retainingInstance = false;
    }

    private static String getAnalyticsEventName() {
        // Gives "audio_event": the literal lowercased with a suffix.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        // Rebinds the service and re-registers the three receivers. onStop unregisters and nulls
        // each receiver, so each start registers them anew, and the null checks stop double
        // registration.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            // BIND_AUTO_CREATE creates the service if needed; binding alone does not deliver this
            // intent to onStartCommand, so playback only starts from the startService calls
            // elsewhere.
            Intent startIntent = new Intent("com.mivorio.dev622020.app1016058.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
            bindService(startIntent,
                    audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev622020.app1016058.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev622020.app1016058.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev622020.app1016058.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev622020.app1016058.Audio575357.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev622020.app1016058.Audio575357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev622020.app1016058.Audio575357.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev622020.app1016058.Audio575357.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev622020.app1016058.Audio575357.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // With no service yet, this shows "no track" and a disabled seek bar until
        // onServiceConnected refreshes the bar.
        refreshPlaybackUi();
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks in order: storage mounted, playlist present, valid item, not a live stream, and
     * telephony for the phone-ringtone type. Each failure shows a long toast; only a track that
     * passes every check is handed to SetRingtoneService with its item, folder and type.
     */
    private void startSetRingtoneService(int playlistItemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(playlistItemIndex) ?
                        playlist.getItem(playlistItemIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are set even on devices without telephony;
                        // only the phone ringtone needs it.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        // Throws for any type other than the three RingtoneManager constants; every caller here
        // passes one of those three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels cache
     * sync, unbinds, unregisters every receiver and drops cached views, undoing what onStart set
     * up.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio575357_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Also unbinds when a bind is still pending, so a request made before connection is
        // released.
        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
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

        // Nulled so setTrackTitle and refreshPlaybackUi look the views up again after a restart; a
        // null trackTitleView also lets refreshPlaybackUi replace the title with the service's
        // text.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When coming back to an expandable playlist, the manager's stored status decides the next
        // step: EXPANDED expands again, SAVED reloads with a one-day age, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus now_saved_status = Audio575357_PlaylistManager.getStatus(this);
            if (now_saved_status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (now_saved_status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // One day (in milliseconds)
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchOptimalTextColor) {
        // -1 means no swatch color; the last toolbarColor is kept and the control bar background
        // is left unchanged.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
        LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
        if (musicControls != null && swatchColor != -1) {
            musicControls.setBackgroundColor(toolbarColor);
        }

        applyThemeColor(swatchOptimalTextColor);
    }

    /**
     * Example: with textColor -1 and a resolvable toolbar theme, primary becomes the theme's
     * primary text color; if the theme attribute resolves to 0, primary keeps its previous value,
     * 0xdfffffff at first. Secondary is derived from the theme given primary. Buttons, title and
     * times are tinted primary; the shuffle and repeat indicators get secondary as base.
     */
    private void applyThemeColor(int textColor) {
        // Without a given color, take the text color of the toolbar theme.
        if (textColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                primaryIconColor = textColor;
            }
        } else {
            primaryIconColor = textColor;
        }

        secondaryIconColor = primaryIconColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId),
                    primaryIconColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryIconColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryIconColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryIconColor);
        }
    }

    @Override
    protected void setContentView() {
        // Called by the superclass to set the layout; onCreate depends on this layout's ids.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio575357_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row without position, are ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the playlist's index before looking up the row. Both an adapter item and a connected
     * service are required; the play intent goes through startService so the service keeps playing
     * after unbinding.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", position);
            startService(startIntent);

            // Clearing the cached title view makes refreshPlaybackUi take the new track's title
            // from the service.
            trackTitleView = null;
            // If not yet bound, binds with the same intent, and onServiceConnected refreshes the
            // bar; otherwise the bar is refreshed now.
            if (!serviceBound) {
                bindPending = true;
                bindService(startIntent,
                        audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Each entry encodes the action as group id and the list position as item id;
     * onContextItemSelected decodes both. An entry is added only for a valid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            // Context menu
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                contextMenu.setHeaderTitle(track.title);
                contextMenu.add(CONTEXT_TRACK_INFO_MENU_GROUP_ID  /* groupId */, position /* itemId */, 0 /* order */,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as well as the flag; the notification, alarm and
            // share entries need only their flags.
            if (ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(CONTEXT_RINGTONE_MENU_GROUP_ID  /* groupId */, position /* itemId */, 0 /* order */,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(CONTEXT_NOTIFICATION_MENU_GROUP_ID /* groupId */, position /* itemId */, 0 /* order */,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(CONTEXT_ALARM_MENU_GROUP_ID /* groupId */, position /* itemId */, 0 /* order */,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(CONTEXT_SHARE_MENU_GROUP_ID /* groupId */, position /* itemId */, 0 /* order */,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids decoded in onContextItemSelected; this list's own menu builder adds only groups 6,
     * 1, 2, 3 and 4, while the download and playback ids are handled there too.
     */
    private static final int CONTEXT_TRACK_INFO_MENU_GROUP_ID = 6;
    private static final int CONTEXT_RINGTONE_MENU_GROUP_ID = 1;
    private static final int CONTEXT_NOTIFICATION_MENU_GROUP_ID = 2;
    private static final int CONTEXT_ALARM_MENU_GROUP_ID = 3;
    private static final int CONTEXT_SHARE_MENU_GROUP_ID = 4;
    private static final int CONTEXT_DOWNLOAD_TO_PLAY_MENU_GROUP_ID = 11;
    private static final int CONTEXT_DOWNLOAD_MENU_GROUP_ID = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD_MENU_GROUP_ID = 13;
    private static final int CONTEXT_PLAY_MENU_GROUP_ID = 14;
    private static final int CONTEXT_PLAY_NOW_MENU_GROUP_ID = 15;
    private static final int CONTEXT_PAUSE_PLAYBACK_MENU_GROUP_ID = 16;
    private static final int CONTEXT_STOP_PLAYBACK_MENU_GROUP_ID = 17;
    private static final int CONTEXT_REPLAY_FROM_BEGINNING_MENU_GROUP_ID = 18;
    private static final int CONTEXT_DELETE_FROM_CACHE_MENU_GROUP_ID = 19;

    private boolean canWriteSettings() {
        boolean canWriteSettings;
        // Below API 23 the write-settings permission is granted at install time, so no runtime
        // check exists; from API 23, Settings.System.canWrite answers it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            canWriteSettings = true;
        } else {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Saves the pending request first because the answer arrives later, in onActivityResult; the
     * negative button and cancelling clear it.
     */
    private void requestWriteSettingsPermission(int requestType, int position) {
        pendingRequestType = requestType;
        pendingItemIndex = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The URI must name this app's package so the system screen opens
                                // on this app's toggle.
                                intent.setData(Uri.parse("package:com.mivorio.dev622020.app1016058"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                } );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        // The result code is not consulted; the permission is re-checked. On success the flow goes
        // on to the storage-permission step with the saved request, otherwise the request is
        // dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // Permission granted to write settings
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, returnIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_AUDIO_RINGTONE_DOWNLOAD: {
                // An empty grantResults array, as when the prompt is interrupted, counts as
                // denied, the same as a refusal.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_AUDIO_NOTIFICATION_DOWNLOAD: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_AUDIO_ALARM_DOWNLOAD: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared after every result, including codes passed to the superclass.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Stores the request again because the permission callbacks read the fields and not these
     * arguments. There are three outcomes: explain and then request, request directly, or, when
     * already granted, start the service at once and clear the pending state.
     */
    private void setRingtoneWithPermission(int requestType, int position) {
        pendingRequestType = requestType;
        pendingItemIndex = position ;

        // Check permissions for file download/copy.
        if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the pending ringtone request type (1–3),
                                    // which onRequestPermissionsResult maps back to a ringtone
                                    // type.
                                    ActivityCompat.requestPermissions(Audio575357.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingItemIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                        }
                    } );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            switch (requestType) {
                case REQUEST_CODE_AUDIO_RINGTONE_DOWNLOAD:
                    startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_AUDIO_NOTIFICATION_DOWNLOAD:
                    startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_AUDIO_ALARM_DOWNLOAD:
                    startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the list position; -1 marks an item not built by this activity's
        // context menu.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case CONTEXT_TRACK_INFO_MENU_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // infoTrack must be set before showDialog, because onPrepareDialog reads
                        // it to choose and start the fetch.
                        infoTrack = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                }
                break;
            case CONTEXT_RINGTONE_MENU_GROUP_ID:
                if (ringtoneMenuEnabled) {
                    // Ringtone, notification and alarm use the same two steps: write-settings
                    // access first, then storage permission in setRingtoneWithPermission.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_AUDIO_RINGTONE_DOWNLOAD,
                                position);
                    } else {
                        requestWriteSettingsPermission(
                                REQUEST_CODE_AUDIO_RINGTONE_DOWNLOAD,
                                position);
                    }
                }
                break;
            case CONTEXT_NOTIFICATION_MENU_GROUP_ID:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_AUDIO_NOTIFICATION_DOWNLOAD,
                                position);
                    } else {
                        requestWriteSettingsPermission(
                                REQUEST_CODE_AUDIO_NOTIFICATION_DOWNLOAD,
                                position);
                    }
                }
                break;
            case CONTEXT_ALARM_MENU_GROUP_ID:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_AUDIO_ALARM_DOWNLOAD,
                                position);
                    } else {
                        requestWriteSettingsPermission(
                                REQUEST_CODE_AUDIO_ALARM_DOWNLOAD,
                                position);
                    }
                }
                break;
            case CONTEXT_SHARE_MENU_GROUP_ID: {
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String info = buildNowPlayingText(audioItem);
                            // An empty text is replaced by a generic "listening to" line with the
                            // app name.
                            if (info.length() == 0) {
                                info = getString(R.string.listening_to,
                                        AppNameHelper.getAppName(this, appThemeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, info);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case CONTEXT_DOWNLOAD_TO_PLAY_MENU_GROUP_ID:
                // Only remote, non-live items are cached. Two PendingIntents go to the cache
                // service: one reloads the playlist file and one starts PLAY at this position,
                // with playlist id, manager prefix and title, once the download ends. Fresh
                // request codes from IdGenerator keep the system from treating them as the same
                // PendingIntent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int startPlayId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String name = audioItem.title;
                        Intent startPlayIntent = new Intent("com.mivorio.dev622020.app1016058.audio.action.PLAY",
                                null /* uri */,
                                Audio575357.this /* context */,
                                AudioService.class /* cls */);
                        startPlayIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", position);
                        startPlayIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            startPlayIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        startPlayIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio575357_PlaylistManager.getPrefix());
                        if (name != null && !name.isEmpty()) {
                            startPlayIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TITLE", name);
                        }

                        Intent loadPlaylistIntent = Audio575357_PlaylistManager.createLoadIntent(this,
                                "Audio575357_playlist.json");

                        // Lets the service reload the playlist before playing.
                        PendingIntent servicePlaylistIntent = PendingIntent.getService(
                                this /* context */,
                                IdGenerator.next() /* requestCode */,
                                loadPlaylistIntent /* intent */,
                                0 /* flags */);
                        startPlayIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_LOAD_INTENT",
                                servicePlaylistIntent);

                        PendingIntent servicePendingIntent = PendingIntent.getService(
                                this /* context */,
                                startPlayId /* requestCode */,
                                startPlayIntent /* intent */,
                                0 /* flags */);

                        if (servicePendingIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent carries the same URI and the autoplay
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false,
                                        true, servicePendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD",
                                        null /* uri */,
                                        getApplicationContext() /* context */,
                                        AudioCacheService.class /* cls */);
                                downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY_INTENT",
                                        servicePendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_DOWNLOAD_MENU_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // A plain download uses the same remote, non-live rule, but sends no
                    // PendingIntent and has autoplay off.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD",
                                    null /* uri */,
                                    getApplicationContext() /* context */,
                                    AudioCacheService.class /* cls */);
                            downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadDefault(audioItem.uri);
                        }
                    }
                }
                break;
            case CONTEXT_CANCEL_DOWNLOAD_MENU_GROUP_ID:
                // Cancelling needs the bound cache service; without it the selection does nothing,
                // and no intent is sent in its place.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_PLAY_MENU_GROUP_ID:
            case CONTEXT_PLAY_NOW_MENU_GROUP_ID:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_PAUSE_PLAYBACK_MENU_GROUP_ID:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; other rows are ignored.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case CONTEXT_STOP_PLAYBACK_MENU_GROUP_ID:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case CONTEXT_REPLAY_FROM_BEGINNING_MENU_GROUP_ID:
                if (audioService != null && playlist != null) {
                    boolean updateStream = false;
                    // For the current track the service seeks to 0 and any stored progress is
                    // reset. For other rows only the stored progress is reset, which needs the
                    // cache service; the list is redrawn only if one of these ran.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        updateStream = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        updateStream = true;
                    }
                    if (updateStream) {
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_DELETE_FROM_CACHE_MENU_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Deletes through the bound cache service, or through a DELETE intent when it
                    // is not bound.
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DELETE",
                                    null /* uri */,
                                    getApplicationContext() /* context */,
                                    AudioCacheService.class /* cls */);
                            deleteIntent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Example: title "Song", artist "A", album "B", empty year gives "Song (A, B)"; a remote item
     * adds a space and its URI. hasAlbumArtists is set from the album field and hasAlbums from the
     * year field. An untitled item uses its URI alone, and a null item gives the format with an
     * empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String name;
        String artistInfo = "";
        if (audioItem != null) {
            name = audioItem.title;
            if (name != null && name.length() > 0) {
                boolean hasArtists = false;
                String artistsField = audioItem.artist;
                String albumField = audioItem.album;
                String yearField = audioItem.year;
                boolean hasAlbumArtists = false;
                boolean hasAlbums = false;
                if (artistsField != null && artistsField.length() > 0) {
                    hasArtists = true;
                }
                if (albumField != null && albumField.length() > 0) {
                    hasAlbumArtists = true;
                }
                if (yearField != null && yearField.length() > 0) {
                    hasAlbums = true;
                }
                if (hasArtists || hasAlbumArtists || hasAlbums) {
                    name += " (";
                    if (hasArtists) {
                        name += artistsField;
                        if (hasAlbumArtists) {
                            name += (", " + albumField);
                        }
                        if (hasAlbums) {
                            name += (", " + yearField);
                        }
                    } else if (hasAlbumArtists) {
                        name += (albumField);
                        if (hasAlbums) {
                            name += (", " + yearField);
                        }
                    } else if (hasAlbums) {
                        name += (yearField);
                    }
                    name += ")";
                }
                if (audioItem.isRemote()) {
                    if (name.length() > 0) name += " ";
                    name += audioItem.uri;
                }
                artistInfo = name;
            } else {
                name = audioItem.uri;
                if (name != null && name.length() > 0) {
                    artistInfo = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, artistInfo);
    }

    /**
     * The same click handler serves both buttons and switches on which; back or touching outside
     * goes to cancelHandler, so callers clear pending state in both.
     */
    private void showConfirmDialog(String question,
                                   DialogInterface.OnClickListener
                                           confirmHandler,
                                   DialogInterface.OnCancelListener
                                           cancelHandler) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this)
                        .setMessage(question)
                        .setPositiveButton(android.R.string.ok, confirmHandler)
                        .setNegativeButton(android.R.string.cancel, confirmHandler)
                        .setOnCancelListener(cancelHandler);
        builder.create().show();
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the icon and persists it
     * with commit, which writes before returning, so getRepeatMode reads the new value at once.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE",
                        repeatMode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int colorStandard = secondaryIconColor;
            int colorOn = primaryIconColor;
            int condensedDrawableId = R.drawable.ic_repeat_black_24dp;
            // OFF uses the standard icon in secondary color, ALL_TRACKS the same icon in primary,
            // and ONE_TRACK the repeat-one icon in primary.
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable
                            (getResources().getDrawable(condensedDrawableId));
                    repeatIndicator.setColorFilter(colorStandard,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable
                            (getResources().getDrawable(condensedDrawableId));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    condensedDrawableId = R.drawable.ic_repeat_one_black_24dp;
                    repeatIndicator.setImageDrawable
                            (getResources().getDrawable(condensedDrawableId));
                    repeatIndicator.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable
                            (getResources().getDrawable(condensedDrawableId));
                    repeatIndicator.setColorFilter(colorStandard,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleToggle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleToggle != null) {
            int colorStandard = secondaryIconColor;
            int colorOn = primaryIconColor;
            int condensedDrawableId = R.drawable.ic_shuffle_black_24dp;
            // SHUFFLE only recolors and keeps whatever drawable the button already shows; the
            // other modes reset to the standard shuffle icon.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleToggle.setImageDrawable
                            (getResources().getDrawable(condensedDrawableId));
                    shuffleToggle.setColorFilter(colorStandard,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleToggle.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleToggle.setImageDrawable
                            (getResources().getDrawable(condensedDrawableId));
                    shuffleToggle.setColorFilter(colorStandard,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // The shuffle choices do not set handled, so the superclass also sees them; the repeat
            // choices count as handled only when a playlist exists.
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
            case R.id.share: {
                String info = "";
                // Prefers the service's now-playing text while a track is loaded, skipping the
                // no_track string, and adds the URI of a remote item. Otherwise it uses the
                // playlist's current item, and as a last resort the app-name line.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0
                            && !audioTitle.equals(getString(R.string.no_track))) {
                        info = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (info.length() > 0) {
                                info += " ";
                            }
                            info += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    info = buildNowPlayingText(audioItem);
                }
                if (info.length() == 0) {
                    info = getString(R.string.listening_to,
                            AppNameHelper.getAppName(this, appThemeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Scroll position is saved before expanding so the rebuilt list reopens at the
                // same row.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Marks the submenu entries that match the saved modes each time the menu is
                // shown.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist the button becomes a previous/next intent;
                // otherwise only the local cursor moves and the list is redrawn, with no playback
                // started.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Tapping cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void showToast(String message) {
        if (message == null || message.length() <= 0) return;
        // One Toast is reused, so rapid mode taps replace its text instead of queueing several
        // toasts.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void refreshList() {
        if (recyclerView == null) return;
        // The adapter is created once and given new playlists later; the saved scroll position is
        // then restored.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio575357));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Same auto-play rule as onServiceConnected: a requested track plays if the service is
            // stopped, or paused on another playlist, and the request is used up either way.
            if (autoPlayTrack >= 0) {
                boolean updateService = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !updateService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With nothing to auto-play, return early, leaving autoPlayPending untouched.
                if (!autoPlayPending) {
                    return;
                }
                boolean updateService = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !updateService)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        // Stored names go through valueOf, which throws for an unknown name. Whenever preferences
        // exist a name is returned, either stored or the default, so the fallbacks in
        // getShuffleMode apply only when getAppPreferences yields null.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching on shuffle reorders the local list at once.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when hasSameOrder reports a different order from
            // the local list, or when there is no local list.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private SharedPreferences getAppPreferences() {
        // One private file holds both mode settings; the list position goes to the activity's own
        // getPreferences file instead.
        return getSharedPreferences("com.mivorio.dev622020.app1016058.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // The saved preference comes first; playlist, service and SEQUENTIAL are fallbacks used
        // only when preferences are missing.
        shuffleMode = loadSavedShuffleMode();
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

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Same order as getShuffleMode: saved preference first, then playlist, service, and OFF.
        repeatMode = loadSavedRepeatMode();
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

    /**
     * maxAge is in milliseconds and goes to the manager with the playlist file name; the answer
     * comes back as a broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistIntent = new Intent("com.mivorio.dev622020.app1016058.Audio575357.PlaylistManager.action.LOAD",
                null,
                this,
                Audio575357_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME",
                "Audio575357_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(playlistIntent);
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev622020.app1016058.Audio575357.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio575357_PlaylistManager.class);
        // Seeds the manager's shared slot with a playlist built without the resource tracks,
        // carrying id, modes and owner; the resource array ids for the tracks travel in the
        // intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio575357/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio575357_PlaylistManager.setSharedPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio575357_track_files);
        expandIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio575357_track_titles);
        expandIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio575357_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio575357_track_types);
        expandIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME",
                "Audio575357_playlist.json");
        // Asks the manager to save after expanding, which is why the EXPANDED handler does not
        // call savePlaylist.
        expandIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev622020.app1016058.Audio575357.PlaylistManager.action.SAVE", null,
                this, Audio575357_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME",
                "Audio575357_playlist.json");
        // The playlist travels through the static shared slot and not through the intent.
        Audio575357_PlaylistManager.setSharedPlaylist(playlist);
        startService(playlistIntent);
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Example: if no row is fully visible, NO_POSITION (-1) becomes 0 so restoring scrolls
            // to the top. Player state and current index are also stored when a playlist exists.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", pos);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);

            // Scrolls to the saved row, or to row 0 when nothing was saved.
            if (layoutManager != null)
                layoutManager.scrollToPosition(pos);
        }
    }

    /**
     * Managed dialogs: each id is created once and reused by showDialog until removeDialog drops
     * it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_ID: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog =  new AlertDialog.Builder(this)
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
                break;
            }
            case DIALOG_GETTING_TRACK_INFO_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(
                        R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            infoTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Runs on every showDialog for the progress dialog and starts the fetch that matches
            // the item.
            case DIALOG_GETTING_TRACK_INFO_ID: {
                final AudioItem entry = infoTrack;
                if (entry != null) {
                    // Live streams are fetched only when their URI differs from lastBadHtml;
                    // otherwise the dialog opens at once with empty metadata.
                    if (entry.type.isLiveStream()) {
                        if (isDifferentHtml(entry.uri)) {
                            infoTrack = entry;
                            MetadataTask shoutcastTask = new MetadataTask(new Audio575357_MetadataResultListener(this, entry));
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(entry.uri);
                            return;
                        }
                        showTrackInfo(entry, ShoutcastInfo.empty());
                        return;
                    }
                    infoTrack = entry;
                    TrackInfoListener listener = new Audio575357_TrackTagsListener(this, entry);
                    // Asset paths are prefixed with the playlist folder: folder "tracks" and URI
                    // "a.mp3" give "tracks/a.mp3". openFd throws for a missing or compressed
                    // asset, which leads to the catch below.
                    if (entry.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetUriPath = entry.uri;
                            String assetSubDirectoryName = playlist != null ? playlist.folder : null;
                            if (assetSubDirectoryName != null && !"".equals(assetSubDirectoryName)) {
                                assetUriPath = assetSubDirectoryName + "/" + assetUriPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetUriPath);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the request is dropped and the info
                            // dialog shows only the entry's own title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            infoTrack = null;
                            if (handler != null) {
                                handler.post(new Audio575357_TrackInfoFallbackRunnable(this, entry));
                            }
                        }
                        return;
                    }
                    // Any other item has its tags read from its URI by a StreamInfoTask.
                    StreamInfoTask metadataTask = new StreamInfoTask(listener);
                    trackInfoTask = metadataTask;
                    metadataTask.execute(entry.uri);
                } else {
                    // No item to fetch, for example after restoring with nothing pending, so the
                    // error runnable is posted instead.
                    if (handler != null) {
                        handler.post(new Audio575357_TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO_ID:
                // Each section's heading, line and text appear only for a non-empty value; the
                // title falls back to a "no title" string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoTextView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineAboveView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineAboveView != null) {
                            lineAboveView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineAboveView != null) {
                            lineAboveView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineAboveView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineAboveView != null) {
                            lineAboveView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineAboveView != null) {
                            lineAboveView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineAboveView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineAboveView != null) {
                            lineAboveView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineAboveView != null) {
                            lineAboveView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineAboveView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineAboveView != null) {
                            lineAboveView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineAboveView != null) {
                            lineAboveView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineAboveView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineAboveView != null) {
                            lineAboveView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog is laid out;
                                // scrolling before layout would have nothing to scroll.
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
                        if (lineAboveView != null) {
                            lineAboveView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the fetch state at once, then posts the UI work to the handler so it runs on that
     * handler's thread even when called from a task callback; the posted work swaps the progress
     * dialog for the info dialog.
     */
    void showTrackInfo(final AudioItem entry, final ShoutcastInfo result) {
        trackInfoTask = null;
        infoTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    // A null result, or the object ShoutcastInfo.empty() returns (compared by
                    // reference), gives only the item's title and no station section.
                    if (result == null || result == ShoutcastInfo.empty()) {
                        trackInfoTitle = entry.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Example: title "Station" and song "Tune" give "Station", a blank line,
                        // then "Tune". A non-zero status reads as online, and then come listeners,
                        // peak, maximum and bitrate, one per line.
                        String l = System.getProperty("line.separator");
                        trackInfoTitle = result.getSongTitle().length() > 0 ?
                                entry.title + l + l + result.getSongTitle() : entry.title;
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + l;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + l;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + l;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + l;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = entry.description;
                    trackInfoScrollY = 0; // Show the dialog scrolled to the top
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isDifferentHtml(entry.uri);
                }
            });
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // Cancels a running fetch so its result is not delivered to a destroyed activity, then
        // stops the blinker.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        infoTrack = null;

        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (infoTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", infoTrack);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing; otherwise the earlier
        // value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null telephony manager counts as telephony present, so the ringtone entry is still
        // offered.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void startTitleBlinking() {
        // Stops the blinker and leaves the time view steadily visible; only the paused state
        // starts the blinking.
        if (titleBlinker == null || currentTimeView == null) return;
        titleBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private void updatePlayPauseButtons(boolean playingFiles) {
        // Example: playingFiles true while the service is on another playlist still shows Play,
        // because both conditions must hold.
        boolean playing = playingFiles && isPlayingCurrentPlaylist();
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

    private void setCurrentTimeText(String text) {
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

    private void refreshPlaybackUi() {
        // Re-finds the seek bar each time because onStop nulls it. Without a service playing this
        // playlist the bar is reset and disabled; otherwise duration, position, title and the seek
        // listener are set up.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the current one only when the title view is
                    // uncached, no title is set, or "no track" is showing, so an error or cleared
                    // title is otherwise kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String trackString = audioService.getNowPlayingText();
                        setTrackTitle(trackString);
                    }
                    int seconds = audioService.getCurrentPosition();
                    if (seconds != -1) {
                        seekBar.setProgress(seconds);
                        setCurrentTimeText(TimeFormatter.format(seconds));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalSeconds = audioService.getDuration();
                    setTotalTimeText(totalSeconds != -1 ? TimeFormatter.format(totalSeconds) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress updater, which re-posts itself while
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean touchUser) {
                                // Only user drags seek, and only while the service plays this
                                // playlist; the time text follows the drag in every case.
                                if (touchUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }
                            @Override
                            public void onStartTrackingTouch(SeekBar s) {
                            }
                            @Override
                            public void onStopTrackingTouch(SeekBar s) {
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the title is saved and restored
        // anyway.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is connected, a playlist exists, and it matches the service's
        // playlist; the receivers, buttons and seek listener all depend on it.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean isDifferentHtml(String htmlInfo) {
        // A null URI counts as not different, so no metadata fetch starts for it.
        return htmlInfo != null && !htmlInfo.equals(lastBadHtml);
    }

    // Steps of the track-info classes (TrackTagsListener, TrackInfoFallbackRunnable).
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearInfoTrack() {
        infoTrack = null;
    }

    private boolean cachedFileExists(String fileName) {
        // True only with a bound cache service and a non-empty name whose file exists at the path
        // the service gives.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Checks cache state against the files on disk for every playlist entry in the background and
     * reports whether the list needs redrawing. Its activity field must be set before execute, and
     * the loops stop at cancellation.
     */
    private class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio575357 activity;

        @Override
        protected final Boolean doInBackground(Void... voids) {
            boolean needUiUpdate = false;
            if (activity.playlist != null
                    && activity.audioCacheService != null) {
                boolean keepExistingFiles = CacheSettings.isEnabled();
                boolean queueIndicator = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean updateService = activity.playlist.
                            matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in as the
                    // current track, so no entry counts as the current one.
                    AudioItem current_track = updateService ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) continue;
                        String cacheFileName = track.uri;
                        boolean sameTrack = track.isSameAs(current_track);
                        if (activity.audioCacheService.isDownloaded(cacheFileName)) {
                            CacheItem cacheItem = activity.
                                    audioCacheService.getItem(cacheFileName);
                            // A cached flag without caching enabled and an existing file is
                            // cleared.
                            if (cacheItem.cached) {
                                if (!(keepExistingFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(
                                            cacheFileName, false);
                                    needUiUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepExistingFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(cacheFileName, true);
                                } else {
                                    activity.audioCacheService.
                                            setItemStatus(cacheFileName,
                                                    CacheItem.CacheState.NONE);
                                }
                                needUiUpdate = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, queued remote, non-live entries are requested
                            // again. Entries still marked PLAYING or STREAMING that are not the
                            // service's current track are set to STOPPED.
                            if (queueIndicator && cacheState == CacheItem.CacheState.QUEUED) {
                                if (track.isRemote() && !track.type.isLiveStream()) {
                                    activity.audioCacheService.
                                            downloadDefault(track.uri);
                                }
                            } else if (
                                    (cacheState ==
                                            CacheItem.CacheState.PLAYING ||
                                            cacheState ==
                                                    CacheItem.CacheState.STREAMING)
                                            && (!updateService || !sameTrack)) {
                                activity.audioCacheService.setItemStatus(
                                        cacheFileName,
                                        CacheItem.CacheState.STOPPED);
                                needUiUpdate = true;
                            }
                        }
                        // The service's current track takes its status from the player: STREAMING
                        // or PLAYING while playing, PAUSED while paused, and no change when
                        // stopped.
                        if (updateService && sameTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(
                                            cacheFileName,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(
                                            cacheFileName,
                                            CacheItem.CacheState.PLAYING);
                                }
                                needUiUpdate = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(
                                        cacheFileName,
                                        CacheItem.CacheState.PAUSED);
                                needUiUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without the service only flag and file reconciliation happens; playback
                    // states are left as they are.
                    int entryCount = activity.playlist.size();
                    for (int i = 0; i < entryCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) continue;
                        String cacheFileName = track.uri;
                        if (activity.audioCacheService.isDownloaded(cacheFileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(cacheFileName);
                            if (cacheItem.cached) {
                                if (keepExistingFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(
                                        cacheFileName, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepExistingFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(cacheFileName, true);
                                } else {
                                    activity.audioCacheService.
                                            setItemStatus(cacheFileName,
                                                    CacheItem.CacheState.NONE);
                                }
                            }
                            needUiUpdate = true;
                        }
                    }
                }
            }
            return needUiUpdate;
        }

        @Override
        protected final void onPostExecute(Boolean needUiUpdate) {
            // Redraws only for a finished, uncancelled run that changed something.
            if (!isCancelled() && needUiUpdate && activity.recyclerView != null) {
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
