/*
 * Runs an audio playlist screen that shows a Playlist in a RecyclerView and drives a bound
 * AudioService by sending it action intents. The service reports back through local broadcasts,
 * which AudioServiceReceiver turns into seek-bar, time, title and play/pause updates.
 * PlaylistManagerReceiver swaps in playlists that the playlist manager service loads or expands.
 * Shuffle and repeat choices are stored in shared preferences and applied to both the local and
 * the service playlist. Binding and receiver registration happen in onStart and are undone in
 * onStop. Row context menus set sounds, share, manage cached downloads or show track info.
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
 * The activity passes itself as click listener to the control buttons and three times to
 * PlaylistAdapter, as context, item-click listener and context-menu listener. Taps and long
 * presses on rows therefore come back through onItemClick and onCreateItemContextMenu below.
 */
public class Audioplayer_1595084511_4aee5ff867 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;

    /**
     * Shared by every instance because it is static; isParentReachable asks it whether the
     * "material" parent can be reached from this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * 0xFFFFFFFF works as a "not yet set" marker: onCreate replaces it with
     * AppNameHelper.getAppNameId(this), and the share actions later pass the value to
     * AppNameHelper.getAppName when they need fallback text.
     */
    int themeColor = 0xFFFFFFFF;
    /**
     * Holds the last title color from onToolbarSwatchReady, which also paints the music controls
     * background with it; it stays 0 until a swatch arrives with a color other than -1.
     */
    private int toolbarColor = 0;
    /**
     * The sound action (1 ringtone, 2 notification, 3 alarm) waiting for a permission step; -1
     * means nothing is pending. Together with pendingItemId it carries the request across the
     * system settings screen and the permission dialog, and every deny or cancel path resets both
     * to -1.
     */
    private int pendingType = -1;
    /**
     * Playlist position of the row whose sound action is pending; onRequestPermissionsResult reads
     * it instead of any value in the result, so it must be set before a permission request starts.
     */
    private int pendingItemId = -1;
    /**
     * Saved and restored through the instance state under LASTBAD7_HTML. differsFromLastBad
     * compares a live stream's uri with it: on a match the WAIT dialog skips the metadata fetch
     * and shows empty Shoutcast info at once.
     */
    volatile String lastBadHtml;
    /**
     * The view fields below are looked up lazily with findViewById on first use. titleView and
     * seekBar are reset to null in onStop, and titleView also in playTrack, so the next use looks
     * them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Mirrors the text last given to setTrackTitle, even when no title view exists yet. It is
     * saved under STATUS_TEXT, and several handlers compare it with the no_track string to decide
     * whether a new now-playing text should replace or blank it.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * True when the playlist is built by the playlist manager service (load, or expand from
     * resources) rather than built right here. It decides whether onStop saves the playlist and
     * whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable = false;
    /**
     * The list this screen shows. It may or may not be the same object the service plays;
     * matches() decides whether the two count as the same playlist, and isPlayingPlaylist builds
     * on that test.
     */
    private Playlist playlist;
    /**
     * Set by audioConnection when the bind completes and nulled in onDestroy, so almost every use
     * below first checks it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * audioCache, cacheBound and cacheHandle are filled by cacheConnection. Where audioCache is
     * null, the download and delete actions fall back to starting AudioCacheService with an
     * explicit action intent.
     */
    private boolean cacheBound;
    private AudioCacheService audioCache;
    private CacheServiceHandle cacheHandle;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable and kept
     * across recreation under NEED_REFRESH_ACTION.
     */
    private boolean needRefresh = false;
    /**
     * Remembers that the refresh spinner should show when the menu item does not exist yet;
     * onCreateOptionsMenu starts the spinner when it finds this flag set.
     */
    private boolean refreshSpinning = false;
    /**
     * Cancelled with interruption and cleared in onStop, so a pass never outlives the started
     * state of the activity.
     */
    private Audioplayer_1595084511_4aee5ff867.CacheSyncTask cacheSyncTask;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once, by onServiceConnected or refreshAdapter, whichever first runs with both a playlist and
     * a service, and it is reset to -1 even when playback is not started.
     */
    private int autoPlayTrack = -1;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts: LOADED and EXPANDED replace the shown playlist,
     * NOT_LOADED falls back to expanding from resources, and ERROR stops the spinner when
     * expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev622020.app1016058.Audioplayer_1595084511_4aee5ff867.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true only when the service has no
                // playlist or is playing the old local one, so a service playing a different
                // playlist is never switched over by a background load.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                // Read before the swap: the stored preferences win over whatever modes the loaded
                // playlist carries, so the user's last choice is kept.
                Playlist.RepeatMode repeat = currentRepeatMode();
                Playlist.ShuffleMode shuffle = currentShuffleMode();

                // The manager hands the result over through a static current playlist instead of
                // the intent; when it is null this broadcast changes nothing.
                Playlist cachePlaylist = Audioplayer_1595084511_4aee5ff867_PlaylistManager.getCurrentPlaylist();
                if (cachePlaylist != null) {
                    playlist = cachePlaylist;

                    // Use these values as current...
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // The service is synced first so it keeps its current track in the new list;
                    // only then does the adapter redraw and the icons reflect the modes.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    // The merged playlist, with the current modes applied, is written back through
                    // the manager right after loading.
                    savePlaylistState();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // When the service is paused on this playlist the current-time label starts
                    // flashing again, as AudioServiceReceiver does for the Paused state.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595084511_4aee5ff867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing was loaded from the saved file, so the playlist is rebuilt from the
                // resource arrays; the reply comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595084511_4aee5ff867.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for PLAYLIST_LOADED, but without saving here, since the expand
                // request asks the manager to save after expanding, and without the UI refresh.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeat = currentRepeatMode();
                Playlist.ShuffleMode shuffle = currentShuffleMode();

                Playlist cachePlaylist = Audioplayer_1595084511_4aee5ff867_PlaylistManager.getCurrentPlaylist();
                if (cachePlaylist != null) {
                    playlist = cachePlaylist;

                    // Use these values as current...
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not a playlist came back, so the spinner started by
                // expandPlaylist always stops once the expansion reply arrives.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595084511_4aee5ff867.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595084511_4aee5ff867.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra carries the name of a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for a name that is not one of its constants.
                String statusIntent = intent.getStringExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS");
                if (statusIntent != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusIntent);
                    switch (status) {
                        // Only a failed expansion needs handling here, by stopping the spinner
                        // expandPlaylist started; other error statuses are ignored.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; both
     * branches leave the screen as it is.
     */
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
     * Turns the audio service's local broadcasts into UI updates for the player controls and the
     * list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about some other playlist are dropped, so this screen only reflects
            // playback of the list it shows.
            if (!isPlayingPlaylist())
                return;

            if ("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra is the name of a PlaybackState constant; Enum.valueOf throws on
                // null or on a name it does not know, so the service must always send one.
                String state = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.STATE");
                intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting: the title comes from the service, the pause button
                    // shows, the time label is made steady and position resets to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPause(true);
                        startBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPause(true);
                        startBlink();
                        break;

                    // seekBar may be null after onStop cleared it, so it is looked up again before
                    // reset. The title is blanked unless it already reads no_track, so a stopped
                    // player does not keep showing the last track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPause(false);
                        startBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Paused keeps the position but shows the play button and starts the
                    // current-time label flashing.
                    case Paused:
                        updatePlayPause(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows show per-track playback state, so the whole list is redrawn after every
                // state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar maximum, which
                    // updatePlaybackUi takes from getDuration, and TimeFormatter turns it into the
                    // label text.
                    int newPosition = intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormatter.format(newPosition));
                }
            } else if ("com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. If the service is stopped while a
                // real title is shown, the text becomes "" instead, matching the Stopped case; for
                // example a stopped service announcing "Song" leaves the title blank.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    newText = "";
                }
                setTrackTitle(newText);
            } else if ("com.mivorio.dev622020.app1016058.broadcast.ERROR".equals(action)) {
                // A service error message takes the place of the track title; a broadcast without
                // the extra leaves the title unchanged.
                String errorIntent = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.ERROR_MESSAGE");
                if (errorIntent != null) {
                    setTrackTitle(errorIntent);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with live playback state
     * in the background. It returns Boolean.TRUE when any record changed, and onPostExecute then
     * redraws the list. Every read goes through the activity field, which must hold the activity
     * before execute is called.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1595084511_4aee5ff867 activity;

        @Override
        protected void onPostExecute(Object result) {
            Boolean listChanged = (Boolean)result;
            // A cancelled pass or a pass that changed nothing leaves the list as drawn.
            if (isCancelled() || !listChanged.booleanValue())
                return;

            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // With the service bound, records are also matched against the playing track; without
            // it, only the file checks in the second branch run.
            boolean listChanged = false;

            if (activity.playlist != null && activity.audioCache != null) {
                // cacheKept false makes every cached record count as missing below; queueKept
                // gates downloading of queued items.
                boolean cacheKept = CacheSettings.isEnabled();
                boolean queueKept = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // so no row of this list counts as the current one.
                    boolean isFromCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isFromCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Checked before each item so that onStop's cancel(true) ends a long pass
                        // early; the result then reflects only the items handled.
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String fromUri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        CacheItem.CacheState newStatus;
                        boolean isCached;

                        // Only records the cache knows about are touched. For example, a record
                        // flagged cached whose file "a.mp3" was deleted gives isCached false, and
                        // its flag is cleared.
                        if (activity.audioCache.isDownloaded(fromUri)) {
                            CacheItem cacheItem = activity.audioCache.getItem(fromUri);
                            if (cacheItem.cached) {
                                isCached = cacheKept && activity.audioCache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File(activity.audioCache.getFilePath(cacheItem.fileName))).exists();
                                if (!isCached) {
                                    activity.audioCache.setItemFlag(fromUri, false);
                                    listChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                isCached = cacheKept && activity.audioCache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File(activity.audioCache.getFilePath(cacheItem.fileName))).exists();
                                if (isCached) {
                                    activity.audioCache.setItemFlag(fromUri, true);
                                } else {
                                    activity.audioCache.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                listChanged = true;
                            }

                            // Download queued files...
                            CacheItem.CacheState currentStatus = cacheItem.state;
                            // Queued items are only fetched when auto download is on and the item
                            // is remote and not a live stream; local and live items stay queued.
                            if (queueKept && currentStatus == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.audioCache.downloadDefault(item.uri);
                                }
                            } else if (currentStatus == CacheItem.CacheState.PLAYING || currentStatus == CacheItem.CacheState.STREAMING) {
                                // Items marked as playing that are not the current item are stopped
                                if (!isFromCurrentPlaylist || !isCurrentItem) {
                                    activity.audioCache.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                        }

                        // Set status if this item is playing right now...
                        if (isFromCurrentPlaylist && isCurrentItem) {
                            // The current track gets STREAMING or PLAYING while it plays and
                            // PAUSED while paused; a stopped service leaves its record as it was.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newStatus = CacheItem.CacheState.STREAMING;
                                } else {
                                    newStatus = CacheItem.CacheState.PLAYING;
                                }
                                activity.audioCache.setItemStatus(fromUri, newStatus);
                                listChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCache.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                listChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound service there is no current track, so only the
                    // file-versus-record checks run here.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String fromUri = item.uri;
                        boolean isCached;

                        if (activity.audioCache.isDownloaded(fromUri)) {
                            CacheItem cacheItem = activity.audioCache.getItem(fromUri);
                            if (cacheItem.cached) {
                                isCached = cacheKept && activity.audioCache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File(activity.audioCache.getFilePath(cacheItem.fileName))).exists();
                                if (!isCached) {
                                    activity.audioCache.setItemFlag(fromUri, false);
                                    listChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                isCached = cacheKept && activity.audioCache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File( activity.audioCache.getFilePath(cacheItem.fileName))).exists();
                                if (isCached) {
                                    activity.audioCache.setItemFlag(fromUri, true);
                                } else {
                                    activity.audioCache.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                listChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCache = activity.audioCache;
            }

            return Boolean.valueOf(listChanged);
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceRef holds the
            // AudioService; the code below allows the reference to come back null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Called before the playlist hookup, so the controls first reflect whatever the
            // service is doing at connect time.
            updatePlaybackUi();

            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, is given this screen's list
                    // from its start.
                    if (serviceList == null || serviceList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                    } else {
                        // When the service already plays an equivalent list, the screen adopts the
                        // service's object so both share one current index and one set of modes,
                        // and the adapter is pointed at it.
                        if (playlist.matches(serviceList)) {
                            playlist = serviceList;

                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(serviceList);
                        }
                    }

                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    // Autoplay only starts when the service is stopped, or paused on a different
                    // list. For example, a service paused on this same list is not restarted, but
                    // the request is still cleared so a later reconnect does not replay it.
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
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
            }

            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same ServiceBinder pattern as the audio connection; this one caches the reference
            // without a null check.
            audioCache = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCache.setCurrentItem("audio_cache.dat");
            audioCache.loadAndMerge(Audioplayer_1595084511_4aee5ff867_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheHandle is dropped with the connection so that nothing keeps a handle to a cache
            // service that went away.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * One shared Toast, created lazily by showToast, so quick taps replace the message instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Each run flips the current-time label between visible and invisible, giving the flashing
     * paused display; blinker.stop plus a visible label, as in startBlink, ends it steady.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Both colors are recomputed by applyColors from the toolbar theme or a swatch, and the
     * shuffle and repeat icons use them to show on (primary) versus off (secondary).
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound becomes true when the connection completes. bindPending covers the gap between
     * bindService and that callback so onStart does not bind twice, and onStop unbinds when either
     * is set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * True only for a fresh launch that did not come from the notification; it asks for track 0 to
     * start once the playlist and the service are both ready.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * These switches decide which entries the row context menu and the options menu offer, and
     * they are rechecked when an entry is picked.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    private boolean blinkOn = false;
    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;

    /**
     * A Handler made with no Looper argument binds to the thread that builds the activity, the
     * main thread, so runnables posted from track-info callbacks run where dialogs may be touched.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask infoTask;
    /**
     * Built in onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Bundle keys for the state saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String LASTBAD7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * File name of the shared preferences holding the shuffle and repeat modes; the scroll
     * position uses the activity's own getPreferences file instead.
     */
    private static final String Audioplayer_1595084511_4aee5ff867_PREFERENCES = "com.mivorio.dev622020.app1016058.AudioActivity";
    private static final String Audioplayer_1595084511_4aee5ff867_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String Audioplayer_1595084511_4aee5ff867_REPEAT_MODE = "REPEAT_MODE";
    private static final String Audioplayer_1595084511_4aee5ff867_PLAYLIST_POSITION = "listIndex";
    private static final String Audioplayer_1595084511_4aee5ff867_PLAYER_STATE = "playerState";
    private static final String Audioplayer_1595084511_4aee5ff867_PLAYER_TRACK = "currentTrack";
    /**
     * These three values are both pendingType values and permission request codes, so
     * onRequestPermissionsResult can map a result straight back to the sound type.
     */
    private static final int Audioplayer_1595084511_4aee5ff867_PERMISSION_SET_RINGTONE = 1;
    private static final int Audioplayer_1595084511_4aee5ff867_PERMISSION_SET_NOTIFICATION = 2;
    private static final int Audioplayer_1595084511_4aee5ff867_PERMISSION_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int Audioplayer_1595084511_4aee5ff867_WRITE_PERMISSION_REQUESTED = 50;
    /**
     * Passed to the cache service's loadAndMerge when it connects.
     */
    private static final String Audioplayer_1595084511_4aee5ff867_CACHE_FILENAME = "Audioplayer_1595084511_4aee5ff867_cache.dat";
    /**
     * Playlist file name sent with every load, expand and save request to the playlist manager.
     */
    private static final String Audioplayer_1595084511_4aee5ff867_PLAYLIST_FILENAME = "Audioplayer_1595084511_4aee5ff867_playlist.json";

    private static final String ACTIVITY_TYPE = "Audio";
    /**
     * Defaults to OFF when nothing is stored. It returns null only when prefs() yields null; a
     * stored name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = prefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(Audioplayer_1595084511_4aee5ff867_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the icon and stores the mode
     * with a synchronous commit. Passing a null or empty description, as the options menu does,
     * skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(Audioplayer_1595084511_4aee5ff867_REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Same pattern as savedRepeatMode, with SEQUENTIAL as the default when nothing is stored.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = prefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(Audioplayer_1595084511_4aee5ff867_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Choosing SHUFFLE reshuffles the local list each time. The service list is shuffled too
     * unless there is a local list whose order it already has, so a list shared with the screen is
     * not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String description) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(Audioplayer_1595084511_4aee5ff867_SHUFFLE_MODE, mode.name());
                edit.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * SEQUENTIAL gets the standard icon tinted with the secondary color and SHUFFLE is tinted with
     * the primary color, so the icon looks lit when shuffle is on.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The stored preference always wins. The playlist's mode, then the service's, then OFF are
     * used only when no preferences object is available.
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

    /**
     * Same order as currentRepeatMode: preference first, then playlist, service, and finally
     * SEQUENTIAL.
     */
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
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences(Audioplayer_1595084511_4aee5ff867_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The gate most UI updates pass through: true only when the service has a playlist that
     * matches the shown one.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())));
    }

    /**
     * Reads the row index saved by saveScroll, 0 if none, from the activity's own preferences file
     * and scrolls there.
     */
    private void restoreScroll() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int savedListIndex = prefs.getInt(Audioplayer_1595084511_4aee5ff867_PLAYLIST_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedListIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state name and current index. onPause and the refresh action call it so
     * restoreScroll can return to the same row.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(Audioplayer_1595084511_4aee5ff867_PLAYLIST_POSITION, listIndex);
                    if (playlist != null) {
                        edit.putString(Audioplayer_1595084511_4aee5ff867_PLAYER_STATE, playlist.playerState.name());
                        edit.putInt(Audioplayer_1595084511_4aee5ff867_PLAYER_TRACK, playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, appends the uri for
     * remote items, and uses the uri alone when there is no title. For example title "Song", no
     * album, artist "Band", year "1999" gives "Song (Band, 1999)"; the result is wrapped in the
     * listening_to string.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null ? album.length() > 0 : false;
                boolean hasArtist = artist != null ? artist.length() > 0 : false;
                boolean hasYear = year != null ? year.length() > 0 : false;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear)
                        title += year;
                    title += ")";
                }

                description = title;
                if (item.isRemote()) {
                    String extra = description;
                    if (extra.length() > 0)
                        extra += " ";
                    extra += item.uri;
                    description = extra;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Inflates the controls, wires the buttons and the list, restores saved state, reads the
     * launch extras, then gets the playlist by waiting on, loading through, or bypassing the
     * playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1595084511_4aee5ff867_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // With the inflated id set to -1 (View.NO_ID), the inflated layout keeps the id given
            // in its own layout file.
            controls.setInflatedId(-1);
            View controlsView = controls.inflate();
            if (controlsView == null)
                controls.setVisibility(View.GONE);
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
        // recyclerView is used without a null check here and in several methods, so the layout
        // must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == 0xFFFFFFFF) {
            themeColor = AppNameHelper.getAppNameId(this);
        }

        // Track info was showing or being fetched when the state was saved
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            // The info dialog counts as pending if it was showing, or if a fetch item was saved
            // under GETTING_TRACK_INFO when the state was saved.
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LASTBAD7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        boolean activityRestored = false;
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // A launch from the notification sets "fromNotification"; such a launch, like a
            // restored one, does not autoplay the first track.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            activityRestored = startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = savedInstanceState == null && !activityRestored;

        // When the manager is already busy, no new request is sent; the result arrives through
        // PlaylistManagerReceiver once it is registered in onStart. The expandable flag is only
        // worked out on a fresh start, since a restored state already carries it.
        if (Audioplayer_1595084511_4aee5ff867_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1595084511_4aee5ff867_track_types, R.array.Audioplayer_1595084511_4aee5ff867_track_files);
            }
            if (Audioplayer_1595084511_4aee5ff867_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1595084511_4aee5ff867_track_types, R.array.Audioplayer_1595084511_4aee5ff867_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86,400,000 ms is 24 hours. While track info is showing or pending, 0 is sent as
                // the maximum age instead.
                long maxAge = showingTrackInfo || trackInfoPending ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built right away from the four resource arrays with
                // the current modes, and shown without any service round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audioplayer_1595084511_4aee5ff867/playlist_6";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audioplayer_1595084511_4aee5ff867_track_files,
                        R.array.Audioplayer_1595084511_4aee5ff867_track_titles,
                        R.array.Audioplayer_1595084511_4aee5ff867_track_descriptions,
                        R.array.Audioplayer_1595084511_4aee5ff867_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = currentRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshAdapter();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, container);

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // 0xFFFFFFFF asks applyColors to take the colors from the toolbar theme;
        // onToolbarSwatchReady may apply real colors later.
        applyColors(0xFFFFFFFF);
    }

    /**
     * Starts the manager with the LOAD action; it answers with PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595084511_4aee5ff867.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1595084511_4aee5ff867_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", Audioplayer_1595084511_4aee5ff867_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Publishes a playlist carrying only the id, source, modes and owner as the manager's current
     * playlist, then passes the resource array ids to fill it from. SAVE_AFTER_EXPANDING asks the
     * manager to save after expanding, and the reply is PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595084511_4aee5ff867.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1595084511_4aee5ff867_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audioplayer_1595084511_4aee5ff867/playlist_6";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audioplayer_1595084511_4aee5ff867_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1595084511_4aee5ff867_track_files);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1595084511_4aee5ff867_track_titles);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1595084511_4aee5ff867_track_descriptions);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1595084511_4aee5ff867_track_types);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", Audioplayer_1595084511_4aee5ff867_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Two display modes: when the service is not playing this playlist, everything is reset and
     * disabled; otherwise the bar is sized to the track duration and set to the current position,
     * and the once-a-second progress updater starts if the track is playing.
     */
    private void updatePlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPause(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                int duration;

                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPos = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition is treated as unknown and shown as 0:00.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        // b is true only for changes made by the user's drag, so programmatic
                        // setProgress calls never seek. The service is only asked to seek while it
                        // plays this playlist, but the time label follows the drag either way.
                        if (b && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(i);
                            }
                            setCurrentTime(TimeFormatter.format(i));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPause(audioService.isPlaying());
            }
        }
    }

    /**
     * Refreshes the bar and label from the service position once a second and reschedules itself
     * only while the track plays. It also ends once onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Negative positions are ignored; any other tap starts that row through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id names the action, which
     * onContextItemSelected decodes. The ringtone entry only appears on devices that report a
     * phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhone())
            menu.add(GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(GROUP_SET_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(GROUP_SET_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
    }

    /**
     * onCreateItemContextMenu adds groups 1 to 4 and 6; onContextItemSelected also handles the
     * cache and playback groups 11 to 19.
     */
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;

    // Extra groups in 11-19 range...
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD_ONLY = 12;
    private static final int GROUP_DELETE_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_SELECTED = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_EMPTY_CACHE = 18;
    private static final int GROUP_DELETE_FILE = 19;

    /**
     * An item id of -1 means the entry was not created with a row position, so it goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        Intent intent;
        switch (item.getGroupId()) {
            // Writing a system sound needs the write-settings grant first: with it the flow goes
            // straight to the storage check in setMediaChoice, otherwise the user is sent to the
            // settings screen and onActivityResult resumes the request.
            case GROUP_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setMediaChoice(Audioplayer_1595084511_4aee5ff867_PERMISSION_SET_RINGTONE, position);
                    } else {
                        requestWriteSettings(Audioplayer_1595084511_4aee5ff867_PERMISSION_SET_RINGTONE, position);
                    }
                }
                break;

            case GROUP_SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setMediaChoice(Audioplayer_1595084511_4aee5ff867_PERMISSION_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(Audioplayer_1595084511_4aee5ff867_PERMISSION_SET_NOTIFICATION, position);
                    }
                }
                break;

            case GROUP_SET_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setMediaChoice(Audioplayer_1595084511_4aee5ff867_PERMISSION_SET_ALARM, position);
                    } else {
                        requestWriteSettings(Audioplayer_1595084511_4aee5ff867_PERMISSION_SET_ALARM, position);
                    }
                }
                break;

            case GROUP_SHARE:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Falls back to the app name inside listening_to when describeItem
                            // yields nothing.
                            String shareText = describeItem(audioItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppNameHelper.getAppName(this, themeColor));

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {

                    // Download the selected track
                    AudioItem item2 = playlist.getItem(position);
                    // Live streams and local items cannot be downloaded, so only remote non-live
                    // items start this path.
                    if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
                        int notificationId = IdGenerator.next();
                        String title2 = item2.title;

                        // The PLAY intent carries everything the service needs to find the track
                        // later without this screen: index, playlist id, manager prefix, optional
                        // title, and a PendingIntent that reloads the playlist file.
                        Intent playIntent = new Intent("com.mivorio.dev622020.app1016058.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1595084511_4aee5ff867_PlaylistManager.getPrefix());

                        if (title2 != null && !title2.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TITLE", title2);
                        }
                        Intent loadIntent = Audioplayer_1595084511_4aee5ff867_PlaylistManager.createLoadIntent(this, Audioplayer_1595084511_4aee5ff867_PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // A fresh IdGenerator value as request code keeps this PendingIntent
                        // distinct from earlier ones. It goes to the cache with the download,
                        // through the bound service when connected or a DOWNLOAD intent otherwise.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (audioCache != null) {
                                audioCache.downloadItem(item2.uri, false, true, autoplayIntent);
                            } else {
                                Intent autoplayBuilder = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                autoplayBuilder.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", item2.uri);
                                autoplayBuilder.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY", true);
                                autoplayBuilder.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(autoplayBuilder);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Same routing as download-and-play but with AUTOPLAY false and no play intent.
            case GROUP_DOWNLOAD_ONLY:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isRemote()) {
                        if (!item2.type.isLiveStream()) {
                            if (audioCache != null) {
                                audioCache.downloadDefault(item2.uri);
                            } else {
                                Intent intent2 = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", item2.uri);
                                intent2.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY", false);
                                startService(intent2);
                            }
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache; with no connection the entry does nothing.
            case GROUP_DELETE_DOWNLOAD:
                if (playlist != null && audioCache != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        audioCache.cancelDownload(item2.uri);
                    }
                }
                break;

            case GROUP_PLAY:
            case GROUP_PLAY_SELECTED:
                playTrack(position);

                eventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop only act when the row is the current track of the playlist the
            // service is playing; resume is disabled and the start position zeroed first.
            case GROUP_PAUSE:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case GROUP_STOP:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Resets the row's saved progress in the cache to 0. If the row is the track playing
            // now, the service also seeks to the start; the list is then redrawn.
            case GROUP_EMPTY_CACHE:
                if (audioService != null && playlist != null) {
                    boolean wasPlaying = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (audioCache != null) {
                            audioCache.setItemProgress(playlist.getUri(position), 0);
                        }
                        wasPlaying = true;
                    } else if (audioCache != null) {
                        audioCache.setItemProgress(playlist.getUri(position), 0);
                        wasPlaying = true;
                    }

                    if (wasPlaying) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes through the bound cache, or with a DELETE intent to AudioCacheService when
            // none is bound.
            case GROUP_DELETE_FILE:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        if (audioCache == null) {
                            intent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", item2.uri);
                            startService(intent);
                        } else {
                            audioCache.deleteItem(item2.uri);
                        }
                    }
                }
                break;

            // Only records the item and opens the WAIT dialog; onPrepareDialog starts the fetch
            // for trackInfoItem.
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(Dialog_Audioplayer_1595084511_4aee5ff867_WAIT);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every recognised group reports the selection as consumed, even when its guard conditions
        // stopped it from acting.
        return true;
    }

    /**
     * Play sends this playlist's current index to the service. Previous and next go through the
     * service only while it plays this playlist; otherwise they move the local cursor and redraw.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service is handed this playlist before PLAY, so play always switches the
                // service to the shown list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                startService(intent);

                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = currentShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = currentRepeatMode();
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

    /**
     * Empty messages are dropped, and reusing the one toast means each new message replaces the
     * one on screen.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0)
            return;

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Shows pause only when playing is requested and the service plays this playlist. For example
     * updatePlayPause(true) while the service plays another list still shows play.
     */
    private void updatePlayPause(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 0xFFFFFFFF means "derive from the toolbar theme". The secondary color starts equal to the
     * primary and is only derived separately when a toolbar theme attribute resolves; transport
     * buttons and times use primary, shuffle and repeat use secondary.
     */
    private void applyColors(int textColor) {
        if (textColor == 0xFFFFFFFF) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = textColor;
        }

        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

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
     * OFF shows the plain icon in secondary; ONE_TRACK shows the repeat-one icon and ALL_TRACKS
     * the plain icon, both finally tinted primary so the icon looks lit.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {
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
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the saved state and later
     * comparisons still see the text.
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

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * When the menu item does not exist yet, the flag stays set and onCreateOptionsMenu starts the
     * spinner later; once the spinner is attached the flag is cleared.
     */
    private void startRefreshSpinner() {
        refreshSpinning = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * The manager reads the list to save from its static current playlist, so it is set before the
     * SAVE request is started.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595084511_4aee5ff867.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1595084511_4aee5ff867_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", Audioplayer_1595084511_4aee5ff867_PLAYLIST_FILENAME);

        Audioplayer_1595084511_4aee5ff867_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the newly loaded playlist to the service, keeping the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. When the service list is another object
        // that does not match the new one, the service is left alone. When it is the very object
        // shown now, only the player state is copied before the new list is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                if (!serviceList.isSameInstance(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    int currentTrack = serviceList.getCurrentIndex();
                    // The service's index is reused when the item at that index is still its
                    // current item; otherwise the item is searched in the new list by identity and
                    // then by uri. For example, a current item X at index 5 in the new list sets
                    // index 5, while -1 leaves the index unchanged.
                    if (currentTrack == -1 || !AudioItem.areSame(serviceList.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Moves the local cursor, then only acts when the adapter has an item at that row and a
     * service reference exists; with audioService null nothing is sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumeEnabled(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing titleView makes the next setTrackTitle look the view up again.
                titleView = null;
                // If the screen is not bound yet, it binds with the same PLAY intent; the
                // connection callback then refreshes the UI. Otherwise the UI refreshes now.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Binds with the START action unless a bind is done or in flight, registers the three local
     * receivers once each, and redraws the controls. Everything set up here is torn down in
     * onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev622020.app1016058.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app1016058.Audioplayer_1595084511_4aee5ff867.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595084511_4aee5ff867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595084511_4aee5ff867.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595084511_4aee5ff867.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595084511_4aee5ff867.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Only expandable playlists are refreshed here: EXPANDED status re-expands from resources, and
     * SAVED reloads the file with a one-day (86,400,000 ms) maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audioplayer_1595084511_4aee5ff867_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the track info state that onCreate reads back; the dialog's scroll position is taken
     * from the live view only while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(LASTBAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * -1 marks a swatch without a title color; in that case the controls background stays as it is
     * but the body text color is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int swatchBodyTextColor) {
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(swatchBodyTextColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds, unregisters every receiver and drops the cached views, reversing
     * onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1595084511_4aee5ff867_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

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

        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Share goes to the action bar when enabled, else it is removed; refresh is kept only when
     * needRefresh is set, and its spinner resumes if one was pending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes each time the
     * menu opens; a repeat mode that is not ALL_TRACKS or ONE_TRACK checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                shuffleMenu = shuffleSubmenu.findItem(id);
                if (shuffleMenu != null) {
                    shuffleMenu.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                repeatMenu = repeatSubmenu.findItem(id);
                if (repeatMenu != null) {
                    repeatMenu.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates the adapter on first use, with this activity as its listeners, otherwise points it
     * at the current playlist, then restores the scroll position. The autoplay request is consumed
     * here under the same rule as in onServiceConnected when the service is already connected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1595084511_4aee5ff867);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Repeat entries act only when a playlist exists. The shuffle entries leave handled false, so
     * the superclass also gets the item after the mode changes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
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

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The scroll position is saved first so refreshAdapter returns to the same row when
            // the expanded playlist arrives.
            case R.id.refresh:
                {
                    saveScroll();
                    expandPlaylist();
                    eventName();
                    getActivityTitleForAnalytics();
                }
                handled = true;
                break;


            // Prefers the service's now-playing text plus the uri of a remote current item, then a
            // description of the local current item, and finally the app name when the text is
            // still empty.
            case R.id.share:
                {
                    String shareText = "";
                    if (audioService != null && audioService.isTrackLoaded()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                            shareText = getString(R.string.listening_to, nowPlaying);

                        AudioItem item2 = audioService.getCurrentItem();
                        if (item2 != null && item2.isRemote()) {
                            if (shareText.length() > 0)
                                shareText += " ";
                            shareText += item2.uri;
                        }
                    } else if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            shareText = describeItem(playlist.getCurrentItem());
                        }
                    }

                    if (shareText.length() == 0)
                        shareText = getString(R.string.listening_to, AppNameHelper.getAppName(this, themeColor));

                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
                }
                handled = true;
                break;

            default:
                break;

        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Does something only when the time label is cached: the blinker stops and the label is left
     * visible.
     */
    private void startBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * saveScroll runs on every pause, so the position survives even if the activity never reaches
     * onStop.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScroll();
        retainingInstance = false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1595084511_4aee5ff867_activity_title);
    }

    /**
     * A running track-info fetch is cancelled and the service reference dropped before the
     * superclass destroys the activity.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static String eventName() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * True only for a non-null value that differs from lastBadHtml; for example a uri equal to
     * lastBadHtml, or null, gives false.
     */
    private boolean differsFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml) ? true : false;
    }

    // Steps of the track-info classes (TrackTagsListener, TrackInfoFallbackRunnable).
    void clearTrackInfoTask() {
        infoTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearInfoTrack() {
        trackInfoItem = null;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, container);
    }

    /**
     * Callers only pass the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String typeLabel(int type) {
        int labelId;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(labelId);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back-press and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /**
     * Stores the pending action, then asks the user before opening the system write-settings
     * screen for this package; its result comes to onActivityResult under request code 50.
     */
    private void requestWriteSettings(int permitCode, int itemId) {
        pendingType = permitCode;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case android.content.DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev622020.app1016058"));
                                startActivityForResult(intent, Audioplayer_1595084511_4aee5ff867_WRITE_PERMISSION_REQUESTED);
                                break;

                            case android.content.DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingItemId = -1;
                                break;

                            default:
                                pendingType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingType = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Before Android M the grant came with install, so the check only runs on M and later.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A device with no TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE counts
     * as no phone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Checks the storage permission. Without it, the request code is the sound type itself so
     * onRequestPermissionsResult can map the answer back, with a rationale dialog first when the
     * system asks for one. With it, the sound is set at once and the pending values are cleared.
     */
    private void setMediaChoice(int type, int itemId) {
        pendingType = type;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why the storage permission is needed
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case android.content.DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audioplayer_1595084511_4aee5ff867.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingItemId = -1;
                                        break;

                                    default:
                                        pendingType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingType = -1;
                                pendingItemId = -1;
                            }
                        }
                );
            } else {
                // We can request the permission directly.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case Audioplayer_1595084511_4aee5ff867_PERMISSION_SET_RINGTONE:
                    setMediaAs(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case Audioplayer_1595084511_4aee5ff867_PERMISSION_SET_NOTIFICATION:
                    setMediaAs(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case Audioplayer_1595084511_4aee5ff867_PERMISSION_SET_ALARM:
                    setMediaAs(itemId, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Returning from the write-settings screen resumes the pending action through setMediaChoice
     * when the grant is now present, or drops it otherwise.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case Audioplayer_1595084511_4aee5ff867_WRITE_PERMISSION_REQUESTED:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingItemId != -1) {
                        setMediaChoice(pendingType, pendingItemId);
                    }
                } else {
                    pendingType = -1;
                    pendingItemId = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Refuses when external storage is not mounted, the index is invalid, the item is a live
     * stream, or a ringtone is requested on a device without a phone. Otherwise it hands the item,
     * playlist folder and type to SetRingtoneService.
     */
    private void setMediaAs(int index, int selectedRingtoneType) {
        if (isStorageMounted()) {
            AudioItem item2 = null;

            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item2 = playlist.getItem(index);
                }

                if (item2 != null) {
                    if (item2.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(selectedRingtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhone() && selectedRingtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_ITEM", item2);
                    intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_TYPE", selectedRingtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(selectedRingtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The row comes from pendingItemId; an empty result array (a cancelled request) or a denial
     * does nothing. The pending values are cleared after every result, including codes passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case Audioplayer_1595084511_4aee5ff867_PERMISSION_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case Audioplayer_1595084511_4aee5ff867_PERMISSION_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case Audioplayer_1595084511_4aee5ff867_PERMISSION_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingType = -1;
        pendingItemId = -1;
    }

    /**
     * Ids for the legacy showDialog API: TRACK_INFO shows the gathered fields, WAIT shows progress
     * while they are fetched.
     */
    private static final int Dialog_Audioplayer_1595084511_4aee5ff867_TRACK_INFO = 2;
    private static final int Dialog_Audioplayer_1595084511_4aee5ff867_WAIT = 3;

    /**
     * TRACK_INFO fills each section and hides its heading, rule and text when the value is empty.
     * WAIT starts the fetch for trackInfoItem: Shoutcast metadata for live streams, tags from an
     * asset descriptor for assets, or a stream read for other items.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case Dialog_Audioplayer_1595084511_4aee5ff867_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(text);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View rule = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (rule != null) rule.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (rule != null) rule.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    rule = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (rule != null) rule.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (rule != null) rule.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    rule = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (rule != null) rule.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (rule != null) rule.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    rule = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (rule != null) rule.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (rule != null) rule.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    rule = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (rule != null) rule.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after the dialog is laid out; an
                            // immediate scrollTo would happen before the text has been measured.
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
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (rule != null) rule.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                break;

            case Dialog_Audioplayer_1595084511_4aee5ff867_WAIT:
                if (trackInfoItem != null) {
                    if (trackInfoItem.type.isLiveStream()) {
                        // When the uri equals lastBadHtml, no fetch runs and the dialog opens with
                        // empty Shoutcast info.
                        if (differsFromLastBad(trackInfoItem.uri)) {
                            final AudioItem item = trackInfoItem;
                            this.trackInfoItem = item;
                            infoTask = new MetadataTask(new Audioplayer_1595084511_4aee5ff867_MetadataResultListener(this, item));
                            infoTask.execute(item.uri);
                        } else {
                            showTrackInfo(trackInfoItem, ShoutcastInfo.empty());
                        }
                    } else {
                        final AudioItem item = trackInfoItem;
                        trackInfoItem = item;
                        TrackInfoListener listener = new Audioplayer_1595084511_4aee5ff867_TrackTagsListener(this, item);
                        if (item.isAsset()) {
                            infoTask = new AssetMetadataTask(listener);
                            try {
                                String location = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder prefixes the asset path; for example
                                // folder "music" and uri "a.mp3" open "music/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    location = folder + "/" + location;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(location);
                                infoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audioplayer_1595084511_4aee5ff867_TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else  {
                            infoTask = new StreamInfoTask(listener);
                            infoTask.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audioplayer_1595084511_4aee5ff867_TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Clears the fetch state, then posts the dialog work to the handler so it runs on the main
     * thread even when a background listener calls it.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Dialog_Audioplayer_1595084511_4aee5ff867_WAIT);
                    // Only the exact ShoutcastInfo.empty() object, or null, counts as no metadata.
                    // Otherwise the song title is added two line breaks below the item title, and
                    // a five-line summary of status, listeners and bitrate is built.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoShoutcast = "";
                        trackInfoTitle = item.title;
                    } else {
                        String nl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                nl + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                nl + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                nl + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are cleared so values from an earlier item never
                    // show; the description comes from the item itself.
                    trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Dialog_Audioplayer_1595084511_4aee5ff867_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * TRACK_INFO inflates the view kept in trackInfoView; OK and cancel both clear
     * showingTrackInfo so it is not shown again after recreation. WAIT is an indeterminate
     * progress dialog whose cancel stops a running fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case Dialog_Audioplayer_1595084511_4aee5ff867_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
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
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;

            case Dialog_Audioplayer_1595084511_4aee5ff867_WAIT:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                 @Override
                                                 public void onCancel(DialogInterface dialog) {
                                                     if (infoTask != null) {
                                                         infoTask.cancel(true);
                                                         infoTask = null;
                                                         trackInfoItem = null;
                                                         removeDialog(Dialog_Audioplayer_1595084511_4aee5ff867_WAIT);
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
}
