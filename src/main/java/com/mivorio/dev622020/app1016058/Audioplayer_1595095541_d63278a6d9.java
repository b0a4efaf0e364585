/*
 * Drives a playlist screen: a RecyclerView of AudioItems, playback controls and a seek bar, with
 * playback delegated to AudioService. The service is bound in onStart, unbound in onStop, and
 * commanded through startService intents. The playlist is either built at once from resource
 * arrays or loaded and expanded by the PlaylistManager service; its results return as local
 * broadcasts that replace the local playlist and, when it matches, the service's. Shuffle and
 * repeat modes persist in shared preferences. Context actions on a row either set a system sound
 * after permission checks or fetch track info: showing dialog 3 starts a lookup whose result fills
 * the fields shown in dialog 2.
 */
package com.mivorio.dev622020.app1016058;

import android.app.Dialog;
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

import java.io.IOException;

// Playlist screen: track list, music controls and track info, played through AudioService.
public class Audioplayer_1595095541_d63278a6d9 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Created on the first showToast call and reused, so a new message replaces the text of the
     * one Toast instead of queueing another.
     */
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private int swatchColor;
    /**
     * Default tints for the controls until applyThemeColors runs; onCreate calls it with -1, and
     * onToolbarSwatchReady calls it again later.
     */
    private int activeColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a bind that has not connected yet is still released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Whether the playlist comes from PlaylistManager rather than straight from resources. onStop
     * saves and onRestart reloads only when it is true, and it is kept across recreation as
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is true
     * whenever the playlist is managed by PlaylistManager.
     */
    private boolean refreshNeeded;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * replays it through showRefreshAction once the item is found.
     */
    private boolean progressActive;
    /**
     * True while dialog 2 has prepared content. process and the tag listeners set it, the dialog's
     * OK and cancel clear it, and onSaveInstanceState keeps it as "ShowingTrackInfo". A restored
     * true value also makes onCreate load the cached playlist with a max age of 0.
     */
    boolean trackInfoReady;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private View trackInfoView;
    /**
     * Request to start the first track once both a playlist and the service exist. onCreate sets
     * it only for a fresh launch not coming from a notification. It is consumed by
     * onServiceConnected or refreshAdapter, whichever first sees both.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareMenuItem = true;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It takes
     * precedence over autoPlayPending, and both are cleared after one attempt.
     */
    private int autoPlayIndex = -1;
    /**
     * -1 until onCreate fills it from AppNameHelper.getAppNameId; the share actions use it to name
     * the app when there is nothing else to share.
     */
    int themeId = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName cn, IBinder svc) {
            // The service instance is taken from the binder's serviceRef. audioService may still
            // be null here, which is why every use below checks it, although serviceBound is set
            // regardless.
            audioService = (AudioService) ((ServiceBinder) svc).serviceRef.get();
            serviceBound = true;
            // Draws the controls from the service's current state before the playlist is
            // reconciled below.
            refreshPlaybackUi();

            // A service already paused on this screen's playlist gets the blinking elapsed-time
            // display straight away.
            if (audioService != null && isCurrentPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkRunner != null) {
                        blinkRunner.start();
                    }
                }
            }
            // Reconciles playlists. If the service holds none, it gets this screen's playlist. If
            // it holds a matching one, this screen adopts the service's instance so both share the
            // same current index and state, and the adapter is switched to it. Otherwise the
            // service keeps playing its other playlist untouched.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                } else if (playlist.matches(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                // Auto-play only starts a track when the service is stopped, or paused on a
                // different playlist. Example: if the service is paused on this same playlist,
                // samePlaylist is true and canAutoPlay is false, so the request is dropped without
                // playing and the user's paused position is kept.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                // An explicit index wins over the generic start-from-0 request; both are cleared
                // whether or not playback started, so a later reconnect does not replay them.
                if (autoPlayIndex >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // The indicators follow the saved modes, which may differ from the service's.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName cn) {
            // Only the flag is cleared; audioService keeps its last reference, and later binds set
            // it again.
            serviceBound = false;
        }
    };

    /**
     * Used both as permission request codes and as selectors for the RingtoneManager type. They
     * equal the context-menu groups 1 to 3 that onContextItemSelected maps onto them.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * A pending sound request waiting for a permission answer; -1 in both means none. They are
     * always set together and cleared together after each outcome, so a late answer cannot act on
     * a stale row.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Second permission step for setting a sound, after WRITE_SETTINGS. Without
     * WRITE_EXTERNAL_STORAGE it either shows a rationale dialog whose OK requests the permission,
     * or requests it directly; the answer arrives in onRequestPermissionsResult. With the
     * permission already held, it sets the sound at once and clears the pending pair.
     */
    private void startSetSound(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audioplayer_1595095541_d63278a6d9.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any other button, drops the pending request
                                        // so that a later permission result does not act on it.
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can just request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Maps the request code to its RingtoneManager type; an unknown code sets nothing
                // but still clears the pending pair below.
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    // For track info dialog (the track's own title and a comment fill the year and station rows)
    String infoItemTitle;
    String infoAlbum;
    String infoArtist;
    String infoTrackTitle;
    String infoComment;
    String infoItemDescription;
    /**
     * Scroll offset of dialog 2's ScrollView. onSaveInstanceState reads it from the live view, and
     * onPrepareDialog restores it after layout.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. Context-menu group 6 sets it before showing dialog 3, and
     * onPrepareDialog reads it to start the lookup. It is saved as "GettingTrackInfo", so a
     * recreated activity starts the lookup again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup. The progress dialog's cancel and onDestroy cancel it; process and the helper
     * methods below just drop the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri in isNewHtml; when they are equal, the metadata fetch is
     * skipped and the dialog shows only the item's own text.
     */
    volatile String lastStreamError;

    /**
     * Asks PlaylistManager to load the playlist JSON file; maxAge is in milliseconds. The answer
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the
     * receiver expand the playlist from resources instead.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595095541_d63278a6d9.PlaylistManager.action.LOAD", null,
                this, Audioplayer_1595095541_d63278a6d9_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME",
                "Audioplayer_1595095541_d63278a6d9_playlist.json");
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Only the three RingtoneManager types used by the context menu are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(labelResId);
    }

    /**
     * Checks in this order, each failure ending in a long toast: storage mounted, a playlist
     * present, a valid index, not a live stream, and, for ringtones only, a cellular radio. When
     * all pass, SetRingtoneService receives the item, the playlist folder and the type.
     * Notification and alarm sounds skip the radio check.
     */
    private void setRingtoneForItem(int itemIndex, int ringtoneType) {
        if (hasExternalStorage()) {
            Playlist selectedPlaylist = playlist;
            if (selectedPlaylist != null) {
                // An out-of-range index becomes null here and gets the could-not-get-item toast
                // rather than an exception.
                AudioItem item = selectedPlaylist.isValidIndex(itemIndex) ?
                        selectedPlaylist.getItem(itemIndex) : null;
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_FOLDER", selectedPlaylist.folder);
                    intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Created with the thread's Looper while the activity is constructed, so runnables posted to
     * it run on the main thread even when a lookup finishes elsewhere.
     */
    private final Handler uiHandler = new Handler();

    // Steps of the track-info classes (TrackTagsListener, TrackInfoFallbackRunnable).
    void cancelTrackInfoTask() {
        // Drops the reference without cancelling the task.
        trackInfoTask = null;
    }

    void updateTrackInfoText() {
        // Only resets the stored offset, so the next dialog 2 opens scrolled to the top.
        trackInfoScrollY = 0;
    }

    void refreshDisplay() {
        // With no pending item, a later onSaveInstanceState stores nothing under
        // "GettingTrackInfo", so recreation does not restart a lookup.
        pendingTrackInfoItem = null;
    }

    /**
     * True only for a non-null value that differs from lastStreamError. Example: with
     * lastStreamError null, any non-null uri counts as new; a null uri never does.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastStreamError));
    }

    /**
     * Both buttons share mainListener, which tells them apart by the which argument; back or an
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener mainListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(this);
        confirmDialogBuilder.setMessage(message);
        confirmDialogBuilder.setPositiveButton(android.R.string.ok, mainListener);
        confirmDialogBuilder.setNegativeButton(android.R.string.cancel, mainListener);
        confirmDialogBuilder.setOnCancelListener(cancelListener);
        Dialog dialog = confirmDialogBuilder.create();
        dialog.show();
    }

    /**
     * Shows station info for a live-stream item; onPrepareDialog also calls it directly with
     * ShoutcastInfo.empty(). The task and pending item are cleared at once, and the UI work is
     * posted to uiHandler so it runs on the main thread.
     */
    void process(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);

                    String lineSep = System.getProperty("line.separator");
                    // With real station info, the now-playing song is appended after two line
                    // separators. Example: title "Radio" and song "Song" give "Radio", a blank
                    // line, then "Song"; an empty song leaves just "Radio". The comment text lists
                    // online or offline (status 0 counts as offline), then listeners, peak, max
                    // and bitrate, one per line.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String nowPlaying = info.getSongTitle();
                        infoItemTitle = nowPlaying.length() > 0 ?
                                item.title + lineSep + lineSep + nowPlaying :
                                item.title;
                        infoComment = getString(
                                info.status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                lineSep +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners
                                ) + lineSep +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        infoItemTitle = item.title;
                        infoComment = "";
                    }
                    // Artist, album and year are cleared, so dialog 2 shows only the title,
                    // station and description rows.
                    infoArtist = "";
                    infoAlbum = "";
                    infoTrackTitle = "";
                    infoItemDescription = item.description;
                    // Scroll reset and trackInfoReady set before showDialog, because
                    // onPrepareDialog fills the views only when trackInfoReady is true.
                    trackInfoScrollY = 0;
                    trackInfoReady = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * If the refresh item exists, its action view becomes the progress spinner. Otherwise the
     * request is parked in progressActive until onCreateOptionsMenu finds the item.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Always clears progressActive, so a parked spinner request is dropped too.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressActive = false;
    }

    /**
     * Creates the adapter the first time; later calls only swap in the current playlist. It then
     * restores the saved scroll position and consumes any pending auto-play using the same rule as
     * onServiceConnected, for the case where the playlist arrives after the service.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1595095541_d63278a6d9);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            boolean currentlyActive;
            if (autoPlayIndex >= 0) {
                currentlyActive = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentlyActive)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                currentlyActive = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentlyActive)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Last text given to the title view, kept even when the view is missing. It is saved as
     * "StatusText", and several places compare it with the no_track string.
     */
    private String statusText;

    /**
     * Views are looked up lazily because onStop and playTrackAt set the cached references to null.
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

    /**
     * Moves the playlist cursor, then plays the adapter's item at that index. This needs both the
     * item and a service: it hands over the playlist, starts the service with the play action and
     * TRACK_INDEX, and then binds if not yet bound or refreshes the controls if already bound.
     * recyclerView must already be set, as onCreate does.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;   // force reload
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void updatePlayButtons(boolean playing) {
        // The pause button shows only when playing and this screen's playlist is the service's;
        // the play button takes the opposite state, so exactly one of the two is visible when both
        // exist.
        boolean showPause = playing && isCurrentPlaylistActive();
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
     * SEQUENTIAL uses the shuffle icon in the accent colour; SHUFFLE keeps the current icon in the
     * active colour; any other mode falls back to the shuffle icon in the accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in the accent colour; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the active colour; other modes fall back to the repeat
     * icon in the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist, reshuffling it for SHUFFLE, then to the service's
     * playlist, which is reshuffled only when there is no local playlist or hasSameOrder reports
     * false. The indicator is updated, the mode name is saved as "PLAYLIST_MODE", and a non-empty
     * message is shown as a toast; menu callers pass null and get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and the local playlist, updates the indicator, saves the name
     * as "REPEAT_MODE", and toasts only a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. Callers have already
     * stored the new playlist in the playlist field. If the service holds another instance that
     * does not match the new one, it is left alone. If it matches, the current index is carried
     * over, and the service then receives the new playlist with its player state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it points at the item the service
                    // is actually playing; otherwise that item is searched in the new playlist,
                    // first as an item and then by uri. Example: the playing item's uri sits at
                    // index 5 of a reordered list, so index 5 becomes current. If nothing is
                    // found, the new playlist's cursor is left unchanged.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Flipped on every Blinker tick, so the elapsed-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Started while the service is paused on this playlist; stopBlink stops it and leaves the time
     * visible. The tick timing is up to Blinker.
     */
    private Blinker blinkRunner = new Blinker(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Does nothing until the time view has been found, and ends by forcing the view visible, so
     * the blink never leaves it hidden.
     */
    private void stopBlink() {
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the seek bar and elapsed time, then reposts itself on the seek bar every 1000 ms
     * while the service is playing. The chain ends on the first tick that finds playback stopped,
     * or the service or seek bar gone. A position of -1 is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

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
     * Reads "listIndex" from this activity's own preferences, not the PREFS_NAME file, and
     * defaults to the top row.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first completely visible row, using 0 when no row is fully visible (-1), together
     * with the player state and current index when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Dispatches the control-bar buttons by view id. Each service command is sent as a
     * startService intent, and nothing happens without a bound service.
     */
    @Override
    public void onClick(View view) {
            if (view != null) {
                int viewId = view.getId();
                if (viewId == R.id.play) {
                    // Play hands the service this playlist and asks for its current index, or 0
                    // with no playlist, with player type 0.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        String eventType = getAnalyticsEvent();
                        String category = getActivityTitleForAnalytics();
                    }
                } else if (viewId == R.id.pause) {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                } else if (viewId == R.id.stop) {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                } else if (viewId == R.id.prev) {
                    // When this playlist is the service's, the service moves tracks; otherwise
                    // only the local cursor moves and the list redraws to show it.
                    // isCurrentPlaylistActive implies audioService is not null.
                    if (isCurrentPlaylistActive()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (viewId == R.id.next) {
                    if (isCurrentPlaylistActive()) {
                        Intent intent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (viewId == R.id.indicator_shuffle) {
                    // Toggles SEQUENTIAL and SHUFFLE; any other mode goes to SEQUENTIAL.
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } else if (viewId == R.id.indicator_repeat) {
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
                    // for each step.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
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
    public final void onItemClick(int index) {
        // Negative indexes, such as -1 from a row without a position, are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        String eventType = getAnalyticsEvent();
        String category = getActivityTitleForAnalytics();
    }

    /**
     * Each item's id carries the row index and its group the action, as added in
     * onCreateItemContextMenu. Groups 1 to 3 set a sound: with WRITE_SETTINGS already allowed
     * (always below API 23), the storage-permission step runs next; otherwise the user is sent to
     * the system settings first. Group 4 shares the item, group 6 fetches its info, and anything
     * else goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = true;
        int index = item.getItemId();
        if (index != -1) {
            Intent intent = null;
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (showRingtoneAction) {
                        if (canWriteSettings()) {
                            startSetSound(PERMISSION_REQUEST_RINGTONE, index);
                        } else {
                            startWriteSettingsRequest(PERMISSION_REQUEST_RINGTONE, index);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationAction) {
                        if (canWriteSettings()) {
                            startSetSound(PERMISSION_REQUEST_NOTIFICATION, index);
                        } else {
                            startWriteSettingsRequest(PERMISSION_REQUEST_NOTIFICATION, index);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmAction) {
                        if (canWriteSettings()) {
                            startSetSound(PERMISSION_REQUEST_ALARM, index);
                        } else {
                            startWriteSettingsRequest(PERMISSION_REQUEST_ALARM, index);
                        }
                    }
                    break;
                case 4:
                    if (showShareAction) {
                        if (playlist != null) {
                            // Shares the item's own now-playing text, or a listening-to line
                            // naming the app when that text is empty.
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppNameHelper.getAppName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Stores the item and shows dialog 3; the lookup itself starts in onPrepareDialog.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                default:
                    consumed =  super.onContextItemSelected(item);
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // No menu for a missing playlist or an invalid row.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        // Track info is offered only when the row has an item, and the ringtone action only on
        // devices with a cellular radio.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (showRingtoneAction && hasCellularRadio()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationAction) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmAction) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareAction) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Preferences file for the shuffle and repeat modes, kept apart from getPreferences, which
     * stores the list position.
     */
    private static final String PREFS_NAME = "com.mivorio.dev622020.app1016058.AudioActivity";

    /**
     * Dialog ids used with showDialog and removeDialog: 2 is the track-info dialog and 3 the
     * progress dialog shown while info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime WRITE_SETTINGS check, so this stays true.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasCellularRadio() {
        TelephonyManager phoneManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE means none.
        return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean hasExternalStorage() {
        // Only MEDIA_MOUNTED passes, so read-only or absent storage blocks sound setting.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the pending request, then asks to open the system screen that grants WRITE_SETTINGS
     * to this package, with request code 50. onActivityResult checks the permission again on
     * return and resumes startSetSound with the stored pair.
     */
    private void startWriteSettingsRequest(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev622020.app1016058"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1595095541_d63278a6d9_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 marks the return from the WRITE_SETTINGS screen. The sound request
        // resumes only if both pending values survived; the superclass is called for every code.
        switch (requestCode) {
            case 50:
                // returning from Settings
                if (canWriteSettings()) {
                    // settings write permission: granted
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        startSetSound(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    // settings write permission: denied
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // An empty result array, as happens when the request is interrupted, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            // The permission answer carries only the code, so the row comes from pendingItemIndex.
            case PERMISSION_REQUEST_RINGTONE:
                if (granted) {
                    // WRITE_EXTERNAL_STORAGE permission: granted
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (granted) {
                    // WRITE_EXTERNAL_STORAGE permission: granted
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (granted) {
                    // WRITE_EXTERNAL_STORAGE permission: granted
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared for every code, including ones passed to the superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private int rotation = -1;

    private void applyThemeColors(int toolbarColor) {
        // -1 means no toolbar colour is given: the active colour is taken from the toolbar theme's
        // primary text colour. If the theme attribute resolves to 0, the previous active colour
        // stays.
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, com.mivorio.dev622020.app1016058.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = toolbarColor;
            }
        } else {
            activeColor = toolbarColor;
        }
        // The accent colour is the toolbar theme's secondary text colour, which is passed
        // activeColor to fall back on; without a toolbar theme it equals the active colour.
        accentColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, com.mivorio.dev622020.app1016058.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Play, pause, prev, next and the text views take the active colour; the shuffle and
        // repeat indicators take the accent colour until the update*Indicator methods recolour
        // them by mode.
        android.widget.ImageView controlsButton = (android.widget.ImageView) findViewById(R.id.play);
        if (controlsButton != null) {
            controlsButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        controlsButton = (android.widget.ImageView) findViewById(R.id.pause);
        if (controlsButton != null) {
            controlsButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView controlLabel = (TextView) findViewById(R.id.track_title);
        if (controlLabel != null) {
            controlLabel.setTextColor(activeColor);
        }
        controlLabel = (TextView) findViewById(R.id.time_current);
        if (controlLabel != null) {
            controlLabel.setTextColor(activeColor);
        }
        controlsButton = (android.widget.ImageView) findViewById(R.id.prev);
        if (controlsButton != null) {
            controlsButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        controlsButton = (android.widget.ImageView) findViewById(R.id.next);
        if (controlsButton != null) {
            controlsButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        controlsButton = (android.widget.ImageView) findViewById(R.id.indicator_shuffle);
        if (controlsButton != null) {
            controlsButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        controlsButton = (android.widget.ImageView) findViewById(R.id.indicator_repeat);
        if (controlsButton != null) {
            controlsButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        controlLabel = (TextView) findViewById(R.id.time_total);
        if (controlLabel != null) {
            controlLabel.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        // -1 means no swatch colour, so the controls' background is left as it was.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(toolbarColor);
    }

    private boolean isCurrentPlaylistActive() {
        // False when either the service or the local playlist is missing; many UI updates and all
        // broadcast handling depend on this check.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Looks up the seek bar again on every call, since onStop clears it. With this playlist
     * active, it syncs the seek bar, times, title and buttons from the service. Otherwise it
     * resets everything to an idle "no track" state and redraws the list.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isCurrentPlaylistActive()) {
            seekBar.setEnabled(true);
            // Without a loaded track the bar stays enabled at 0; only a loaded track sets the
            // maximum to the duration.
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());

                // The service's now-playing text replaces the title only when no title has been
                // shown yet or it still reads no_track, so an error text set from a broadcast is
                // kept.
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                String positionText;
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTimeText(positionText);

                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                // Starts the once-a-second progress chain; it ends on its own when playback stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only user drags are acted on. The service seeks only while this playlist is the
            // active one, but the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                public final void onStartTrackingTouch(SeekBar seekBar) {}

                public final void onStopTrackingTouch(SeekBar seekBar) {}
            });
            updatePlayButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private static String getAnalyticsEvent() {
        // Yields "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * The playlist object itself is handed over through the static setLoadedPlaylist before the
     * SAVE intent, which carries only the file name, so it is in place when the service handles
     * the request.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595095541_d63278a6d9.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1595095541_d63278a6d9_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME",
                "Audioplayer_1595095541_d63278a6d9_playlist.json");
        Audioplayer_1595095541_d63278a6d9_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds PlaylistManager with an empty playlist carrying the id, source, current modes and
     * owner class, then asks it to fill that playlist from the four resource arrays and save it
     * afterwards. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void launchPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595095541_d63278a6d9.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audioplayer_1595095541_d63278a6d9_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audioplayer_1595095541_d63278a6d9/playlist_40";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audioplayer_1595095541_d63278a6d9_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1595095541_d63278a6d9_track_files);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1595095541_d63278a6d9_track_titles);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1595095541_d63278a6d9_track_descriptions);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1595095541_d63278a6d9_track_types);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME",
                "Audioplayer_1595095541_d63278a6d9_playlist.json");
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Null until the menu is created, and null again when the refresh item is removed;
     * showRefreshAction checks it.
     */
    private MenuItem refreshMenuItem;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list first, then restores saved state, reads the launching intent,
     * and chooses where the playlist comes from. Ads, rotation and the default colours come last.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1595095541_d63278a6d9_activity_title);

        boolean startNormal = false;

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 (View.NO_ID) leaves the inflated root with the id from its own layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppNameHelper.getAppNameId(this);
        }
        // A restored pending lookup sets startNormal, which forces the cached playlist to load
        // with max age 0 below. The track-info fields are restored so dialog 2 can be shown again
        // with the same content.
        if (savedState != null) {
            trackInfoReady = savedState.getBoolean("ShowingTrackInfo");
            lastStreamError = savedState.getString("LastBad7Html");
            pendingTrackInfoItem = savedState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                startNormal = true;
            }
            infoItemTitle = savedState.getString("TrackInfoTitle");
            infoAlbum = savedState.getString("TrackInfoAlbum");
            infoArtist = savedState.getString("TrackInfoArtist");
            infoTrackTitle = savedState.getString("TrackInfoYear");
            infoComment = savedState.getString("TrackInfoShoutcast");
            infoItemDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        boolean completeLoad = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            completeLoad = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh launch that did not come from a notification starts playback by itself.
        autoPlayPending = savedState == null && !completeLoad;

        boolean playlistCached;
        // When PlaylistManager is idle, an expandable playlist is loaded from its cache. The max
        // age is 0 if a dialog or lookup is being restored, otherwise 86,400,000 ms, which is 24
        // hours. A non-expandable playlist is built from resources right away. When the manager is
        // busy, its result arrives as a broadcast once onStart registers the receiver.
        if (!Audioplayer_1595095541_d63278a6d9_PlaylistManager.isLoadingOrExpanding(this)) {
            // load from cache/show refresh spinner or generate
            playlistCached = Playlist.isExpandable(this,
                    R.array.Audioplayer_1595095541_d63278a6d9_track_types, R.array.Audioplayer_1595095541_d63278a6d9_track_files);
            playlistExpandable = playlistCached;
            if (playlistExpandable) {
                // load from cache
                long maxAge = trackInfoReady || startNormal ? 0 : 60 * 60 * 24 * 1000;
                refreshNeeded = true;
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audioplayer_1595095541_d63278a6d9/playlist_40";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audioplayer_1595095541_d63278a6d9_track_files, R.array.Audioplayer_1595095541_d63278a6d9_track_titles,
                        R.array.Audioplayer_1595095541_d63278a6d9_track_descriptions, R.array.Audioplayer_1595095541_d63278a6d9_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // A recreated activity already restored these flags, so they are recomputed only on a
            // fresh launch.
            if (savedState == null) {
                playlistExpandable = playlistCached = Playlist.isExpandable(this,
                        R.array.Audioplayer_1595095541_d63278a6d9_track_types, R.array.Audioplayer_1595095541_d63278a6d9_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audioplayer_1595095541_d63278a6d9_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Colours come from the toolbar theme until onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 wraps the inflated audio_track_info view, kept in trackInfoView for
            // onPrepareDialog and onSaveInstanceState. Both OK and cancel clear trackInfoReady, so
            // a closed dialog is not restored.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int which) {
                        trackInfoReady = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface di) {
                        trackInfoReady = false;
                    }
                }).create();
                break;
            // Indeterminate progress shown while info is fetched. Cancelling it with a task
            // running cancels the task, forgets the item and removes the dialog, so the next
            // showDialog(3) rebuilds it and starts a new lookup.
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each row (artist, album, year, station, description) shows its heading, divider and
            // text only when its string is non-empty; an empty title falls back to
            // track_has_no_title.
            if (trackInfoReady && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(infoItemTitle != null && infoItemTitle.length() > 0 ? infoItemTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (infoTrackTitle != null && infoTrackTitle.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(infoTrackTitle);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoComment != null && infoComment.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(infoComment);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoItemDescription != null && infoItemDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(infoItemDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the ScrollView
                            // knows its content height.
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_PROGRESS) {
            // Live streams fetch station metadata only when isNewHtml accepts the uri; otherwise
            // process runs with empty info, and the dialog shows the item's own title and
            // description. Other items read their tags through a TrackTagsListener.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataTask shoutcastTask = new MetadataTask(new Audioplayer_1595095541_d63278a6d9_MetadataResultListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    process(item, ShoutcastInfo.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                TrackInfoListener metadataListener = new Audioplayer_1595095541_d63278a6d9_TrackTagsListener(this, item);
                // Bundled assets are opened from the APK through the asset manager; any other uri
                // is read by StreamInfoTask.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    trackInfoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the task and pending item are dropped
                        // and the fallback runnable is posted to show the item's own text.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Audioplayer_1595095541_d63278a6d9_TrackInfoFallbackRunnable(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask remoteTask = new StreamInfoTask(metadataListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item, for example when dialog 3 is restored after the item was
            // cleared, the error runnable is posted.
            if (uiHandler != null) {
                uiHandler.post(new Audioplayer_1595095541_d63278a6d9_TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public void onDestroy() {
        // The running lookup is cancelled with interruption allowed, and the pending item is
        // cleared.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        blinkRunner.stop();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is either pinned to the action bar with its icon or removed.
        if (showShareMenuItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.mivorio.dev622020.app1016058.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refreshNeeded; a spinner parked in progressActive is
        // applied now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the saved modes each time the menu opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key gives SEQUENTIAL. Enum.valueOf throws on an unknown stored name; null
            // is returned only when no preferences object exists.
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key gives OFF; an unknown stored name makes valueOf throw.
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        // The saved preference wins; the playlist, then the service, then SEQUENTIAL are used only
        // when getSavedShuffleMode returned null.
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        // Falls back to the playlist, then the service, then OFF only when no saved mode was read.
        if (mode == null) {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            // Only shows a toast; the list is not moved.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh: {
                // The list position is saved first, then the playlist is expanded again from
                // resources.
                saveListState();
                launchPlaylistExpand();
                String eventType = getAnalyticsEvent();
                String category = getActivityTitleForAnalytics();
                break;
            }

            case R.id.share: {
                String nowPlaying = "";
                // With a loaded track, the service's now-playing text is shared, followed by the
                // item's uri for remote items. Example: text "Song" on a remote item gives the
                // listening_to line for "Song", a space, then the uri. Otherwise the playlist's
                // current item is used, and failing that the app name.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(item2);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppNameHelper.getAppName(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Both shuffle entries return not consumed, so the superclass also sees the selection.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            }

            // Without a playlist the repeat entries change nothing and pass the selection on to
            // the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            }

            default:
                consumed = false;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, year)", keeping only the non-empty parts. Example: title "T",
     * artist "A", no album, year "Y" gives "T (A, Y)"; with none of the three it gives just "T".
     * Remote items get a space and the uri appended. An item with no title uses its uri alone, and
     * a null item gives an empty text, all wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String prefix = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                prefix = item.title;
                if (hasArtist ||
                        hasAlbum ||
                        hasYear) {
                    prefix += " (";

                    if (hasArtist) {
                        prefix += artist;
                        if (hasAlbum) {
                            prefix += ", ";
                            prefix += album;
                        }
                        if (hasYear) {
                            prefix += ", ";
                            prefix += year;
                        }
                    } else if (hasAlbum) {
                        prefix += album;
                        if (hasYear) {
                            prefix += ", ";
                            prefix += year;
                        }
                    } else if (hasYear) {
                        prefix += year;
                    }
                    prefix += ")";
                }

                // add streaming URL if available
                if (item.isRemote()) {
                    if (prefix.length() > 0) {
                        prefix += " ";
                    }
                    prefix += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                prefix = item.uri;
            }
        }
        return getString(R.string.listening_to, prefix);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is stored on every pause, so restoreListScroll can return to it.
        saveListState();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // Saving the pending item makes the recreated activity restart the lookup.
        if (pendingTrackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedState.putString("LastBad7Html", lastStreamError);
        savedState.putBoolean("ShowingTrackInfo", trackInfoReady);
        // The scroll offset is read from the live view only while dialog 2 has content; otherwise
        // the key is left out and onCreate falls back to 0.
        if (trackInfoReady && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
               trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", infoItemTitle);
        savedState.putString("TrackInfoAlbum", infoAlbum);
        savedState.putString("TrackInfoArtist", infoArtist);
        savedState.putString("TrackInfoYear", infoTrackTitle);
        savedState.putString("TrackInfoShoutcast", infoComment);
        savedState.putString("TrackInfoDescription", infoItemDescription);
        savedState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only managed playlists are refreshed. EXPANDED status expands again from resources,
        // SAVED reloads the cache with a 24-hour max age, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audioplayer_1595095541_d63278a6d9_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                launchPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 60 * 60 * 24 * 1000; // 24 hours
                startPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The two flags make the bind happen once per start/stop cycle.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev622020.app1016058.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered once and unregistered in onStop. The broadcasts go through
        // LocalBroadcastManager, so only this process delivers them.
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

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev622020.app1016058.Audioplayer_1595095541_d63278a6d9.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev622020.app1016058.Audioplayer_1595095541_d63278a6d9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev622020.app1016058.Audioplayer_1595095541_d63278a6d9.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev622020.app1016058.Audioplayer_1595095541_d63278a6d9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivorio.dev622020.app1016058.Audioplayer_1595095541_d63278a6d9.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date even before the service connects; without a service this
        // shows the idle state.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the managed playlist unless PlaylistManager is already saving or expanding it.
        if (playlistExpandable && !Audioplayer_1595095541_d63278a6d9_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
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

        // Cached views are dropped so the lazy lookups find them again after a restart;
        // hideRefreshAction also clears any parked spinner request.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Applies PlaylistManager results. A loaded or expanded playlist replaces the local one, keeps
     * the saved modes, and is handed to the service when appropriate; a missing cache triggers an
     * expand; an expand error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095541_d63278a6d9.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so the service is compared with
                // the previous local playlist: it is updated only if it had none or was on this
                // screen's playlist.
                boolean serviceUpdated = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                // The saved modes override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist current = Audioplayer_1595095541_d63278a6d9_PlaylistManager.getLoadedPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded playlist is written back straight away through
                    // savePlaylist.
                    savePlaylist();

                    if (serviceUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isCurrentPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkRunner != null) {
                                blinkRunner.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095541_d63278a6d9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable cache, so the playlist is rebuilt from resources; that expansion ends
                // in PLAYLIST_EXPANDED.
                launchPlaylistExpand();
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095541_d63278a6d9.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as a load, except no savePlaylist here, since the expand request
                // already asked the manager to save; the spinner is hidden afterwards.
                boolean serviceUpdated = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist current = Audioplayer_1595095541_d63278a6d9_PlaylistManager.getLoadedPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095541_d63278a6d9.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095541_d63278a6d9.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra must be a PlaylistStatus name, since valueOf throws otherwise;
                // only ERROR_EXPANDING changes the UI.
                String statusAction = intent.getStringExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS");
                if (statusAction != null) {
                    PlaylistStatus type = PlaylistStatus.valueOf(statusAction);
                    switch (type) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String errorMsg;
            String action = intent.getAction();
            AudioService.PlaybackState state;
            // Every service broadcast is ignored while the service is playing some other playlist.
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.STATE");
                intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name; a missing or unknown name makes
                // valueOf throw.
                state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;

                    // Stopped resets position and buttons and blanks the title, unless it already
                    // reads no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Paused keeps the position and starts the blinking elapsed time.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;

                    // Preparing already shows the pause button and resets the position, so the UI
                    // reacts before playback actually starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // The list redraws after every state change, so its rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, any new text becomes
                // empty unless the title already reads no_track, so a stopped player does not
                // display a track name.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() ==
                            AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev622020.app1016058.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev622020.app1016058.broadcast.ERROR".equals(action)) {
                errorMsg = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.ERROR_MESSAGE");
                // A service error message replaces the title text until the next title update.
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }
}
