/*
 * Shows a playlist of audio tracks, drives playback through a bound AudioService, and keeps the
 * transport controls, seek bar and rows in step with local broadcasts from the audio, ringtone and
 * playlist manager services. onCreate either builds the playlist at once from resource arrays or,
 * when those arrays mark it expandable, asks the playlist manager service to load or expand it and
 * waits for its broadcast. onStart binds the audio service and registers three receivers, and
 * onStop undoes both, so the service reference is checked before nearly every use. Shuffle and
 * repeat modes are stored in shared preferences and pushed to both the activity's playlist and the
 * service's. Row context menus set a track as ringtone, notification or alarm sound after
 * permission checks, share it, fetch its track info through background tasks and two dialogs, or
 * manage its cached download.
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
 * Activity for the audio list screen. It is its own click listener for the transport buttons and
 * its own item-click and context-menu listener for PlaylistAdapter rows, so row taps land in
 * onItemClick and long presses in onCreateItemContextMenu.
 */
public class Audioplayer_1595095606_4d2e8c1734 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids passed to showDialog. onCreateDialog builds the matching dialog and onPrepareDialog
     * fills it. DIALOG_LOADING is shown first and starts the fetch, and showTrackInfo then swaps
     * it for DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING = 3;

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen under the "material" key can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text put in the track title view. setTrackTitle keeps it, and it is saved across
     * recreation under StatusText. Several branches compare it with the no_track string to tell a
     * real title from the placeholder.
     */
    private String statusText;
    /**
     * Set when the audio service binding connects and null until then, which is why the methods
     * below check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background task that reconciles cache states; onStop cancels it and drops the reference.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Content view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The dialog contents below are set by showTrackInfo or by the track-info listeners, read by
     * onPrepareDialog, and saved in onSaveInstanceState, so a rotation reopens the dialog with the
     * same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null while DIALOG_LOADING is pending and is
     * saved as GettingTrackInfo, so onCreate knows a fetch was in flight.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task, cancelled by the loading dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri in isNewHtml. A stream whose uri equals this value skips
     * the metadata fetch and shows empty info. It is saved and restored with the instance state,
     * and volatile so a write on one thread is seen by others.
     */
    volatile String lastBad7Html;
    /**
     * True when the track resource arrays describe a playlist that the playlist manager service
     * must load or expand. It turns on the refresh action, the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from the notification. Whichever of
     * onServiceConnected or refreshList first has both a playlist and the service may auto-play
     * track 0, and then clears it.
     */
    private boolean playFirstTrack;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item. It is null until onCreateOptionsMenu runs, or when the refresh action is
     * removed, and startProgress falls back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. Its OK button and cancel clear it, and it is saved
     * so the dialog is rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Playlist the rows show. onCreate builds it from resources, the playlist manager broadcasts
     * replace it, and on connect it is swapped for the service's own matching instance.
     */
    private Playlist currentPlaylist;
    private CacheServiceHandle cacheConnection;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved. onCreate looks it up once through AppNameHelper, and the share
     * text falls back to the app name it refers to.
     */
    int appNameResId = -1;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) and track index of a sound request that is
     * waiting for a permission. -1 in both means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints used until applyColors replaces them from the toolbar theme or the swatch text color.
     * Play, pause, title, next, previous and the times use primary; the shuffle and repeat
     * indicators use secondary.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound is true once onServiceConnected has run. bindingPending marks a bindService
     * call that has not been undone, so onStart does not bind twice and onStop knows to unbind.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted here from the track-info
     * paths run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra; -1 means none. It takes priority over
     * playFirstTrack and is consumed at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding to AudioService. On connect it reconciles the activity's playlist with the service's
     * and performs the launch auto-play; on disconnect it only clears serviceBound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands back the service through serviceRef; the checks below allow for a
            // null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar, times and buttons now that the service state can be read.
            updateProgressUi();
            // After the activity is recreated, a service that is paused on this list starts the
            // elapsed-time blink again.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
                startBlink();
            if (currentPlaylist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl != null && pl.size() != 0) {
                    // The service already holds a matching list. The activity adopts that instance
                    // so the rows show the service's current index and state, and points the
                    // adapter at it.
                    if (currentPlaylist.matches(pl)) {
                        currentPlaylist = pl;
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(pl);
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                }
                // An explicit AutoPlayTrack index wins over playFirstTrack. Both flags are cleared
                // so auto-play happens at most once per launch.
                // As in refreshList, auto-play runs only when the service is stopped, or is paused
                // on another playlist.
                boolean sameList = currentPlaylist.matches(audioService.getPlaylist());
                // Example: a service Playing this list gives false, so an active player is never
                // interrupted. A service Paused on a different list gives true.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    if (canAutoPlay) playTrack(0);
                    playFirstTrack = false;
                }
            }
            // Runs even without a playlist, so the icons show the saved or service modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binding to AudioCacheService. On connect it stores the service, selects audio_cache.dat as
     * the current item and merges this activity's own cache file. On disconnect it forgets both
     * the service and the handle.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentItem("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1595095606_4d2e8c1734_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheConnection = null;
        }
    };

    // Blinks the elapsed time while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips visibility, so successive ticks alternate between hidden and shown;
            // stopBlink later forces the view visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It sets the bar and the elapsed text, and
     * reposts itself only while isPlaying stays true, so pausing or stopping ends the loop by
     * itself.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // -1 means the service has no position. The bar still receives -1, which
                    // ProgressBar clamps to its minimum, and the time reads 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Static so the cache task can call it through its activity reference. Returns true only when
     * the cache service is bound, id is non-empty, and a file exists at the path the cache service
     * maps that id to.
     */
    private static boolean hasPlayerInfo(Audioplayer_1595095606_4d2e8c1734 activity, String id) {
        return activity.audioCacheService != null &&
                id != null && id.length() > 0 &&
                (new File(activity.audioCacheService.getFilePath(id)).exists());
    }

    /**
     * Always returns "audio_event", built by lower-casing "Audio".
     */
    private static String getEventType() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Local broadcasts from the audio, ringtone and playlist manager services all go through
        // this manager; onStart registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1595095606_4d2e8c1734_activity_title);

        // Replaces the stub with the music_controls layout. An inflated id of -1 (View.NO_ID) lets
        // the inflated root keep the id from its own layout. If inflation yields no view, the stub
        // is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // Buttons are looked up only if not already cached and wired only if present, so a layout
        // that lacks some controls still works.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton pButton = (ImageButton) findViewById(R.id.prev);
        if (pButton != null) pButton.setOnClickListener(this);
        ImageButton nButton = (ImageButton) findViewById(R.id.next);
        if (nButton != null) nButton.setOnClickListener(this);

        ImageButton sb = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (sb != null) sb.setOnClickListener(this);

        ImageButton rb = (ImageButton) findViewById(R.id.indicator_repeat);
        if (rb != null) rb.setOnClickListener(this);

        // Looked up without a null check; refreshList, playTrack and the receivers all rely on it.
        // setHasFixedSize tells RecyclerView that adapter changes never change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) appNameResId = AppNameHelper.getAppNameId(this);

        // True when a track info dialog was open or a fetch was in progress before recreation. In
        // that case the playlist load below uses a zero max age.
        boolean gettingTrackInfo;
        if (savedState != null) {
            gettingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBad7Html = savedState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            // A saved item means the loading dialog was up, so the fetch counts as in progress.
            if (trackInfoItem != null) gettingTrackInfo = true;
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            // Shows the saved title at once instead of waiting for the service.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Both extras come from the launching intent. A launch from the notification must not
            // restart playback, so it suppresses playFirstTrack.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the launcher gives true; a rotation (savedState non-null)
        // or a notification tap gives false.
        playFirstTrack = savedState == null && !fromNotification;
        // When the playlist manager is idle, this decides how to get the playlist now. When the
        // manager is loading or expanding, its pending broadcast will deliver the playlist.
        if (!Audioplayer_1595095606_4d2e8c1734_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1595095606_4d2e8c1734_track_types, R.array.Audioplayer_1595095606_4d2e8c1734_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Asks the manager for the saved playlist with a max age of 86400000 ms (24
                // hours), or 0 when the track info dialog is open or being fetched.
                // needRefreshAction keeps the refresh item in the menu.
                requestPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A plain playlist is built synchronously from the four parallel resource arrays,
                // with the effective shuffle and repeat modes, and shown at once.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.id = "Audioplayer_1595095606_4d2e8c1734/playlist_41";
                expander = expander.fromResources(this, R.array.Audioplayer_1595095606_4d2e8c1734_track_files, R.array.Audioplayer_1595095606_4d2e8c1734_track_titles, R.array.Audioplayer_1595095606_4d2e8c1734_track_descriptions, R.array.Audioplayer_1595095606_4d2e8c1734_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                currentPlaylist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh launch both flags are recomputed; after recreation the restored values
            // are kept.
            if (savedState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1595095606_4d2e8c1734_track_types, R.array.Audioplayer_1595095606_4d2e8c1734_track_files);
            // Shows the refresh spinner, or defers it until the menu exists.
            if (Audioplayer_1595095606_4d2e8c1734_PlaylistManager.isExpanding(this)) startProgress();
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Records the current rotation; getDefaultDisplay may return null, so it is checked first.
        if (display != null) lastRotation = display.getRotation();
        // -1 tells applyColors to derive the tint from the toolbar theme; onToolbarSwatchReady may
        // override it later.
        applyColors(-1);
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, this activity's playlist, the
     * indicator icon and the REPEAT_MODE preference, which getRepeatMode reads first from then on.
     * A non-empty msg is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (currentPlaylist != null) currentPlaylist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the new mode is stored before getRepeatMode or
                // onPrepareOptionsMenu next reads it.
                e.commit();
            }
        }
        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * Sets the shuffle mode on this playlist and on the service's, shuffling each one when the
     * mode is SHUFFLE, then updates the icon and the PLAYLIST_MODE preference. For SEQUENTIAL this
     * method only changes the flag and does not reorder anything.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) currentPlaylist.shuffle();
        }
        Playlist pl = audioService == null ? null : audioService.getPlaylist();
        if (pl != null) {
            pl.shuffleMode = mode;
            // The service's list is shuffled only when there is no activity playlist, or when
            // hasSameOrder says it is not in currentPlaylist's order, so a list already in that
            // order is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (currentPlaylist == null ? true : !pl.hasSameOrder(currentPlaylist)))
                pl.shuffle();
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }
        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * Row tap. Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other
     * position plays that track.
     */
    @Override
    public final void onItemClick(int pos) {
        if (pos < 0) return;
        playTrack(pos);
        getEventType();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for row pos. The group id encodes the action and the item id
     * carries the position, which onContextItemSelected reads back. Example: long-pressing row 3
     * adds Share as group 4, id 3. The ringtone entry needs a phone radio, and the info entry
     * needs a real item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(pos)) {
            AudioItem item = currentPlaylist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled) menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled) menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id. The item id is the track position; -1 means the item did not
     * come from a row menu and is passed to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = item.getItemId();
        if (pos == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // On API 23+ the app needs WRITE_SETTINGS to change system sounds. Without it,
                    // a dialog first sends the user to the settings screen, and the same type and
                    // position are retried from onActivityResult.
                    if (canWriteSettings()) checkStorageAndSet(1, pos);
                    else checkWriteSettingsAndSet(1, pos);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) checkStorageAndSet(2, pos);
                    else checkWriteSettingsAndSet(2, pos);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) checkStorageAndSet(3, pos);
                    else checkWriteSettingsAndSet(3, pos);
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(pos);
                        if (selectedItem != null) {
                            // nowPlayingText adds the title, metadata and remote uri to the
                            // listening_to text; an empty result falls back to the app name.
                            String text = nowPlayingText(selectedItem);
                            if (text.length() == 0) text = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) startActivity(intent);
                }
                break;
            // Remembers the item and opens the loading dialog; onPrepareDialog then starts the
            // fetch for trackInfoItem.
            case 6:
                if (currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(pos);
                    if (selectedItem != null) {
                        trackInfoItem = selectedItem;
                        showDialog(DIALOG_LOADING);
                    }
                }
                break;
            // Download and then play, for a remote track that is not a live stream. A PLAY intent
            // for this index and playlist is wrapped in a PendingIntent that goes to the cache
            // service with the download request, together with a pending LOAD intent for the saved
            // playlist file. New IdGenerator request codes stop these PendingIntents from
            // matching, and so replacing, earlier ones.
            case 11:
                if (currentPlaylist != null) {
                    AudioItem item2 = currentPlaylist.getItem(pos);
                    if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
                        int notificationId = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String title = item2.title;
                        Intent playIntent = new Intent("com.mivorio.dev622020.app1016058.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1595095606_4d2e8c1734_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TITLE", title);
                        Intent loadIntent = Audioplayer_1595095606_4d2e8c1734_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1595095606_4d2e8c1734_playlist.json");
                        playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent resultPendingIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                        if (resultPendingIntent != null) {
                            // When the cache service is bound it is called directly. Otherwise it
                            // is started with a DOWNLOAD intent carrying the same autoplay
                            // PendingIntent, so both paths request the same download.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(item2.uri, false, true, resultPendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY_INTENT", resultPendingIntent);
                                startService(intent);
                            }
                            getEventType();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, with no autoplay: through the bound cache service, or through a
            // DOWNLOAD intent that starts it when unbound.
            case 12:
                if (currentPlaylist != null) {
                    AudioItem oitem2 = currentPlaylist.getItem(pos);
                    if (oitem2 != null && oitem2.isRemote() && !oitem2.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", oitem2.uri);
                            intent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadDefault(oitem2.uri);
                        }
                    }
                }
                break;
            // Cancel needs the bound cache service; when it is not bound, this group does nothing.
            case 13:
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem item3 = currentPlaylist.getItem(pos);
                    if (item3 != null) audioCacheService.cancelDownload(item3.uri);
                }
                break;
            // Both groups start the chosen track.
            case 14:
            case 15:
                playTrack(pos);
                getEventType();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the service's list, and
            // that list must match this one. Otherwise the item is consumed but ignored.
            case 16:
                if (audioService != null && currentPlaylist != null &&
                        currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(pos)) {
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && currentPlaylist != null &&
                        currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(pos)) {
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restart. For the current track of the playing list, the player seeks to 0 and the
            // stored cache progress is zeroed. For any other row only the stored progress is
            // zeroed, which needs the bound cache service. The rows are redrawn only if something
            // changed.
            case 18:
                if (audioService != null && currentPlaylist != null) {
                    boolean haschange = false;
                    if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(pos)) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(currentPlaylist.getUri(pos), 0);
                        haschange = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(currentPlaylist.getUri(pos), 0);
                        haschange = true;
                    }
                    if (haschange) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes this row's cached file, through the bound cache service or through a DELETE
            // intent that starts it.
            case 19:
                if (currentPlaylist != null) {
                    AudioItem oitem3 = currentPlaylist.getItem(pos);
                    if (oitem3 != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", oitem3.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(oitem3.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group consumes the event; only unknown groups and position -1 reach super.
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audioplayer_1595095606_4d2e8c1734_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Checked against the shared parentChecker under the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names the base activity may treat as parents, read from the activity_000_classes
        // array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Tints the control bar. A color of -1 means use the toolbar theme's primary text color; if
     * the theme attribute is missing, primaryColor keeps its previous value. secondaryColor starts
     * equal to primary and is derived from it when the theme exists.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }
        // Each view is looked up fresh and skipped when absent, so layouts that lack a control are
        // still tinted without error.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(primaryColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(primaryColor);
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(primaryColor);
    }

    /**
     * Rebuilds the playlist from resources in the manager service. An empty playlist carrying the
     * id, source, modes and owner goes into the manager's static slot. The EXPAND intent then
     * names the four resource arrays and asks for a save after expanding. The result comes back as
     * PLAYLIST_EXPANDED or ERROR, and both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595095606_4d2e8c1734.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1595095606_4d2e8c1734_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.id = "Audioplayer_1595095606_4d2e8c1734/playlist_41";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1595095606_4d2e8c1734_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1595095606_4d2e8c1734_track_files);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1595095606_4d2e8c1734_track_titles);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1595095606_4d2e8c1734_track_descriptions);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1595095606_4d2e8c1734_track_types);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595095606_4d2e8c1734_playlist.json");
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    /**
     * Shows currentPlaylist. The adapter is created once, and later calls only swap its playlist;
     * the saved scroll position is then restored. If the service is already connected, any pending
     * auto-play happens here under the same stopped-or-paused-elsewhere rule as
     * onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audioplayer_1595095606_4d2e8c1734));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(currentPlaylist);
        }
        restoreListPosition();
        // Without the service no flag is consumed, so onServiceConnected can still auto-play
        // later.
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (playFirstTrack) {
                boolean sameList = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(0);
            } else {
                // No auto-play is pending, so there is no flag to clear.
                return;
            }
            playFirstTrack = false;
        }
    }

    /**
     * Preferences shared by all instances, holding REPEAT_MODE and PLAYLIST_MODE. They are
     * separate from getPreferences, which holds the list position.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.mivorio.dev622020.app1016058.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Shows pause only when the service is playing this activity's playlist; a service playing
     * another list leaves the play button visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The text setters find their view lazily and cache it. onStop and playTrack drop the cached
     * title view, which also makes updateProgressUi refresh the title.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * SEQUENTIAL sets the normal shuffle icon tinted secondary. SHUFFLE keeps the current drawable
     * and tints it primary. Any other mode falls back to the sequential look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondary. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon; both are tinted primary by the SRC_IN filter after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            int color;
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Brings both indicators in line with the effective modes taken from preferences, the playlist
     * or the service.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * True when the service's playlist matches this activity's, whatever the playback state; false
     * when either is missing. Controls and broadcasts use it as their gate.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService == null ? false : currentPlaylist == null ? false :
                currentPlaylist.matches(audioService.getPlaylist());
    }

    /**
     * Puts a spinner on the refresh item. Before the menu exists refreshItem is null, so the
     * request is kept in startProgressWhenReady and onCreateOptionsMenu honours it.
     */
    private void startProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else startProgressWhenReady = true;
    }

    /**
     * Removes the spinner and cancels any deferred start.
     */
    private void stopProgress() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        startProgressWhenReady = false;
    }

    private void startBlink() {
        if (blinker != null) blinker.start();
    }

    /**
     * Stops the blinker and forces the elapsed time visible, since the blinker may have left it
     * hidden. Skipped when the view was never found.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the bar and the elapsed text, looking the bar up again if onStop dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Selects trackIndex in the playlist and asks the service to play it. The item is read through
     * the adapter, so nothing plays before refreshList has set an adapter or while the service is
     * not connected. The service first receives this playlist, then a PLAY intent with the index.
     */
    private void playTrack(int trackIndex) {
        if (currentPlaylist != null) currentPlaylist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next updateProgressUi reload the title from
            // the service.
            trackTitleView = null;
            // If the binding was lost, this binds again using the PLAY intent and lets
            // onServiceConnected refresh the UI.
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updateProgressUi();
        }
    }

    /**
     * Rebuilds the control bar from the service state. When the service plays this list, the bar
     * gets the duration as its max and the current position, the times are formatted, a one-second
     * poll starts while playing, and a seek listener is attached. Otherwise everything resets to
     * the no-track state and the rows are redrawn.
     */
    private void updateProgressUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());
                // Replaces the title only when the view was dropped, no title is set, or the
                // no_track placeholder is shown, so a newer title from a broadcast is kept.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int pos = audioService.getCurrentPosition();
                // -1 means there is no position yet, so zero is shown.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int dur = audioService.getDuration();
                setTotalTimeText(dur != -1 ? TimeFormatter.format(dur) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only drags by the user seek, and only on this activity's list. The poll's
            // setProgress calls pass fromUser as false and are ignored here.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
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
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds share text for one item. Example: title "Song", artist "Ann", year "1999", no album,
     * local file gives "Song (Ann, 1999)"; a remote item then gets a space and its uri appended.
     * With no title, the uri alone is used. The result is always wrapped in the listening_to
     * string.
     */
    private String nowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String mainTitle = audioItem.title;
            if (mainTitle != null && mainTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasMetadata = hasArtist || hasAlbum || hasYear;
                if (hasMetadata) mainTitle += " (";
                if (hasArtist) {
                    mainTitle += artist;
                    if (hasAlbum)
                        mainTitle += ", " + album;
                    if (hasYear)
                        mainTitle += ", " + year;
                } else if (hasAlbum) {
                    mainTitle += album;
                    if (hasYear)
                        mainTitle += ", " + year;
                } else if (hasYear) {
                    mainTitle += year;
                }
                if (hasMetadata) mainTitle += ")";
                if (audioItem.isRemote()) {
                    if (mainTitle.length() > 0) mainTitle += " ";
                    mainTitle += audioItem.uri;
                }
                text = mainTitle;
            } else {
                String resName = audioItem.uri;
                if (resName != null && resName.length() > 0) text = resName;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Reuses one Toast, so quick shuffle or repeat toggles replace the message instead of queueing
     * several.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMSecs as its max
     * age. The outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAgeMSecs) {
        Intent intent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595095606_4d2e8c1734.PlaylistManager.action.LOAD", null,
                this, Audioplayer_1595095606_4d2e8c1734_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595095606_4d2e8c1734_playlist.json");
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMSecs);
        this.startService(intent);
    }

    /**
     * Puts currentPlaylist in the manager's static slot, then sends SAVE naming the same JSON file
     * used for loading.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595095606_4d2e8c1734.PlaylistManager.action.SAVE", null, this, Audioplayer_1595095606_4d2e8c1734_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595095606_4d2e8c1734_playlist.json");
        Audioplayer_1595095606_4d2e8c1734_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        this.startService(intent);
    }

    /**
     * Effective shuffle mode. The saved preference wins, and getSavedShuffleMode returns null only
     * when no preferences are available; then the playlist's mode, the service's mode or
     * SEQUENTIAL is used, in that order.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (currentPlaylist != null) mode = currentPlaylist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * A missing key gives SEQUENTIAL. valueOf throws IllegalArgumentException if the stored text
     * is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAppPrefs();
        return prefs == null ? null :
                Playlist.ShuffleMode.valueOf(
                        prefs.getString("PLAYLIST_MODE",
                                Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /**
     * Same order for repeat: the preference, then the playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (currentPlaylist != null) mode = currentPlaylist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * A missing key gives OFF; a stored name that is not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAppPrefs();
        return prefs == null ? null :
                Playlist.RepeatMode.valueOf(
                        prefs.getString("REPEAT_MODE",
                                Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Called from onPause and before a refresh. findFirstCompletelyVisibleItemPosition returns -1
     * when no row is fully visible, and that is stored as 0. The playlist's player state and
     * current index are stored with it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        e.putString("playerState", currentPlaylist.playerState.name());
                        e.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * On return from the background with an expandable playlist, the manager's status decides:
     * EXPANDED starts a new expansion, SAVED starts a load with a 24-hour max age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audioplayer_1595095606_4d2e8c1734_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Pairs with onStop. Binds the service unless a binding exists or is pending, registers each
     * receiver that is not yet registered, then redraws the controls from whatever service state
     * is known.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent intent = new Intent("com.mivorio.dev622020.app1016058.audio.action.START", null, this, AudioService.class);
            // The START intent is only passed to bindService here, with PLAYER_TYPE 0.
            intent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track change and errors,
            // all handled by AudioServiceReceiver.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev622020.app1016058.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Playlist manager results; the receiver swaps in the loaded or expanded playlist.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app1016058.Audioplayer_1595095606_4d2e8c1734.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595095606_4d2e8c1734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595095606_4d2e8c1734.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595095606_4d2e8c1734.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595095606_4d2e8c1734.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateProgressUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. Then cancels
     * the cache task, unbinds, unregisters every receiver and drops the cached title and bar views
     * so they are looked up again after onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audioplayer_1595095606_4d2e8c1734_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A completed or pending binding is unbound. Both flags are reset so the next onStart
        // binds again.
        if (serviceBound || bindingPending) {
            this.unbindService(audioServiceConnection);
            serviceBound = false;
            bindingPending = false;
        }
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
        trackTitleView = null;
        seekBar = null;
        stopProgress();
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground. retainingInstance goes
     * back to false until the next onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Cancels any running info fetch, drops the service reference and stops the blinker before the
     * base teardown.
     */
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
     * DIALOG_TRACK_INFO inflates a content view, kept in trackInfoView for onPrepareDialog;
     * closing it either way clears showingTrackInfo, so a later rotation does not reopen it.
     * DIALOG_LOADING is an indeterminate spinner; cancelling it stops the fetch and removes the
     * dialog, so the next showDialog creates a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int whichButton) {
                                Audioplayer_1595095606_4d2e8c1734.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                Audioplayer_1595095606_4d2e8c1734.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_LOADING:
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(this.getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        // Acts only while a task is running; removeDialog discards the cached
                        // dialog instance.
                        if (Audioplayer_1595095606_4d2e8c1734.this.trackInfoTask != null) {
                            Audioplayer_1595095606_4d2e8c1734.this.trackInfoTask.cancel(true);
                            Audioplayer_1595095606_4d2e8c1734.this.trackInfoTask = null;
                            Audioplayer_1595095606_4d2e8c1734.this.trackInfoItem = null;
                            Audioplayer_1595095606_4d2e8c1734.this.removeDialog(DIALOG_LOADING);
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

    /**
     * Runs each time a dialog is shown. For DIALOG_TRACK_INFO it fills the title and five sections
     * from the trackInfo fields. For DIALOG_LOADING it starts the fetch that later calls
     * showTrackInfo or the listeners.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing to fill once the dialog has been dismissed.
                if (!showingTrackInfo) return;
                if (trackInfoView == null) return;
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows track_has_no_title.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Each section's heading, divider and text are shown together when its value is
                // non-empty and hidden together otherwise. The same pattern repeats for album,
                // year, stream stats and description.
                View head = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (head != null) head.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (head != null) head.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                head = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (head != null) head.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (head != null) head.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                head = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (head != null) head.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (head != null) head.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                head = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (head != null) head.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (head != null) head.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                head = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (head != null) head.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is restored after layout, hence the post. trackInfoScrollY is
                        // 0 for a fresh dialog and the saved offset after a rotation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (head != null) head.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                break;
            case DIALOG_LOADING:
                // Chooses the fetch for the captured item. No item posts an error runnable. A live
                // stream runs MetadataTask unless isNewHtml finds its uri equal to lastBad7Html,
                // in which case empty info shows at once. A bundled asset runs AssetMetadataTask
                // on the opened file, and anything else runs StreamInfoTask on the uri.
                final AudioItem trackInfoItemCapture = trackInfoItem;
                if (trackInfoItemCapture == null) {
                    if (handler != null) {
                        handler.post(new Audioplayer_1595095606_4d2e8c1734_TrackInfoErrorRunnable(this));
                    }
                    return;
                }
                if (trackInfoItemCapture.type.isLiveStream()) {
                    if (isNewHtml(trackInfoItemCapture.uri)) {
                        trackInfoItem = trackInfoItemCapture;
                        MetadataTask task = new MetadataTask(new Audioplayer_1595095606_4d2e8c1734_MetadataResultListener(this, trackInfoItemCapture));
                        trackInfoTask = task;
                        task.execute(new String[]{trackInfoItemCapture.uri});
                        return;
                    }
                    showTrackInfo(trackInfoItemCapture, ShoutcastInfo.empty());
                    return;
                }
                trackInfoItem = trackInfoItemCapture;
                TrackInfoListener trackInfoResultListener = new Audioplayer_1595095606_4d2e8c1734_TrackTagsListener(this, trackInfoItemCapture);
                if (trackInfoItemCapture.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(trackInfoResultListener);
                    trackInfoTask = task;
                    try {
                        String fileName = trackInfoItemCapture.uri;
                        String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                        // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null or
                        // empty folder uses the uri unchanged.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audioplayer_1595095606_4d2e8c1734_TrackInfoFallbackRunnable(this, trackInfoItemCapture));
                        }
                    }
                    return;
                }
                StreamInfoTask task = new StreamInfoTask(trackInfoResultListener);
                trackInfoTask = task;
                task.execute(new String[]{trackInfoItemCapture.uri});
                break;
        }
    }

    /**
     * True for a non-null uri that differs from lastBad7Html.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBad7Html);
    }

    /**
     * Last step of a live-stream fetch, also called directly with ShoutcastInfo.empty(). The fetch
     * state is cleared at once, and the handler post moves the dialog swap onto the UI thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_LOADING);
                    // empty() is compared by identity. A real result puts the song title under the
                    // item title and builds the status, listener, peak, max and bitrate lines.
                    // Example: item "Radio" and song "Tune" give "Radio", a blank line, then
                    // "Tune". A status of 0 reads offline and any other value online.
                    if (result != null && result != ShoutcastInfo.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        trackInfoTitle = (result.getSongTitle().length() > 0 ? item.title + lineBreak + lineBreak + result.getSongTitle() : item.title);
                        trackInfoShoutcast = (
                                getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
                                        getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + lineBreak +
                                        getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + lineBreak +
                                        getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + lineBreak +
                                        getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))
                        );
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // A stream result has no tag data, so these sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog fills the view from the fields just set.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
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
     * Checks the radio items in the shuffle and repeat submenus to match the effective modes. Any
     * shuffle mode other than SEQUENTIAL checks "on", and an unlisted repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                mi = sub.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null) mi.setChecked(true);
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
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
                mi = sub.findItem(id);
                if (mi != null) mi.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share stays as an always-shown action only when shareActionEnabled. Refresh stays only when
     * needRefreshAction, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Repeat items need a playlist. Shuffle items always apply but report false, so the base class
     * also sees them. Returns true when handled; otherwise returns what super returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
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
            // This item always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position, then expands the playlist from resources
                // again.
                saveListPosition();
                expandPlaylist();
                getEventType();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text, plus the uri when the loaded
                // track is remote. Next comes the playlist's current item, and last the app name.
                // Example: a loaded remote track titled "Song" gives the listening_to text for
                // "Song", then a space and its uri.
                String text = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String inlineText = audioService.getNowPlayingText();
                    if (inlineText != null && inlineText.length() > 0 && !inlineText.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, inlineText);
                    AudioItem inlineItem = audioService.getCurrentItem();
                    if (inlineItem != null && inlineItem.isRemote()) {
                        if (text.length() > 0) text += " ";
                        text += inlineItem.uri;
                    }
                } else if (currentPlaylist != null) {
                    if (currentPlaylist.getCurrentIndex() != -1)
                        text = nowPlayingText(currentPlaylist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the dialog and title state that onCreate reads back. The scroll offset is read from
     * the live view only while the dialog is showing; otherwise it is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (trackInfoItem != null) out.putParcelable("GettingTrackInfo", trackInfoItem);
        out.putString("LastBad7Html", lastBad7Html);
        out.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);
        out.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        out.putBoolean("NeedRefreshAction", needRefreshAction);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);
        out.putString("StatusText", statusText);
    }

    /**
     * Receives the toolbar's swatch colors. A background of -1 leaves the control bar as it is,
     * and the text color retints the controls; a text color of -1 falls back to the theme in
     * applyColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }
        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Transport buttons. Play hands this playlist to the service and plays its current index, or 0
     * without a playlist. Prev and next go through the service when it plays this list; otherwise
     * they only move the playlist's index and redraw. Shuffle toggles, and repeat cycles OFF →
     * ONE_TRACK → ALL_TRACKS → OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // getCurrentIndex can be -1 when nothing is selected; that value is sent
                // unchanged.
                intent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventType();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (currentPlaylist != null) {
                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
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
     * Request code 50 comes back from the write-settings screen opened by
     * checkWriteSettingsAndSet. If the permission now exists and a request is pending, it
     * continues with the storage check; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1)
                    checkStorageAndSet(pendingType, pendingIndex);
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Marks that a configuration change is retaining this instance; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A missing TelephonyManager counts as having a phone. PHONE_TYPE_NONE, as on a device without
     * a phone radio, disables the ringtone options.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? true : tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Below API 23 there is no runtime check for WRITE_SETTINGS, so this returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Remembers the request, then explains why WRITE_SETTINGS is needed. OK opens the system
     * screen for this package with request code 50; Cancel or back clears the pending request.
     */
    private void checkWriteSettingsAndSet(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev622020.app1016058"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Second stage. If WRITE_EXTERNAL_STORAGE is granted, the sound is set at once and the pending
     * request cleared. Otherwise the permission is requested, after a rationale dialog when the
     * system advises one. The request code is the type itself (1, 2 or 3), which
     * onRequestPermissionsResult maps back; for example, type 2 granted later sets
     * TYPE_NOTIFICATION for pendingIndex.
     */
    private void checkStorageAndSet(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audioplayer_1595095606_4d2e8c1734.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setAudioAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; cancel is
     * reported separately.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 match the sound types, and only a granted first result sets the sound.
     * The pending state is cleared on every path, including denial and unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Localized name used in error toasts; any type other than the three RingtoneManager constants
     * throws.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for ringtones, that a phone radio exists. Each failure shows
     * its own toast. Otherwise SetRingtoneService receives the item, the playlist folder and the
     * type.
     */
    private void setAudioAs(int index, int type) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(index)) {
                    item = currentPlaylist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hands pl to the service while keeping what it is playing. When the service holds a different
     * list object that matches pl, the service's current track is located in pl: by its old index
     * if that still points at the service's current item, otherwise by searching for the item and
     * then its uri. A non-matching service list leaves the service untouched. When the service has
     * a list, its playback state is copied onto pl before pl is installed.
     */
    private void mergeIntoService(Playlist pl) {
        if (audioService == null || pl == null) return;
        Playlist svcList = audioService.getPlaylist();
        if (svcList != null) {
            if (!svcList.isSameInstance(currentPlaylist)) {
                if (!svcList.matches(pl))
                    return;
                int track = svcList.getCurrentIndex();
                // Example: the service index is 4, but after a reload its current item sits at 6
                // in pl, so indexOf finds 6. An item found by neither object nor uri leaves pl's
                // index unchanged.
                if (track == -1 || !AudioItem.areSame(svcList.getItem(track), audioService.getCurrentItem())) {
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        track = pl.indexOf(trackItem);
                        if (track == -1)
                            track = pl.indexOfUri(trackItem.uri);
                    } else
                        track = -1;
                }
                if (pl.isValidIndex(track))
                    pl.setCurrentIndex(track);
            }
            pl.playerState = audioService.getState();
        }
        audioService.setPlaylist(pl);
        audioService.startPosition = 0;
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
     * Applies playlist manager results. For LOADED and EXPANDED, the new list keeps the effective
     * modes, which are read before currentPlaylist is replaced. It is then merged into the
     * service, shown, and given fresh icons. playTrack is decided beforehand too: the service has
     * no list, or one that matches the old list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095606_4d2e8c1734.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playTrack = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist pl = Audioplayer_1595095606_4d2e8c1734_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    currentPlaylist = pl;
                    currentPlaylist.repeatMode = rm;
                    currentPlaylist.shuffleMode = sm;
                    mergeIntoService(currentPlaylist);
                    refreshList();
                    updateModeIcons();
                    // A loaded list is saved back through the manager, and the controls and blink
                    // state are refreshed. The expanded path skips the save because the EXPAND
                    // request built by expandPlaylist already asks for one.
                    savePlaylist();
                    if (playTrack) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    updateProgressUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlink();
                }
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095606_4d2e8c1734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built again from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095606_4d2e8c1734.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playTrack = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist pl = Audioplayer_1595095606_4d2e8c1734_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    currentPlaylist = pl;
                    currentPlaylist.repeatMode = rm;
                    currentPlaylist.shuffleMode = sm;
                    mergeIntoService(currentPlaylist);
                    refreshList();
                    updateModeIcons();
                    if (playTrack) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // Stops the spinner even when the manager had no playlist to hand over.
                stopProgress();
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095606_4d2e8c1734.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095606_4d2e8c1734.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is a PlaylistStatus name; only ERROR_EXPANDING affects this
                // screen, by stopping the spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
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

    /**
     * Keeps the controls in step with service broadcasts; every broadcast is ignored while the
     * service plays some other list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.STATE");
                intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a PlaybackState name.
                // Preparing shows pause and zeroes the bar. Stopped resets the bar and blanks the
                // title unless the placeholder is up. Playing rebuilds the bar, and Paused shows
                // play and starts the blink.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updateProgressUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Rows show per-track state, so they are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0. The update is skipped while the bar is not cached,
                // as after onStop.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.NOW_PLAYING_TEXT");
                // A non-empty text is blanked while the service is stopped and a real title is
                // shown, matching the Stopped case. An empty or missing text shows no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                } else text = getString(R.string.no_track);
                setTrackTitle(text);
            } else if ("com.mivorio.dev622020.app1016058.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev622020.app1016058.broadcast.ERROR".equals(action)) {
                // An error replaces the title with its message when one is given.
                String message = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Reconciles cache states of the playlist items with the files on disk and the player state.
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
        /**
         * Activity whose playlist, services and rows this task reads; doInBackground dereferences
         * it immediately.
         */
        Audioplayer_1595095606_4d2e8c1734 activity;

        /**
         * Walks every playlist item until cancelled and reconciles its cache record with the disk
         * and the player. A cached flag is kept only while cache limiting is on and the cached
         * file exists. An unflagged DOWNLOADED item is flagged when that holds and reset to NONE
         * otherwise. With the service connected, queued items download when auto-download is on,
         * old PLAYING or STREAMING records become STOPPED, and the playing track gets STREAMING,
         * PLAYING or PAUSED. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean hasChange = false;
            if (activity.currentPlaylist != null && activity.audioCacheService != null) {
                boolean limitCacheSize = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisList = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
                    // When another list is playing, rows are compared against the empty item
                    // instead of the service's current one.
                    AudioItem playingTrack = playingThisList ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int n = activity.currentPlaylist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null) continue;
                        String id = item.uri;
                        boolean isPlayingTrack = item.isSameAs(playingTrack);
                        if (activity.audioCacheService.isDownloaded(id)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(id);
                            if (cacheItem.cached) {
                                // Example: with limiting on and the file present, the flag stays;
                                // with limiting off or the file missing, it is cleared.
                                if (!(limitCacheSize && hasPlayerInfo(activity, cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(id, false);
                                    hasChange = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (limitCacheSize && hasPlayerInfo(activity, cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(id, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                }
                                hasChange = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            // Only remote tracks that are not live streams are queued for
                            // download.
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream())
                                    activity.audioCacheService.downloadDefault(item.uri);
                            } else if ((status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) && (!playingThisList || !isPlayingTrack)) {
                                activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
                                hasChange = true;
                            }
                        }
                        if (playingThisList && isPlayingTrack) {
                            CacheItem.CacheState newStatus;
                            if (activity.audioService.isPlaying()) {
                                newStatus = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING;
                            } else {
                                // A track that is neither playing nor paused, such as preparing or
                                // stopped, keeps its record as it is.
                                if (!activity.audioService.isPaused()) continue;
                                newStatus = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(id, newStatus);
                            hasChange = true;
                        }
                    }
                } else {
                    // Without the service, only the cached-flag and DOWNLOADED rules apply.
                    int n = activity.currentPlaylist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null) continue;
                        String id = item.uri;
                        if (!activity.audioCacheService.isDownloaded(id)) continue;
                        CacheItem cacheItem = activity.audioCacheService.getItem(id);
                        if (cacheItem.cached) {
                            if (limitCacheSize && hasPlayerInfo(activity, cacheItem.fileName)) continue;
                            activity.audioCacheService.setItemFlag(id, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            if (limitCacheSize && hasPlayerInfo(activity, cacheItem.fileName)) {
                                activity.audioCacheService.setItemFlag(id, true);
                            } else {
                                activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                            }
                        }
                        hasChange = true;
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return hasChange;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only for a run that completed and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChange = (Boolean) result;
            if (!isCancelled() && hasChange && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
