/*
 * Shows a playlist with transport controls, while actual playback runs in AudioService, which the
 * activity binds in onStart and unbinds in onStop. Commands reach the service as start intents
 * built from the service's own action strings. State flows back through local broadcasts handled
 * by the inner receivers. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded or expanded by the PlaylistManager service; the result arrives in
 * PlaylistManagerReceiver, which hands it to the service with syncServicePlaylist. Shuffle and
 * repeat modes persist in a named preferences file. Track-info dialogs, sharing, cache actions and
 * setting a track as ringtone, notification or alarm sound hang off the row context menu.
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
 * Passes itself to the PlaylistAdapter constructor in updatePlaylistView, so row taps arrive in
 * onItemClick and row context menus in onCreateItemContextMenu, while the transport buttons wired
 * in onCreate arrive in onClick.
 */
public class Audioplayer_1595094835_aec25c739d extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Lower-cased to "audio"; buildEventKey appends "_event" to it.
     */
    private static final String EVENT_ACTIVITY_TYPE = "Audio".toLowerCase();
    /**
     * Intent extra read in onCreate that names a row to start once both the playlist and the
     * service are ready; when it is absent, autoPlayTrack stays -1, meaning no explicit track.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * These two keys live in the getPrefs file and hold the enum name of the chosen repeat and
     * shuffle mode, read back through Enum.valueOf in getSavedRepeatMode and getSavedShuffleMode.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * These three keys go to the activity's own getPreferences store, not to the getPrefs file;
     * saveListScroll writes all three, while restoreListScroll reads back only LIST_INDEX_KEY.
     */
    private static final String TRACK_INDEX_KEY = "currentTrack";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY =  "playerState";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate, so an open or pending
     * track-info dialog survives recreation together with its text and scroll offset.
     */
    private static final String CFG_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String CFG_LAST_BAD_HTML = "LastBad7Html";
    private static final String CFG_GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String CFG_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String CFG_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String CFG_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String CFG_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String CFG_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String CFG_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String CFG_TRACKINFO_SCROLLY = "TrackInfoScrollY";

    /**
     * Bundle keys for the track title text and for the refresh-spinner and playlist-mode flags,
     * which must survive recreation because a PlaylistManager load may still be running.
     */
    private static final String CFG_STATUS_TEXT = "StatusText";
    private static final String CFG_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String CFG_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String CFG_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Stays -1 until onCreate fills it from AppNameHelper.getAppNameId; it is passed to
     * AppNameHelper.getAppName for the fallback share text.
     */
    int themeColor = -1;
    private int toolbarColor;

    /**
     * While a permission flow is running, these hold the sound request code (1 ringtone, 2
     * notification, 3 alarm) and the playlist position taken from the context menu; -1 in both
     * means nothing is pending, and every outcome of the flow resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private String statusText;
    private Toast toast = null;
    /**
     * Tints for the controls; applyToolbarColors replaces both, and onCreate always calls it, so
     * these starting values apply only before then.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop, while
     * bindRequested marks a bindService call that has been issued; onStart checks both so it never
     * binds twice, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInOptionsMenu = true;
    /**
     * Set in onCreate only for a fresh launch that did not come from the notification; it makes
     * playTrack(0) run once both the playlist and the service exist, then it is cleared.
     */
    private boolean autoStartOnLaunch;
    /**
     * True when the playlist comes through PlaylistManager load or expand rather than straight
     * from resources; it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Records that the refresh spinner was asked for before the options menu existed, so
     * onCreateOptionsMenu can show it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Flips on every titleBlinker tick, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean titleVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted by showTrackInfo and the
     * fallback paths run on that thread, where the dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    private static boolean firstLaunch = true;
    /**
     * -1 means no explicit track; any value of 0 or more is consumed by onServiceConnected or
     * updatePlaylistView and then reset to -1.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheServiceHandle cacheSession;
    private AudioServiceReceiver audioServiceReceiver;
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Text and scroll offset shown by dialog 2; showTrackInfo and the track-info listener classes
     * fill them, and onSaveInstanceState keeps them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching; a non-null value means a fetch is in progress, and it
     * is saved as a Parcelable so the fetch restarts after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Metadata task that is running now; the cancel listener of dialog 3 and onDestroy both cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a value written off the UI thread is seen by isDifferentFromLastBadHtml; a live
     * stream whose uri equals it skips the network fetch and shows empty stream info instead.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    private CacheSyncTask cacheSyncTask;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Takes the service through the binder's serviceRef; the null checks further down
            // guard against the reference yielding null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Redraws the controls first, so they show the service's current state before the
            // playlists are reconciled.
            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && titleBlinker != null) {
                // blink the current time while paused
                titleBlinker.start();
            }

            // Reconciles the two playlists: if the service already holds one that matches ours,
            // the activity adopts the service's instance, which keeps its current index and state,
            // and pushes it into the adapter; if the service holds none or an empty one, it
            // receives ours.
            if (playlist != null && audioService != null) {
                Playlist servicePl = audioService.getPlaylist();
                if (servicePl != null && servicePl.size() != 0) {
                    if (playlist.matches(servicePl)) {
                        playlist = servicePl;
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePl);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                }
                // Auto-start is allowed only when the service is stopped, or paused on a different
                // playlist; a running track, or a paused track of this same playlist, is never
                // replaced. Example: the service is playing another playlist, so isStopped and
                // isPaused are both false and nothing starts.
                boolean canAutoStart = audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist());
                // An explicit track from the intent wins over autoStartOnLaunch; both flags are
                // cleared even when canAutoStart is false, so a launch tries at most once.
                if (autoPlayTrack >= 0) {
                    if (canAutoStart)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartOnLaunch = false;
                }
                else if (autoStartOnLaunch) {
                    if (canAutoStart)
                        playTrack(0);
                    autoStartOnLaunch = false;
                }
            }

            // Re-tints the indicators now that the service, and possibly the adopted playlist, can
            // be asked for the modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once connected, the cache service is pointed at "audio_cache.dat" and merges this
            // activity's own cache file into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentItem("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1595094835_aec25c739d_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Drops the cache session together with the bound flag, so no stale session outlives
            // the connection.
            cacheBound = false;
            cacheSession = null;
        }
    };
    /**
     * Each tick toggles the current-time view between visible and invisible; it starts on the
     * Paused state, and resetTitleBlink stops it and leaves the view visible.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Reads the playback position into the seek bar and time label, and reposts itself every 1000
     * ms only while the service reports playing, so the loop ends by itself on pause or stop;
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // A position of -1 means the service has no position; the bar still receives -1,
                // while the label shows "0:00".
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    String timeStr = TimeFormatter.format(pos);
                    setCurrentTime(timeStr);
                }
                else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Returns "audio_event".
     */
    private static String buildEventKey() {
        return EVENT_ACTIVITY_TYPE + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A mainColor of -1 means no swatch colour, so toolbarColor and the control strip keep their
     * colours; bodyColor goes on to applyToolbarColors, where -1 picks the theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int mainColor, int bodyColor) {
        if (mainColor != -1) {
            toolbarColor = mainColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(bodyColor);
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

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static ParentChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1595094835_aec25c739d_activity_title);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands the activity's playlist to the service and starts it at the playlist's
            // current index, or 0 when there is no playlist. Before the service is bound,
            // audioService is null and the tap does nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                // Pause and stop go straight to the service through its own action strings;
                // without a bound service they are ignored.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is playing this playlist, the service itself moves back a
                // track; otherwise only the local playlist cursor moves and the list redraws, and
                // nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                // Mirrors the previous-button logic, advancing with reason MANUAL when the service
                // is not playing this playlist.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a tap from such a mode switches
                // to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // turning on shuffle
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
				// Each tap moves one step along the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
				// OFF, showing a toast for the new mode.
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
				}
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each menu item encodes the action in its group id and the row position in its item id;
        // onContextItemSelected decodes both. Track info is offered only for a non-null item, and
        // the ringtone entry only on devices that hasPhoneService accepts.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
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
        // The item id is the row position; -1 skips every case below and falls through to the
        // superclass.
        final int position = item.getItemId();
        if (position != -1) {
            Intent shareIntent;
            switch (item.getGroupId()) {
                case 6:
                    // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;

                case 1:
                    // ringtone
                    if (ringtoneEnabled) {
                        // The system write-settings right is checked first; saveWithPermission
                        // then checks external storage. The group number doubles as the request
                        // code that later maps to the sound type.
                        if (canWriteSettings()) {
                            saveWithPermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    return true;

                case 2:
                    // notification
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    return true;

                case 3:
                    // alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    return true;

                case 4:
                    // share
                    if (shareEnabled) {
                        // shareIntent stays null when the playlist or item is missing, so only a
                        // toast appears and no chooser is started.
                        shareIntent = null;
                        if (playlist != null) {
                            AudioItem itemToShare = playlist.getItem(position);
                            if (itemToShare != null) {
                                String shareText = formatListeningTo(itemToShare);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppNameHelper.getAppName(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;

                // Group 11 downloads a remote, non-live item and plays it when done. The play
                // request travels as a PendingIntent whose request code comes from
                // IdGenerator.next, so each menu use gets its own PendingIntent instead of
                // matching an earlier one.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playTrackIntent = new Intent("com.mivorio.dev622020.app1016058.audio.action.PLAY", null, this, AudioService.class);
                                playTrackIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", position);
                                playTrackIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playTrackIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playTrackIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1595094835_aec25c739d_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playTrackIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TITLE", title);
                                }
                                // A second PendingIntent, carried as an extra, asks
                                // PlaylistManager to load the saved playlist file.
                                Intent playlistLoadIntent = Audioplayer_1595094835_aec25c739d_PlaylistManager.createLoadIntent(this, "Audioplayer_1595094835_aec25c739d_playlist.json");
                                playTrackIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                                PendingIntent playIntent = PendingIntent.getService(this, requestCode, playTrackIntent, 0);
                                if (playIntent != null) {
                                    // A bound cache service gets the call directly; otherwise the
                                    // same request goes out as a DOWNLOAD start intent to
                                    // AudioCacheService with autoplay set.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadItem(audioItem.uri, false, true, playIntent);
                                    }
                                    else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(downloadIntent);
                                    }
                                    buildEventKey();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    // Shown when PendingIntent.getService gave no intent, in which
                                    // case no download is started.
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    return true;

                // Group 12 downloads without playing; local items and live streams are skipped
                // silently.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                Intent downloadIntent;
                                if (audioCacheService != null) {
                                    audioCacheService.downloadDefault(audioItem.uri);
                                }
                                else {
                                    downloadIntent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    return true;

                // Cancelling works only through a bound cache service; while unbound, nothing
                // happens.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    return true;

                case 14:
                case 15:
                    // Groups 14 and 15 both simply play the row.
                    playTrack(position);
                    buildEventKey();
                    getActivityTitleForAnalytics();
                    return true;

                case 16:
                    // Pause applies only when this row is the current track of the playlist the
                    // service holds; the start position is zeroed and resume disabled before the
                    // pause intent goes out.
                    if (
                        audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)
                    ) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    return true;

                case 17:
                    // Stop uses the same guard as pause, so stopping a row that is not playing has
                    // no effect.
                    if (
                        audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)
                    ) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    return true;

                case 18:
                    // reset
                    boolean reset = false;

                    // Reset rewinds the row: for the row now playing it seeks the player to 0 and
                    // also clears the cached progress if the cache service is bound; for any other
                    // row it clears only the cached progress, which needs a bound cache service.
                    // The list redraws only when something was reset.
                    if (audioService != null && playlist != null) {
                        if (
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)
                        ) {
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            reset = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            reset = true;
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    return true;

                // Deletes the cached download, through the bound service or else through a DELETE
                // start intent to AudioCacheService.
                case 19:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                        else {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;

            }
        }
        // Unknown groups, and items whose id is -1, go to the superclass.
        return super.onContextItemSelected(item);
    }

    /**
     * The second argument is the playlist position passed by onContextItemSelected, forwarded to
     * setAsSound as its position. Both values are stored first, so onRequestPermissionsResult can
     * finish the job after the storage permission dialog.
     */
    private void saveWithPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // We do not have this permission. Check if we should explain
            // to the user why we need it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When a rationale is due, a confirm dialog comes first: OK requests the
                // permission with pendingRequestCode, while Cancel or any other button clears the
                // pending values.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    return;

                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audioplayer_1595094835_aec25c739d.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    return;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    }
                );
            } else {
                // Without a rationale, the permission is requested straight away, and the answer
                // arrives in onRequestPermissionsResult under this request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // With the permission already granted, request codes 1, 2 and 3 map to the
            // RingtoneManager ringtone, notification and alarm types, and the pending values are
            // cleared at once.
            switch (requestCode) {
                case 1:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, then
     * a phone for ringtones; each failure shows its own toast. Example: on a device whose phone
     * type is PHONE_TYPE_NONE, a ringtone request is refused while a notification or alarm request
     * still goes through.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem itemToSave = null;
            if (playlist.isValidIndex(position)) {
                itemToSave = playlist.getItem(position);
            }

            if (itemToSave != null) {
                if (!itemToSave.type.isLiveStream()) {
                    if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // SetRingtoneService receives the item, the playlist folder and the sound
                        // type; the RINGTONE_SET and ERROR broadcasts registered in onStart go to
                        // SetRingtoneReceiver, which does nothing with them.
                        Intent saveIntent = new Intent(this, SetRingtoneService.class);
                        saveIntent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_ITEM", itemToSave);
                        saveIntent.putExtra(
                            "com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder
                        );
                        saveIntent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(saveIntent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50;
     * onActivityResult then picks the pending values back up.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            return;

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev622020.app1016058"));
                            startActivityForResult(intent, 50);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            return;
                    }
                }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        );
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument; the cancel
     * listener covers dismissing the dialog without pressing a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A single Toast is reused with new text, so quick messages replace one another instead of
     * queuing; null or empty text shows nothing.
     */
    private void showMessage(String msg) {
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
     * Below API 23 there is no separate write-settings right, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String permissions[],
        int[] grantResults
    ) {
        // Request codes 1 to 3 come from saveWithPermission; the stored position is forwarded only
        // when the first result is a grant, and an empty result array, as from an interrupted
        // request, does nothing. The pending values are cleared for every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen; when the right is now held,
        // saveWithPermission runs again and goes on to the storage check, otherwise the pending
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    saveWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Fetched before anything else, because onStart registers all the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1595094835_aec25c739d_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // Swaps the stub for the music_controls layout; the control buttons looked up below live
        // in that layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility
        // on every state change.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Recycler view setup
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Every row has the same layout, so the list keeps a fixed size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeColor is filled only once, on the first onCreate of this instance.
        if (themeColor == -1) {
            themeColor = AppNameHelper.getAppNameId(this);
        }

        // False while PlaylistManager is already loading or expanding, for example after
        // recreation during a load; the activity then waits for the broadcast instead of starting
        // a second request.
        boolean canExpandPlaylistNow = !Audioplayer_1595094835_aec25c739d_PlaylistManager.isLoadingOrExpanding(this);

        boolean restoreTrackInfo = false;
        if (savedInstanceState != null) {
            restoreTrackInfo = savedInstanceState.getBoolean(CFG_SHOWING_TRACK_INFO);
            showingTrackInfo = restoreTrackInfo;
            lastBadHtml = savedInstanceState.getString(CFG_LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(CFG_GETTING_TRACK_INFO);
            // A restored dialog counts when the info dialog was showing or a fetch was still
            // pending.
            restoreTrackInfo = restoreTrackInfo || pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(CFG_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(CFG_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(CFG_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(CFG_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(CFG_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(CFG_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(CFG_TRACKINFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(CFG_STATUS_TEXT);
            // Puts the saved title back at once, before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(CFG_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(CFG_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(CFG_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean autoPlay = false;

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            // A launch from the notification sets "fromNotification", which turns off
            // autoStartOnLaunch below.
            autoPlay = intent.getBooleanExtra("fromNotification", false);
        }

        // Recreation, as after rotation, never auto-starts; only a fresh launch not coming from
        // the notification does.
        autoStartOnLaunch = savedInstanceState == null && !autoPlay;

        if (canExpandPlaylistNow) {
            // Decided from the track type and file resource arrays; an expandable playlist always
            // goes through PlaylistManager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1595094835_aec25c739d_track_types, R.array.Audioplayer_1595094835_aec25c739d_track_files);

            if (playlistExpandable) {
                // The refresh action is offered only for expandable playlists.
                needRefreshAction = true;
                // load the saved playlist, expanding it again if it is older than a day
                long maxAge = 1000L * 60 * 60 * 24; // (ms * sec * min * hr)
                // The maximum age becomes 0 while a track-info dialog is being restored.
                if (showingTrackInfo || restoreTrackInfo) {
                    maxAge = 0;
                }
                // Loading is asynchronous; the result comes back as a PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
                loadPlaylist(maxAge);
            }
            else {
                // A playlist that cannot be expanded is built at once from four parallel resource
                // arrays, under the same id that expandPlaylist uses.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.id = "Audioplayer_1595094835_aec25c739d/playlist_19";
                Playlist.PlaylistBuilder loaded =
                    expander
                        .fromResources(
                            this,
                            R.array.Audioplayer_1595094835_aec25c739d_track_files,
                            R.array.Audioplayer_1595094835_aec25c739d_track_titles,
                            R.array.Audioplayer_1595094835_aec25c739d_track_descriptions,
                            R.array.Audioplayer_1595094835_aec25c739d_track_types
                        );
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                // The adapter is set up now; if the service is not yet bound, the auto-start is
                // left to onServiceConnected.
                updatePlaylistView();
            }
        }
        else {
            // A load or expand is already in progress.
            if (savedInstanceState == null) {
                // A fresh launch recomputes the flags here, while a recreated activity keeps the
                // values restored from the Bundle.
                needRefreshAction = playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audioplayer_1595094835_aec25c739d_track_types, R.array.Audioplayer_1595094835_aec25c739d_track_files)
                ;
            }

            // showRefreshAction defers the spinner through startProgressWhenReady when the menu
            // does not exist yet.
            if (Audioplayer_1595094835_aec25c739d_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme's text colours until onToolbarSwatchReady supplies a body colour.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(
            final int id
    ) {
        // Dialog 3 is the indeterminate progress shown while metadata loads; dialog 2 is the
        // track-info view.
        switch (id) {
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling while a fetch runs stops the task and forgets the item, and
                // removeDialog makes the next showDialog(3) build a fresh dialog; with no task
                // running, cancelling changes nothing.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog trackInfoDialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo, so a closed dialog is not
                            // reopened after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create()
                ;
                return trackInfoDialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog call, so dialog 2 is refilled from the fields each time and
        // dialog 3 starts a new fetch each time.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fields are filled only while showingTrackInfo is set. An empty title falls back
                // to track_has_no_title, and the artist, album, year, stream and description
                // sections each hide heading, divider and text when their value is null or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String titleStr = trackInfoTitle;
                        if (titleStr == null || titleStr.length() == 0) {
                            titleStr = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(titleStr);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView content = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (content != null) {
                            content.setText(trackInfoArtist);
                            content.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (content != null)
                            content.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    content = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (content != null) {
                            content.setText(trackInfoAlbum);
                            content.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (content != null)
                            content.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    content = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (content != null) {
                            content.setText(trackInfoYear);
                            content.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (content != null)
                            content.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    content = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (content != null) {
                            content.setText(trackInfoShoutcast);
                            content.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (content != null)
                            content.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    content = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (content != null) {
                            content.setText(trackInfoDescription);
                            content.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the text has been laid out;
                                // trackInfoScrollY holds the restored offset, or 0 for a new
                                // dialog.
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
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (content != null)
                            content.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // grab requested stream info
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams use MetadataTask unless their uri equals lastBadHtml; in that
                    // case empty stream info is shown straight away, without any request.
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            MetadataTask streamTask = new MetadataTask(new Audioplayer_1595094835_aec25c739d_MetadataResultListener(this, item));
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = item;

                        TrackInfoListener callback = new Audioplayer_1595094835_aec25c739d_TrackTagsListener(this, item);

                        // Assets are opened relative to the playlist folder. Example: folder
                        // "music" and uri "a.mp3" open "music/a.mp3", while an empty or null
                        // folder opens "a.mp3" as it is.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(filename);
                                assetTask.execute(fd);
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audioplayer_1595094835_aec25c739d_TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        }
                        else {
                            // Other non-live items are read from their uri with StreamInfoTask.
                            StreamInfoTask audioTask = new StreamInfoTask(callback);
                            trackInfoTask = audioTask;
                            audioTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // Preparing dialog 3 with no pending item posts the error runnable instead of
                    // starting a fetch.
                    if (handler != null) {
                        handler.post(new Audioplayer_1595094835_aec25c739d_TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * The task and pending item are cleared on the caller's thread right away; the fields and
     * dialogs change only inside the runnable posted to handler, which swaps the progress dialog
     * for dialog 2.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        final AudioItem theItem = item;
        final ShoutcastInfo loadResult = result;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String infoStr = "";
                    // Stream statistics are used only when the result is not the
                    // ShoutcastInfo.empty() instance, compared by reference. Example: item title
                    // "Radio" and song title "Tune" give the dialog title "Radio", two line
                    // separators, then "Tune".
                    if (loadResult != null && loadResult != ShoutcastInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        trackInfoTitle = loadResult.getSongTitle().length() > 0 ? theItem.title + eol + eol + loadResult.getSongTitle() : theItem.title;
                        StringBuffer buf = new StringBuffer();
                        buf.append(getString(loadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        buf.append(eol);
                        buf.append(getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners));
                        buf.append(eol);
                        buf.append(getString(R.string.metadata_peak_listeners, loadResult.peakListeners));
                        buf.append(eol);
                        buf.append(getString(R.string.metadata_max_listeners, loadResult.maxListeners));
                        buf.append(eol);
                        buf.append(getString(R.string.metadata_bitrate, loadResult.bitrate));
                        infoStr = buf.toString();
                    }
                    else {
                        trackInfoTitle = theItem.title;
                    }
                    // Album, artist and year are blanked, so onPrepareDialog hides those sections
                    // for this kind of result.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = infoStr;
                    trackInfoDescription = theItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBadHtml(theItem.uri);
                }
            });
        }
    }

    private boolean isDifferentFromLastBadHtml(String uri) {
        // A null uri counts as not different, so it never triggers a fetch.
        return uri != null && !uri.equals(lastBadHtml);
    }

    // Steps of the track-info classes (TrackTagsListener, TrackInfoFallbackRunnable).
    static void clearDialogState(Audioplayer_1595094835_aec25c739d activity) {
        // Clears only trackInfoTask on the given activity.
        activity.trackInfoTask = null;
    }

    static void updateTrackInfoViews(Audioplayer_1595094835_aec25c739d activity) {
        // Only resets the dialog scroll offset to 0.
        activity.trackInfoScrollY = 0;
    }

    static void prepareTrackInfoDialog(Audioplayer_1595094835_aec25c739d activity) {
        // Only clears pendingTrackInfoItem.
        activity.pendingTrackInfoItem = null;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same container that onCreate used.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The running task is cancelled and the service reference dropped before the superclass
        // tears down; stopping the blinker keeps its runnable from touching the view afterwards.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle and repeat items, and repeat items with no playlist, set handled to false, so
        // the superclass also sees them through the return expression below.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved first, so updatePlaylistView can restore the same
                // row after the expanded playlist arrives.
                saveListScroll();
                expandPlaylist();
                buildEventKey();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.goto_current_track:
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            case R.id.share:
                {
                    // Share current song if something is playing; otherwise, share
                    // last track played.
                    String shareText;
                    String message = "";
                    // A loaded track is described by the service's now-playing text unless that
                    // text equals the no_track placeholder, with the uri added for remote items;
                    // otherwise the playlist's current item is described; with neither, the app
                    // name is shared.
                    if (audioService != null && audioService.isTrackLoaded()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (message.length() > 0)
                                message += " ";
                            message += currentItem.uri;
                        }
                    }
                    else if (
                        playlist != null &&
                        playlist.getCurrentIndex() != -1
                    ) {
                        message = formatListeningTo(playlist.getCurrentItem());
                    }

                    shareText = message.length() == 0
                            ? getString(R.string.listening_to, AppNameHelper.getAppName(this, themeColor))
                            : message;

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private String formatListeningTo(AudioItem item)
    {
        String playingStr = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            playingStr = item.title;

            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasAlbum || hasArtist || hasYear) {
                playingStr += " (";
                if (hasAlbum) {
                    playingStr += album;
                    if (hasArtist) {
                        playingStr += ", " + artist;
                    }
                    if (hasYear) {
                        playingStr += ", " + year;
                    }
                }
                else if (hasArtist) {
                    playingStr += artist;
                    if (hasYear) {
                        playingStr += ", " + year;
                    }
                }
                else {
                    playingStr += year;
                }
                playingStr += ")";
            }
            if (item.isRemote()) {
                if (playingStr.length() > 0)
                    playingStr += " ";
                playingStr += item.uri;
            }
        }
        else if (item != null && item.uri != null && item.uri.length() > 0) {
            playingStr = item.uri;
        }

        String message = getString(R.string.listening_to, playingStr);

        return message;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
        // SHUFFLE keeps whatever drawable is already set and only applies the active tint;
        // SEQUENTIAL resets the drawable with the inactive tint.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (newMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;

            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode newMode, String msg) {
        // The local playlist is reshuffled each time shuffle is chosen.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePl = null;
        if (audioService != null) {
            servicePl = audioService.getPlaylist();
        }
        // The service's playlist gets the same mode, but is reshuffled only when its order differs
        // from the local one; when the service holds the same order, it is not shuffled a second
        // time.
        if (servicePl != null) {
            servicePl.shuffleMode = newMode;
            if (
                newMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !servicePl.hasSameOrder(playlist) : true)
            ) {
                servicePl.shuffle();
            }
        }

        updateShuffleIndicator(newMode);

        // persist the chosen mode
        SharedPreferences prefs = getPrefs();

        // commit writes synchronously, so the new mode is stored before getShuffleMode reads it
        // back.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, newMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showMessage(msg);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
        // ONE_TRACK and ALL_TRACKS both get the active tint, with their own drawables; OFF gets
        // the inactive tint.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
			int color;
			switch (newMode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;

                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;

				default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;

			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String msg) {
        // The service and the local playlist are updated separately; the service gets the mode
        // even when no playlist exists.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        // persist the chosen mode
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, newMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showMessage(msg);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu item matching the current modes each time the menu is shown.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu sub = shuffleItem.getSubMenu();
            if (sub != null) {
                MenuItem modeItem = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu sub = repeatItem.getSubMenu();
            if (sub != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = sub.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the action bar with its icon when enabled, and removed otherwise.
        if (!shareInOptionsMenu) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        // refreshMenuItem is kept only when the refresh action is wanted, and a spinner requested
        // earlier is shown now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position, player state and current index are stored on every pause.
        saveListScroll();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // An expanded playlist is expanded again; a saved one is reloaded when older than a day,
        // 1000 × 60 × 60 × 24 = 86,400,000 ms.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audioplayer_1595094835_aec25c739d_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(1000L * 60 * 60 * 24);         // refresh after a day
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every track-info field is saved even when no dialog is open, so onCreate always gets
        // consistent values.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(CFG_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(CFG_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(CFG_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is stored and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(CFG_TRACKINFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(CFG_TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(CFG_TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(CFG_TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(CFG_TRACKINFO_YEAR, trackInfoYear);
        outState.putString(CFG_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(CFG_TRACKINFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(CFG_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(CFG_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(CFG_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(CFG_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Service binding and receiver registration are each done only once here, matched by the
        // unbinding and unregistering in onStop.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 0; BIND_AUTO_CREATE creates the service if
        // it is not running, and onServiceConnected follows asynchronously.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev622020.app1016058.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Receives state, text, position, track and error broadcasts from the audio service
        // through the local broadcast manager.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev622020.app1016058.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev622020.app1016058.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev622020.app1016058.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Receives the load, no-load, save, expand and error results from PlaylistManager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app1016058.Audioplayer_1595094835_aec25c739d.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595094835_aec25c739d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595094835_aec25c739d.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595094835_aec25c739d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595094835_aec25c739d.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the bind completes, so the controls first show the stopped state until
        // onServiceConnected refreshes them.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // A still-expandable playlist is saved when stopping, unless PlaylistManager is already
        // saving or expanding.
        if (playlistExpandable) {
            if (!Audioplayer_1595094835_aec25c739d_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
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
        // Dropping the cached views makes setTrackTitle and refreshPlaybackUi look them up again
        // next time.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private SharedPreferences getPrefs() {
        // Named private preferences file shared by the shuffle and repeat modes, separate from
        // getPreferences used by the scroll helpers.
        return getSharedPreferences("com.mivorio.dev622020.app1016058.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Saved preferences come first; the playlist, the service and then SEQUENTIAL serve as
        // fallbacks.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Because the stored value defaults to SEQUENTIAL, this returns null only when
            // getPrefs gives null. A stored name that matches no ShuffleMode constant makes
            // valueOf throw.
            return Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Defaults to OFF when nothing is stored; like the shuffle lookup, it returns null
            // only when getPrefs gives null.
            return Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private void showRefreshAction() {
        // Without a menu item yet, only the flag is set, and onCreateOptionsMenu shows the spinner
        // later.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    private void hideRefreshAction() {
        // The flag is cleared whether or not the item exists, so a late onCreateOptionsMenu does
        // not show a stale spinner.
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressWhenReady = false;
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again on every call, because onStop drops it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Full controls apply only when the service is bound and holds this playlist;
            // otherwise the else branch shows the stopped state.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                boolean isActive = audioService.isTrackLoaded();
                if (isActive) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status text
                    // exists, or the text is the no_track placeholder, so an error message already
                    // shown stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String timeStr = TimeFormatter.format(pos);
                        setCurrentTime(timeStr);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Starts the once-a-second progressUpdater loop only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. A user drag seeks the player only while
                // it plays this playlist, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // only react to changes made by the user
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeStr = TimeFormatter.format(progress);
                            setCurrentTime(timeStr);
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // With no service, or the service on another playlist, every control resets to the
                // idle look and the list redraws.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when a service is bound and its playlist matches the activity's playlist.
        return
			audioService != null &&
			playlist != null &&
			playlist.matches(audioService.getPlaylist())
		;
    }

    private void updatePlayPauseButtons(boolean isGoodNuf) {
        // isGoodNuf is the caller's playing flag; pause shows, and play hides, only when it holds
        // and the service is on this playlist.
        boolean isPlaying = isGoodNuf && isPlayingCurrentPlaylist();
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

    private void setTrackTitle(String title) {
        // statusText keeps the text even when the view is missing, and onSaveInstanceState saves
        // it.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void resetTitleBlink() {
        // Does nothing until the current-time view has been looked up, since the blinker only ever
        // hides that view.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void applyToolbarColors(int bodyColor) {
        // -1 takes the primary text colour of the toolbar theme; when no theme is found,
        // activeColor keeps its previous value.
        if (bodyColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            activeColor = bodyColor;
        }

        // inactiveColor starts as activeColor and becomes the theme's secondary text colour
        // derived from it when a toolbar theme exists.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Play, pause, previous, next and both time labels get the active colour, while the
        // shuffle and repeat indicators start with the inactive colour.
        ImageView playImg = (ImageView)findViewById(R.id.play);
        if (playImg != null)
            playImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImg = (ImageView)findViewById(R.id.pause);
        if (pauseImg != null)
            pauseImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleTxt = (TextView)findViewById(R.id.track_title);
        if (trackTitleTxt != null)
            trackTitleTxt.setTextColor(activeColor);
        TextView currentTimeTxt = (TextView)findViewById(R.id.time_current);
        if (currentTimeTxt != null)
            currentTimeTxt.setTextColor(activeColor);
        ImageView prevImg = (ImageView)findViewById(R.id.prev);
        if (prevImg != null)
            prevImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextImg = (ImageView)findViewById(R.id.next);
        if (nextImg != null)
            nextImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleImg = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImg != null)
            shuffleImg.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatImg = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImg != null)
            repeatImg.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeTxt = (TextView)findViewById(R.id.time_total);
        if (totalTimeTxt != null)
            totalTimeTxt.setTextColor(activeColor);
    }

    private boolean hasPhoneService() {
        // Having no telephony service counts as having a phone; only a reported PHONE_TYPE_NONE
        // returns false.
        TelephonyManager telephonyService = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getSoundTypeName(int type) {
        String name = "";
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return name;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void loadPlaylist(long maxOldAgeMilliSecs) {
        // Asks PlaylistManager to load the saved JSON playlist, passing the maximum age; the
        // answer comes back as a broadcast.
        Intent loadIntent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595094835_aec25c739d.PlaylistManager.action.LOAD", null, this, Audioplayer_1595094835_aec25c739d_PlaylistManager.class);
        loadIntent.putExtra(
            "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME",
            "Audioplayer_1595094835_aec25c739d_playlist.json"
        );
        loadIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS", maxOldAgeMilliSecs);
        startService(loadIntent);
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595094835_aec25c739d.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1595094835_aec25c739d_PlaylistManager.class);
        // PlaylistManager is given an empty built playlist carrying the id, modes and owner class,
        // then the four resource array ids to fill it from; SAVE_AFTER_EXPANDING writes the result
        // to the same JSON file.
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.id = "Audioplayer_1595094835_aec25c739d/playlist_19";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1595094835_aec25c739d_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1595094835_aec25c739d_track_files);
        expandIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1595094835_aec25c739d_track_titles);
        expandIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1595094835_aec25c739d_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1595094835_aec25c739d_track_types);
        expandIntent.putExtra(
            "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME",
            "Audioplayer_1595094835_aec25c739d_playlist.json"
        );
        expandIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        showRefreshAction();
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595094835_aec25c739d.PlaylistManager.action.SAVE", null, this, Audioplayer_1595094835_aec25c739d_PlaylistManager.class);
        saveIntent.putExtra(
            "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME",
            "Audioplayer_1595094835_aec25c739d_playlist.json"
        );
        // The playlist goes through PlaylistManager's static current-playlist slot instead of an
        // intent extra; the PLAYLIST_SAVED reply is ignored.
        Audioplayer_1595094835_aec25c739d_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands a newly loaded playlist to the service, keeping the current track and player state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                // When the service still holds the activity's previous playlist instance, the
                // index matching is skipped and only the player state is copied.
                if (!svcPlaylist.isSameInstance(playlist)) {
                    // A service playlist that does not match the new one is left in place, and the
                    // service is not touched.
                    if (!svcPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only when its item is still the service's
                    // current item; otherwise the current item is searched in the new playlist by
                    // item, then by uri. Example: the current track moved from row 3 to row 5, so
                    // indexOf returns 5.
                    int index = svcPlaylist.getCurrentIndex();
                    if (
                        index == -1 ||
                        !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())
                    ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            // check by item first, then by uri
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updatePlaylistView()
    {
        // Called from onCreate and the playlist broadcasts; it creates the adapter once and
        // afterwards only swaps the playlist.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                playlist,
                R.layout.audio_list_row_audioplayer_1595094835_aec25c739d
            );
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Returns to the first fully visible row stored by saveListScroll.
        restoreListScroll();

        // Only auto-start if the service is not already playing something from this playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoStartOnLaunch) {
                boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // With no auto-start pending, this returns before autoStartOnLaunch is touched.
                return;
            }

            autoStartOnLaunch = false;
        }
    }

    private void saveListScroll() {
        if (layoutManager != null) {
            // The first fully visible row is stored, and NO_POSITION, as with an empty or unlaid
            // list, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(TRACK_INDEX_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void playTrack(int pos) {
        if (playlist != null) {
            // The item is read through the adapter, so without an adapter nothing is sent to the
            // service even though the playlist index moved.
            playlist.setCurrentIndex(pos);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(pos);
        }

        if (item != null && audioService != null) {
            // The service gets the playlist again before the play intent, so the index in the
            // intent refers to this playlist.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", pos);
            startService(intent);
            // make sure this gets re-evaluated
            trackTitleView = null;
            // serviceBound can be false while audioService is still set, after
            // onServiceDisconnected or onStop, neither of which clears it; binding again lets
            // onServiceConnected rerun.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is handled on the UI thread and dropped unless the service is
            // playing this playlist.
            String intentAction = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // ignore broadcast messages for other playlists
                return;
            }

            if ("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.STATE");
                intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                // The state extra must hold the name of a PlaybackState constant for valueOf to
                // succeed.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the pause button at once, stops any blink and zeroes the
                    // time, before the track actually plays.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        // Reset current time
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // Playing reruns refreshPlaybackUi, which sets the bar's maximum and
                        // restarts progressUpdater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // request title blink
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    // Stopped blanks the title unless it already shows the no_track placeholder.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // update the UI to show the new state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // The seek position extra defaults to 0 when missing.
                    int position = intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeStr = TimeFormatter.format(position);
                    setCurrentTime(timeStr);
                }
            }
            else if ("com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String title = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no_track placeholder; while the service is stopped,
                // any other title is blanked instead, unless the status text is already the
                // placeholder.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            }
            else if ("com.mivorio.dev622020.app1016058.broadcast.ERROR".equals(intentAction)) {
                String errDetail = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.ERROR_MESSAGE");
                // The error detail replaces the title, and a later title change overwrites it.
                if (errDetail != null) {
                    setTrackTitle(errDetail);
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
            // ringtone results are not shown to the user
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // A loaded playlist replaces the local one, keeps the current modes, is handed to the
            // service, shown and saved at once, then the controls are refreshed.
            if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094835_aec25c739d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed before the playlist is replaced, so it compares the service's playlist
                // with the previous local one.
                boolean startPlaying =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist))
                ;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The result comes through PlaylistManager's static current-playlist slot, not
                // through the intent.
                Playlist pl = Audioplayer_1595094835_aec25c739d_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // When the service held no playlist or the previous one, it receives the new
                    // playlist again after the sync.
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // blink the current time while paused
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094835_aec25c739d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // With no usable saved playlist, an expand is started instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094835_aec25c739d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same flow as a load, except the playlist is not saved here, since expandPlaylist
                // asks PlaylistManager to save.
                boolean startPlaying =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist))
                ;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audioplayer_1595094835_aec25c739d_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden even when no playlist came back.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094835_aec25c739d.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                // ignore
            }
            else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094835_aec25c739d.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect, hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            // ignore
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for every playlist row with the files on disk and the
     * service's playback state, off the UI thread, then redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<
        Void,
        Void,
        Boolean
    > {
        /**
         * Must be assigned before execute, because doInBackground reads the playlist and services
         * through it.
         */
        Audioplayer_1595094835_aec25c739d activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void ... params) {
            Boolean used = false;
            // Needs a playlist and a bound cache service; otherwise it returns false and nothing
            // redraws.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keep = CacheSettings.isEnabled();
                boolean resume = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // The service's current item counts only when the service is playing this
                    // playlist; otherwise AudioItem.empty() stands in, and every isCurrentItem
                    // check below is also guarded by isPlayingCurrentPlaylist.
                    AudioItem current = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(current);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem info = activity.audioCacheService.getItem(uri);
                                if (info.cached) {
                                    // A kept file needs caching enabled, a non-empty file name and
                                    // the file present on disk; a cached row failing any of these
                                    // loses its flag.
                                    boolean needFile = keep && (
                                        activity.audioCacheService != null &&
                                        info.fileName != null &&
                                        info.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(info.fileName)).exists()
                                    );
                                    if (!needFile) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        used = true;
                                    }
                                }
                                else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded row without the flag gains it when the file is
                                    // kept, and otherwise falls back to NONE.
                                    boolean needFile = keep && (
                                        activity.audioCacheService != null &&
                                        info.fileName != null &&
                                        info.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(info.fileName)).exists()
                                    );
                                    if (needFile) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    used = true;
                                }

                                CacheItem.CacheState state = info.state;
                                // With auto-download enabled, queued remote non-live rows are
                                // handed to downloadDefault.
                                if (resume && state == CacheItem.CacheState.QUEUED) {
                                    // resume queued downloads
                                    if (
                                        item.isRemote() &&
                                        !item.type.isLiveStream()
                                    ) {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                }
                                // items still marked as playing that are not the current item get stopped
                                else if (
                                    (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!isPlayingCurrentPlaylist || !isCurrentItem)
                                ) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    used = true;
                                }
                            }
                            // The service's current row gets STREAMING or PLAYING while playing,
                            // PAUSED while paused, and keeps its record otherwise.
                            if (isPlayingCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING
                                    ;
                                }
                                else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                used = true;
                            }
                        }
                    }
                }
                else {
                    // Without the service only the disk state is synchronized.
                    int count = activity.playlist.size();
                    // Without the audio service, only the file-based flag rules run, and playback
                    // states are left alone.
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem info = activity.audioCacheService.getItem(uri);
                                if (info.cached) {
                                    boolean needFile = keep && (
                                        activity.audioCacheService != null &&
                                        info.fileName != null &&
                                        info.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(info.fileName)).exists()
                                    );
                                    if (!needFile) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        used = true;
                                    }
                                }
                                else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean needFile = keep && (
                                        activity.audioCacheService != null &&
                                        info.fileName != null &&
                                        info.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(info.fileName)).exists()
                                    );
                                    if (needFile) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    used = true;
                                }
                            }
                        }
                    }
                }
            }
            // True when any record was written, which makes onPostExecute redraw.
            return used;
        }

        @Override
        protected void onPostExecute(Boolean change) {
            // No redraw happens after cancellation, when nothing changed or when there is no list.
            if (!isCancelled() && change && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
