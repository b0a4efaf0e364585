/*
 * Runs the audio player screen: it shows a playlist built from resource arrays, drives a bound
 * AudioService for playback and mirrors that service's state in a seek bar, two time labels, a
 * title line and play/pause buttons. Loading, expanding and saving the playlist are requests sent
 * as intents to the PlaylistManager service. The answers come back as local broadcasts to
 * PlaylistManagerReceiver, which swaps in the new playlist and hands it to the audio service
 * through syncServicePlaylist. Shuffle and repeat modes are stored in shared preferences, and the
 * stored values win over those held by the playlist or the service. Each row's context menu can
 * fetch track info in a background task that ends in a dialog, set the track as a system sound
 * after permission checks, share it, or queue cache downloads and deletions. The service binding
 * and the three broadcast receivers are set up in onStart and removed in onStop, so playback
 * updates reach the screen only while it is started.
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

import com.mivorio.dev622020.app1016058.Playlist.PlaylistSource;
import com.mivorio.dev622020.app1016058.Playlist.RepeatMode;
import com.mivorio.dev622020.app1016058.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audioplayer_1595094748_f4f8128176 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean sAutoStart = true;

    /**
     * Static, so one checker is shared by every instance of the screen; isParentReachable asks it
     * about the "material" key.
     */
    private static ParentChecker parentResolver = new ParentChecker();

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions that SetRingtoneService
     * broadcasts, and unregistered in onStop, so it only hears results while the screen is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_SET".equals(action))
                {
                }
            else if ("com.mivorio.dev622020.app1016058.SetRingtoneService.ERROR".equals(action))
                {
                }
        }
    }

    /**
     * Receives the PlaylistManager's local broadcasts. LOADED and EXPANDED adopt the manager's
     * current playlist, NOT_LOADED falls back to building the list from resources, and an ERROR
     * whose status is ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
        {
            @Override
            public void onReceive(Context context, Intent intent)
                {
                    String action = intent.getAction();
                    if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094748_f4f8128176.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
                        {
                            // Computed before playlist is reassigned below, so it compares the
                            // service's list with the old local list. It is true when the service
                            // has no playlist at all or is already playing this screen's list;
                            // only then is the service pointed at the new list afterwards.
                            final boolean match = audioService != null &&
                                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                            // Both modes are read before the swap because getRepeatMode and
                            // getShuffleMode fall back to the current playlist's fields; copying
                            // them onto the new list keeps the user's choice when the loaded list
                            // carries other values.
                            final RepeatMode repeatMode = getRepeatMode();
                            final ShuffleMode shuffleMode = getShuffleMode();

                            // The manager keeps the loaded playlist in a static holder; when it
                            // holds nothing the broadcast changes nothing on screen.
                            final Playlist newPlaylist = Audioplayer_1595094748_f4f8128176_PlaylistManager.getCurrentPlaylist();
                            if (newPlaylist != null)
                                {
                                    playlist = newPlaylist;
                                    playlist.repeatMode = repeatMode;
                                    playlist.shuffleMode = shuffleMode;

                                    // May already give the new list to the service while keeping
                                    // its current track; the match block below then sets it again
                                    // and resets startPosition to the start of the track.
                                    syncServicePlaylist(playlist);

                                    refreshPlaylistAdapter();
                                    updateShuffleIcon(getShuffleMode());
                                    updateRepeatIcon(getRepeatMode());
                                    // Only the LOADED path saves here; the EXPANDED path relies on
                                    // the SAVE_AFTER_EXPANDING extra that expandPlaylist puts on
                                    // its request.
                                    savePlaylist();
                                    if (match)
                                        {
                                            audioService.setPlaylist(playlist);
                                            audioService.startPosition = 0;
                                        }
                                    // After the title, seek bar and buttons are redrawn, a paused
                                    // track of this playlist gets its blinking time label back.
                                    refreshPlaybackUi();
                                    if (audioService != null && isPlayingCurrentPlaylist()
                                            && audioService.getState() == AudioService.PlaybackState.Paused)
                                        {
                                            if (blinkTimer != null)
                                                blinkTimer.start();
                                        }
                                }
                        }
                    else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094748_f4f8128176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                        {
                            // No stored playlist could be used, so the list is rebuilt from the
                            // resource arrays; expandPlaylist also starts the refresh spinner that
                            // the EXPANDED or ERROR broadcast later stops.
                            expandPlaylist();
                        }
                    else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094748_f4f8128176.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                        {
                            // Same check as in the LOADED branch, taken before playlist is
                            // replaced for the same reason.
                            final boolean match = audioService != null &&
                                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                            final RepeatMode repeatMode = getRepeatMode();
                            final ShuffleMode shuffleMode = getShuffleMode();

                            final Playlist newPlaylist = Audioplayer_1595094748_f4f8128176_PlaylistManager.getCurrentPlaylist();
                            if (newPlaylist != null)
                                {
                                    playlist = newPlaylist;
                                    playlist.repeatMode = repeatMode;
                                    playlist.shuffleMode = shuffleMode;

                                    syncServicePlaylist(playlist);

                                    refreshPlaylistAdapter();
                                    updateShuffleIcon(getShuffleMode());
                                    updateRepeatIcon(getRepeatMode());
                                    // Unlike the LOADED branch this one neither saves nor calls
                                    // refreshPlaybackUi; the playback UI keeps what it showed
                                    // before the refresh.
                                    if (match)
                                        {
                                            audioService.setPlaylist(playlist);
                                            audioService.startPosition = 0;
                                        }
                                }
                            // Runs even when the manager returned no playlist, so the spinner
                            // started by expandPlaylist always ends with this broadcast.
                            stopRefreshAnimation();
                        }
                    else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094748_f4f8128176.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                        {
                        }
                    else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094748_f4f8128176.PlaylistManager.broadcast.ERROR".equals(action))
                        {
                            String statusString = intent.getStringExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS");
                            if (statusString != null)
                                {
                                    // PlaylistStatus.valueOf throws IllegalArgumentException when
                                    // the extra does not name a constant; only ERROR_EXPANDING
                                    // leads to any action, the rest are ignored.
                                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                                    switch (status)
                                        {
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
     * Receives the audio service's local broadcasts for state, position, now-playing text, track
     * change and errors, registered with CATEGORY_DEFAULT in onStart.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
        {
            @Override
            public void onReceive(Context context, Intent intent)
                {
                    String action = intent.getAction();
                    // Everything is dropped while the service plays some other playlist, so
                    // playback started from another screen never changes this screen's controls.
                    if (!isPlayingCurrentPlaylist())
                        return;
                    if ("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED".equals(action))
                        {
                            String stateString = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.STATE");
                            intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                            // Enum.valueOf throws NullPointerException when the STATE extra is
                            // missing and IllegalArgumentException when it names no PlaybackState.
                            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                            switch (state)
                                {
                                    // Preparing shows the pause button at once and resets the
                                    // position to 0 so the previous track's time does not linger
                                    // while the new one buffers.
                                    case Preparing:
                                        if (audioService != null)
                                            setTrackTitleText(audioService.getNowPlayingText());
                                        updatePlayPauseButtons(true);
                                        stopTitleBlink();
                                        if (seekBar != null)
                                            seekBar.setProgress(0);
                                        setCurrentTimeText("0:00");
                                        break;
                                    case Playing:
                                        refreshPlaybackUi();
                                        updatePlayPauseButtons(true);
                                        stopTitleBlink();
                                        break;
                                    // Paused shows the play button and starts the blinking time
                                    // label; every other state calls stopTitleBlink to end it and
                                    // make the label visible again.
                                    case Paused:
                                        updatePlayPauseButtons(false);
                                        if (blinkTimer != null)
                                            blinkTimer.start();
                                        break;
                                    case Stopped:
                                        // seekBar is set to null in onStop, so it is looked up
                                        // again here before the progress is reset.
                                        if (seekBar == null)
                                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                                        if (seekBar != null)
                                            seekBar.setProgress(0);
                                        setCurrentTimeText("0:00");
                                        updatePlayPauseButtons(false);
                                        stopTitleBlink();
                                        // The title is blanked on stop unless it already shows the
                                        // no-track text; for example "Now playing: X" becomes "",
                                        // while the no-track text stays as it is.
                                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                            setTrackTitleText("");
                                        break;
                                    default:
                                        break;
                                }
                            // Rows are redrawn on each state change so the row of the current item
                            // reflects the new state; recyclerView must already be set, which
                            // onCreate does.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    else if ("com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED".equals(action))
                        {
                            if (seekBar != null)
                                {
                                    // The position is in the same units as the seek bar maximum,
                                    // which refreshPlaybackUi sets from the service's getDuration,
                                    // and missing extras count as 0.
                                    int position = intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.SEEK_POSITION", 0);
                                    seekBar.setProgress(position);
                                    setCurrentTimeText(TimeFormatter.format(position));
                                }
                        }
                    else if ("com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                        {
                            String msg = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.NOW_PLAYING_TEXT");
                            // An empty or missing text becomes the no-track string; when the
                            // service is stopped and the title shows something else, the text is
                            // blanked instead, matching the Stopped case above.
                            if (msg == null || msg.length() == 0)
                                msg = getString(R.string.no_track);
                            else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                    && statusText != null && !statusText.equals(getString(R.string.no_track)))
                                msg = "";
                            setTrackTitleText(msg);
                        }
                    else if ("com.mivorio.dev622020.app1016058.broadcast.TRACK_CHANGED".equals(action))
                        {
                        }
                    else if ("com.mivorio.dev622020.app1016058.broadcast.ERROR".equals(action))
                        {
                            // The service's error text takes the title slot; a broadcast without a
                            // message leaves the title unchanged.
                            String msg = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.ERROR_MESSAGE");
                            if (msg != null)
                                setTrackTitleText(msg);
                        }
                }
        }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
        {
            @Override
            public void onReceive(Context context, Intent intent)
                {
                }
            }

    // Brings the cache state of every playlist item in line with the stored files and the player.
    final class CacheSyncTask extends AsyncTask
        {
            /**
             * doInBackground reads the playlist and both services through this reference, so it
             * has to be set before the task is executed.
             */
            Audioplayer_1595094748_f4f8128176 activity;

            @Override
            protected final Object doInBackground(Object[] params)
                {
                    Playlist currentPlaylist = activity.playlist;
                    boolean changed = false;
                    if (currentPlaylist != null && activity.audioCacheService != null)
                        {
                            // Both settings are read once per run, so a change made while the task
                            // runs applies only to the next run.
                            boolean storageAvailable = CacheSettings.isEnabled();
                            boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                            if (activity.audioService != null)
                                {
                                    // When the screen's list is not the one the service plays,
                                    // AudioItem.empty() stands in for the current item, so
                                    // isSameAs matches no row and no row is treated as playing.
                                    boolean isServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                                    int count = activity.playlist.size();
                                    // isCancelled is checked on every item, so the cancel(true) in
                                    // onStop ends the loop before the next row.
                                    for (int index = 0; index < count && !isCancelled(); index++)
                                        {
                                            AudioItem track = activity.playlist.getItem(index);
                                            if (track == null)
                                                continue;
                                            String uri = track.uri;
                                            boolean isCurrentTrack = track.isSameAs(currentItem);
                                            if (activity.audioCacheService.isDownloaded(uri))
                                                {
                                                    CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                                    // A row marked cached whose file is missing, or
                                                    // whose caching is turned off, loses the flag. A row
                                                    // that reports DOWNLOADED without the flag gets the
                                                    // flag when the file exists and is reset to NONE
                                                    // when it does not.
                                                    if (cacheItem.cached)
                                                        {
                                                            if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName)))
                                                                {
                                                                    activity.audioCacheService.setItemFlag(uri, false);
                                                                    changed = true;
                                                                }
                                                        }
                                                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                                        {
                                                            if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                                                activity.audioCacheService.setItemFlag(uri, true);
                                                            else
                                                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                                            changed = true;
                                                        }
                                                    // Queued remote items that are not live streams are
                                                    // downloaded when auto-download is allowed; a row
                                                    // still marked PLAYING or STREAMING that is no
                                                    // longer the service's current track is set back to
                                                    // STOPPED.
                                                    CacheItem.CacheState status = cacheItem.state;
                                                    if (downloadAllowed && status == CacheItem.CacheState.QUEUED)
                                                        {
                                                            if (track.isRemote() && !track.type.isLiveStream())
                                                                activity.audioCacheService.downloadDefault(track.uri);
                                                        }
                                                    else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                                            && (!isServicePlaylist || !isCurrentTrack))
                                                        {
                                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                                            changed = true;
                                                        }
                                                }
                                            // The service's current track gets its state from the
                                            // player: STREAMING or PLAYING while it plays, PAUSED
                                            // while paused. In any other player state the continue
                                            // leaves the row as it is. This block runs whether or
                                            // not the track was downloaded.
                                            if (isServicePlaylist && isCurrentTrack)
                                                {
                                                    CacheItem.CacheState playStatus;
                                                    if (activity.audioService.isPlaying())
                                                        {
                                                            if (activity.audioService.isStreaming())
                                                                playStatus = CacheItem.CacheState.STREAMING;
                                                            else
                                                                playStatus = CacheItem.CacheState.PLAYING;
                                                        }
                                                    else
                                                        {
                                                            if (!activity.audioService.isPaused())
                                                                continue;
                                                            playStatus = CacheItem.CacheState.PAUSED;
                                                        }
                                                    activity.audioCacheService.setItemStatus(uri, playStatus);
                                                    changed = true;
                                                }
                                        }
                                }
                            else
                                {
                                    // Without an audio service only the cached flag is checked;
                                    // the two continue statements skip rows that need no change,
                                    // so changed is set only for rows that were written.
                                    int count = activity.playlist.size();
                                    for (int index = 0; index < count && !isCancelled(); index++)
                                        {
                                            AudioItem track = activity.playlist.getItem(index);
                                            if (track == null)
                                                continue;
                                            String uri = track.uri;
                                            if (activity.audioCacheService.isDownloaded(uri))
                                                {
                                                    CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                                    if (cacheItem.cached)
                                                        {
                                                            if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                                                continue;
                                                            activity.audioCacheService.setItemFlag(uri, false);
                                                        }
                                                    else
                                                        {
                                                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                                                continue;
                                                            if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                                                activity.audioCacheService.setItemFlag(uri, true);
                                                            else
                                                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                                        }
                                                    changed = true;
                                                }
                                        }
                                }
                        }
                    // Autoboxed to Boolean; onPostExecute casts it back.
                    return changed;
                }

            @Override
            protected final void onCancelled() {}

            @Override
            protected final void onPostExecute(Object result)
                {
                    Boolean changed = (Boolean) result;
                    // The list is redrawn only when the run was not cancelled and at least one row
                    // changed, which saves a full rebind after an unchanged pass.
                    if (!isCancelled() && changed && activity.recyclerView != null)
                        {
                            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                }
        }

    /**
     * -1 means not set yet; onCreate fills it from AppNameHelper.getAppNameId and the share
     * actions pass it to getAppName.
     */
    int themeColor = -1;

    private int toolbarColor;
    /**
     * Holds 1, 2 or 3 for ringtone, notification or alarm while a permission request is open, and
     * -1 otherwise. The same numbers are the context menu group ids and the permission request
     * codes.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index of the row the pending sound request is for, -1 when none; it is set and
     * cleared together with pendingPermissionRequest.
     */
    private int pendingItemIndex = -1;

    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences in onStart; this class only stores the value.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily by showToast and reused, so a new message replaces the text of the same
     * toast.
     */
    private Toast toast = null;

    private SeekBar seekBar;
    /**
     * Active and inactive colours start as the same ARGB value; applyToolbarTheme replaces both
     * from the toolbar theme or from the swatch colour.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound becomes true once onServiceConnected runs and serviceBinding as soon as
     * bindService is called; onStart checks both so the service is bound only once, and onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These switches decide which entries the row context menu offers and are checked again when
     * an entry is picked; this class does not reassign them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Toggled by the blink runnable on every tick to show and hide the current-time label in turn.
     */
    private boolean blinkVisible = false;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private CacheSyncTask cacheSyncTask;

    /**
     * Row index from the AutoPlayTrack intent extra, -1 when absent. It is used once by whichever
     * of onServiceConnected or refreshPlaylistAdapter first finds both a playlist and the service,
     * and is then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Created while the activity is constructed, so it posts to the main thread's looper;
     * background result paths use it to reach the dialogs.
     */
    private final Handler uiHandler = new Handler ();
    private int lastRotation = -1;

    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * True on a fresh launch that did not come from a notification; track 0 is then started once,
     * when playlist and service are both ready, and the flag is cleared.
     */
    private boolean playOnStart;

    private Playlist playlist;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only when the options menu keeps the refresh entry; null otherwise, which makes
     * startRefreshAnimation store a pending request instead.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it,
     * and it is saved across recreation.
     */
    private boolean startProgressOnReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is shown; the dialog's OK and cancel handlers clear it, and
     * onCreate uses it to pick the playlist cache age.
     */
    boolean showingTrackInfo;
    private TextView trackTitleView;
    /**
     * Copy of the text last written to the title, kept even when the view is missing; other
     * methods compare it with the no-track string and it is saved in the instance state.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and restored by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Strings that onPrepareDialog puts into the info dialog; a null or empty value hides that
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. onPrepareDialog reads it when the progress dialog opens,
     * and it is saved as a Parcelable so a recreated screen can pick up the pending fetch.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * volatile, so a write from one thread is seen by reads on another; it is restored under the
     * "LastBad7Html" key and compared by differsFromLastBadHtml.
     */
    volatile String lastBadHtml;
    /**
     * Whether Playlist.isExpandable accepts the track arrays; it decides whether onCreate loads
     * from the manager, whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager broadcastManager;

    /**
     * False for null, true for any other string not equal to lastBadHtml. In onPrepareDialog a
     * false result shows the info dialog with empty stream info instead of starting a fetch.
     */
    private boolean differsFromLastBadHtml (String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    // Steps of the track-info classes (TrackTagsListener, TrackInfoFallbackRunnable).
    void cleanupTrackInfoDialog()
    {
        // Dropping the reference means onDestroy and the progress dialog's cancel listener no
        // longer cancel a task that has already finished.
        trackInfoTask = null;
    }

    void measureTrackInfoDialogItems()
    {
        // Resets the stored scroll so the next info dialog opens at the top.
        trackInfoScrollY = 0;
    }

    void updateTrackInfo()
    {
        // With the item cleared, onSaveInstanceState stops saving a pending fetch.
        gettingTrackInfoItem = null;
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service; if get() yields null, the null checks
            // that follow leave the UI in its no-track state.
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Called before the playlist checks, so the screen reflects whatever the service is
            // already doing as soon as it connects.
            refreshPlaybackUi();
            if (audioService != null)
                {
                    if (isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                        {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                }
            if (playlist != null && audioService != null)
                {
                    // An empty service gets this screen's list without resuming an earlier
                    // position. When the service already holds an equal list, its instance is
                    // adopted instead, so screen and service share one object and the adapter
                    // shows it.
                    Playlist p = audioService.getPlaylist();
                    if (p == null || p.size() == 0)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);
                        }
                    else if (playlist.matches(p))
                        {
                            playlist = p;
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(p);
                        }

                    // Auto-play only starts when the service is stopped, or paused on another
                    // playlist; it never interrupts playback. For example, with autoPlayTrack 3
                    // and the service paused on another list, track 3 starts. Both flags are
                    // cleared either way, so only one attempt is made.
                    boolean matchesService = playlist.matches(audioService.getPlaylist());
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !matchesService);
                    if (autoPlayTrack >= 0)
                        {
                            if (canAutoPlay)
                                playTrackAt(autoPlayTrack);
                            autoPlayTrack = -1;
                            playOnStart = false;
                        }
                    else if (playOnStart)
                        {
                            if (canAutoPlay)
                                playTrackAt(0);
                            playOnStart = false;
                        }
                }
            // Icons are redrawn after the binding because the stored modes may now be applied to
            // the service's list.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheServiceHandle cacheBinding;

    /**
     * When the cache service connects, it is told the current item file and then merges the cached
     * state stored in the screen's own data file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = ((AudioCacheService) binder.serviceRef.get());
            cacheBound = true;

            audioCacheService.setCurrentItem(AUDIO_CACHE_FILE);
            audioCacheService.loadAndMerge("Audioplayer_1595094748_f4f8128176_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Clearing cacheBinding together with the flag ensures no stale handle is kept after
            // the cache service goes away.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible; stopTitleBlink stops
     * the timer and forces the label visible, so a stop in mid-blink does not leave it hidden.
     */
    private Blinker blinkTimer = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
        }
    });

    /**
     * Builds the share text. Title "Intro" with album "Live" and year "2001" but no artist gives
     * "Intro (Live, 2001)"; a title alone stays as it is; a remote item has " " plus its URI
     * appended; with no title the URI alone is used. The result is wrapped in the listening_to
     * string.
     */
    private String formatTrackDescription(AudioItem track)
    {
        String desc = "";
        if (track != null)
            {
                String title = track.title;
                if (title != null && title.length() > 0)
                    {
                        String artist = track.artist;
                        String album = track.album;
                        String year = track.year;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasYear = year != null && year.length() > 0;

                        if (hasArtist || hasAlbum || hasYear)
                            {
                                desc = title + " (";
                                if (hasArtist)
                                    {
                                        desc += artist;
                                        if (hasAlbum)
                                            desc += ", " + album;
                                        if (hasYear)
                                            desc += ", " + year;
                                    }
                                else if (hasAlbum)
                                    {
                                        desc += album;
                                        if (hasYear)
                                            desc += ", " + year;
                                    }
                                else if (hasYear)
                                    desc += year;
                                desc += ")";
                            }
                        else
                            desc = title;
                        if (track.isRemote())
                            {
                                if (desc.length() > 0)
                                    desc += " ";
                                desc += track.uri;
                            }
                    }
                else
                    {
                        String uri = track.uri;
                        if (uri != null && uri.length() > 0)
                            desc = track.uri;
                    }
            }

        return getString(R.string.listening_to, desc);
    }

    /**
     * Repeats once a second while the service plays: it moves the seek bar and label, then posts
     * itself again. When playback stops, the next run does not repost, so the loop ends by itself;
     * refreshPlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
                return;
            if (seekBar != null)
                {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 means the service has none to report; the label then shows
                    // 0:00.
                    if (pos != -1)
                        {
                            seekBar.setProgress(pos);
                            setCurrentTimeText(TimeFormatter.format(pos));
                        }
                    else
                        {
                            seekBar.setProgress(pos);
                            setCurrentTimeText("0:00");
                        }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
        }
    };

    /**
     * Records the pending request first so the permission callbacks know which row and sound type
     * to finish. Without the storage permission it either shows a rationale dialog or asks the
     * system at once; with the permission it sets the sound now and clears the pending state.
     */
    private void setSoundWithPermission(int type, int index)
    {
        pendingPermissionRequest = type;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
            {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        showPermissionDialog(getString(R.string.file_save_permission_request),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which)
                                    {
                                        // The default label falls into the neutral case; only the
                                        // positive button asks the system, with the stored type as
                                        // request code, so onRequestPermissionsResult can complete
                                        // the request.
                                        switch (which)
                                            {
                                                default:
                                                case DialogInterface.BUTTON_NEUTRAL:
                                                    pendingPermissionRequest = -1;
                                                    pendingItemIndex = -1;
                                                    return;
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                    pendingPermissionRequest = -1;
                                                    pendingItemIndex = -1;
                                                    break;
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    ActivityCompat.requestPermissions(Audioplayer_1595094748_f4f8128176.this,
                                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                            pendingPermissionRequest);
                                                    break;
                                            }
                                    }
                                },
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public final void onCancel(DialogInterface dialog)
                                    {
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                    }
                                }
                        );
                        return;
                    }
                // The request code equals the type (1, 2 or 3), so onRequestPermissionsResult can
                // map the answer back to ringtone, notification or alarm.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
                return;
            }

        switch (type)
            {
                case 1:
                    setSoundFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    int nType = RingtoneManager.TYPE_NOTIFICATION;
                    setSoundFromItem(index, nType);
                    break;
                case 3:
                    nType = RingtoneManager.TYPE_ALARM;
                    setSoundFromItem(index, nType);
                    break;
            }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the PlaylistManager to load the saved JSON playlist if it is newer than cacheMillis;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long cacheMillis)
    {
        Intent intent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595094748_f4f8128176.PlaylistManager.action.LOAD", null,
                this, Audioplayer_1595094748_f4f8128176_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595094748_f4f8128176_playlist.json");
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMillis);
        startService(intent);
    }

    /**
     * Clears the task references on the calling thread, then does all dialog work through
     * uiHandler, because the result may arrive off the main thread. It replaces the progress
     * dialog with the info dialog.
     */
    void endShoutcastMetadataProcessing(final AudioItem item, final ShoutcastInfo result)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (uiHandler != null)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(AUDIO_DIALOG_TRACK_INFO_PROGRESS);
                    String shoutcast = "";
                    // Identity check against the shared empty instance. For a live result, a
                    // non-empty song title is added below the item title after a blank line, and
                    // the status, listener counts, peak, maximum and bitrate each take one line.
                    if (result != null && result != ShoutcastInfo.empty())
                        {
                            String lineSeparator = System.getProperty("line.separator");
                            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
                            shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                    getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                    getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                    getString(R.string.metadata_bitrate, result.bitrate);

                        }
                    else
                        {
                            trackInfoTitle = item.title;
                        }
                    trackInfoShoutcast = shoutcast;
                    // Stream info has no artist, album or year, so these are blanked to hide those
                    // sections in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(AUDIO_DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(item.uri);
                }
            });
    }

    /**
     * SHUFFLE tints the icon with the active colour and SEQUENTIAL with the inactive one.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode)
    {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            {
                int color;
                switch (shuffleMode)
                    {
                        case SEQUENTIAL:
                            shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                            color = inactiveColor;
                            break;
                        case SHUFFLE:
                            color = activeColor;
                            break;
                        default:
                            shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                            return;
                    }
                shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
    }

    /**
     * The local list is shuffled, and the service's list is shuffled too unless hasSameOrder reports it
     * as the same list, so one list is not shuffled twice.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String msgOnSet)
    {
        if (playlist != null)
            {
                playlist.shuffleMode = shuffleMode;
                if (shuffleMode == ShuffleMode.SHUFFLE)
                    playlist.shuffle();
            }

        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null)
            {
                p.shuffleMode = shuffleMode;
                if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? !p.hasSameOrder(playlist) : true))
                    p.shuffle();
            }

        updateShuffleIcon(shuffleMode);

        // Saved under PLAYLIST_MODE, the key getSavedShuffleMode reads first, so this choice
        // outweighs the mode held by the playlist or the service; commit writes synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                    {
                        editor.putString(PLAYLIST_MODE, shuffleMode.name());
                        editor.commit();
                    }
            }
        // The toolbar indicator passes a message to show; the options menu passes null and shows
        // none.
        if (msgOnSet != null && msgOnSet.length() > 0)
            showToast(msgOnSet);
    }

    /**
     * OFF is tinted inactive, ONE_TRACK switches to the repeat-one drawable, and ALL_TRACKS keeps
     * the repeat drawable; both active modes end with the active-colour filter applied at the end.
     */
    private void updateRepeatIcon(RepeatMode repeatMode)
    {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            {
                int color;
                switch (repeatMode)
                    {
                        case OFF:
                            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                            color = inactiveColor;
                            break;
                        case ALL_TRACKS:
                            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                            repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                            color = activeColor;
                            break;
                        case ONE_TRACK:
                            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                            color = activeColor;
                            break;
                        default:
                            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                            return;
                    }
                repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
    }

    /**
     * Sets the mode on the service and the local list, redraws the icon and saves the mode under
     * REPEAT_MODE, which getSavedRepeatMode reads before any other source.
     */
    private void setRepeatMode(RepeatMode repeatMode, String msgOnSet)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                    {
                        editor.putString(REPEAT_MODE, repeatMode.name());
                        editor.commit();
                    }
            }
        if (msgOnSet != null && msgOnSet.length() > 0)
            showToast(msgOnSet);
    }

    /**
     * Both buttons share one click handler, which tells them apart by the which argument;
     * dismissing the dialog by back or outside touch goes to the cancel handler instead.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener clickHandler,
                                      DialogInterface.OnCancelListener cancelHandler)
    {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler)
                .create().show();
    }

    /**
     * Shows exactly one of play and pause. A playing service counts as not playing for this screen
     * when it is playing another playlist, so play stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            {
                if (isPlaying)
                    playButton.setVisibility(View.GONE);
                else
                    playButton.setVisibility(View.VISIBLE);
            }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            {
                if (isPlaying)
                    pauseButton.setVisibility(View.VISIBLE);
                else
                    pauseButton.setVisibility(View.GONE);
            }
    }

    /**
     * False when there is no cache service or the name is null or empty; otherwise true when a
     * file exists at the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * The positive button opens the system write-settings screen for this package with request
     * code 50; onActivityResult then retries setSoundWithPermission if writing is now allowed.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingPermissionRequest = type;
        pendingItemIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            default:
                            case DialogInterface.BUTTON_NEUTRAL:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev622020.app1016058"));
                                startActivityForResult(intent, 50);
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // If the service holds a different list object that does not match the new one, it keeps
        // playing its own list and nothing is handed over. Otherwise the new list's current index
        // is set to the service's current track: the old index when it still points at that item,
        // else a search by item and then by URI. For example, old index 4 on the current item
        // gives index 4 when it is valid in the new list.
        if (audioService != null && newPlaylist != null)
            {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist != null)
                    {
                        if (!oldPlaylist.isSameInstance(playlist))
                            {
                                if (!oldPlaylist.matches(newPlaylist))
                                    return;
                                int newIndex = oldPlaylist.getCurrentIndex();
                                if ((newIndex == -1) || !AudioItem.areSame(oldPlaylist.getItem(newIndex), audioService.getCurrentItem()))
                                    {
                                        AudioItem item = audioService.getCurrentItem();
                                        if (item != null)
                                            {
                                                newIndex = newPlaylist.indexOf(item);
                                                if (newIndex == -1)
                                                    newIndex = newPlaylist.indexOfUri(item.uri);
                                            }
                                        else
                                            newIndex = -1;
                                    }
                                if (newPlaylist.isValidIndex(newIndex))
                                    newPlaylist.setCurrentIndex(newIndex);
                            }
                        // The service's playback state is copied onto the new list whenever the
                        // service had a list, so a later save records it.
                        newPlaylist.playerState = audioService.getState();
                    }
                audioService.setPlaylist(newPlaylist);
                audioService.startPosition = 0;
            }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String toastMsg) {
        if (toastMsg != null && toastMsg.length() > 0)
            {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null)
                    {
                        toast.setText(toastMsg);
                        toast.show();
                    }
            }
    }

    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * The label is looked up once and kept; if the view is missing the call does nothing.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * -1 takes the active colour from the toolbar theme's primary text colour; any other value is
     * used as it is. The inactive colour is the theme's secondary text colour derived from it, and
     * stays equal to the active colour when there is no toolbar theme.
     */
    private void applyToolbarTheme(int color)
    {
        if (color == -1)
            {
                int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
                if (toolbarTheme != 0)
                    activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        else
            activeColor = color;
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(activeColor);

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(activeColor);

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        // Both mode icons are reset to the inactive colour here; updateShuffleIcon and
        // updateRepeatIcon recolour them for the current modes.
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(activeColor);
    }

    /**
     * Checks in order that external storage is mounted, that the index gives an item, that it is
     * not a live stream, and, for ringtones, that the device has telephony, showing a toast for
     * each failure. It then hands the item, its folder and the RingtoneManager type to
     * SetRingtoneService.
     */
    private void setSoundFromItem(int index, int type)
    {
        if (!isExternalStorageMounted())
            {
                Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                        Toast.LENGTH_LONG).show();
                return;
            }
        if (playlist != null)
            {
                AudioItem item =  playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null)
                    {
                        if (item.type.isLiveStream())
                            {
                                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                        // Only devices whose TelephonyManager reports PHONE_TYPE_NONE are refused;
                        // a missing manager counts as able to set a ringtone.
                        if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE)
                            {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
    }

    /**
     * Moves the local current index, then starts playback only when the adapter has an item at
     * that index and the service is connected. The service gets this playlist with a fresh start
     * position and the index in the TRACK_INDEX extra. recyclerView must be set.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumeEnabled(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", index);
                startService(intent);
                // Cleared so setTrackTitleText looks the title view up again.
                trackTitleView = null;
                if (!serviceBound)
                    {
                        serviceBinding = true;
                        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                        return;
                    }
                refreshPlaybackUi();
            }
    }

    private static String getEventName()
    {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitleText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int resourceId;
        switch (type)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    resourceId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    resourceId = R.string.alarm_sound;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resourceId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        return getString(resourceId);
    }

    // <editor-fold defaultstate="collapsed" desc="Helpers">

    private void expandPlaylist()
    {
        // Places an empty playlist with the fixed id, current modes and owner class in the
        // manager, then asks the manager to fill it from the four resource arrays and save it to
        // the JSON file. The outcome arrives as PLAYLIST_EXPANDED or ERROR, and the spinner runs
        // until then.
        Intent intent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595094748_f4f8128176.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1595094748_f4f8128176_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audioplayer_1595094748_f4f8128176/playlist_16";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audioplayer_1595094748_f4f8128176_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1595094748_f4f8128176_track_files);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1595094748_f4f8128176_track_titles);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1595094748_f4f8128176_track_descriptions);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1595094748_f4f8128176_track_types);

        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595094748_f4f8128176_playlist.json");
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the saved
     * scroll row. The auto-play rules match onServiceConnected: start only when the service is
     * stopped or paused on another list. The flags are cleared only when both playlist and service
     * are present, so a later call can still use them.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audioplayer_1595094748_f4f8128176));
        else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
        restoreScrollPosition();

        if (playlist != null && audioService != null)
            {
                if (autoPlayTrack >= 0)
                    {
                    final boolean matchesService;
                        matchesService = playlist.matches(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !matchesService))
                            playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                }
                else if (playOnStart)
                    {
                    final boolean matchesService;
                        matchesService = playlist.matches(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !matchesService))
                            playTrackAt(0);
                }
                playOnStart = false;
            }
    }

    /**
     * Keys in the getPrefs file where the modes are stored as enum names.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * File name that the cache service connection passes to setCurrentItem.
     */
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int AUDIO_DIALOG_TRACK_INFO       = 2;
    private static final int AUDIO_DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Context menu group ids. Ringtone, notification, alarm and share use the literals 1 to 4,
     * these named ids cover the other row actions, and the item id of every entry holds the
     * playlist position.
     */
    private static final int AUDIO_CONTEXT_MENU_TRACK_INFO = 6;
    private static final int AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int AUDIO_CONTEXT_MENU_DOWNLOAD = 12;
    private static final int AUDIO_CONTEXT_MENU_CANCEL = 13;
    private static final int AUDIO_CONTEXT_MENU_PLAY = 14;
    private static final int AUDIO_CONTEXT_MENU_RESUME = 15;
    private static final int AUDIO_CONTEXT_MENU_PAUSE = 16;
    private static final int AUDIO_CONTEXT_MENU_STOP = 17;
    private static final int AUDIO_CONTEXT_MENU_RESET = 18;
    private static final int AUDIO_CONTEXT_MENU_DELETE = 19;

    /**
     * Private preferences file that holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev622020.app1016058.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved value wins whenever the preferences can be read, with OFF as the default, so the
     * playlist and service fallbacks apply only when getPrefs yields null.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode;
        repeatMode = getSavedRepeatMode();
        if (repeatMode == null)
            {
                if (playlist != null)
                    repeatMode = playlist.repeatMode;
                else if (audioService != null)
                    repeatMode = audioService.getRepeatMode ();
                else
                    repeatMode = RepeatMode.OFF;
            }
        return repeatMode;
    }

    private ShuffleMode getShuffleMode()
    {
        // Same order as getRepeatMode: saved value first, with SEQUENTIAL as the default.
        ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null)
            {
                if (playlist != null)
                    shuffleMode = playlist.shuffleMode;
                else if (audioService != null)
                    shuffleMode = audioService.getShuffleMode();
                else
                    shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        return shuffleMode;
    }

    private RepeatMode getSavedRepeatMode ()
    {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored string is no longer a RepeatMode
        // constant.
        if (prefs != null)
            repeatMode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE, RepeatMode.OFF.name()));
        return repeatMode;
    }

    private ShuffleMode getSavedShuffleMode()
    {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        return shuffleMode;
    }

    private void restoreScrollPosition()
    {
        // getPreferences(0) is this activity's own private file, separate from the getPrefs file;
        // the row defaults to 0.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null)
            {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }
    }

    private void saveScrollPosition()
    {
        if (layoutManager != null)
            {
                // Uses the first fully visible row, or 0 when none is fully visible (NO_POSITION);
                // the playlist's state and current index are written in the same commit.
                int index = layoutManager.findFirstCompletelyVisibleItemPosition();
                if (index == RecyclerView.NO_POSITION)
                    index = 0;
                SharedPreferences prefs = getPreferences(0);
                if (prefs != null)
                    {
                        SharedPreferences.Editor editor = prefs.edit();
                        if (editor != null)
                            {
                                editor.putInt("listIndex", index);
                                if (playlist != null)
                                    {
                                        editor.putString("playerState", playlist.playerState.name());
                                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                                    }
                                editor.commit();
                            }
                    }
            }
    }

    /**
     * True only when the service is connected and its playlist matches this screen's; most
     * playback UI paths check this first.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before API 23 (M) there is no runtime write-settings check, so writing counts as
        // allowed.
        return android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean isTelephonyAvailable()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            return false;
        return true;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the refresh entry present its action view becomes the progress layout; before the menu
     * exists only the request is stored.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
            {
                android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
                startProgressOnReady = false;
            }
        else
            startProgressOnReady = true;
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressOnReady = false;
    }

    /**
     * The seek bar is looked up again on every call because onStop sets it to null. When the
     * service plays another list, or none, the controls reset to 0:00 and the no-track title.
     * Otherwise they take duration, position and title from the service, and progress polling
     * starts while it plays.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService == null || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
        seekBar.setEnabled(true);
        if (audioService.isTrackLoaded())
            {
                seekBar.setMax(audioService.getDuration());

                // The service's now-playing text is used only when no title is shown yet or the
                // title reads no-track, so an error message shown in the title is not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitleText(audioService.getNowPlayingText());

                int pos = audioService.getCurrentPosition();
                String text;
                if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        text = TimeFormatter.format(pos);
                    }
                else
                    {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                setCurrentTimeText(text);
                int dur = audioService.getDuration();
                // A duration of -1 shows 0:00; for example a 3-minute track is formatted by
                // TimeFormatter from its duration value.
                text = dur != -1 ? TimeFormatter.format(dur) : "0:00";
                setTotalTimeText(text);
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        else
            seekBar.setProgress(0);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only drags by the user seek; the updater's own setProgress calls pass fromUser
                // false. The label follows the drag even when the service is playing another list,
                // but the seek is sent only for this list.
                if (fromUser && audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The manager saves whatever playlist it holds, so this one is placed there first; the result
     * arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595094748_f4f8128176.PlaylistManager.action.SAVE", null,
                this, Audioplayer_1595094748_f4f8128176_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595094748_f4f8128176_playlist.json");
        Audioplayer_1595094748_f4f8128176_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The blink is stopped only once the time label has been looked up; the label is then forced
     * visible.
     */
    private void stopTitleBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
            {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
    }

    // </editor-fold>

    @Override
    public void onItemClick(int pos)
    {
        // Negative positions, such as a row without an adapter position, are ignored.
        if (pos < 0)
            return;

        playTrackAt(pos);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos)
    {
        // The track info entry is added only for a real item; ringtone is offered only on devices
        // with telephony, matching the check in setSoundFromItem.
        if (playlist != null && playlist.isValidIndex(pos))
            {
                AudioItem item = playlist.getItem(pos);
                if (item != null)
                    {
                        menu.setHeaderTitle(item.title);
                        menu.add(AUDIO_CONTEXT_MENU_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
                    }
                else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                if (ringtoneEnabled && isTelephonyAvailable())
                    menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
                if (notificationEnabled)
                    menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
                if (alarmEnabled)
                    menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
                if (shareEnabled)
                    menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audioplayer_1595094748_f4f8128176_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared checker whether the parent screen can be reached under the "material"
        // key.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the code requestWriteSettingsPermission uses. If writing is now allowed and a
        // request is pending, the sound flow continues with the storage permission check;
        // otherwise the pending request is dropped.
        if (requestCode == 50)
            {
                if (canWriteSettings())
                    {
                        if (pendingPermissionRequest != -1 && pendingItemIndex != -1)
                            setSoundWithPermission(pendingPermissionRequest, pendingItemIndex);
                    }
                else
                    {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
            }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        // Play hands the screen's list to the service and starts at its current index, or 0
        // without a playlist; pause and stop send the service's own actions.
        if (id == R.id.play)
            {
                if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        String action = audioService.getPlayAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
            }
        else if (id == R.id.pause)
            {
                if (audioService != null)
                    {
                        String action = audioService.getPauseAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
            }
        else if (id == R.id.stop)
            {
                if (audioService != null)
                    {
                        String action = audioService.getStopAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
            }
        else if (id == R.id.prev)
            {
                // When this list is the one playing, the service moves to the previous track;
                // otherwise only the local current index moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist())
                    {
                        String action = audioService.getPreviousAction ();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        else if (id == R.id.next)
            {
                // Same split as previous: the service skips when this list is playing, otherwise
                // the local index advances with reason MANUAL.
                if (isPlayingCurrentPlaylist())
                    {
                        String action = audioService.getNextAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                else if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        else if (id == R.id.indicator_shuffle)
            {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE; the repeat
                // indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        else if (id == R.id.indicator_repeat)
            {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                    {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
            }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set in onCreateItemContextMenu; -1 or an unknown group
        // goes to the superclass.
        int pos = item.getItemId();
        if (pos != -1)
            {
                switch (item.getGroupId())
                    {
                        case AUDIO_CONTEXT_MENU_TRACK_INFO:
                            if (playlist != null)
                                {
                                    AudioItem audioItem = playlist.getItem(pos);
                                    if (audioItem != null)
                                        {
                                            // The item is stored before showDialog because
                                            // onPrepareDialog for the progress dialog reads it to
                                            // start the fetch.
                                            gettingTrackInfoItem = audioItem;
                                            showDialog(AUDIO_DIALOG_TRACK_INFO_PROGRESS);
                                        }
                                }
                            break;
                        case 1:
                            if (ringtoneEnabled)
                                {
                                    // When system settings are writable the flow goes straight to
                                    // the storage permission; otherwise the user is first sent to
                                    // the write-settings screen.
                                    if (canWriteSettings())
                                        setSoundWithPermission(1, pos);
                                    else
                                        requestWriteSettingsPermission(1, pos);
                                }
                            break;
                        case 2:
                            if (notificationEnabled)
                                {
                                    if (canWriteSettings())
                                        setSoundWithPermission(2, pos);
                                    else
                                        requestWriteSettingsPermission(2, pos);
                                }
                            break;
                        case 3:
                            if (alarmEnabled)
                                {
                                    if (canWriteSettings())
                                        setSoundWithPermission(3, pos);
                                    else
                                        requestWriteSettingsPermission(3, pos);
                                }
                            break;
                        case 4:
                            if (shareEnabled)
                                {
                                    // Shares formatTrackDescription as plain text; without a
                                    // playlist or item, the matching error string is shown as a
                                    // toast instead.
                                    Intent shareIntent = null;
                                    int errorMsg = -1;
                                    if (playlist != null)
                                        {
                                            AudioItem selectedItem = playlist.getItem(pos);
                                            if (selectedItem != null)
                                                {
                                                    String description = formatTrackDescription(selectedItem);
                                                    if (description.length() == 0)
                                                        {
                                                            String name = AppNameHelper.getAppName(this, themeColor);
                                                            description = getString(R.string.listening_to, name);
                                                        }
                                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                                    shareIntent.setType("text/plain");
                                                    shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                                                }
                                            else
                                                errorMsg = R.string.error_could_not_get_selected_item;
                                        }
                                    else
                                        errorMsg = R.string.error_no_playlist;
                                    if (shareIntent != null)
                                        startActivity(shareIntent);
                                    else
                                        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                                }
                            break;

                        case AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                            if (playlist != null)
                                {
                                    AudioItem selectedItem = playlist.getItem(pos);
                                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
                                        {
                                            // Separate request codes from IdGenerator keep the two
                                            // PendingIntents distinct, since the system hands back
                                            // an existing PendingIntent for an equal intent with
                                            // the same code.
                                            int pendingRequestCode = IdGenerator.next();
                                            Playlist currentPlaylist = playlist;
                                            String title = selectedItem.title;
                                            Intent playIntent = new Intent("com.mivorio.dev622020.app1016058.audio.action.PLAY", null,
                                                    this, AudioService.class);
                                            playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", pos);
                                            playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                                            if (currentPlaylist != null)
                                                playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_ID", currentPlaylist.id);
                                            // The play intent carries the position, playlist id,
                                            // manager prefix and optional title, plus a
                                            // PendingIntent that reloads the saved JSON playlist,
                                            // so the service can start the track after the
                                            // download without this screen.
                                            playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Audioplayer_1595094748_f4f8128176_PlaylistManager.getActionPrefix());
                                            if (title != null && !title.isEmpty())
                                                playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TITLE", title);
                                            Intent playlistIntent = Audioplayer_1595094748_f4f8128176_PlaylistManager.createLoadIntent(this,
                                                    "Audioplayer_1595094748_f4f8128176_playlist.json");
                                            playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

                                            PendingIntent pendingIntent = PendingIntent.getService(this, pendingRequestCode, playIntent, 0);

                                            if (pendingIntent != null)
                                                {
                                                    // A connected cache service gets the PendingIntent
                                                    // directly; otherwise a DOWNLOAD intent with
                                                    // AUTOPLAY true starts the service.
                                                    if (audioCacheService != null)
                                                        audioCacheService.downloadItem(selectedItem.uri, false, true, pendingIntent);
                                                    else
                                                        {
                                                            Intent downloadIntent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD", null,
                                                                    getApplicationContext(), AudioCacheService.class);
                                                            downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", selectedItem.uri);
                                                            downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY", true);
                                                            downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY_INTENT", pendingIntent);
                                                            startService(downloadIntent);
                                                        }
                                                    getEventName();
                                                    getActivityTitleForAnalytics();
                                                }
                                            else
                                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                }
                            break;
                        case AUDIO_CONTEXT_MENU_DOWNLOAD:
                            {
                                if (playlist != null)
                                    {
                                        AudioItem selectedItem = playlist.getItem(pos);
                                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
                                            {
                                                // Remote, non-live items only; the cache service is
                                                // used directly when connected and is started
                                                // through a DOWNLOAD intent without autoplay
                                                // otherwise.
                                                if (audioCacheService == null)
                                                    {
                                                        Intent intent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD", null,
                                                                getApplicationContext(), AudioCacheService.class);
                                                        intent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", selectedItem.uri);
                                                        intent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY", false);
                                                        startService(intent);
                                                    }
                                                else
                                                    audioCacheService.downloadDefault(selectedItem.uri);
                                            }
                                    }
                            }
                            break;
                        case AUDIO_CONTEXT_MENU_CANCEL:
                            // Cancel works only while the cache service is connected; otherwise
                            // the entry does nothing.
                            if (playlist != null && audioCacheService != null)
                                {
                                    AudioItem selectedItem = playlist.getItem(pos);
                                    if (selectedItem != null)
                                        audioCacheService.cancelDownload(selectedItem.uri);
                                }
                            break;
                        case AUDIO_CONTEXT_MENU_DELETE:
                            if (playlist != null)
                                {
                                    AudioItem selectedItem = playlist.getItem(pos);
                                    if (selectedItem != null)
                                        {
                                            Intent intent;
                                            // Deletion goes straight to a connected cache service
                                            // or is sent as a DELETE intent.
                                            if (audioCacheService == null)
                                                {
                                                    intent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DELETE", null,
                                                            getApplicationContext(), AudioCacheService.class);
                                                    intent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", selectedItem.uri);
                                                    startService(intent);
                                                }
                                            else
                                                audioCacheService.deleteItem(selectedItem.uri);
                                        }
                                }
                            break;

                        case AUDIO_CONTEXT_MENU_PLAY:
                        case AUDIO_CONTEXT_MENU_RESUME:
                            // Play and resume both restart the row from the beginning through
                            // playTrackAt.
                            playTrackAt(pos);
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        case AUDIO_CONTEXT_MENU_PAUSE:
                            // Pause and stop act only when this list is the one playing and the
                            // row is its current track; the start position is reset and resume
                            // turned off before the action is sent.
                            if (audioService != null && playlist != null &&
                                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                                {
                                    audioService.startPosition = 0;
                                    audioService.setResumeEnabled(false);
                                    Intent intent = new Intent(audioService.getPauseAction(), null,
                                            this, audioService.getClass());
                                    startService(intent);
                                }
                            break;
                        case AUDIO_CONTEXT_MENU_STOP:
                            if (audioService != null && playlist != null &&
                                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                                {
                                    audioService.startPosition = 0;
                                    audioService.setResumeEnabled(false);
                                    Intent intent = new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass());
                                    startService(intent);
                                }
                            break;
                        case AUDIO_CONTEXT_MENU_RESET:
                            if (audioService != null && playlist != null)
                                {
                                    boolean done = false;
                                    // The current row of the playing list is also rewound to 0;
                                    // any other row only has its stored progress set to 0, which
                                    // needs the cache service. Rows are redrawn only when one of
                                    // the two happened.
                                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                                        {
                                            audioService.startPosition = 0;
                                            audioService.setResumeEnabled(false);
                                            audioService.seekTo(0);
                                            if (audioCacheService != null)
                                                audioCacheService.setItemProgress(playlist.getUri(pos), 0);
                                            done = true;
                                        }
                                    else if (audioCacheService != null)
                                        {
                                            audioCacheService.setItemProgress(playlist.getUri(pos), 0);
                                            done = true;
                                        }
                                    if (done)
                                        {
                                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                            if (adapter != null)
                                                adapter.notifyDataSetChanged();
                                        }
                                }
                            break;
                        default:
                            return super.onContextItemSelected(item);
                    }
                // Every group handled above is consumed, even when its checks let it do nothing.
                return true;
            }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Used for all receiver registration, so only broadcasts sent within this app reach the
        // screen.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1595094748_f4f8128176_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
            {
                stub.setLayoutResource(R.layout.music_controls);
                // -1 (View.NO_ID) lets the inflated root keep the id from its own layout.
                stub.setInflatedId(-1);
                if (stub.inflate() == null)
                    stub.setVisibility(View.GONE);
            }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton notificationButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (notificationButton != null)
            notificationButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that content changes do not change its size, which
        // lets it skip some layout passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppNameHelper.getAppNameId(this);

        // The local flag is also true when an info fetch was in progress, so a screen recreated
        // during a fetch loads the playlist with max age 0.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
                showingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitleText(statusText);

            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the launching intent names no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the launcher gives true; a launch from a notification or a
        // recreation after rotation gives false.
        playOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is not loading already, an expandable list is loaded from its saved
        // file and any other list is built straight from the resource arrays. When it is loading,
        // the pending broadcast delivers the list; only the flags are recomputed on a fresh start
        // and the spinner resumes if it is expanding.
        if (!Audioplayer_1595094748_f4f8128176_PlaylistManager.isLoading(this))
            {
                playlistExpandable = Playlist.isExpandable (this, R.array.Audioplayer_1595094748_f4f8128176_track_types, R.array.Audioplayer_1595094748_f4f8128176_track_files);
                if (playlistExpandable)
                    {
                        needRefreshAction = true;
                        // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                        long maxAgeMillis = !(showingTrackInfo || this.showingTrackInfo) ? 86400000L : 0;
                        loadPlaylist(maxAgeMillis);
                    }
                else
                    {
                        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                        builder.id = "Audioplayer_1595094748_f4f8128176/playlist_16";
                        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audioplayer_1595094748_f4f8128176_track_files, R.array.Audioplayer_1595094748_f4f8128176_track_titles,
                                        R.array.Audioplayer_1595094748_f4f8128176_track_descriptions, R.array.Audioplayer_1595094748_f4f8128176_track_types);
                        resourceBuilder.source = PlaylistSource.AUTOMATIC;
                        resourceBuilder.shuffleMode = getShuffleMode();
                        resourceBuilder.repeatMode = getRepeatMode();
                        resourceBuilder.ownerClassName = getClass().getName();
                        playlist = resourceBuilder.build();
                        refreshPlaylistAdapter();
                    }
            }
        else
            {
                if (savedInstanceState == null)
                    needRefreshAction = playlistExpandable = Playlist.isExpandable (this,
                            R.array.Audioplayer_1595094748_f4f8128176_track_types, R.array.Audioplayer_1595094748_f4f8128176_track_files);
                if (Audioplayer_1595094748_f4f8128176_PlaylistManager.isExpanding(this))
                    startRefreshAnimation();
            }

        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad container is handed to AdHelper.loadContentAd; onDelayedAdLoad repeats
        // the call.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Theme-based colours are applied first; onToolbarSwatchReady applies them again with the
        // swatch's text colour.
        applyToolbarTheme(-1);
    }

    /**
     * The Activity keeps each dialog it creates until removeDialog is called, and onPrepareDialog
     * fills it every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
            {
                case AUDIO_DIALOG_TRACK_INFO:
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    dialog = new AlertDialog.Builder(this)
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
                case AUDIO_DIALOG_TRACK_INFO_PROGRESS:
                    ProgressDialog progress = new ProgressDialog(this);
                    dialog = progress;
                    progress.setMessage(getString(R.string.getting_track_info));
                    progress.setIndeterminate(true);
                    progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                       @Override
                       public void onCancel(DialogInterface dialog) {
                           // Cancelling the progress dialog cancels a running fetch and removes
                           // the dialog, so the next request builds a fresh one.
                           if (trackInfoTask != null) {
                               trackInfoTask.cancel(true);
                               trackInfoTask = null;
                               gettingTrackInfoItem = null;
                               removeDialog(AUDIO_DIALOG_TRACK_INFO_PROGRESS);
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
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share entry is pinned to the toolbar or removed. The refresh entry is kept only for
        // an expandable playlist, and a spinner request made before the menu existed is replayed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
            {
                MenuItem shareItem = menu.findItem(R.id.share);
                if (shareItem != null)
                    {
                        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        shareItem.setIcon(R.drawable.ic_share_black_24dp);
                    }
            }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
            {
                refreshMenuItem = menu.findItem(R.id.refresh);
                if (startProgressOnReady)
                    startRefreshAnimation();
            }
        else
            {
                refreshMenuItem = null;
                menu.removeItem(R.id.refresh);
            }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Stops a running fetch and the blink timer so neither touches this screen after it is
        // destroyed.
        if (trackInfoTask != null)
            {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
            }
        gettingTrackInfoItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        switch (item.getItemId())
            {
                // Only shows the no-current-track toast.
                case R.id.goto_current_track:
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    break;
                case R.id.refresh:
                    saveScrollPosition();
                    expandPlaylist();

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case R.id.share:
                    // A loaded track in the service gives "listening to" its now-playing text plus
                    // the URI for remote items. Without one, the local current item is described,
                    // and if the text is still empty the app name is used.
                    String description = "";
                    if (audioService != null && audioService.isTrackLoaded())
                        {
                            String name = audioService.getNowPlayingText();
                            if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track)))
                                description = getString(R.string.listening_to, name);
                            AudioItem item2 = audioService.getCurrentItem();
                            if (item2 != null && item2.isRemote())
                                {
                                    if (description.length() > 0)
                                        description += " ";
                                    description += item2.uri;
                                }
                        }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                        description = formatTrackDescription(playlist.getCurrentItem());
                    if (description.length() == 0)
                        {
                            String name = AppNameHelper.getAppName(this, themeColor);
                            description = getString(R.string.listening_to, name);
                        }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                    startActivity(shareIntent);
                    break;

                case R.id.shuffle_mode_on:
                    shuffleMode = ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, null);
                    // handled stays false after the mode change, so the same item also reaches
                    // super.onOptionsItemSelected.
                    handled = false;
                    break;
                case R.id.shuffle_mode_off:
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, null);
                    handled = false;
                    break;

                case R.id.repeat_mode_off:
                    // Repeat items need a playlist; without one they fall through to the
                    // superclass.
                    if (playlist != null)
                        {
                            repeatMode = RepeatMode.OFF;
                            setRepeatMode(repeatMode, null);
                        }
                    else
                        handled = false;
                    break;
                case R.id.repeat_mode_single:
                    if (playlist != null)
                        {
                            repeatMode = RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, null);
                        }
                    else
                        handled = false;
                    break;
                case R.id.repeat_mode_all:
                    if (playlist != null)
                        {
                            repeatMode = RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, null);
                        }
                    else
                        handled = false;
                    break;

                case R.id.stop:
                    if (audioService != null)
                        {
                            String action = audioService.getStopAction();
                            Intent intent = new Intent(action, null, this, audioService.getClass());
                            startService(intent);
                        }
                    break;
                default:
                    handled = false;
                    break;
            }
        // Items this switch handles are consumed; all others are passed on to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The list row is saved whenever the screen leaves the foreground, so
        // restoreScrollPosition can return to it.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Each section's heading, divider and text are shown together when the stored string is
        // non-empty and hidden together otherwise; the title falls back to track_has_no_title.
        if (id == AUDIO_DIALOG_TRACK_INFO)
            {
                if (showingTrackInfo && trackInfoView != null)
                    {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null)
                            {
                                String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                        getString(R.string.track_has_no_title);
                                titleText.setText(title);
                            }
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                            {
                                if (artistHeading != null)
                                    artistHeading.setVisibility(View.VISIBLE);
                                if (artistLine != null)
                                    artistLine.setVisibility(View.VISIBLE);
                                if (artistText != null)
                                    {
                                        artistText.setText(trackInfoArtist);
                                        artistText.setVisibility(View.VISIBLE);
                                    }
                            }
                        else
                            {
                                if (artistHeading != null)
                                    artistHeading.setVisibility(View.GONE);
                                if (artistLine != null)
                                    artistLine.setVisibility(View.GONE);
                                if (artistText != null)
                                    artistText.setVisibility(View.GONE);
                            }
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                            {
                                if (albumHeading != null)
                                    albumHeading.setVisibility(View.VISIBLE);
                                if (albumLine != null)
                                    albumLine.setVisibility(View.VISIBLE);
                                if (albumText != null)
                                    {
                                        albumText.setText(trackInfoAlbum);
                                        albumText.setVisibility(View.VISIBLE);
                                    }
                            }
                        else
                            {
                                if (albumHeading != null)
                                    albumHeading.setVisibility(View.GONE);
                                if (albumLine != null)
                                    albumLine.setVisibility(View.GONE);
                                if (albumText != null)
                                    albumText.setVisibility(View.GONE);
                            }
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                            {
                                if (yearHeading != null)
                                    yearHeading.setVisibility(View.VISIBLE);
                                if (yearLine != null)
                                    yearLine.setVisibility(View.VISIBLE);
                                if (yearText != null)
                                    {
                                        yearText.setText(trackInfoYear);
                                        yearText.setVisibility(View.VISIBLE);
                                    }
                            }
                        else
                            {
                                if (yearHeading != null)
                                    yearHeading.setVisibility(View.GONE);
                                if (yearLine != null)
                                    yearLine.setVisibility(View.GONE);
                                if (yearText != null)
                                    yearText.setVisibility(View.GONE);
                            }
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                            {
                                if (shoutcastHeading != null)
                                    shoutcastHeading.setVisibility(View.VISIBLE);
                                if (shoutcastLine != null)
                                    shoutcastLine.setVisibility(View.VISIBLE);
                                if (shoutcastText != null)
                                    {
                                        shoutcastText.setText(trackInfoShoutcast);
                                        shoutcastText.setVisibility(View.VISIBLE);
                                    }
                            }
                        else
                            {
                                if (shoutcastHeading != null)
                                    shoutcastHeading.setVisibility(View.GONE);
                                if (shoutcastLine != null)
                                    shoutcastLine.setVisibility(View.GONE);
                                if (shoutcastText != null)
                                    shoutcastText.setVisibility(View.GONE);
                            }
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                            {
                                if (descriptionHeading != null)
                                    descriptionHeading.setVisibility(View.VISIBLE);
                                if (descriptionLine != null)
                                    descriptionLine.setVisibility(View.VISIBLE);
                                if (descriptionText != null)
                                    {
                                        descriptionText.setText(trackInfoDescription);
                                        descriptionText.setVisibility(View.VISIBLE);

                                        // Posted so scrollTo runs after layout, when the text has
                                        // a height to scroll within.
                                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                        if (scroll != null)
                                            scroll.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    scroll.scrollTo(0, trackInfoScrollY);
                                                }
                                            });
                                    }
                            }
                        else
                            {
                                if (descriptionHeading != null)
                                    descriptionHeading.setVisibility(View.GONE);
                                if (descriptionLine != null)
                                    descriptionLine.setVisibility(View.GONE);
                                if (descriptionText != null)
                                    descriptionText.setVisibility(View.GONE);
                            }
                    }
            }
        else if (id == AUDIO_DIALOG_TRACK_INFO_PROGRESS)
            {
                 // This starts fetching the info of the item chosen in the context menu. The
                 // finished task calls endShoutcastMetadataProcessing, which swaps this progress dialog for
                 // the info dialog.
                 final AudioItem item = gettingTrackInfoItem;
                 if (item != null)
                     {
                         // Live streams fetch stream metadata unless the URI equals lastBadHtml,
                         // in which case the info dialog opens at once with empty stream info.
                         if (item.type.isLiveStream())
                             {
                                 if (differsFromLastBadHtml(item.uri))
                                     {
                                             gettingTrackInfoItem = item;

                                             MetadataTask infoLoader = new MetadataTask(new Audioplayer_1595094748_f4f8128176_MetadataResultListener(this, item));
                                             trackInfoTask = infoLoader;
                                             infoLoader.execute(new String[]{item.uri});
                                     }
                                 else
                                     endShoutcastMetadataProcessing(item, ShoutcastInfo.empty());
                        }
                    else
                        {
                            gettingTrackInfoItem = item;

                            TrackInfoListener resultObserver = new Audioplayer_1595094748_f4f8128176_TrackTagsListener(this, item);

                            // Bundled assets are read through a file descriptor; other items are
                            // read from their URI by StreamInfoTask. Both report to the same
                            // TrackTagsListener.
                            if (item.isAsset()) {
                                AssetMetadataTask infoLoader = new AssetMetadataTask(resultObserver);
                                trackInfoTask = infoLoader;
                                try {
                                    String uri = item.uri;
                                    String folder = playlist != null ? playlist.folder : null;
                                    // Example: folder "tracks" and URI "a.mp3" give
                                    // "tracks/a.mp3"; a null or empty folder leaves "a.mp3".
                                    String filename = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                    AssetFileDescriptor fd = getAssets().openFd(filename);
                                    infoLoader.execute(new AssetFileDescriptor[]{fd});
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // If the asset cannot be opened, the fetch is abandoned and a
                                    // fallback runnable is posted to show what the item itself
                                    // holds.
                                    trackInfoTask = null;
                                    gettingTrackInfoItem = null;
                                    if (uiHandler != null)
                                        uiHandler.post(new Audioplayer_1595094748_f4f8128176_TrackInfoFallbackRunnable(this, item));
                                }
                            } else {
                                StreamInfoTask infoLoader = new StreamInfoTask(resultObserver);
                                trackInfoTask = infoLoader;
                                infoLoader.execute(new String[]{item.uri});
                            }
                        }
                }
                else if (uiHandler != null)
                    uiHandler.post(new Audioplayer_1595094748_f4f8128176_TrackInfoErrorRunnable(this));
            }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Ticks the submenu entries for the modes getShuffleMode and getRepeatMode report; any
        // repeat mode not matched selects the off entry.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
            {
                SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
                if (shuffleModeMenu != null)
                    {
                        ShuffleMode shuffleMode = getShuffleMode();
                        MenuItem modeMenuItem = shuffleModeMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? 
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                        if (modeMenuItem != null)
                            modeMenuItem.setChecked(true);
                    }
            }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
            {
                SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
                if (repeatModeMenu != null)
                    {
                        RepeatMode repeatMode = getRepeatMode();
                        int itemId = R.id.repeat_mode_off;
                        switch (repeatMode)
                            {
                                case ONE_TRACK:
                                    itemId = R.id.repeat_mode_single;
                                    break;
                                case ALL_TRACKS:
                                    itemId = R.id.repeat_mode_all;
                                    break;
                                default:
                                    break;
                            }
                        MenuItem modeMenuItem = repeatModeMenu.findItem(itemId);
                        if (modeMenuItem != null)
                            modeMenuItem.setChecked(true);
                    }
            }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Codes 1 to 3 come from setSoundWithPermission and finish the stored row once the
        // permission is granted. Pending state is cleared after any result, including denial and
        // codes passed to the superclass.
        switch (requestCode)
            {
                case 1:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
            }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on return: an EXPANDED status triggers a new
        // expansion, SAVED a load with a one-day max age, and any other status does nothing.
        if (playlistExpandable)
            {
                AdHelper.reset();
                PlaylistStatus status = Audioplayer_1595094748_f4f8128176_PlaylistManager.getStatus(this);
                if (status == PlaylistStatus.EXPANDED)
                    expandPlaylist();
                else if (status == PlaylistStatus.SAVED)
                    loadPlaylist(86400000L);
            }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onResume ()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept for a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Keys match those read in onCreate; the dialog's scroll offset is captured only while the
        // info dialog is showing.
        if (gettingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
                {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The player type is read again on every start so a changed preference applies.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound)
            {
                // Binds with the START action only once per start; serviceBinding blocks a second
                // bind until onStop unbinds.
                if (!serviceBinding)
                    {
                        serviceBinding = true;
                        Intent intent = new Intent("com.mivorio.dev622020.app1016058.audio.action.START", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                    }
            }

        // Each receiver is created and registered only when absent; onStop unregisters it and sets
        // it to null, so each start registers exactly one of each.
        if (audioServiceReceiver == null)
            {
                IntentFilter intentFilter = new IntentFilter("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED");
                intentFilter.addAction("com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED");
                intentFilter.addAction("com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED");
                intentFilter.addAction("com.mivorio.dev622020.app1016058.broadcast.TRACK_CHANGED");
                intentFilter.addAction("com.mivorio.dev622020.app1016058.broadcast.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                audioServiceReceiver = new AudioServiceReceiver();
                if (audioServiceReceiver != null)
                    broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }

        if (setRingtoneReceiver == null)
            {
                IntentFilter intentFilter = new IntentFilter("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_SET");
                intentFilter.addAction("com.mivorio.dev622020.app1016058.SetRingtoneService.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                setRingtoneReceiver = new SetRingtoneReceiver();
                if (setRingtoneReceiver != null)
                    broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        if (playlistManagerReceiver == null)
            {
                IntentFilter intentFilter = new IntentFilter("com.mivorio.dev622020.app1016058.Audioplayer_1595094748_f4f8128176.PlaylistManager.broadcast.PLAYLIST_LOADED");
                intentFilter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595094748_f4f8128176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intentFilter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595094748_f4f8128176.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intentFilter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595094748_f4f8128176.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                intentFilter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595094748_f4f8128176.PlaylistManager.broadcast.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                playlistManagerReceiver = new PlaylistManagerReceiver();
                if (playlistManagerReceiver != null)
                    broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        // The controls are drawn right away, before the service connects; onServiceConnected
        // redraws them once it is bound.
        refreshPlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Saves the expandable playlist unless the manager is already saving it.
        if (playlistExpandable && !Audioplayer_1595094748_f4f8128176_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null)
            {
                cacheSyncTask.cancel(true);
                cacheSyncTask = null;
            }

        // Unbinds when bound or when a bind is still pending, so a connection that has not arrived
        // yet is cancelled too.
        if (serviceBound || serviceBinding)
            {
                unbindService(audioServiceConnection);
                serviceBound = false;
                serviceBinding = false;
            }
        if (audioServiceReceiver != null)
            {
                broadcastManager.unregisterReceiver(audioServiceReceiver);
                audioServiceReceiver = null;
            }
        if (setRingtoneReceiver != null)
            {
                broadcastManager.unregisterReceiver(setRingtoneReceiver);
                setRingtoneReceiver = null;
            }
        if (playlistManagerReceiver != null)
            {
                broadcastManager.unregisterReceiver(playlistManagerReceiver);
                playlistManagerReceiver = null;
            }

        // Views are set to null so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
   }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int barTextColor)
    {
        // -1 means no vibrant colour; the control bar then keeps its background and only the text
        // colours are reapplied.
        if (vibrantColor != -1)
            {
                toolbarColor = vibrantColor;
                LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
                if (controls != null)
                    controls.setBackgroundColor(toolbarColor);
            }
        applyToolbarTheme(barTextColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView()
    {
        // Shows audio_main, the layout that holds the controls stub, the list and the ad
        // container.
        setContentView(R.layout.audio_main);
    }

}
