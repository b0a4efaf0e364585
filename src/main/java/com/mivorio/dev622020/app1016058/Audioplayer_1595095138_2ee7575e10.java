/*
 * Drives an audio player screen: it shows a playlist in a RecyclerView, sends play, pause, stop,
 * next and previous requests to a bound AudioService, and mirrors the service's state in a seek
 * bar, time labels, a title line and shuffle and repeat indicators. The playlist is built straight
 * from resource arrays or, when those arrays need expanding, comes from a PlaylistManager service
 * whose results arrive as local broadcasts. Whichever of the playlist and the service connection
 * arrives second performs any pending auto-play. Shuffle and repeat choices are stored in shared
 * preferences and win over the modes a playlist carries. Per-track context actions share,
 * download, delete or fetch metadata for an info dialog, or pass through a permission chain before
 * SetRingtoneService is asked to use the track as a ringtone, notification or alarm sound.
 */
package com.mivorio.dev622020.app1016058;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

/**
 * Serves as the click listener for the transport and mode buttons wired in onCreate, and as the
 * playlist adapter's item-click and context-menu listener; refreshPlaylistView passes this
 * instance for all three adapter listener roles. Service binding, broadcast receivers and cached
 * view lookups follow the start/stop lifecycle: onStart sets them up and onStop releases them, so
 * the service reference and views may be null in between.
 */
