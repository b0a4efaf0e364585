/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService, with a seek
 * bar, transport buttons and shuffle and repeat toggles. The playlist is either built straight
 * from resource arrays or loaded and expanded by a playlist manager service, whose results come
 * back as local broadcasts to PlaylistManagerReceiver. onStart binds the audio service and
 * registers three receivers, and onStop unbinds and unregisters them, so service-dependent code
 * must handle a null audioService. Per-track context menus set ringtones through a permission
 * chain, share text, drive cache downloads and open a track-info dialog.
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

public class Audioplayer_1595095335_8b207b1659 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sDefault = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" target.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set by onToolbarSwatchReady only when a real swatch colour (not -1) arrives, and then
     * painted onto the music_controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with R.string.no_track to decide whether a stopped player should blank the title,
     * and it is saved in the instance bundle under "StatusText".
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy, so every use first
     * checks it for null.
     */
    private AudioService audioService;
    int appId = -1;
    /**
     * pendingType (1 ringtone, 2 notification, 3 alarm) and pendingIndex (track index) hold a
     * context-menu request across permission dialogs and the write-settings screen; -1 in either
     * means nothing is pending, and each outcome path resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting colours for active controls (accent) and the shuffle/repeat indicators (tint) until
     * applyToolbarColors replaces both from the toolbar theme.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * serviceConnected is true between onServiceConnected and a disconnect or onStop;
     * serviceBinding is true once bindService was called. onStart binds only when both are false
     * and onStop unbinds when either is true, which keeps binds and unbinds paired.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Flipped by the blinker runnable on each run; it decides whether the next run shows or hides
     * the current-time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts onto the thread that built the activity; the
     * track-info code uses it to get dialog work back onto that thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1. Whichever of onServiceConnected
     * and refreshList first runs with both a playlist and a service consumes it and resets it to
     * -1, so the auto-play happens at most once.
     */
    private int autoPlayTrack = -1;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * trackInfoScrollY and the trackInfo* strings are the content of the track-info dialog (id 2);
     * onPrepareDialog reads them and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running. Saved as a parcelable; when it comes back non-null in
     * onCreate the playlist load uses a max age of 0.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask infoTask;
    /**
     * volatile so that a write from another thread is seen by the next read here. isNewBadHtml
     * compares item uris against it, and it travels in the bundle under "LastBad7Html".
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; makes track 0 start once
     * service and playlist are both ready, and is cleared after the first attempt.
     */
    private boolean autoStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when the refresh animation is requested before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; onCreateOptionsMenu removes the item when this is
     * false.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. It is replaced by loaded or expanded playlists and may be
     * the same instance the service holds after onServiceConnected adopts it.
     */
    private Playlist currentPlaylist;
    private AudioCacheService cacheService;
    private CacheServiceHandle cacheConnection;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Returns "audio_event": "Audio" lower-cased gives "audio", then "_event" is appended.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audioplayer_1595095335_8b207b1659_activity_title);
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Stops blinking and forces the time text back to VISIBLE (0), so a blink cycle cut off
     * mid-way cannot leave it hidden at INVISIBLE.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(0);
        }
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Runs when the bind from onStart or playTrack completes. It reconciles this screen's playlist
     * with the service's, restarts blinking for a paused track of ours, performs any pending
     * auto-play and refreshes the mode icons.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentName, IBinder ibinder) {
            // The service instance comes from the binder's reference, and later steps check
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef.get();
            serviceConnected = true;
            updateNowPlaying();
            // A paused track of this playlist gets the blinking time display that
            // AudioServiceReceiver would otherwise start on a Paused broadcast.
            if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused &&
                    blinker != null) {
                blinker.start();
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist playlist1 = audioService.getPlaylist();
                // An idle service with no playlist (or an empty one) takes this screen's playlist,
                // set to start at position 0 with resume turned off.
                if (playlist1 == null || playlist1.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                } else if (currentPlaylist.matches(playlist1)) {
                    currentPlaylist = playlist1;
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    PlaylistAdapter audiolistadapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (audiolistadapter != null) {
                        audiolistadapter.setPlaylist(playlist1);
                    }
                }
                boolean samePlaylist = currentPlaylist.matches(audioService.getPlaylist());
                // Auto-play only goes ahead if nothing would be interrupted. Example: service
                // paused on another playlist gives samePlaylist false, so canAutoPlay is true;
                // paused on this playlist gives false, so a paused track of ours is left alone.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                // An explicit track index from the intent wins over the plain autoStart; both are
                // cleared even when canAutoPlay is false, so the attempt is never retried.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStart = false;
                } else if (autoStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoStart = false;
                }
            }
            // Icons are refreshed even with no playlist, since getShuffleMode and getRepeatMode
            // can fall back to the service's own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName componentName) {
            serviceConnected = false;
        }
    };

    /**
     * Background pass that brings the cache service's per-uri records in line with reality: cached
     * flags against file presence and the cache setting, queued items against auto-download, and
     * PLAYING/STREAMING/PAUSED states against the audio service. The activity field must be set
     * before execute. doInBackground returns a Boolean "changed", and onPostExecute refreshes the
     * list only when it is true.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1595095335_8b207b1659 activity;

        protected final void onCancelled() {
        }

        protected final Object doInBackground(Object aobj[]) {
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;
            // With no playlist or no cache service the task does nothing and reports false.
            if (playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
                    // Only an item of the service's own playlist can count as playing; for another
                    // playlist the comparison uses AudioItem.empty() instead.
                    AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    // The loop checks isCancelled on every item so that onStop's cancel(true) ends
                    // it early.
                    for (int k1 = 0; k1 < count && !isCancelled(); k1++) {
                        AudioItem audioitem = activity.currentPlaylist.getItem(k1);
                        if (audioitem != null) {
                            String s = audioitem.uri;
                            boolean isPlayingItem = audioitem.isSameAs(playingItem);
                            if (activity.cacheService.isDownloaded(s)) {
                                CacheItem cacheitem = activity.cacheService.getItem(s);
                                // A record flagged as cached loses the flag when caching is off or
                                // its file is gone from the cache path.
                                if (cacheitem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheitem.fileName))) {
                                        activity.cacheService.setItemFlag(s, false);
                                        changed = true;
                                    }
                                } else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheitem.fileName)) {
                                        activity.cacheService.setItemFlag(s, true);
                                    } else {
                                        activity.cacheService.setItemStatus(s, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cachestate = cacheitem.state;
                                // With auto-download on, queued items start downloading, but only
                                // remote ones that are not live streams, since a live stream has
                                // no end to download.
                                if (autoDownload && cachestate == CacheItem.CacheState.QUEUED) {
                                    if (audioitem.isRemote() && !audioitem.type.isLiveStream()) {
                                        activity.cacheService.downloadDefault(audioitem.uri);
                                    }
                                } else if ((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isPlayingItem)) {
                                    activity.cacheService.setItemStatus(s, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record follows the player: streaming gives
                            // STREAMING, other playback gives PLAYING, paused gives PAUSED; any
                            // other player state leaves the record unchanged through the continue.
                            if (samePlaylist && isPlayingItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(s, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service there is no player state to mirror, so only the
                    // cached-flag reconciliation from the other branch is repeated.
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    for (int j1 = 0; j1 < count && !isCancelled(); j1++) {
                        AudioItem audioitem = activity.currentPlaylist.getItem(j1);
                        if (audioitem != null) {
                            String s1 = audioitem.uri;
                            if (activity.cacheService.isDownloaded(s1)) {
                                CacheItem cacheitem1 = activity.cacheService.getItem(s1);
                                if (cacheitem1.cached) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheitem1.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(s1, false);
                                } else {
                                    // Records that are neither cached nor DOWNLOADED need no flag
                                    // change and are skipped without marking a change.
                                    if (cacheitem1.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheitem1.fileName)) {
                                        activity.cacheService.setItemFlag(s1, true);
                                    } else {
                                        activity.cacheService.setItemStatus(s1, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }


        /**
         * A cancelled task or a pass that changed nothing leaves the list as it is.
         */
        protected final void onPostExecute(Object obj) {
            Boolean boolean1 = (Boolean) obj;
            if (!isCancelled() && boolean1.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Once bound, the cache service is given "audio_cache.dat" as its current item and asked to
     * load and merge this player's own cache data file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentItem("audio_cache.dat");
            cacheService.loadAndMerge("Audioplayer_1595095335_8b207b1659_cache.dat");
        }

        // Dropping cacheConnection on disconnect leaves nothing pointing at the lost service
        // binding.
        public final void onServiceDisconnected(ComponentName componentname) {
            cacheBound = false;
            cacheConnection = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Each run flips the current-time text between VISIBLE (0) and INVISIBLE (4); resetBlink stops
     * it and restores visibility.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(0);
                } else {
                    currentTimeView.setVisibility(4);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while playing. It reposts itself only when
     * isPlaying is true, so the loop ends on its own after a pause or stop. A position of -1 means
     * unknown and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null && seekBar != null) {
                int i = audioService.getCurrentPosition();
                if (i != -1) {
                    seekBar.setProgress(i);
                    setCurrentTime(TimeFormatter.format(i));
                } else {
                    seekBar.setProgress(i);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                    return;
                }
            }
        }
    };

    /**
     * Reacts to audio service broadcasts, but only while the service holds a playlist matching
     * this screen's; otherwise every action is ignored, so another player's events never touch
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            if (isPlayingCurrent()) {
                if ("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED".equals(s)) {
                    String s1 = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for
                    // a null or unknown name.
                    AudioService.PlaybackState playbackstate = AudioService.PlaybackState.valueOf(s1);
                    switch (playbackstate) {
                        case Playing:
                            updateNowPlaying();
                            updatePlayPauseButtons(true);
                            resetBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // seekBar is nulled in onStop, so it is looked up again before being
                        // reset. The title is cleared only when it is not already the "no track"
                        // text, leaving that message in place.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            resetBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        // Preparing already shows the pause button (playing = true) and the
                        // service's now-playing text, and resets position to 0:00 until
                        // POSITION_CHANGED broadcasts arrive.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            resetBlink();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so the rows' playing or paused markers
                    // follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED".equals(s)) {
                    if (seekBar != null) {
                        int i = intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(i);
                        setCurrentTime(TimeFormatter.format(i));
                    }
                } else if ("com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s)) {
                    String s2 = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.NOW_PLAYING_TEXT");
                    // An empty text falls back to "no track". If the service is stopped while a
                    // real title is shown, the title is blanked instead of showing text for a
                    // track that is no longer playing.
                    if (s2 == null || s2.length() == 0) {
                        s2 = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        s2 = "";
                    }
                    setTrackTitle(s2);
                } else if (!"com.mivorio.dev622020.app1016058.broadcast.TRACK_CHANGED".equals(s)) {
                    if ("com.mivorio.dev622020.app1016058.broadcast.ERROR".equals(s)) {
                        String s3 = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.ERROR_MESSAGE");
                        if (s3 != null) {
                            setTrackTitle(s3);
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int i) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(i)) {
            AudioItem audioitem = currentPlaylist.getItem(i);
            if (audioitem != null) {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, as decided by canSetRingtone.
            if (showRingtoneMenu && canSetRingtone()) {
                contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int i) {
        if (i >= 0) {
            playTrack(i);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the share text for an item, wrapped in the R.string.listening_to format. Example:
     * title "Intro", artist "Band", album "Live", no year, local file gives "Intro (Band, Live)".
     * Remote items get their uri appended after a space. With no title the uri alone is used, and
     * a null item formats an empty message.
     */
    private String listeningText(AudioItem audioitem) {
        String message = "";
        if (audioitem != null) {
            String showName;
            String artist;
            String album;
            String year;
            String station;
            showName = audioitem.title;
            artist = audioitem.artist;
            album = audioitem.album;
            year = audioitem.year;
            station = audioitem.uri;
            if (showName != null && showName.length() > 0) {
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesised part lists whichever of artist, album and year are non-empty,
                // in that order and comma-separated; with none of them no brackets are added.
                if (hasArtist || hasAlbum || hasYear) {
                    showName = showName + " (";
                    if (hasArtist) {
                        showName = showName + artist;
                        if (hasAlbum) {
                            showName = showName + ", " + album;
                        }
                        if (hasYear) {
                            showName = showName + ", " + year;
                        }
                    } else if (hasAlbum) {
                        showName = showName + album;
                        if (hasYear) {
                            showName = showName + ", " + year;
                        }
                    } else if (hasYear) {
                        showName = showName + year;
                    }
                    showName = showName + ")";
                }
                if (audioitem.isRemote()) {
                    if (showName.length() > 0) {
                        showName = showName + " ";
                    }
                    showName = showName + station;
                }
                message = showName;
            } else if (station != null && station.length() > 0) {
                message = audioitem.uri;
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Entry point after write-settings is available. Without storage permission it shows a
     * rationale dialog or asks directly, using the type (1, 2, 3) as the request code so
     * onRequestPermissionsResult can pick the ringtone kind; with permission it applies
     * immediately and clears the pending request.
     */
    private void applyRingtone(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog passes one listener for both buttons; only the positive
                // button goes on to the permission request, and any other button or a cancel drops
                // the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // No button clicked
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    // Yes button clicked
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType is used as the request code, the same 1/2/3
                                        // value the direct request below uses.
                                        ActivityCompat.requestPermissions(Audioplayer_1595095335_8b207b1659.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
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
            // Menu types map to ringtone kinds 1, 2 and 4, the values getTypeLabel knows: type 3
            // (alarm) becomes kind 4.
            switch (type) {
                case 1:
                    setRingtoneFor(index, 1);
                    break;
                case 2:
                    setRingtoneFor(index, 2);
                    break;
                case 3:
                    setRingtoneFor(index, 4);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Checks run in order, each ending with a toast when it fails: external storage mounted, a
     * playlist present, a valid item, not a live stream, and a phone radio when the kind is
     * ringtone (1). The work itself is done by SetRingtoneService, which gets the item, the
     * playlist folder and the kind.
     */
    private void setRingtoneFor(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem audioitem = null;
                if (currentPlaylist.isValidIndex(index)) {
                    audioitem = currentPlaylist.getItem(index);
                }
                if (audioitem != null) {
                    if (audioitem.type.isLiveStream()) {
                        // getTypeLabel accepts only kinds 1, 2 and 4 and throws for anything else;
                        // the callers here pass only those.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones only make sense on devices with a phone radio
                    if (!canSetRingtone() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_ITEM", audioitem);
                    intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            if ("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_SET".equals(s)) return ;
            else if ("com.mivorio.dev622020.app1016058.SetRingtoneService.ERROR".equals(s)) return ;
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED install the manager's playlist with
     * the current repeat and shuffle modes, sync it with the service and redraw; NOT_LOADED falls
     * back to expanding from resources; an ERROR status of ERROR_EXPANDING only stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095335_8b207b1659.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s)) {
                // The new playlist is pushed to the service only when the service has none or an
                // equivalent one, so a service playing some other playlist keeps it.
                boolean flag;
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    boolean flag3;
                    if (playlist == null || playlist.matches(currentPlaylist)) {
                        flag3 = true;
                    } else {
                        flag3 = false;
                    }
                    if (flag3) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                } else {
                    flag = false;
                }
                // Modes are read before currentPlaylist is replaced, so preferences (or the old
                // playlist's modes) carry over to the newly loaded one.
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist playlist1 = Audioplayer_1595095335_8b207b1659_PlaylistManager.getLoadedPlaylist();
                if (playlist1 != null) {
                    currentPlaylist = playlist1;
                    currentPlaylist.repeatMode = repeatmode;
                    currentPlaylist.shuffleMode = shufflemode;
                    // syncPlaylist runs before refreshList so the current index taken from the
                    // service is already set when the adapter draws the list.
                    syncPlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is written back through the manager right away.
                    savePlaylistToFile();
                    if (flag) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    updateNowPlaying();
                    // A paused track of this playlist resumes the blinking time display once the
                    // new playlist is in place.
                    if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused &&
                            blinker != null) {
                        blinker.start();
                    }
                }
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095335_8b207b1659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s)) {
                expandPlaylist();
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095335_8b207b1659.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s)) {
                boolean flag1;
                if (audioService != null) {
                    Playlist playlist2 = audioService.getPlaylist();
                    boolean flag4;
                    if (playlist2 == null || playlist2.matches(currentPlaylist)) {
                        flag4 = true;
                    } else {
                        flag4 = false;
                    }
                    if (flag4) {
                        flag1 = true;
                    } else {
                        flag1 = false;
                    }
                } else {
                    flag1 = false;
                }
                Playlist.RepeatMode repeatmode1 = getRepeatMode();
                Playlist.ShuffleMode shufflemode1 = getShuffleMode();
                Playlist playlist3 = Audioplayer_1595095335_8b207b1659_PlaylistManager.getLoadedPlaylist();
                if (playlist3 != null) {
                    currentPlaylist = playlist3;
                    currentPlaylist.repeatMode = repeatmode1;
                    currentPlaylist.shuffleMode = shufflemode1;
                    syncPlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (flag1) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh animation stops after any PLAYLIST_EXPANDED broadcast, including one
                // whose playlist is null.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095335_8b207b1659.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s)) {
                return ;
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095335_8b207b1659.PlaylistManager.broadcast.ERROR".equals(s)) {
                String s1 = intent.getStringExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS");
                if (s1 != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    switch (PlaylistStatus.valueOf(s1)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Maps a ringtone kind to its label: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int id;
        switch (type) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    /**
     * The text is stored even when the view cannot be found yet, so onSaveInstanceState and later
     * comparisons still see it.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Seeds the manager's shared slot with an empty playlist carrying this screen's id, source,
     * modes and owner class, then asks the manager service to fill it from the four resource
     * arrays and save it to the JSON file. The result comes back as PLAYLIST_EXPANDED (or ERROR),
     * and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595095335_8b207b1659.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1595095335_8b207b1659_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
        playlistbuilder.id = "Audioplayer_1595095335_8b207b1659/playlist_35";
        playlistbuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistbuilder.shuffleMode = getShuffleMode();
        playlistbuilder.repeatMode = getRepeatMode();
        playlistbuilder.ownerClassName = getClass().getName();
        Audioplayer_1595095335_8b207b1659_PlaylistManager.setLoadedPlaylist(playlistbuilder.build());
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1595095335_8b207b1659_track_files);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1595095335_8b207b1659_track_titles);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1595095335_8b207b1659_track_descriptions);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1595095335_8b207b1659_track_types);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595095335_8b207b1659_playlist.json");
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then restores the
     * saved scroll position. The auto-play step repeats the one in onServiceConnected, because
     * either the playlist or the service may be the last to arrive.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audioplayer_1595095335_8b207b1659));
        } else {
            PlaylistAdapter audiolistadapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (audiolistadapter != null) {
                audiolistadapter.setPlaylist(currentPlaylist);
            }
        }
        restoreListPosition();
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean flag = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !flag)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoStart = false;
            } else if (autoStart) {
                boolean flag1 = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !flag1)) {
                    playTrack(0);
                }
                autoStart = false;
                return;
            }
        }
    }

    /**
     * Aligns a newly installed playlist with what the service is playing, then hands it to the
     * service. If the service's playlist is neither currentPlaylist itself nor equivalent to the
     * new one, it returns early and the service keeps its own playlist.
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist playlist1 = audioService.getPlaylist();
            if (playlist1 != null) {
                if (!playlist1.isSameInstance(currentPlaylist)) {
                    if (!playlist1.matches(playlist)) {
                        return;
                    }
                    // The service playlist's index is trusted only if that slot still holds the
                    // service's current item. Otherwise the item is searched in the new playlist,
                    // first as the same item and then by uri; if both give -1 the index is left as
                    // it is.
                    int j = playlist1.getCurrentIndex();
                    if (j == -1
                            || !AudioItem.areSame(playlist1.getItem(j),
                            audioService.getCurrentItem())) {
                        AudioItem audioitem = audioService.getCurrentItem();
                        if (audioitem != null) {
                            j = playlist.indexOf(audioitem);
                            if (j == -1)
                                j = playlist.indexOfUri(audioitem.uri);
                        } else {
                            j = -1;
                        }
                    }
                    if (playlist.isValidIndex(j))
                        playlist.setCurrentIndex(j);
                }
                // The new playlist records the service's playback state, which saveListPosition
                // later stores as "playerState".
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * One private preferences file holds the "REPEAT_MODE" and "PLAYLIST_MODE" keys used by the
     * getters and setters below.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev622020.app1016058.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Since loadRepeatPref supplies OFF whenever no value is stored,
     * the playlist, service and OFF fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatmode = loadRepeatPref();
        if(repeatmode == null)
            if(currentPlaylist != null)
                repeatmode = currentPlaylist.repeatMode;
            else
            if(audioService != null)
                repeatmode = audioService.getRepeatMode();
            else
                repeatmode = Playlist.RepeatMode.OFF;
        return repeatmode;
    }

    /**
     * Same order as getRepeatMode: preference first, then playlist, service, and SEQUENTIAL as the
     * last default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shufflemode = loadShuffleModePref();
        if(shufflemode == null)
            if(currentPlaylist != null)
                shufflemode = currentPlaylist.shuffleMode;
            else
            if(audioService != null)
                shufflemode = audioService.getShuffleMode();
            else
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        return shufflemode;
    }

    private Playlist.RepeatMode loadRepeatPref()
    {
        Playlist.RepeatMode repeatmode;
        SharedPreferences sharedpreferences = getPrefs();
        repeatmode = null;
        if(sharedpreferences != null)
        {
            String s = sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // A stored name that is not a RepeatMode constant makes valueOf throw.
            repeatmode = Playlist.RepeatMode.valueOf(s);
        }
        return repeatmode;
    }

    private Playlist.ShuffleMode loadShuffleModePref()
    {
        Playlist.ShuffleMode shufflemode;
        SharedPreferences sharedpreferences = getPrefs();
        shufflemode = null;
        if(sharedpreferences != null)
        {
            String s = sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // A stored name that is not a ShuffleMode constant makes valueOf throw.
            shufflemode = Playlist.ShuffleMode.valueOf(s);
        }
        return shufflemode;
    }

    /**
     * Uses the activity's own preferences (mode 0 is MODE_PRIVATE); with no saved "listIndex" the
     * list scrolls to position 0.
     */
    private void restoreListPosition() {
        SharedPreferences sharedpreferences = getPreferences(0);
        if (sharedpreferences != null) {
            int i = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }

        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (-1), plus the
     * playlist's player state and current track. commit() writes synchronously, so the values are
     * stored before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1)
                i = 0;
            SharedPreferences sharedpreferences = getPreferences(0);
            if (sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist's current index is set first so the service, given the same playlist, starts
     * from it. The item comes from the adapter, so recyclerView must already be set up. If the
     * service is not bound yet, the same play intent is used to bind, and onServiceConnected then
     * refreshes the display.
     */
    private void playTrack(int i) {
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(i);
        PlaylistAdapter audiolistadapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioitem = null;
        if (audiolistadapter != null) {
            audioitem = (AudioItem) audiolistadapter.getItem(i);
        }
        if (audioitem != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the cached title view makes updateNowPlaying treat the title as unset and
            // show the service's now-playing text.
            trackTitleView = null;
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, 1);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * True only when the service exists and holds a playlist matching currentPlaylist; most
     * broadcast and button handling is gated on this.
     */
    private boolean isPlayingCurrent() {
        boolean flag = true;
        if (audioService == null || currentPlaylist == null || !currentPlaylist.matches(audioService.getPlaylist()))
            flag = false;
        return flag;
    }

    /**
     * From API 23 writing system settings is a special permission checked with
     * Settings.System.canWrite; older versions always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * A device whose phone type is PHONE_TYPE_NONE cannot take calls, so ringtones are refused; a
     * missing TelephonyManager is treated as capable.
     */
    private boolean canSetRingtone() {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri always gives false.
     */
    private boolean isNewBadHtml(String s) {
        return s != null && !s.equals(lastBadHtml);
    }

    // Steps of the track-info classes (TrackTagsListener, TrackInfoFallbackRunnable).
    void initDialog() {
        infoTask = null;
    }

    void syncTrackInfoDialogWithPlayer() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        gettingTrackInfoItem = null;
    }

    /**
     * The cache service turns the stored file name into a full path, which must exist on disk; a
     * missing service or an empty name counts as unavailable.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * The task fields are cleared at once, while the dialog work is posted to the handler so it
     * runs on the activity's thread: the progress dialog (3) is removed, the info fields are
     * filled and the info dialog (2) is shown scrolled to the top.
     */
    void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo result) {
        infoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    applyStreamTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a stream. The comparison with ShoutcastInfo.empty() is by
     * reference. With real info the title becomes the item title, a blank line and the song title,
     * and the Shoutcast text lists online status (status non-zero), current and unique listeners,
     * peak, max and bitrate on separate lines. Artist, album and year are set empty so
     * onPrepareDialog hides those rows.
     */
    private void applyStreamTrackInfo(AudioItem item, ShoutcastInfo result) {
        String s;
        if (result != null && result != ShoutcastInfo.empty()) {
            String property = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + property + property + result.getSongTitle() : item.title;
            s = new StringBuilder()
                    .append(getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            s = "";
        }
        trackInfoShoutcast = s;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Stores the request, then offers the system write-settings screen for this package; returning
     * from it arrives in onActivityResult with request code 50, which retries applyRingtone if the
     * permission was granted.
     */
    private void requestWriteSettings(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface di, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev622020.app1016058"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface di) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * The refresh animation needs the refresh menu item; before onCreateOptionsMenu has found it,
     * the request is remembered in startProgressWhenReady instead.
     */
    private void startRefreshAnimation() {
        boolean flag;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            flag = false;
        } else {
            flag = true;
        }
        startProgressWhenReady = flag;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * The view lookup is repeated until it succeeds, so calls made before the controls exist do
     * nothing and do not fail.
     */
    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * seekBar is looked up again on every call because onStop nulls it. For a track of this
     * playlist the bar, times, title and buttons follow the service and a seek listener is
     * attached; otherwise everything resets to a disabled bar, "0:00" and the "no track" title.
     */
    private void updateNowPlaying() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingCurrent()) {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when it is unset or shows "no track", so an error
                // message or a live now-playing text is not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int i = audioService.getCurrentPosition();
                String s;
                if (i != -1) {
                    seekBar.setProgress(i);
                    s = TimeFormatter.format(i);
                } else {
                    seekBar.setProgress(0);
                    s = "0:00";
                }
                setCurrentTime(s);
                int j = audioService.getDuration();
                String s1;
                if (j != -1) {
                    s1 = TimeFormatter.format(j);
                } else {
                    s1 = "0:00";
                }
                setTotalTime(s1);
                if (audioService.isPlaying()) {
                    // Starts the once-a-second progressUpdater loop when the track is already
                    // playing.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public final void onProgressChanged(SeekBar seekbar, int i, boolean flag) {
                    // Only user drags (fromUser true) seek, so the setProgress calls from the
                    // updater and broadcasts do not loop back into seekTo.
                    if (flag) {
                        if (audioService != null) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(i);
                            }
                            setCurrentTime(TimeFormatter.format(i));
                        }
                    }
                }

                public final void onStartTrackingTouch(SeekBar seekbar) {
                }

                public final void onStopTrackingTouch(SeekBar seekbar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Pause shows only when playing is requested and the service holds this playlist; otherwise
     * play shows. Example: playing = true for another playlist still shows play. The hidden button
     * is GONE (8), not INVISIBLE.
     */
    private void updatePlayPauseButtons(boolean flag) {
        boolean flag1;
        if (flag && isPlayingCurrent()) {
            flag1 = true;
        } else {
            flag1 = false;
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (flag1)
                playButton.setVisibility(8);
            else
                playButton.setVisibility(0);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (flag1)
                pauseButton.setVisibility(0);
            else
                pauseButton.setVisibility(8);
    }

    /**
     * The manager reads the playlist to save from its shared slot, so currentPlaylist is placed
     * there before the SAVE service intent starts.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595095335_8b207b1659.PlaylistManager.action.SAVE", null, this, Audioplayer_1595095335_8b207b1659_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595095335_8b207b1659_playlist.json");
        Audioplayer_1595095335_8b207b1659_PlaylistManager.setLoadedPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * SEQUENTIAL and any other value reset the drawable and use the tint colour; SHUFFLE keeps the
     * current drawable and switches it to the accent colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shufflemode) {
        ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(imagebutton != null)
            switch (shufflemode)
            {
                case SEQUENTIAL:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imagebutton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

    }

    /**
     * The service's playlist is shuffled only when its order differs from currentPlaylist. When
     * both fields point to the same instance, the first shuffle already changed it, hasSameOrder
     * is then true, and it is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }
        Playlist playlist = null;
        if (audioService != null)
            playlist = audioService.getPlaylist();
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (currentPlaylist == null
                    || !playlist.hasSameOrder(currentPlaylist)))
                playlist.shuffle();
        }
        updateShuffleIcon(mode);
        // Persisted under "PLAYLIST_MODE" so getShuffleMode returns the new mode from now on.
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands currentPlaylist to the service and starts it at the playlist's current
            // index, or 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                Intent intent4 = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int j1;
                if (currentPlaylist != null)
                    j1 = currentPlaylist.getCurrentIndex();
                else
                    j1 = 0;
                intent4.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", j1);
                intent4.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                startService(intent4);
                eventName();
                getActivityTitleForAnalytics();
            }
        } else

            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent3 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent3);
                }
            } else

                if (id == R.id.stop) {
                    if (audioService != null) {
                        Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent2);
                    }
                } else

                    if (id == R.id.prev) {
                        if (isPlayingCurrent()) {
                            Intent intent1 = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                            startService(intent1);
                        } else
                        if (currentPlaylist != null) {
                            currentPlaylist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else

                        if (id == R.id.next) {
                            if (isPlayingCurrent()) {
                                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                startService(intent);
                            } else
                            if (currentPlaylist != null) {
                                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                                RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                                if (adapter1 != null)
                                    adapter1.notifyDataSetChanged();
                            } else
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        } else

                            if (id == R.id.indicator_shuffle) {
                                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and
                                // shows a toast for the new state.
                                Playlist.ShuffleMode shufflemode = getShuffleMode();
                                if (shufflemode == Playlist.ShuffleMode.SEQUENTIAL)
                                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                else
                                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                            } else

                                if (id == R.id.indicator_repeat) {
                                    // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then
                                    // back to OFF, with a toast for each step.
                                    Playlist.RepeatMode repeatmode = getRepeatMode();
                                    switch (repeatmode) {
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

    /**
     * Applies the mode to the service and the playlist, updates the icon and persists it under
     * "REPEAT_MODE"; the toast shows only for a non-empty message, and the menu paths pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatmode);
        if(currentPlaylist != null)
            currentPlaylist.repeatMode = repeatmode;
        updateRepeatIcon(repeatmode);
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if(s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * OFF uses the plain repeat icon in the tint colour, ONE_TRACK the repeat-one icon in the
     * accent colour, and ALL_TRACKS the plain icon in the accent colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatmode)
    {
        ImageView imageview = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageview != null)
            switch(repeatmode)
            {
            case OFF:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }

    }

    /**
     * The same click listener serves both buttons and tells them apart by the button id it
     * receives; the cancel listener covers back-press and outside touches.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * An argument of -1 means take the accent from the toolbar theme's primary text colour, when
     * that theme attribute resolves; the tint is the theme's secondary text colour derived from
     * the accent. onCreate passes 0xffffffff, which as an int is -1, so it takes the theme branch.
     */
    private void applyToolbarColors(int i)
    {
        if(i == -1)
        {
            int j = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(j != 0)
            {
                i = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, j));
                accentColor = i;
            }
        } else
        {
            accentColor = i;
        }
        tintColor = accentColor;
        int k = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(k != 0)
        {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, k), accentColor);
        }
        ImageView imageview = (ImageView)findViewById(R.id.play);
        if(imageview != null)
            imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview1 = (ImageView)findViewById(R.id.pause);
        if(imageview1 != null)
            imageview1.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView textview = (TextView)findViewById(R.id.track_title);
        if(textview != null)
            textview.setTextColor(accentColor);
        TextView textview1 = (TextView)findViewById(R.id.time_current);
        if(textview1 != null)
            textview1.setTextColor(accentColor);
        ImageView imageview2 = (ImageView)findViewById(R.id.prev);
        if(imageview2 != null)
            imageview2.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview3 = (ImageView)findViewById(R.id.next);
        if(imageview3 != null)
            imageview3.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView imagebutton = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imagebutton != null)
            imagebutton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview4 = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageview4 != null)
            imageview4.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView textview2 = (TextView)findViewById(R.id.time_total);
        if(textview2 != null)
            textview2.setTextColor(accentColor);
    }

    /**
     * A swatch colour other than -1 paints the controls bar; the second value always goes on to
     * applyToolbarColors.
     */
    protected void onToolbarSwatchReady(int i, int j)
    {
        if(i != -1)
        {
            toolbarColor = i;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if(linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(j);
    }

    /**
     * Sets up the controls and the list, restores dialog and status state from the bundle, reads
     * the auto-play extras, then gets a playlist: from resources directly, or through the manager
     * when it is expandable or already loading. The order matters because loadPlaylist and
     * refreshList use fields set earlier here.
     */
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1595095335_8b207b1659_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if(viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) leaves the inflated layout's own root id in place.
            viewstub.setInflatedId(-1);
            if(viewstub.inflate() == null)
                viewstub.setVisibility(8);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imagebutton = (ImageButton)findViewById(R.id.prev);
        if(imagebutton != null)
            imagebutton.setOnClickListener(this);
        ImageButton imagebutton1 = (ImageButton)findViewById(R.id.next);
        if(imagebutton1 != null)
            imagebutton1.setOnClickListener(this);
        ImageButton imagebutton2 = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imagebutton2 != null)
            imagebutton2.setOnClickListener(this);
        ImageButton imagebutton3 = (ImageButton)findViewById(R.id.indicator_repeat);
        if(imagebutton3 != null)
            imagebutton3.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once per instance; the share actions use it for the app name when no track text
        // is available.
        if(appId == -1)
            appId = AppNameHelper.getAppNameId(this);
        boolean flag = false;
        if(bundle != null)
        {
            boolean flag1;
            String s;
            if(bundle.getBoolean("ShowingTrackInfo"))
                flag1 = true;
            else
                flag1 = false;
            showingTrackInfo = flag1;
            lastBadHtml = bundle.getString("LastBad7Html");
            AudioItem audioitem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            boolean flag2;
            if(audioitem != null)
                flag2 = true;
            else
                flag2 = false;
            flag = flag2;
            gettingTrackInfoItem = audioitem;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            s = bundle.getString("StatusText");
            statusText = s;
            if(s != null)
                setTrackTitle(s);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        boolean flag3 = false;
        Intent intent2 = getIntent();
        if(intent2 != null)
        {
            autoPlayTrack = intent2.getIntExtra("AutoPlayTrack", -1);
            flag3 = intent2.getBooleanExtra("fromNotification", false);
        }
        // autoStart is true only for a fresh start: no saved bundle and not launched from a
        // notification. Example: rotation gives a bundle, so autoStart is false and nothing
        // restarts.
        if(bundle != null || flag3)
            flag3 = false;
        else
            flag3 = true;
        autoStart = flag3;
        // If the manager is already loading, its broadcast will deliver the playlist, so no new
        // request is made here.
        if(!Audioplayer_1595095335_8b207b1659_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1595095335_8b207b1659_track_types,
                    R.array.Audioplayer_1595095335_8b207b1659_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long l;
                // The cached playlist file is accepted for up to one day (1000*60*60*24 =
                // 86,400,000 ms), but for a restore with the info dialog or an info lookup in
                // progress the max age is 0.
                if (showingTrackInfo || flag) {
                    l = 0L;
                } else {
                    l = 1000 * 60 * 60 * 24;
                }
                loadPlaylist(l);
            } else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays and shown right away.
                Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
                playlistbuilder.id = "Audioplayer_1595095335_8b207b1659/playlist_35";
                Playlist.PlaylistBuilder resourceBuilder = playlistbuilder.fromResources(this,
                        R.array.Audioplayer_1595095335_8b207b1659_track_files,
                        R.array.Audioplayer_1595095335_8b207b1659_track_titles,
                        R.array.Audioplayer_1595095335_8b207b1659_track_descriptions,
                        R.array.Audioplayer_1595095335_8b207b1659_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                currentPlaylist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start while loading, expandability is still computed so the refresh
            // action is offered; the animation restarts if the manager is expanding.
            if(bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1595095335_8b207b1659_track_types,
                        R.array.Audioplayer_1595095335_8b207b1659_track_files);
            }
            if(Audioplayer_1595095335_8b207b1659_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        applyToolbarColors(0xffffffff);
    }

    @Override
    protected Dialog onCreateDialog(int i)
    {
        Dialog dialog;
        switch (i) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressdialog = new ProgressDialog(this);
                dialog = progressdialog;
                progressdialog.setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface di) {
                        // Cancelling the progress dialog stops the task and clears the lookup
                        // state, so a late result has nothing to attach to.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(i);
                break;
        }
        return dialog;
    }

    /**
     * The share item is pinned to the action bar (2 is SHOW_AS_ACTION_ALWAYS) or removed; the
     * refresh item is kept only for expandable playlists and picks up a deferred animation.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if(showShareAction)
        {
            MenuItem menuitem1 = menu.findItem(R.id.share);
            if(menuitem1 != null)
            {
                menuitem1.setShowAsAction(2);
                if(menuitem1 != null)
                {
                    menuitem1.setShowAsAction(2);
                    menuitem1.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
                startRefreshAnimation();
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled;
        switch (menuitem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position before re-expanding, so restoreListPosition
                // returns to the same rows once the new list arrives.
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String s = "";
                // The share text comes from the service's loaded track (now-playing text plus the
                // uri for remote items), otherwise from the playlist's current item, and finally
                // from the app name when both are empty.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioitem = audioService.getCurrentItem();
                    if (audioitem != null && audioitem.isRemote()) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + audioitem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    s = listeningText(currentPlaylist.getCurrentItem());
                }
                String shareText = s.length() == 0
                        ? getString(R.string.listening_to, AppNameHelper.getAppName(this, appId)) : s;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuitem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                MenuItem checkedItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu1 = repeatItem.getSubMenu();
            if (submenu1 != null) {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatmode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem1 = submenu1.findItem(itemId);
                if (checkedItem1 != null) {
                    checkedItem1.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    applyRingtone(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFor(pendingIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFor(pendingIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFor(pendingIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * A running info lookup is cancelled so it cannot post a dialog to a destroyed activity, and
     * the blinker is stopped for the same reason.
     */
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
        return;
    }

    @Override
    public void onResume() {
        super.onResume();
        return;
    }

    /**
     * After a restart an expandable playlist is brought up to date: EXPANDED re-expands and SAVED
     * reloads with the one-day max age; any other status does nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playliststatus = Audioplayer_1595095335_8b207b1659_PlaylistManager.readStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playliststatus == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    /**
     * Asks the manager to load the JSON playlist file if it is no older than the given
     * milliseconds; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long l) {
        Intent intent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595095335_8b207b1659.PlaylistManager.action.LOAD", null, this, Audioplayer_1595095335_8b207b1659_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595095335_8b207b1659_playlist.json");
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The item id is the track index set in onCreateItemContextMenu and the group id chooses the
     * action; ids of -1 and unknown groups go to super. Returning true marks the item as handled
     * even when a guard skips the action.
     */
    public boolean onContextItemSelected(MenuItem menuitem) {
        int i = menuitem.getItemId();
        if (i == -1) {
            return super.onContextItemSelected(menuitem);
        }
        int j = menuitem.getGroupId();
        AudioItem audioitem;
        Intent intent;
        Intent intent1;
        if (j != 6) {
            switch (j) {
                // Groups 1 to 3 go to applyRingtone when system settings can be written, otherwise
                // through requestWriteSettings first.
                case 1:
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            applyRingtone(1, i);
                        } else {
                            requestWriteSettings(1, i);
                        }
                    }
                    break;

                case 2:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            applyRingtone(2, i);
                        } else {
                            requestWriteSettings(2, i);
                        }
                    }
                    break;

                case 3:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            applyRingtone(3, i);
                        } else {
                            requestWriteSettings(3, i);
                        }
                    }
                    break;

                case 4:
                    if (showShareMenu) {
                        Intent shareIntent = null;
                        if (currentPlaylist != null) {
                            audioitem = currentPlaylist.getItem(i);
                            if (audioitem != null) {
                                String s4 = listeningText(audioitem);
                                String s;
                                if (s4.length() == 0) {
                                    s = getString(R.string.listening_to, AppNameHelper.getAppName(this, appId));
                                } else {
                                    s = s4;
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", s);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Download and then play: a PendingIntent for the audio service's PLAY action,
                // carrying track index, playlist id, manager prefix, title and a playlist-load
                // intent, is given to the cache download so playback starts when it finishes. Only
                // remote non-live items qualify.
                case 11:
                    if (currentPlaylist == null) {
                        return true;
                    }
                    audioitem = currentPlaylist.getItem(i);
                    if (audioitem != null && audioitem.isRemote() && !audioitem.type.isLiveStream()) {
                        int i1 = IdGenerator.next();
                        Playlist playlist1 = currentPlaylist;
                        String s4 = audioitem.title;
                        Intent intent3 = new Intent("com.mivorio.dev622020.app1016058.audio.action.PLAY", null, this, AudioService.class);
                        intent3.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", i);
                        intent3.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                        if (playlist1 != null) {
                            intent3.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_ID", playlist1.id);
                        }
                        intent3.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1595095335_8b207b1659_PlaylistManager.getPrefix());
                        if (s4 != null && !s4.isEmpty()) {
                            intent3.putExtra("com.mivorio.dev622020.app1016058.extra.TITLE", s4);
                        }
                        Intent intent4 = Audioplayer_1595095335_8b207b1659_PlaylistManager.createLoadIntent(this, "Audioplayer_1595095335_8b207b1659_playlist.json");
                        intent3.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent4, 0));
                        PendingIntent pendingintent = PendingIntent.getService(this, i1, intent3, 0);
                        if (pendingintent != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise an intent starts the cache service with the same uri and
                            // auto-play intent.
                            if (cacheService != null) {
                                cacheService.downloadItem(audioitem.uri, false, true, pendingintent);
                            } else {
                                Intent intent5 = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent5.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", audioitem.uri);
                                intent5.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY", true);
                                intent5.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY_INTENT", pendingintent);
                                startService(intent5);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Download only: same item rules as above but no auto-play.
                case 12:
                    if (currentPlaylist == null) {
                        return true;
                    }
                    audioitem = currentPlaylist.getItem(i);
                    if (audioitem == null) {
                        return true;
                    }
                    if (!audioitem.isRemote() || audioitem.type.isLiveStream()) {
                        return true;
                    }
                    if (cacheService != null) {
                        cacheService.downloadDefault(audioitem.uri);
                    } else {
                        intent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", audioitem.uri);
                        intent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                    break;

                case 13:
                    if (currentPlaylist != null && cacheService != null) {
                        audioitem = currentPlaylist.getItem(i);
                        if (audioitem != null) {
                            cacheService.cancelDownload(audioitem.uri);
                        }
                    }
                    break;

                case 19:
                    if (currentPlaylist == null) {
                        return true;
                    }
                    audioitem = currentPlaylist.getItem(i);
                    if (audioitem == null) {
                        return true;
                    }
                    if (cacheService != null) {
                        cacheService.deleteItem(audioitem.uri);
                    } else {
                        intent1 = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent1.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", audioitem.uri);
                        startService(intent1);
                    }
                    break;

                // Restart from the beginning: for the track that is current in the service the
                // player seeks to 0 and its cached progress is reset; for another track only the
                // cached progress is reset, which needs the cache service.
                case 18:
                    if (audioService == null || currentPlaylist == null) {
                        return true;
                    }
                    boolean changed = false;
                    boolean flag1;
                    if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(i)) {
                        flag1 = true;
                    } else {
                        flag1 = false;
                    }
                    if (flag1) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(currentPlaylist.getUri(i), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(currentPlaylist.getUri(i), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Stop acts only when the chosen row is the service's current track of this
                // playlist.
                case 17:
                    if (audioService == null || currentPlaylist == null) {
                        return true;
                    }
                    boolean flag2;
                    if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(i)) {
                        flag2 = true;
                    } else {
                        flag2 = false;
                    }
                    if (flag2) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent2);
                    }
                    break;

                // Pause likewise acts only on the service's current track of this playlist.
                case 16:
                    if (audioService == null || currentPlaylist == null) {
                        return true;
                    }
                    boolean flag3;
                    if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(i)) {
                        flag3 = true;
                    } else {
                        flag3 = false;
                    }
                    if (!flag3) {
                        return true;
                    }
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    break;

                case 14:
                case 15:
                    playTrack(i);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                default:
                    return super.onContextItemSelected(menuitem);
            }
        } else {
            // Group 6 records the item and shows the progress dialog; onPrepareDialog for dialog 3
            // starts the actual lookup.
            if (currentPlaylist != null) {
                audioitem = currentPlaylist.getItem(i);
                if (audioitem != null) {
                    gettingTrackInfoItem = audioitem;
                    showDialog(3);
                }
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the audio service unless a bind is already live or in progress, registers the three
     * local receivers if they are not registered, then refreshes the controls from whatever
     * service state is known.
     */
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev622020.app1016058.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, 1);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.mivorio.dev622020.app1016058.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.mivorio.dev622020.app1016058.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentfilter1 = new IntentFilter("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.mivorio.dev622020.app1016058.SetRingtoneService.ERROR");
            intentfilter1.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentfilter1);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentfilter2 = new IntentFilter("com.mivorio.dev622020.app1016058.Audioplayer_1595095335_8b207b1659.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595095335_8b207b1659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595095335_8b207b1659.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595095335_8b207b1659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595095335_8b207b1659.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentfilter2);
            }
        }
        updateNowPlaying();
    }

    /**
     * Saves the track-info fields, the title text and the menu flags for onCreate. The scroll
     * offset is read from the dialog only while it is showing.
     */
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache pass, unbinds and unregisters receivers. Cached views are dropped so updateNowPlaying
     * and setTrackTitle look them up again.
     */
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audioplayer_1595095335_8b207b1659_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceConnected || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * One Toast is reused, so quick repeated toggles replace the text instead of stacking
     * messages.
     */
    private void showToast(String s)
    {
        if(s != null && s.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Dialog 2 fills the info view from the trackInfo* fields: the title falls back to "track has
     * no title", and each other section's heading, divider line and text are shown together or all
     * set GONE. Dialog 3 starts the lookup that fits the item.
     */
    protected void onPrepareDialog(int i, Dialog dialog)
    {
        super.onPrepareDialog(i, dialog);
        if(i == 2)
        {
label0:
            {
                if(!(showingTrackInfo & (trackInfoView != null)))
                    break label0;
                TextView textview = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(textview != null)
                {
                    String s;
label1:
                    {
                        if(trackInfoTitle != null)
                        {
                            s = trackInfoTitle;
                            if(s.length() > 0)
                                break label1;
                        }
                        s = getString(R.string.track_has_no_title);
                    }
                    textview.setText(s);
                }
                View view2 = trackInfoView.findViewById(R.id.artist_heading);
                View view3 = trackInfoView.findViewById(R.id.artist_line);
                TextView textview2 = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(view2 != null)
                        view2.setVisibility(0);
                    if(view3 != null)
                        view3.setVisibility(0);
                    if(textview2 != null)
                    {
                        textview2.setText(trackInfoArtist);
                        textview2.setVisibility(0);
                    }
                } else
                {
                    if(view2 != null)
                        view2.setVisibility(8);
                    if(view3 != null)
                        view3.setVisibility(8);
                    if(textview2 != null)
                        textview2.setVisibility(8);
                }
                View view4 = trackInfoView.findViewById(R.id.album_heading);
                View view5 = trackInfoView.findViewById(R.id.album_line);
                TextView textview3 = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(view4 != null)
                        view4.setVisibility(0);
                    if(view5 != null)
                        view5.setVisibility(0);
                    if(textview3 != null)
                    {
                        textview3.setText(trackInfoAlbum);
                        textview3.setVisibility(0);
                    }
                } else
                {
                    if(view4 != null)
                        view4.setVisibility(8);
                    if(view5 != null)
                        view5.setVisibility(8);
                    if(textview3 != null)
                        textview3.setVisibility(8);
                }
                View view6 = trackInfoView.findViewById(R.id.year_heading);
                View view7 = trackInfoView.findViewById(R.id.year_line);
                TextView textview4 = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(view6 != null)
                        view6.setVisibility(0);
                    if(view7 != null)
                        view7.setVisibility(0);
                    if(textview4 != null)
                    {
                        textview4.setText(trackInfoYear);
                        textview4.setVisibility(0);
                    }
                } else
                {
                    if(view6 != null)
                        view6.setVisibility(8);
                    if(view7 != null)
                        view7.setVisibility(8);
                    if(textview4 != null)
                        textview4.setVisibility(8);
                }
                View view8 = trackInfoView.findViewById(R.id.shoutcast_heading);
                View view9 = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textview5 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(view8 != null)
                        view8.setVisibility(0);
                    if(view9 != null)
                        view9.setVisibility(0);
                    if(textview5 != null)
                    {
                        textview5.setText(trackInfoShoutcast);
                        textview5.setVisibility(0);
                    }
                } else
                {
                    if(view8 != null)
                        view8.setVisibility(8);
                    if(view9 != null)
                        view9.setVisibility(8);
                    if(textview5 != null)
                        textview5.setVisibility(8);
                }
                View view10 = trackInfoView.findViewById(R.id.description_heading);
                View view11 = trackInfoView.findViewById(R.id.description_line);
                TextView textview6 = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(view10 != null)
                        view10.setVisibility(0);
                    if(view11 != null)
                        view11.setVisibility(0);
                    if(textview6 != null)
                    {
                        textview6.setText(trackInfoDescription);
                        textview6.setVisibility(0);
                        // The scroll is posted so it runs after the new text has been laid out,
                        // restoring the offset saved before recreation.
                        final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollview != null)
                            scrollview.post(new Runnable() {
                                public final void run()
                                {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else
                {
                    if(view10 != null)
                        view10.setVisibility(8);
                    if(view11 != null)
                        view11.setVisibility(8);
                    if(textview6 != null)
                        textview6.setVisibility(8);
                }
            }
        } else if(i == 3)
        {
            // Live streams use MetadataTask unless their uri equals lastBadHtml, in which case the
            // dialog opens at once with empty info. Asset files use AssetMetadataTask and other
            // items StreamInfoTask; all of them report through listener objects built with this
            // activity.
            final AudioItem audioitem = gettingTrackInfoItem;
            if(audioitem != null)
            {
                if(audioitem.type.isLiveStream())
                {
                    if(isNewBadHtml(audioitem.uri))
                    {
                        gettingTrackInfoItem = audioitem;
                        MetadataTask streaminfotask = new MetadataTask(new Audioplayer_1595095335_8b207b1659_MetadataResultListener(this, audioitem));
                        infoTask = streaminfotask;
                        streaminfotask.execute(new String[] {
                            audioitem.uri
                        });
                        return;
                    }
                    onTrackInfoLoaded(audioitem, ShoutcastInfo.empty());
                    return;
                }
                gettingTrackInfoItem = audioitem;
                TrackInfoListener infoListener = new Audioplayer_1595095335_8b207b1659_TrackTagsListener(this, audioitem);
                if(audioitem.isAsset())
                {
                    AssetMetadataTask assetinfotask = new AssetMetadataTask(infoListener);
                    infoTask = assetinfotask;
                    try
                    {
                        String s = audioitem.uri;
                        // Asset paths are prefixed with the playlist folder when one is set.
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                        String s2 = currentPlaylist != null ? currentPlaylist.folder : null;
                        String path = s2 != null && !"".equals(s2) ? s2 + "/" + s : s;
                        assetinfotask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    }
                    catch(IOException ioexception)
                    {
                        ioexception.printStackTrace();
                        infoTask = null;
                        gettingTrackInfoItem = null;
                        if(handler != null)
                            handler.post(new Audioplayer_1595095335_8b207b1659_TrackInfoFallbackRunnable(this, audioitem));
                        return;
                    }
                }
                StreamInfoTask audioinfotask = new StreamInfoTask(infoListener);
                infoTask = audioinfotask;
                audioinfotask.execute(new String[] {
                    audioitem.uri
                });
                return;
            }
            // With no item to look up, the progress dialog is removed with a toast.
            if(handler != null)
                handler.post(new Audioplayer_1595095335_8b207b1659_TrackInfoErrorRunnable(this));
        }
    }
}