public class Audioplayer_1595095138_2ee7575e10 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it about the
     * "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved under "StatusText" and compared with the
     * no_track string to decide whether the title still needs the service's now-playing text.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. It is null before the
     * first connection, so every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so its background loop does not keep running after the
     * screen is hidden.
     */
    private PlaylistCacheTask playlistCacheTask;
    /**
     * Content view of the track info dialog (id 2). onCreateDialog inflates it once,
     * onPrepareDialog fills it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the info dialog. It is saved across recreation and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text fields for the info dialog. showTrackInfo sets them, onPrepareDialog displays them, and
     * each is saved and restored through the instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched behind the progress dialog (id 3). While non-null
     * it is saved as "GettingTrackInfo", so a recreated activity starts the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * Metadata task behind the progress dialog. Cancelling that dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml with a live-stream uri: when they are equal, the metadata fetch is
     * skipped and empty stream info is shown. Being volatile, a write from one thread is seen by
     * reads on others.
     */
    volatile String lastFetchedHtml;
    /**
     * True when the track resources need expansion through PlaylistManager. It decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It asks for track 0 to
     * start once, and is cleared after the first attempt whether or not playback started.
     */
    private boolean shouldAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action in the options menu. It is null before the menu exists and whenever
     * needRefresh removed the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Means progress was requested while no refresh item existed. onCreateOptionsMenu replays it,
     * and it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * restored from the bundle.
     */
    private boolean needRefresh;
    /**
     * True while the info dialog should be visible; both of its close paths clear it. After
     * recreation, a true value forces the playlist load to use a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. onServiceConnected may swap it for the service's own instance when
     * the two match, so both then share one current index and one order.
     */
    private Playlist playlist;
    private CacheServiceHandle pendingCacheState;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppNameHelper. The share fallback text
     * uses it.
     */
    int stationId = -1;
    /**
     * Context action waiting on a permission (1 ringtone, 2 notification, 3 alarm), or -1 for
     * none. Every dialog button, cancel and result path resets it.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the playlist position of the item awaiting a permission, not a
     * sound type; -1 means none.
     */
    private int pendingSoundType = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the current one.
     */
    private Toast toast = null;
    /**
     * Placeholder tints; applyThemeColors overwrites both from the theme or the toolbar swatch.
     */
    private int accentColor = -536870913;
    private int mutedColor = -536870913;
    /**
     * serviceBound is set only in onServiceConnected. bindingInProgress stays true from
     * bindService until onStop, so onStart does not bind a second time while a connection is
     * pending or already made; onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * Gate the context-menu entries and the share action; nothing in this class changes them after
     * initialisation.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    private boolean blinkState = false;
    /**
     * Handler created with the activity. showTrackInfo posts its UI work here, so the dialog code
     * runs on this handler's thread whatever thread calls showTrackInfo.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It takes precedence
     * over shouldAutoPlay and is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it reconciles the activity playlist with the
     * service's playlist, then runs any pending auto-play. Both this callback and
     * refreshPlaylistView do so because either the playlist or the service can become available
     * first.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Later steps check audioService for null instead of assuming the binder's reference
            // resolved.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the blink starts, because updatePlaybackUi resets the
            // blink when the service is not on this playlist.
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startStatusBlink();
            }
            // Three cases. If the service holds a non-empty playlist that matches, the activity
            // adopts that instance. If the service has no playlist or an empty one, it receives
            // the activity's. If it holds a different non-empty playlist, that playlist is left
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Playback requested from here starts at the beginning, with resume turned
                        // off.
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                }
                // Auto-play may start only when the service is stopped, or is paused on a
                // different playlist. For example, a service paused on this same playlist gives
                // false, so reopening the screen does not restart that track.
                boolean startAllowed = audioService.isStopped()
                        || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                // Both auto-play requests are consumed even when starting is not allowed, so each
                // fires at most once per launch.
                if (autoPlayTrack >= 0) {
                    if (startAllowed)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (startAllowed)
                        playTrackAt(0);
                    shouldAutoPlay = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. It records the service and gives it the shared cache file
     * name, then this activity's own cache file name for loadAndMerge.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentItem("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1595095138_2ee7575e10_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // pendingCacheState is dropped together with the connection.
            cacheBound = false;
            pendingCacheState = null;
        }
    };

    // Toggles the current time label to blink while playback is paused.
    private Blinker blinkTimer = new Blinker(new Runnable() {
        // Each tick flips the label between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps the
        // label's layout space, so the controls do not shift while it blinks.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(0);
                } else {
                    currentTimeView.setVisibility(4);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Self-rescheduling progress tick. It posts itself again after 1000 ms only while the service
     * reports playing, so pausing or stopping ends the chain and updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the label then shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text. The title gets a parenthesised suffix from whichever of artist, album and
     * year are present. For example, title "Song", artist "A", no album and year "1999" give "Song
     * (A, 1999)"; album "B" alone gives "Song (B)". Remote items also get a space and their uri.
     * Without a title the uri alone is used. The result always passes through the listening_to
     * format string, even when the text is empty.
     */
    private String buildNowPlayingText(AudioItem track) {
        String s = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                if (track.isRemote()) {
                    s = (title.length() > 0 ? title + " " : title) + track.uri;
                } else {
                    s = title;
                }
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    s = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Second step of the ringtone chain: external storage write access. When it is missing, the
     * method asks for it (with a rationale dialog first if the system recommends one) and returns;
     * onRequestPermissionsResult finishes the job using the stored pending values. When it is
     * already granted, the action runs at once. Request code 3 maps to sound type 4, the alarm
     * label in getSoundTypeLabel.
     */
    private void requestSoundPermissionAndSet(final int requestCode, final int itemPosition) {
        pendingRequestCode = requestCode;
        pendingSoundType = itemPosition;
        // A result of 0 means the permission is granted.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // One listener serves both buttons of the dialog built by showPermissionDialog;
                // the which value tells them apart.
                DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        switch (which) {
                            // -2 is the negative (cancel) button, so the pending request is
                            // forgotten.
                            case -2:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                return;
                            // -1 is the positive (OK) button. The system request uses the stored
                            // pendingRequestCode, so its result comes back with code 1, 2 or 3.
                            case -1:
                                ActivityCompat.requestPermissions(Audioplayer_1595095138_2ee7575e10.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                return;
                        }
                    }
                };
                // Dismissing the dialog by back press or outside touch also clears the pending
                // request.
                DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), onclicklistener, oncancellistener);
                return;
            }
            // No rationale is needed (for instance on the first ask), so the system dialog is
            // shown directly.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        if (requestCode == 1)
            setRingtoneOrSound(itemPosition, 1);
        else if (requestCode == 2)
            setRingtoneOrSound(itemPosition, 2);
        else if (requestCode == 3)
            setRingtoneOrSound(itemPosition, 4);
        // A request that ran immediately leaves nothing pending.
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON playlist, passing maxAgeMillis as
     * the MAX_AGE_MILLISECS extra. onCreate passes 86400000 (24 hours) normally and 0 when the
     * info dialog was open or pending. PlaylistManagerReceiver handles PLAYLIST_LOADED by adopting
     * the playlist and PLAYLIST_NOT_LOADED by expanding it from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595095138_2ee7575e10.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1595095138_2ee7575e10_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME",
                "Audioplayer_1595095138_2ee7575e10_playlist.json");
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the info dialog for a track. The task and pending fields are cleared before anything
     * else, so the progress dialog's cancel listener finds no task. The UI work is posted to the
     * handler.
     */
    void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the progress dialog (id 3) before the info dialog (id 2) is shown.
                    removeDialog(3);
                    String s;
                    // ShoutcastInfo.empty() is compared by identity, as a marker for "no stream
                    // data". For example, item "Radio" with song title "Tune" gives the title
                    // "Radio", a blank line, then "Tune".
                    if (streamInfo != null && streamInfo != ShoutcastInfo.empty()) {
                        String s1 = System.getProperty("line.separator");
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0
                                ? trackItem.title + s1 + s1 + streamInfo.getSongTitle() : trackItem.title;
                        s = new StringBuilder()
                                .append(getString(streamInfo.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)).append(s1)
                                .append(getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(s1)
                                .append(getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(streamInfo.peakListeners))).append(s1)
                                .append(getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(streamInfo.maxListeners))).append(s1)
                                .append(getString(R.string.metadata_bitrate,
                                        Integer.valueOf(streamInfo.bitrate))).toString();
                    } else {
                        trackInfoTitle = trackItem.title;
                        s = "";
                    }
                    trackInfoShoutcast = s;
                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // sections for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the dialog after its first creation, and onPrepareDialog
                    // refills it from the fields set above on every show.
                    showDialog(2);
                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL gets the plain shuffle icon in the muted tint. SHUFFLE keeps the current drawable
     * and takes the accent tint. Any other value falls back to the muted look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shufflemode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = mutedColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity playlist and to the service's playlist, persists it, then
     * confirms with a toast when a message is given. The menu path passes null, so no toast is
     * shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist playlist1 = audioService != null ? audioService.getPlaylist() : null;
        if (playlist1 != null) {
            playlist1.shuffleMode = shufflemode;
            // The service playlist is shuffled only when its order differs from the activity
            // playlist. When onServiceConnected made them the same instance, it was already
            // shuffled just above and is not shuffled a second time.
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !playlist1.hasSameOrder(playlist)))
                playlist1.shuffle();
        }
        updateShuffleIndicator(shufflemode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                // Stored by enum name; loadSavedShuffleMode reads it back with valueOf.
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF and unknown values get the plain repeat icon in the muted tint, ONE_TRACK the repeat-one
     * icon in accent, and ALL_TRACKS the plain icon in accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatmode) {
        ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview == null)
            return;
        switch (repeatmode) {
            case OFF:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                return;
            case ONE_TRACK:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
            case ALL_TRACKS:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
            default:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated first, then the local playlist, then the indicator. The mode is
     * stored under "REPEAT_MODE", which getRepeatMode reads before anything else.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s) {
        if (audioService != null)
            audioService.setRepeatMode(repeatmode);
        if (playlist != null)
            playlist.repeatMode = repeatmode;
        updateRepeatIndicator(repeatmode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * The same click listener is attached to both buttons; callers tell them apart by the which
     * value.
     */
    private void showPermissionDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * The flag says whether the service is playing. The pause button shows only when that is true
     * and the service holds this playlist; otherwise the play button shows. Exactly one of the two
     * is visible whenever both views exist, and the views are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean flag) {
        boolean playing = flag && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise it checks
     * the path the cache service maps the name to.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null value that differs from lastFetchedHtml, and false for null. While
     * lastFetchedHtml is null, any non-null uri counts as new.
     */
    private boolean isNewHtml(String s) {
        return s != null && !s.equals(lastFetchedHtml);
    }

    /**
     * First step of the ringtone chain on API 23 and above. OK opens the system screen for
     * modifying settings for this package with request code 50. onActivityResult then checks the
     * permission and moves on to the storage step with the pending values kept here.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemPosition) {
        pendingRequestCode = requestCode;
        pendingSoundType = itemPosition;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialoginterface, int whichButton) {
                switch (whichButton) {
                    case -2:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The URI names this app's package, so the settings screen opens directly
                        // on its entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev622020.app1016058"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialoginterface) {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        });
    }

    // Keeps the service's playlist in step with a freshly loaded copy of the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service has no playlist, matching is skipped and the new playlist is handed
        // straight over.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // When the service playlist is the activity's previous instance, it is replaced
                // without any index matching; only the player state is copied.
                if (!current.isSameInstance(playlist)) {
                    // The service is playing some other playlist, so it is left alone.
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // If the service's own index no longer points at its current item, the item is
                    // searched in the new list, first as an item and then by uri. For example, a
                    // service at index 3 whose current item is found at 5 in the reloaded list
                    // gets index 5.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the playing, paused or stopped state over, so the new instance reports
                // the same state as the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty text is ignored, and the single Toast is created on first use.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * A primaryColor of -1 means "none supplied": the accent becomes the primary text colour of
     * the toolbar theme, or stays as it is when that theme attribute does not resolve. The muted
     * colour is the theme's secondary text colour, derived with the accent as input, or the accent
     * itself when the theme is missing. Transport buttons and time and title labels take the
     * accent. Shuffle and repeat take the muted tint here; updateShuffleIndicator and
     * updateRepeatIndicator give them the accent when their mode is on.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                accentColor = primaryColor;
            }
        } else {
            accentColor = primaryColor;
        }
        mutedColor = accentColor;
        int drawControlsThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (drawControlsThemeId != 0) {
            mutedColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, drawControlsThemeId), accentColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(accentColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeatView != null) {
            indicatorRepeatView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(accentColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, track not a
     * live stream, and telephony present for type 1. Only when all pass is SetRingtoneService
     * started with the item, the playlist folder and the type. Each failure shows its own long
     * toast, with the type's label where the message needs one.
     */
    private void setRingtoneOrSound(final int itemPosition, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioitem = null;
                if (playlist.isValidIndex(itemPosition))
                    audioitem = playlist.getItem(itemPosition);
                if (audioitem != null) {
                    if (audioitem.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    else if (!hasTelephony() && ringtoneType == 1)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_ITEM", audioitem);
                        intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    /**
     * Selects the track, hands the whole playlist to the service and starts the play action with
     * the index. The item is read through the adapter, so without an adapter nothing plays
     * although the playlist index has already moved.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter playlistadapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem trackitem = null;
        if (playlistadapter != null)
            trackitem = (AudioItem) playlistadapter.getItem(trackIndex);
        if (trackitem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next updatePlaybackUi look it up again and
            // reload the service's now-playing text.
            trackTitleView = null;
            // When not yet bound, the same intent is used to bind with flag 1 (BIND_AUTO_CREATE),
            // and onServiceConnected refreshes the UI later.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, audioServiceConnection, 1);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only 1, 2 and 4; any other value throws, for example "Invalid type: 3". Context
     * request code 3 therefore has to be turned into 4 before this is reached.
     */
    private String getSoundTypeLabel(int soundType) {
        int id;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
        return getString(id);
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text still survives
     * recreation through the bundle.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * Asks PlaylistManager to build the playlist from the four resource arrays and save it to the
     * JSON file when done, with the refresh spinner shown meanwhile. The descriptor carrying id,
     * modes and owner class is not put into the intent; it is handed over through
     * PlaylistManager.setCurrentPlaylist before the start request. PlaylistManagerReceiver handles
     * PLAYLIST_EXPANDED, and an ERROR whose status is ERROR_EXPANDING hides the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595095138_2ee7575e10.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1595095138_2ee7575e10_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audioplayer_1595095138_2ee7575e10/playlist_29";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audioplayer_1595095138_2ee7575e10_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1595095138_2ee7575e10_track_files);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1595095138_2ee7575e10_track_titles);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1595095138_2ee7575e10_track_descriptions);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1595095138_2ee7575e10_track_types);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME",
                "Audioplayer_1595095138_2ee7575e10_playlist.json");
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call (with this activity for all listener roles) or swaps
     * the playlist into the existing one, then restores the saved scroll position. If the service
     * is already bound it also consumes any pending auto-play; otherwise the flags wait for
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1595095138_2ee7575e10));
        } else {
            PlaylistAdapter playlistadapter = (PlaylistAdapter) playlistView.getAdapter();
            if (playlistadapter != null) {
                playlistadapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Same rule as in onServiceConnected: start only when the service is stopped, or
            // paused on another playlist.
            if (autoPlayTrack >= 0) {
                boolean flag = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !flag)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                if (!shouldAutoPlay)
                    return;
                boolean flag1 = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !flag1)
                    playTrackAt(0);
            }
            shouldAutoPlay = false;
        }
    }

    /**
     * Fixed preference file for shuffle and repeat. The scroll position uses getPreferences
     * instead, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev622020.app1016058.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Because the lookup supplies OFF as its default, the playlist and
     * service fallbacks apply only when getSharedPreferences returns null. For example, with
     * nothing saved the result is OFF even if the playlist carries ALL_TRACKS.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatmode = loadSavedRepeatMode();
        if (repeatmode == null) {
            if (playlist != null)
                repeatmode = playlist.repeatMode;
            else if (audioService != null)
                repeatmode = audioService.getRepeatMode();
            else
                repeatmode = Playlist.RepeatMode.OFF;
        }
        return repeatmode;
    }

    /**
     * Same order as getRepeatMode: saved value (SEQUENTIAL by default), then playlist, then
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shufflemode = loadSavedShuffleMode();
        if (shufflemode == null) {
            if (playlist != null)
                shufflemode = playlist.shuffleMode;
            else if (audioService != null)
                shufflemode = audioService.getShuffleMode();
            else
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            // valueOf throws IllegalArgumentException if the stored name matches no constant.
            return Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            return null;
        }
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            return Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            return null;
        }
    }

    /**
     * Scrolls to the saved first row, or to row 0 when nothing is stored.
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
     * Stores the first fully visible row so restoreListPosition can return to it. It also stores
     * the playlist's player state and current index, writing with commit so the values are on disk
     * before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager == null)
            return;
        int i = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, for example when one row is taller than the list, so
        // row 0 is saved instead.
        if (i == -1)
            i = 0;
        SharedPreferences sharedpreferences = getPreferences(0);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", i);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only when the service is bound and its playlist matches the activity's. Most UI updates
     * and every service broadcast are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so permission is
     * assumed.
     */
    private boolean canWriteSettings() {
        boolean writePermission = true;
        if (Build.VERSION.SDK_INT >= 23) {
            writePermission = Settings.System.canWrite(this);
        }
        return writePermission;
    }

    /**
     * Devices whose phone type is PHONE_TYPE_NONE cannot take a ringtone, which hides that context
     * entry; a missing manager is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startStatusBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * With a refresh item, its icon is swapped for a progress layout. Without one,
     * refreshInProgress remembers the request so onCreateOptionsMenu can show it once the menu
     * exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Clearing the action view brings the refresh icon back.
     */
    void hideRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        refreshInProgress = false;
    }

    // Steps of the track-info classes (TrackTagsListener, TrackInfoFallbackRunnable).
    static void updateTrackInfoViews(Audioplayer_1595095138_2ee7575e10 activity) {
        // Only the saved scroll offset is reset, so the next info dialog opens at the top.
        activity.trackInfoScrollY = 0;
    }

    static void hideLoadingState(Audioplayer_1595095138_2ee7575e10 activity) {
        // With the pending track cleared, onSaveInstanceState stops saving it and a recreated
        // activity does not restart the fetch.
        activity.pendingTrackItem = null;
    }

    /**
     * Full refresh from the service. The seek bar is looked up again each time because onStop
     * drops it. While the service holds this playlist, the method sets the bar's range, the
     * position and both time labels, starts the progress tick if playing, and installs a seek
     * listener. Otherwise it disables the bar, zeroes the labels, shows the no_track title, stops
     * the blink and redraws the list.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when the view was dropped, no text was recorded, or
                // it still shows no_track, so a newer title from a broadcast is not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getCurrentPosition();
                String currentText;
                // -1 from the service means no position is known, shown as "0:00"; the total time
                // uses the same rule.
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    currentText = "0:00";
                }
                setCurrentTimeText(currentText);
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is set on every refresh. User drags change the label always, but they
            // seek the service only while it still holds this playlist.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekbar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekbar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetStatusBlink();
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Hands the playlist to PlaylistManager through setCurrentPlaylist, then starts the SAVE
     * action for the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595095138_2ee7575e10.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1595095138_2ee7575e10_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595095138_2ee7575e10_playlist.json");
        Audioplayer_1595095138_2ee7575e10_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Uses the effective modes, where saved preferences come first, not the playlist's own fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stops the blink and forces the label visible, so it is not left hidden mid-blink. Nothing
     * happens when the label has not been looked up yet.
     */
    private void resetStatusBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(0);
        }
    }

    @Override
    public final void onItemClick(int adapterPosition) {
        // Negative positions, such as RecyclerView's -1 for an unattached row, are ignored.
        if (adapterPosition < 0) {
            return;
        }
        playTrackAt(adapterPosition);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int index) {
        // Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share) and its item id the playlist position; onContextItemSelected decodes both. The
        // info entry is added only when the item exists, and the ringtone entry only with
        // telephony.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioitem = playlist.getItem(index);
            if (audioitem != null) {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony())
                contextmenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationOption)
                contextmenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmOption)
                contextmenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareOption)
                contextmenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1595095138_2ee7575e10_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the static checker shared by all instances.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when the system settings-write screen was opened. If the permission
        // is now granted, the pending action goes on to the storage step; if not, the pending
        // action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1)
                    requestSoundPermissionAndSet(pendingRequestCode, pendingSoundType);
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int i = view.getId();
        if (i == R.id.play) {
            // The service gets the activity playlist and plays its current index, or 0 without a
            // playlist, from the start. Nothing happens before the service is bound.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent2 = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex;
                if (playlist != null)
                    trackIndex = playlist.getCurrentIndex();
                else
                    trackIndex = 0;
                intent2.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", trackIndex);
                intent2.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                startService(intent2);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }
        if (i == R.id.pause) {
            if (audioService != null) {
                Intent intent1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent1);
            }
            return;
        } else if (i == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        } else if (i == R.id.prev) {
            // When the service holds this playlist, the request goes to the service. Otherwise
            // only the local cursor moves and the list redraws to show the new selection, without
            // starting playback. Next below follows the same pattern.
            if (isPlayingCurrentPlaylist()) {
                Intent intent3 = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent3);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter1 = playlistView.getAdapter();
                if (adapter1 != null)
                    adapter1.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        } else if (i == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent4 = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent4);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter2 = playlistView.getAdapter();
                if (adapter2 != null)
                    adapter2.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        } else {
            if (i == R.id.indicator_shuffle) {
                // Toggles from the effective mode: SEQUENTIAL turns shuffle on, any other mode
                // turns it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            }
            if (i == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
    }

    /**
     * Item id is the playlist position, and -1 goes to the superclass. Group 1 to 3 entries run
     * the permission chain: settings-write permission first on API 23 and above, then storage. For
     * example, alarm at position 5 with settings access already granted calls
     * requestSoundPermissionAndSet(3, 5), which ends in setRingtoneOrSound(5, 4). Every handled
     * group returns true even when its preconditions fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int code = item.getGroupId();
        switch (code) {
            case 1:
                if (showRingtoneOption) {
                    if (canWriteSettings())
                        requestSoundPermissionAndSet(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                break;

            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings())
                        requestSoundPermissionAndSet(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;

            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings())
                        requestSoundPermissionAndSet(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;

            case 4:
                if (showShareOption) {
                    Intent intent = null;
                    // Without a playlist or item, a toast explains and no share sheet opens.
                    if (playlist != null) {
                        AudioItem audioitem2 = playlist.getItem(position);
                        if (audioitem2 != null) {
                            String s = buildNowPlayingText(audioitem2);
                            // The fallback text uses the app name resolved from stationId.
                            String shareText = s.length() == 0
                                    ? getString(R.string.listening_to, AppNameHelper.getAppName(this, stationId)) : s;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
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

            case 6:
                if (playlist != null) {
                    AudioItem audioitem7 = playlist.getItem(position);
                    if (audioitem7 != null) {
                        // The fetch itself starts in onPrepareDialog for dialog 3, which reads
                        // pendingTrackItem.
                        pendingTrackItem = audioitem7;
                        showDialog(3);
                    }
                }
                break;

            // Download-then-play for a remote, non-live track. It builds a PendingIntent that will
            // play this position in AudioService, with the playlist id and a nested PendingIntent
            // that reloads the playlist file, and hands it to the cache download. When the cache
            // service is not bound, the same request goes as a DOWNLOAD intent with AUTOPLAY set.
            // Each PendingIntent gets a fresh request code from IdGenerator, so the two do not
            // match each other or earlier ones.
            case 11:
                if (playlist != null) {
                    AudioItem audioitem1 = playlist.getItem(position);
                    if (audioitem1 != null && audioitem1.isRemote() && !audioitem1.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist tmpPlaylist = playlist;
                        String trackTitle = audioitem1.title;
                        Intent newPlaylistIntent = new Intent("com.mivorio.dev622020.app1016058.audio.action.PLAY", null, this, AudioService.class);
                        newPlaylistIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", position);
                        newPlaylistIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                        if (tmpPlaylist != null)
                            newPlaylistIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_ID", tmpPlaylist.id);
                        newPlaylistIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1595095138_2ee7575e10_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            newPlaylistIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audioplayer_1595095138_2ee7575e10_PlaylistManager.createLoadIntent(this, "Audioplayer_1595095138_2ee7575e10_playlist.json");
                        newPlaylistIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, newPlaylistIntent, 0);
                        if (service != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioitem1.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", audioitem1.uri);
                                downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, for remote, non-live tracks. It goes through the bound cache service
            // or, when that is not bound, a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioitem5 = playlist.getItem(position);
                    if (audioitem5 != null && audioitem5.isRemote() && !audioitem5.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadDefault(audioitem5.uri);
                        } else {
                            Intent intent1 = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent1.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", audioitem5.uri);
                            intent1.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY", false);
                            startService(intent1);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioitem6 = playlist.getItem(position);
                    if (audioitem6 != null)
                        audioCacheService.cancelDownload(audioitem6.uri);
                }
                break;

            case 14:
            case 15:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop act only on the track the service is currently on in this
                // playlist; other positions are ignored.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    Intent intent4 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent4);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    Intent intent5 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent5);
                }
                break;

            // Restart from the beginning. For the service's current track, the service seeks to 0
            // and the cached progress is zeroed. For any other track, only the cached progress is
            // zeroed, and only when the cache service is bound. The list redraws only if something
            // changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean queueNeedsChange = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        queueNeedsChange = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        queueNeedsChange = true;
                    }
                    if (queueNeedsChange) {
                        RecyclerView.Adapter adapter1 = playlistView.getAdapter();
                        if (adapter1 != null) {
                            adapter1.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // The cached copy is deleted through the bound service or, when that is not bound,
                // a DELETE intent.
                if (playlist != null) {
                    AudioItem audioitem4 = playlist.getItem(position);
                    if (audioitem4 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioitem4.uri);
                        } else {
                            Intent intent2 = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", audioitem4.uri);
                            startService(intent2);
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
     * Setup order: inflate the controls stub, wire buttons, set up the list, restore saved state,
     * decide auto-play, then obtain the playlist and apply the default theme colours. The playlist
     * comes through PlaylistManager when expandable, or is built at once from resources. When
     * PlaylistManager is already loading or expanding, no new request is sent; the playlist then
     * arrives through that operation's broadcast.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1595095138_2ee7575e10_activity_title);
        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own id.
            viewstub.setInflatedId(-1);
            if (viewstub.inflate() == null)
                viewstub.setVisibility(8);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imagebutton = (ImageButton) findViewById(R.id.prev);
        if (imagebutton != null)
            imagebutton.setOnClickListener(this);
        imagebutton = (ImageButton) findViewById(R.id.next);
        if (imagebutton != null)
            imagebutton.setOnClickListener(this);
        imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null)
            imagebutton.setOnClickListener(this);
        imagebutton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imagebutton != null)
            imagebutton.setOnClickListener(this);
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (stationId == -1)
            stationId = AppNameHelper.getAppNameId(this);
        boolean gettingTrackInfo = false;
        if (bundle != null) {
            // gettingTrackInfo becomes true when the info dialog was showing or a fetch was
            // pending. Either way the playlist load below then uses a zero max age.
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastFetchedHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is wanted only for a fresh launch: not a recreation and not an open from a
        // notification.
        shouldAutoPlay = bundle == null && !fromNotification;
        if (!Audioplayer_1595095138_2ee7575e10_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1595095138_2ee7575e10_track_types, R.array.Audioplayer_1595095138_2ee7575e10_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge;
                if (!showingTrackInfo && !gettingTrackInfo) {
                    // 86400000 ms is 24 hours.
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlist: built synchronously from the resource arrays and shown
                // immediately. needRefresh stays false unless restored, so the refresh item is
                // removed from the menu.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audioplayer_1595095138_2ee7575e10/playlist_29";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audioplayer_1595095138_2ee7575e10_track_files,
                        R.array.Audioplayer_1595095138_2ee7575e10_track_titles,
                        R.array.Audioplayer_1595095138_2ee7575e10_track_descriptions,
                        R.array.Audioplayer_1595095138_2ee7575e10_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start these flags are recomputed. A recreated activity keeps its restored
            // values.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1595095138_2ee7575e10_track_types, R.array.Audioplayer_1595095138_2ee7575e10_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audioplayer_1595095138_2ee7575e10_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        // 3 is AudioManager.STREAM_MUSIC, so hardware volume keys adjust media volume on this
        // screen.
        setVolumeControlStream(3);
        LinearLayout linearlayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, linearlayout);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 means the colours come from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog dialog;
        switch (i) {
            // Info dialog. Its view is kept in trackInfoView for onPrepareDialog, and both OK and
            // cancel clear showingTrackInfo so a recreated activity does not show it again.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            // Indeterminate progress while metadata loads. Cancelling stops the task, forgets the
            // pending track and removes the dialog, so the next showDialog(3) builds a fresh one.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share always sits in the toolbar.
        if (showShareAction) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(2);
                if (menuitem != null) {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefresh is set, and a progress request made
        // before the menu existed is replayed on it.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout linearlayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, linearlayout);
    }

    /**
     * Cancels the metadata task, forgets the pending track and service reference, and stops the
     * blink timer; unbinding has already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled;
        int id = menuitem.getItemId();
        // This item always answers with the no_current_track toast.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved before expanding, so the refreshed list can return to
            // the same row.
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.repeat_mode_all) {
            // The repeat menu entries act only with a playlist; otherwise they fall through to the
            // superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.share) {
            String s1 = "";
            // With a loaded track in the service, its now-playing text is used unless it is the
            // no_track string, and remote items add their uri. For example, "Song" from a remote
            // stream gives the listening_to text for "Song", a space, then the uri. Otherwise the
            // playlist's current item is formatted, and empty text falls back to the app name.
            if (audioService != null && audioService.isTrackLoaded()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    s1 = getString(R.string.listening_to, nowPlaying);
                AudioItem audioitem1 = audioService.getCurrentItem();
                if (audioitem1 != null && audioitem1.isRemote()) {
                    if (s1.length() > 0)
                        s1 = s1 + " ";
                    s1 = s1 + audioitem1.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                s1 = buildNowPlayingText(playlist.getCurrentItem());
            }
            String shareText = s1.length() == 0
                    ? getString(R.string.listening_to, AppNameHelper.getAppName(this, stationId)) : s1;
            Intent intent1 = new Intent("android.intent.action.SEND");
            intent1.setType("text/plain");
            intent1.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(intent1);
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else {
            handled = false;
        }
        return handled || super.onOptionsItemSelected(menuitem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // List position and player state are committed whenever the screen pauses.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        // Dialog 2 is filled from the trackInfo fields. The title falls back to
        // track_has_no_title. Each other section (artist, album, year, stream info, description)
        // shows its heading, divider and text with VISIBLE (0) when its value is non-empty, and
        // hides all three with GONE (8) otherwise, so empty sections take no space.
        if (i == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(0);
                    if (artistLine != null)
                        artistLine.setVisibility(0);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(8);
                    if (artistLine != null)
                        artistLine.setVisibility(8);
                    if (artistText != null)
                        artistText.setVisibility(8);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(0);
                    if (albumLine != null)
                        albumLine.setVisibility(0);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(8);
                    if (albumLine != null)
                        albumLine.setVisibility(8);
                    if (albumText != null)
                        albumText.setVisibility(8);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(0);
                    if (yearLine != null)
                        yearLine.setVisibility(0);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(8);
                    if (yearLine != null)
                        yearLine.setVisibility(8);
                    if (yearText != null)
                        yearText.setVisibility(8);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(0);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(0);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(8);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(8);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(8);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(0);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(0);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the description has been laid out;
                            // before that the ScrollView has no content height to scroll through.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(8);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(8);
                    if (descriptionText != null)
                        descriptionText.setVisibility(8);
                }
            }
        } else if (i == 3) {
            // Dialog 3 starts the fetch that fits the track type. Live streams get a stream
            // metadata task unless isNewHtml rejects the uri, in which case empty stream info is
            // shown directly. Assets are read through an asset file descriptor. Anything else gets
            // a StreamInfoTask on the uri.
            final AudioItem track = pendingTrackItem;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    if (isNewHtml(track.uri)) {
                        pendingTrackItem = track;
                        MetadataTask shoutcastTask = new MetadataTask(new Audioplayer_1595095138_2ee7575e10_MetadataResultListener(this, track));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, ShoutcastInfo.empty());
                    return;
                }
                pendingTrackItem = track;
                TrackInfoListener metadataListener = new Audioplayer_1595095138_2ee7575e10_TrackTagsListener(this, track);
                if (track.isAsset()) {
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(metadataListener);
                    trackInfoTask = assetMetadataTask;
                    try {
                        String uri = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are opened relative to the playlist folder when one is set. For
                        // example, folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder leaves the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ioexception) {
                        // If the asset cannot be opened, the fetch is abandoned and a fallback
                        // runnable is posted with the track instead.
                        ioexception.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audioplayer_1595095138_2ee7575e10_TrackInfoFallbackRunnable(this, track));
                        }
                        return;
                    }
                }
                StreamInfoTask streamMetadataTask = new StreamInfoTask(metadataListener);
                trackInfoTask = streamMetadataTask;
                streamMetadataTask.execute(new String[]{track.uri});
                return;
            }
            // No pending track, for instance after a recreation in which the fetch had already
            // finished, so the error runnable is posted.
            if (handler != null) {
                handler.post(new Audioplayer_1595095138_2ee7575e10_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Each time the menu opens, checks the shuffle and repeat radio entries that match the
     * effective modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
        if (menuitem != null) {
            SubMenu submenu1 = menuitem.getSubMenu();
            if (submenu1 != null) {
                MenuItem checkedItem = submenu1.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                int i = R.id.repeat_mode_off;
                switch (repeatmode) {
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = submenu.findItem(i);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 map to sound types 1, 2 and 4, and the position comes from
     * pendingSoundType. A grant result of 0 means granted; an empty array, such as from an
     * interrupted request, does nothing. The pending values are cleared for every code, including
     * those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setRingtoneOrSound(pendingSoundType, 1);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setRingtoneOrSound(pendingSoundType, 2);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setRingtoneOrSound(pendingSoundType, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed here. An EXPANDED status expands again, SAVED
        // reloads with a 24-hour max age, and any other status leaves the playlist as it is.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playliststatus = Audioplayer_1595095138_2ee7575e10_PlaylistManager.readStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playliststatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears the mark again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read back in onCreate. The scroll offset is written only while the info
     * dialog is showing, so otherwise onCreate restores its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        bundle.putString("LastBad7Html", lastFetchedHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview1 = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview1 != null) {
                trackInfoScrollY = scrollview1.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with flag 1 (BIND_AUTO_CREATE) unless bound or binding already. It then
     * registers each local receiver once: onStop unregisters them and nulls the fields, so they
     * are registered again here.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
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
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentfilter1 = new IntentFilter("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.mivorio.dev622020.app1016058.SetRingtoneService.ERROR");
            intentfilter1.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentfilter1);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentfilter2 = new IntentFilter("com.mivorio.dev622020.app1016058.Audioplayer_1595095138_2ee7575e10.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595095138_2ee7575e10.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595095138_2ee7575e10.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595095138_2ee7575e10.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595095138_2ee7575e10.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentfilter2);
        }
        // Refreshes from whatever service state is known; after a fresh bind, onServiceConnected
        // refreshes again.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Expandable playlists are saved when the screen stops, unless PlaylistManager is already
        // saving or expanding.
        if (playlistExpandable && !Audioplayer_1595095138_2ee7575e10_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }
        // A completed or pending binding is unbound. Both flags are reset so the next onStart
        // binds again.
        if (serviceBound || bindingInProgress) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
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
        // Cached views are dropped, so updatePlaybackUi and setTrackTitle look them up again and
        // the title reloads from the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * The first value, when not -1, colours the controls bar. The second goes to applyThemeColors,
     * where -1 means "derive from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int i, int j) {
        if (i != -1) {
            toolbarColor = i;
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(j);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev622020.app1016058.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles PlaylistManager results. LOADED and EXPANDED both adopt PlaylistManager's current
     * playlist with the effective shuffle and repeat modes, sync it into the service, redraw the
     * list (which may trigger auto-play) and update the indicators. LOADED also saves and
     * refreshes the playback UI. EXPANDED hides the refresh spinner, since saving was already
     * requested with the expand. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095138_2ee7575e10.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service is updated only when it is
                // bound and holds no playlist or one matching the old activity playlist, so
                // another playlist playing in the service is not swapped out.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist))
                    updateService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audioplayer_1595095138_2ee7575e10_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    // The modes carried in the loaded file are overridden by the effective ones,
                    // where saved preferences come first.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startStatusBlink();
                    }
                }
                return;
            }
            if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095138_2ee7575e10.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095138_2ee7575e10.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist))
                    updateService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audioplayer_1595095138_2ee7575e10_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
                return;
            }
            // SAVED needs no action. For ERROR, only the ERROR_EXPANDING status hides the spinner;
            // valueOf throws if the status text names no constant.
            if (!"com.mivorio.dev622020.app1016058.Audioplayer_1595095138_2ee7575e10.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev622020.app1016058.Audioplayer_1595095138_2ee7575e10.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
     * Mirrors AudioService broadcasts in the UI, ignoring all of them while the service holds some
     * other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.STATE");
                intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                // valueOf needs a state name that matches a constant. Preparing already shows the
                // pause button and zeroes the progress. Stopped blanks the title unless it already
                // shows no_track. Playing does a full refresh, which restarts the progress tick.
                // Paused shows play and starts the blink.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetStatusBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startStatusBlink();
                        break;
                    default:
                        break;
                }
                // Rows redraw after every state change, so their per-track state follows the
                // service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text arriving while the service is
                // stopped becomes an empty title, unless the title already shows no_track, so a
                // stopped player keeps a blank title.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if (!"com.mivorio.dev622020.app1016058.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev622020.app1016058.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title line. TRACK_CHANGED takes no action here.
                String errorMessage = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // Reconciles each playlist item's cache state with the files on disk and the current playback.
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * The class declares no constructor, so activity must be assigned before execute;
         * doInBackground dereferences it at once.
         */
        Audioplayer_1595095138_2ee7575e10 activity;

        /**
         * Runs off the main thread and returns a Boolean telling whether any cache state changed.
         * For each downloaded track, it keeps the cached flag only while caching is enabled and
         * the file exists. It flags DOWNLOADED items whose file exists and resets the rest to
         * NONE. The loop stops early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service is on another playlist, tracks are compared with
                    // AudioItem.empty() rather than the service's current item.
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading when auto-download is on. Items
                                // still marked PLAYING or STREAMING that are not the service's
                                // current track in this playlist are set to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(track.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing, and PAUSED while paused; a stopped service leaves its state
                            // unchanged.
                            if (playingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the cached-flag checks run; playback
                    // states stay as they are.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list only when the task was not cancelled and
         * reported a change.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean) obj;
            if (!isCancelled() && result && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
