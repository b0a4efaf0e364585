/*
 * Drives an audio playlist screen: it gets a playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and sends play, pause, stop, previous and next requests to a bound AudioService
 * as intents. Playback state comes back as local broadcasts, which AudioServiceReceiver turns into
 * seek bar, time, title and play/pause updates; PlaylistManagerReceiver adopts the manager's
 * shared playlist after a load or an expand. Shuffle and repeat modes live in SharedPreferences
 * and are copied onto both the activity's playlist and the service's playlist. onStart binds the
 * service and registers these receivers, and onStop unregisters and unbinds them, so
 * broadcast-driven updates happen only between those two calls. Context-menu actions set ringtones
 * after permission checks, share text, manage cached downloads and show a track-info dialog that
 * background metadata tasks fill.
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
 * The activity passes itself to PlaylistAdapter as click listener, row-click listener and
 * context-menu listener, so the adapter's rows call back into onItemClick and
 * onCreateItemContextMenu here.
 */
public class Audioplayer_1595095420_c3d9ae37f3 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Holds the background cache reconciliation pass while one exists; onStop cancels it and
     * clears the field so a finished or stopped activity does not get a row redraw from it.
     */
    private Audioplayer_1595095420_c3d9ae37f3.CacheSyncTask cacheSyncTask;

    /**
     * The no-argument constructor binds this Handler to the thread that builds the activity, which
     * is the main thread, so runnables posted from onShoutcastMetadata and onPrepareDialog may
     * touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Static, so it is shared by every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configRetained;

    /**
     * Assigned in onCreateOptionsMenu only while refreshAvailable is true; while it is null,
     * updateRefreshAction can only record the wish to show progress in progressRunning.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner was requested before the menu item existed; saved in the
     * instance state, and onCreateOptionsMenu shows the spinner once it has found the item.
     */
    private boolean progressRunning;

    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item; it follows
     * playlistExpandable and is saved across recreation.
     */
    private boolean refreshAvailable;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it, and it
     * cannot collide with the ringtone request codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Reads the stored repeat mode name, with OFF as the default when the key is missing. valueOf
     * throws IllegalArgumentException if the stored text is not a RepeatMode constant name.
     * Returns null only when no preferences object is available.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getAudioPreferences();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Same as getSavedRepeatMode for the shuffle mode, stored under the "PLAYLIST_MODE" key and
     * defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs = getAudioPreferences();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * The saved preference wins; the playlist, then the service, then OFF are consulted only when
     * getSavedRepeatMode returned null. Because that method already turns a missing key into OFF,
     * a stored value or OFF is used whenever preferences exist.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
     * Resolves the shuffle mode with the same precedence as getRepeatMode: preference, then
     * playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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
     * The playlist the list shows. It can be replaced by the service's own object in
     * onServiceConnected or by the manager's shared playlist in PlaylistManagerReceiver, so code
     * should read the field again rather than keep an old reference.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheServiceHandle cacheHandle;

    /**
     * The ringtone action waiting on a permission: 1 ringtone, 2 notification, 3 alarm, or -1 for
     * none. Every refusal, cancel and finished permission result puts it back to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * The list position that the waiting ringtone action applies to, or -1 for none; it is always
     * set and cleared together with pendingRequestCode.
     */
    private int pendingRequestArg = -1;

    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister the receivers, so
     * it must exist before onStart.
     */
    private LocalBroadcastManager broadcastManager;
    private boolean cacheBound;
    /**
     * Null until cacheServiceConnection connects. Each cache action checks it, and several send an
     * intent to AudioCacheService instead when it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Scrolls to the row index that saveListPosition stored, or to row 0 when none is stored.
     * refreshAdapter calls it right after attaching or updating the adapter, so the position is
     * applied to the new contents.
     */
    private void restoreListPosition()
    {
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            int listIndex = state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, and, when a playlist exists, its player state and
     * current index, in the activity-private preferences, which are keyed by the activity class.
     * commit writes synchronously, so the values are stored before onPause returns or before
     * expandPlaylist starts replacing the list. Nothing is written when the layout manager is
     * null.
     */
    private void saveListPosition()
    {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is completely visible, for example an empty list or a
            // single row taller than the view; it is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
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
     * True only when a service is bound and its playlist matches the activity's. Broadcast
     * handling, the play/pause buttons and prev/next key on this, so state from a different
     * playlist never reaches these controls.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * From API 23 the write-settings grant has to be checked at run time; on earlier versions it
     * is granted at install time, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Reports false only when a TelephonyManager exists and says PHONE_TYPE_NONE. The result hides
     * the ringtone context entry and makes setRingtone refuse the ringtone type.
     */
    private boolean hasTelephony()
    {
        boolean b = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // if invalid value, we will assume device has telephone service
        if ((manager != null) && (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            b = false;
        }
        return b;
    }

    /**
     * Receiver type for cache broadcasts; its onReceive ignores every intent.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // cache broadcasts need no handling here
        }
    }

    /**
     * Turns playback broadcasts from the audio service into view updates. LocalBroadcastManager
     * delivers them on the main thread, and the receiver is only registered between onStart and
     * onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every action is dropped unless the service is playing this activity's playlist, so
            // another player screen's state and position never move these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // STATE_CHANGED carries the new PlaybackState name; each state sets the buttons, the
            // blinking and the bar, and then the rows are redrawn.
            if ("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.STATE");
                intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                // The state extra must hold a PlaybackState constant name; valueOf throws on any
                // other string.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // A new track is loading: show its title, show Pause, stop any pause blinking
                    // and reset the bar and time to zero before position broadcasts arrive.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        Audioplayer_1595095420_c3d9ae37f3.this.stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The title is blanked only when it is not already the no-track text, so that
                    // message survives a stop.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        Audioplayer_1595095420_c3d9ae37f3.this.stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlayerControls reloads the duration and position and schedules
                    // progressUpdater, so the bar starts moving once playback begins.
                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        Audioplayer_1595095420_c3d9ae37f3.this.stopBlink();
                        break;
                    // Paused: show Play and blink the current-time label as the pause cue.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after any state change, since each row can show its own play
                // state; recyclerView is set in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED".equals(action)) {
                // The position goes straight into the bar, whose maximum refreshPlayerControls set
                // from getDuration, and the same value is formatted for the time label.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no-track string. Otherwise, while the
                // service is stopped and the label shows something other than no-track, the text
                // is replaced by an empty string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // blank out the last song while stopped
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev622020.app1016058.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            }
            else if ("com.mivorio.dev622020.app1016058.broadcast.ERROR".equals(action)) {
                // A service error message takes the title slot; statusText becomes that message
                // too, so it is saved and later compared like any title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. With lastBadHtml null, any non-null
     * URI counts as new; onPrepareDialog uses this to choose between querying a live stream and
     * showing it with empty metadata.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Lower-cases the type name and appends a suffix, giving "audio_event".
     */
    private static String analyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A named preferences file that holds the repeat and shuffle modes; it is separate from
     * getPreferences(MODE_PRIVATE), which holds the list position and player state.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.mivorio.dev622020.app1016058.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Runs for the three ringtone context actions once write-settings access is available. It
     * records the request, then asks for WRITE_EXTERNAL_STORAGE, first through a rationale dialog
     * when Android says one is due, or calls setRingtone at once if that permission is already
     * held. A system permission result returns in onRequestPermissionsResult with the same request
     * code, which reads the position from pendingRequestArg.
     */
    private void requestRingtonePermission(int requestCode, int arg)
    {
        pendingRequestCode = requestCode;
        pendingRequestArg = arg;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which0) {
                            switch (which0) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Reads pendingRequestCode rather than the parameter because
                                    // this runs later, from the dialog, when the field still holds
                                    // the request that opened it.
                                    ActivityCompat.requestPermissions(Audioplayer_1595095420_c3d9ae37f3.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                // Declining clears the pending request so that no later permission
                                // result can act on it.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingRequestArg = -1;
                                    break;
                                // Any other button is treated as a refusal.
                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestArg = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Dismissing the rationale dialog by back or an outside touch is also
                            // treated as a refusal.
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                        }
                    });
            } else {
                // Without a rationale the system permission dialog is shown directly, using the
                // same request code.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                     requestCode);
            }
        } else {
            // no need to ask for permission; we already have it
            switch (requestCode) {
                // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types,
                // matching the context-menu group ids that onContextItemSelected passes in.
                case 1:
                    setRingtone(arg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(arg, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here because no permission callback will follow when the permission was
            // already granted.
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Attaches a PlaylistAdapter on the first call and afterwards gives the existing adapter the
     * current playlist, then restores the scroll position. When both a playlist and a service
     * exist it also does the one-time auto-play: the intent's AutoPlayTrack index, or track 0 on a
     * fresh launch. That happens only when the service is stopped, or paused on a different
     * playlist, so a track playing or paused on this list is left alone; onServiceConnected
     * applies the same rule when the service binds later.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist,
                                    R.layout.audio_list_row_audioplayer_1595095420_c3d9ae37f3));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play needs both the playlist and the service; whichever of this method and
        // onServiceConnected runs once both exist performs it.
        if (playlist == null) return;
        if (audioService == null) return;

        if (autoPlayTrack >= 0) {
            boolean playlistIsDifferent = !playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && playlistIsDifferent)) {
                playTrack(autoPlayTrack);
            }
            // Cleared whether or not a track was played, so the intent's request is used at most
            // once.
            autoPlayTrack = -1;
        }
        else if (refreshOnStart) {
            boolean playlistIsDifferent = !playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && playlistIsDifferent)) {
                playTrack(0);
            }
        } else {
            // Neither auto-play flag is set, so there is nothing to clear.
            return;
        }

        // Reached from both auto-play branches, so a consumed AutoPlayTrack also cancels the
        // fresh-launch play of track 0.
        refreshOnStart = false;
    }

    /**
     * Asks the playlist manager service to build the playlist from the four track resource arrays
     * and to save it to playlistFileName afterwards. The intent carries only resource ids and
     * flags, so the builder with id, source, current modes and owner class is handed over through
     * setSharedPlaylist before the service starts. The answer arrives as a PLAYLIST_EXPANDED or
     * ERROR broadcast, and the refresh spinner shows until then.
     */
    private void expandPlaylist()
    {
        Intent intent;
        intent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595095420_c3d9ae37f3.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audioplayer_1595095420_c3d9ae37f3_PlaylistManager.class);

        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        // Same id as the playlist that onCreate builds directly from resources.
        pb.id = "Audioplayer_1595095420_c3d9ae37f3/playlist_37";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = Audioplayer_1595095420_c3d9ae37f3.this.getShuffleMode();
        pb.repeatMode = Audioplayer_1595095420_c3d9ae37f3.this.getRepeatMode();
        pb.ownerClassName = getClass().getName();
        Audioplayer_1595095420_c3d9ae37f3_PlaylistManager.setSharedPlaylist(pb.build());

        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1595095420_c3d9ae37f3_track_files);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1595095420_c3d9ae37f3_track_titles);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1595095420_c3d9ae37f3_track_descriptions);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1595095420_c3d9ae37f3_track_types);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        updateRefreshAction();
    }

    /**
     * The one file name that the manager loads from, saves to and expands into; the cache
     * download's load intent uses it as well.
     */
    private static final String playlistFileName = "Audioplayer_1595095420_c3d9ae37f3_playlist.json";

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMillis as the accepted age
     * in milliseconds. onCreate passes 86400000 (24 hours), or 0 when a track-info dialog must be
     * restored; onRestart passes 86400000. The reply comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void refreshPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595095420_c3d9ae37f3.PlaylistManager.action.LOAD",
            null,
            this,
            Audioplayer_1595095420_c3d9ae37f3_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, so callers pass only the three type constants.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int nameId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the position
     * is valid, that the item is not a live stream, and, for the ringtone type only, that the
     * device has telephony. Each failed check shows a toast instead of going on. When all pass,
     * SetRingtoneService gets the item, the playlist folder and the type, and reports back through
     * its own broadcasts.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        AudioItem item = null;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                      getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Only the ringtone type needs a phone radio; notification and alarm
                        // sounds go ahead on devices without telephony.
                        boolean networkTypeOk = hasTelephony();
                        if (!networkTypeOk && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is not ready...
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                          getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; storage that is mounted read-only reports a different state and
     * is treated as unavailable.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Sequential is shown in the dimmer tint color and shuffle in the full icon color; the SHUFFLE
     * case keeps the drawable that is already set and only changes the filter. The colors come
     * from applyThemeColors, or from the field defaults if it has not run yet.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        int color = 0;
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = iconColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, shuffling each
     * one when shuffle is turned on. Then it updates the indicator, commits the mode under
     * PLAYLIST_MODE so getShuffleMode returns it afterwards, and shows the toast text if one is
     * given; menu callers pass null and get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is reshuffled only when there is no activity playlist or
                // hasSameOrder says the two orders differ, so that a service copy already in the
                // activity's order is left in that order.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; back or an
     * outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * OFF shows the plain repeat icon in the tint color, ONE_TRACK the repeat-one icon in the icon
     * color, and ALL_TRACKS the plain icon in the icon color. For each listed mode, the SRC_IN
     * filter applied after the switch is the filter that remains.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        int color = 0;
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike setShuffleMode, this gives the mode to the service through setRepeatMode rather than
     * writing the service playlist's field. It then updates the activity's playlist, the indicator
     * and the REPEAT_MODE preference, and shows the toast text if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Redraws both indicators from the resolved modes; called after a playlist is adopted and
     * after the service connects.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Makes position current on the activity's playlist. Then, if the adapter has an item there
     * and a service exists, it gives the playlist to the service, resets the start position, turns
     * off resume and sends the play action with the track index. With no service nothing is sent,
     * although the current index has already moved.
     */
    private void playTrack(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumeEnabled(false);
                // The action string and the target class both come from the service object, so the
                // intent goes back to the same service class.
                Intent intent = new Intent(audioService.getPlayAction(), (Uri)null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", position);
                startService(intent);

                // Dropping the cached title view makes the next setTrackTitle look the view up
                // again.
                trackTitleView = null;
                // If the service is not bound yet, binding is requested with the same intent and
                // onServiceConnected refreshes the controls; otherwise they are refreshed right
                // away.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerControls();
                }
            }
        }
    }

    /**
     * statusText is kept even when the view is missing; onSaveInstanceState stores it, and other
     * methods compare it with the no-track string.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the view up once and keeps it; unlike trackTitleView and seekBar, this cache is not
     * cleared in onStop.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Looks the total-time view up once and keeps it, like setCurrentTime.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Finds the bar if it is not cached yet, sets it to zero and resets the time label to 0:00.
     */
    private void resetSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Builds share text by putting a track description into the listening_to string. With a title
     * it gives "Title (artist, album, year)", keeping only the non-empty parts, or just the title
     * when all three are empty; a remote item then gets its URI after a space. Without a title the
     * URI alone is used. Example: title Song, artist A, album B, no year, local item gives "Song
     * (A, B)" inside listening_to.
     */
    private String buildTrackText(AudioItem item)
    {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The opening parenthesis is added only when at least one of the three parts will
                // follow it, so a bare title never gets empty parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else {
                        if (hasYear) {
                            text += year;
                        }
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // Only remote items get the URI added, so a remote title shows where the audio
                // comes from.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when the caller reports playing
     * and the service is playing this playlist; for example, isPlaying true while the service
     * plays another playlist still shows Play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPlay = !isPlaying || !isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.VISIBLE);
            }
            else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.GONE);
            }
            else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * One Toast object is reused, so quick mode toggles replace its text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Empty or null text shows nothing; otherwise the shared toast is created once, given the new
     * text and shown.
     */
    private void showToast(String toastText)
    {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Puts the progress view into the refresh item when it exists. Otherwise it sets
     * progressRunning so that onCreateOptionsMenu does it once the item has been found.
     */
    private void updateRefreshAction()
    {
        boolean alarm = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            alarm = false;
        }
        progressRunning = alarm;
    }

    /**
     * Puts the normal refresh icon back and clears the flag; it runs when expansion finishes, when
     * it fails and in onStop.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressRunning = false;
    }

    /**
     * The stream URI that isNewHtml compares against; it is saved and restored under the
     * "LastBad7Html" key, and volatile so reads on any thread see the latest write.
     */
    volatile String lastBadHtml;
    /**
     * The item whose details are being fetched; onPrepareDialog starts a fetch for it, and it is
     * saved as a Parcelable so the fetch can start again after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; cancelling the progress dialog and onDestroy cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * True while the info dialog is open; the dialog's OK and cancel handlers clear it, and
     * onCreate restores it.
     */
    boolean trackInfoShowing;

    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * The dialog's content is kept in fields rather than only in the view, so onSaveInstanceState
     * can store it and onCreate can bring it back after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;


    /**
     * Receives the result of a live-stream metadata query. The dialog work is posted to handler,
     * so it runs on the main thread after the current call returns, including when onPrepareDialog
     * calls this directly. It removes the progress dialog, fills the title and a status block of
     * listener counts and bitrate, empties the tag fields that do not apply to streams, and shows
     * the info dialog, which onPrepareDialog fills from these fields.
     */
    void onShoutcastMetadata(final AudioItem item, final ShoutcastInfo info)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_SEARCH_PROGRESS);
                    String crlf = System.getProperty("line.separator");
                    String shoutcast = "";
                    // The shared ShoutcastInfo.empty() value is compared by reference and stands
                    // for no metadata, so only the item's title is shown.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // The stream's song title follows the item title after a blank line: item
                        // "Radio" with song "Tune" gives "Radio", an empty line, then "Tune".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + crlf + crlf + info.getSongTitle() : item.title;
                        shoutcast = getString(
                                (info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + crlf +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The dialog always opens at the top for new stream metadata.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Steps of the track-info classes (TrackTagsListener, TrackInfoFallbackRunnable).
    void configureShoutcastText() {
        // Drops the reference to the running task, so cancelling the dialog and onDestroy no
        // longer cancel it.
        pendingTask = null;
    }

    void updateTrackThumbnail() {
        // Resets the stored scroll offset so the next dialog fill starts at the top.
        trackInfoScrollY = 0;
    }

    void hideNativeAd() {
        // Clears the pending item, so onSaveInstanceState no longer stores it and a recreated
        // activity does not start a fetch for it.
        pendingItem = null;
    }

    /**
     * Hands a freshly adopted playlist to the service while keeping the track it is on. Callers
     * set the playlist field to newPlaylist first, so the identity test compares the service's
     * playlist with the new one. If they are different objects that do not match, it returns
     * without changes; otherwise the service's current track is located in newPlaylist, the
     * playback state is copied, and newPlaylist is installed. With no service playlist,
     * newPlaylist is installed without these steps.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current; otherwise that item is looked up in newPlaylist,
                    // first as an item and then by URI.
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            currentTrack = newPlaylist.indexOf(serviceTrack);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // A lookup that found nothing leaves -1, which is not a valid index, so
                    // newPlaylist keeps its own current index.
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
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for it.
     */
    boolean isCachedFileValid(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the cache
     * settings, the file on disk and what the service is playing. It returns whether any record
     * changed so onPostExecute can redraw the rows. It reaches the activity through its activity
     * field, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audioplayer_1595095420_c3d9ae37f3 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground is unboxed here; a cancelled pass does not redraw.
            Boolean changed = (Boolean)result;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            // Nothing is reconciled without both a playlist and a bound cache service.
            if (playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per pass, so every item in one pass sees the same
                // values.
                boolean keepCachedTracks = CacheSettings.isEnabled();
                boolean queueCachedTracks = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // playing means the service is on this playlist; otherwise AudioItem.empty()
                    // is compared with each item instead of the service's current item.
                    boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every item, so onStop's cancel ends the pass
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        String uri;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean currentTrackIsThis = item.isSameAs(currentTrack);
                            // For a downloaded record, the cached flag is removed when caching is
                            // off or the file is gone; an unflagged DOWNLOADED record is flagged
                            // again when caching is on and the file exists, and otherwise reset to
                            // NONE.
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(keepCachedTracks && activity.isCachedFileValid(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (keepCachedTracks && activity.isCachedFileValid(cacheItem.fileName)) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // oldState comes from the record read before the changes above, so
                                // the status tests below use the state the pass found.
                                CacheItem.CacheState oldState = cacheItem.state;
                                // With auto-download on, a queued remote item that is not a live
                                // stream starts downloading; otherwise a record still marked
                                // PLAYING or STREAMING is set to STOPPED when this playlist is not
                                // playing or the item is not the current track.
                                if (queueCachedTracks && oldState == CacheItem.CacheState.QUEUED) {
                                    // some audio types are not save-able
                                    if (item.isRemote()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.downloadDefault(item.uri);
                                        }
                                    }
                                }
                                else if ((oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING) &&
                                         (!playing || !currentTrackIsThis)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; a stopped service leaves the
                            // record as it is.
                            if (playing && currentTrackIsThis) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no service, only the flag and file checks run, since there is no
                    // playback to mirror.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(keepCachedTracks && activity.isCachedFileValid(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (keepCachedTracks && activity.isCachedFileValid(cacheItem.fileName)) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }
    }

    /**
     * Puts the service position into the bar and label, and reposts itself one second later only
     * while the service is playing, so a pause or stop ends the loop. refreshPlayerControls starts
     * it; a position of -1 means no position and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Returns without reposting when the service or the bar is gone, for example after
            // onStop cleared seekBar.
            if (audioService == null || seekBar == null)
                return;

            int lastPos = audioService.getCurrentPosition();
            if (lastPos != -1) {
                seekBar.setProgress(lastPos);
                String s = TimeFormatter.format(lastPos);
                setCurrentTime(s);
            } else {
                seekBar.setProgress(lastPos);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_SEARCH_PROGRESS = 3;

    /**
     * -1 means not yet resolved; onCreate fills it from AppNameHelper, and it picks the app name
     * used in share text.
     */
    int themeColor = -1;
    /**
     * The last title given to setTrackTitle; it is saved in the instance state and compared with
     * the no-track string to decide whether a title may be overwritten.
     */
    private String statusText;

    /**
     * Default control colors, used until applyThemeColors replaces them in onCreate and
     * onToolbarSwatchReady.
     */
    private int iconColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * Background color of the music controls, taken from the toolbar swatch.
     */
    private int accentColor;

    /**
     * Set in onServiceConnected and cleared in onStop or on disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set whenever bindService is called and cleared in onStop; onStop unbinds when either flag is
     * set, which covers a bind that has not connected yet.
     */
    private boolean bindPending  = false;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_SET".equals(action) &&
                "com.mivorio.dev622020.app1016058.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both adopt the manager's shared
     * playlist, put the current repeat and shuffle modes back on it, sync it into the service and
     * rebuild the list and indicators. LOADED also saves the playlist and refreshes the controls;
     * EXPANDED hides the refresh spinner. NOT_LOADED falls back to expanding from resources, and
     * an ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095420_c3d9ae37f3.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistHasChanged = true;

                // && binds tighter than ||, so playlistHasChanged stays true only when a service
                // exists and it either has no playlist or its playlist matches the activity's
                // previous one.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    playlistHasChanged = false;
                }

                // save options so that they stick
                Playlist.RepeatMode oldRepeatMode = Audioplayer_1595095420_c3d9ae37f3.this.getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = Audioplayer_1595095420_c3d9ae37f3.this.getShuffleMode();

                // The modes above are read before the playlist field is replaced, because
                // getRepeatMode and getShuffleMode fall back to the old playlist when no
                // preferences are available.
                Playlist sharedPlaylist = Audioplayer_1595095420_c3d9ae37f3_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateModeIndicators();

                    // The adopted playlist is written back to playlistFileName through the
                    // manager.
                    savePlaylist();

                    // playlistHasChanged can only be true when a service exists, so audioService
                    // is not null here.
                    if (playlistHasChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerControls();
                    // If this playlist was left paused, the time label starts blinking again after
                    // the controls are rebuilt.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }
            else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095420_c3d9ae37f3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no saved playlist was loaded, it is rebuilt from
                // resources instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095420_c3d9ae37f3.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED, except that the playlist is not saved
                // back here (expandPlaylist asked the manager to save it) and the controls are not
                // refreshed.
                boolean playlistHasChanged = true;

                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    playlistHasChanged = false;
                }

                // save options so that they stick
                Playlist.RepeatMode oldRepeatMode = Audioplayer_1595095420_c3d9ae37f3.this.getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = Audioplayer_1595095420_c3d9ae37f3.this.getShuffleMode();

                Playlist sharedPlaylist = Audioplayer_1595095420_c3d9ae37f3_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateModeIndicators();

                    if (playlistHasChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when no shared playlist is available, so the spinner never stays after
                // an expand reply.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095420_c3d9ae37f3.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            }
            else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095420_c3d9ae37f3.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be a PlaylistStatus constant name; valueOf throws on
                    // anything else.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audioplayer_1595095420_c3d9ae37f3.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The visibility that the next blink tick will apply to the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Each Blinker tick shows or hides the current-time label and then flips blinkVisible, which
     * gives the pause blink.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starts the pause blink; called for the Paused state and after the service connects in a
     * paused state.
     */
    private void startBlink()
    {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the blink and leaves the label visible; it does nothing when the label has not been
     * looked up yet.
     */
    private void stopBlink()
    {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cached views, found lazily; onStop clears seekBar and trackTitleView so later code looks
     * them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Feature switches that decide which context-menu entries onCreateItemContextMenu adds and
     * which actions onContextItemSelected carries out.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean showShareAction = true;

    /**
     * The display rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; refreshAdapter
     * or onServiceConnected uses it once and resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a first launch that did not come from a notification, so rotation or a
     * notification tap does not start track 0 again.
     */
    private boolean refreshOnStart;
    /**
     * True when the track list has to be expanded by the manager service instead of being built
     * directly; saved across recreation and used again in onRestart and onStop.
     */
    private boolean playlistExpandable;

    /**
     * Negative positions, such as a row that no longer has an adapter position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id picks the action in onContextItemSelected and the item id carries the row
     * position; groups 1 to 3 also serve as the ringtone request codes. The track-info entry is
     * added only when the row has an item, and the ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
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
    protected boolean isToolbarEnabled() {
        return true;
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
     * Asks the shared themeHelper whether the parent screen is reachable, passing the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1595095420_c3d9ae37f3_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * An iconColor of -1 keeps the current background of the controls; tintColor goes to
     * applyThemeColors, where -1 means the colors come from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int iconColor, int tintColor) {
        if (iconColor != -1) {
            accentColor = iconColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(accentColor);
            }
        }
        applyThemeColors(tintColor);
    }

    /**
     * After the superclass step, a content ad is loaded into the contentAdLayout container.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * When the activity comes back from the stopped state, an expandable playlist is refreshed by
     * the manager's stored status: EXPANDED expands from resources again, SAVED reloads the file
     * with a 24-hour age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus state = Audioplayer_1595095420_c3d9ae37f3_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (state == PlaylistStatus.SAVED) {
                refreshPlaylist(86400000L);
            }
        }
    }

    /**
     * Publishes the current playlist through setSharedPlaylist before starting the SAVE action,
     * since the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595095420_c3d9ae37f3.PlaylistManager.action.SAVE",
            null,
            this,
            Audioplayer_1595095420_c3d9ae37f3_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", playlistFileName);

        Audioplayer_1595095420_c3d9ae37f3_PlaylistManager.setSharedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Rebuilds the player strip from the service. When it is playing this playlist, the bar is
     * enabled and, with a track loaded, gets the duration as maximum, the position and the times,
     * and progressUpdater is scheduled if playing; the seek listener and buttons follow. In every
     * other case the bar is disabled and zeroed, the times read 0:00, the title shows no-track,
     * blinking stops and the rows are redrawn.
     */
    private void refreshPlayerControls()
    {
        // Looked up afresh on every call because onStop clears the cached bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // A title that is already shown, other than the no-track text, is kept rather
                    // than replaced with the service's now-playing text.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    String time;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // The first update comes after one second; progressUpdater then reposts
                        // itself for as long as the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call; it holds no state of its own.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek the service, so the setProgress calls made for
                        // broadcasts and by progressUpdater do not send the position back.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                // audioService is known to be non-null here because isPlayingCurrentPlaylist
                // returned true.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Inflates the controls stub, wires the click listeners, creates the list and restores dialog
     * and refresh state from the bundle, then decides how to get the playlist. If the manager is
     * not loading already, an expandable list is loaded from its saved file and a plain one is
     * built from resources right away. If the manager is loading, only the refresh flags are set,
     * and the manager's reply broadcast delivers the playlist once onStart has registered the
     * receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1595095420_c3d9ae37f3_activity_title);

        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking the
            // stub's id.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The row count changes do not resize the RecyclerView itself, which lets it skip a full
        // layout on adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppNameHelper.getAppNameId(this);
        }

        boolean mustGetTrackInfo = false;
        if (savedInstanceState != null) {
            // A track-info dialog is restored when it was showing or when a fetch was under way
            // (pendingItem saved).
            mustGetTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = mustGetTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                mustGetTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags restore the refresh menu state; they may be changed again below.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // -1 means no track was requested; a notification launch is recorded so it does not
            // count as a fresh start.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        refreshOnStart = (savedInstanceState == null && !fromNotification);

        if (!Audioplayer_1595095420_c3d9ae37f3_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1595095420_c3d9ae37f3_track_types,
                    R.array.Audioplayer_1595095420_c3d9ae37f3_track_files);

            if (playlistExpandable) {
                refreshAvailable = true;
                long refreshMs = 86400000L;
                // A restored track-info dialog asks for an age limit of 0 rather than 24 hours.
                if (mustGetTrackInfo || trackInfoShowing) {
                    refreshMs = 0;
                }
                refreshPlaylist(refreshMs);
            }
            else {
                // A list that needs no expansion is built here and shown at once, with the same id
                // and resolved modes that expandPlaylist uses.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.id = "Audioplayer_1595095420_c3d9ae37f3/playlist_37";
                pb = pb.fromResources(this,
                        R.array.Audioplayer_1595095420_c3d9ae37f3_track_files,
                        R.array.Audioplayer_1595095420_c3d9ae37f3_track_titles,
                        R.array.Audioplayer_1595095420_c3d9ae37f3_track_descriptions,
                        R.array.Audioplayer_1595095420_c3d9ae37f3_track_types);
                pb.source = Playlist.PlaylistSource.AUTOMATIC;
                pb.shuffleMode = Audioplayer_1595095420_c3d9ae37f3.this.getShuffleMode();
                pb.repeatMode = Audioplayer_1595095420_c3d9ae37f3.this.getRepeatMode();
                pb.ownerClassName = getClass().getName();
                playlist = pb.build();
                refreshAdapter();
            }
        }
        else {
            // While the manager is loading, the expandable flag is computed only on a fresh start;
            // after recreation the saved value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1595095420_c3d9ae37f3_track_types,
                        R.array.Audioplayer_1595095420_c3d9ae37f3_track_files);
                refreshAvailable = playlistExpandable;
            }
            // An expansion already running shows the spinner, or records that it should be shown
            // once the menu exists.
            if (Audioplayer_1595095420_c3d9ae37f3_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * The share item is pinned to the action bar or removed by showShareAction; the refresh item
     * is kept only when refreshAvailable, and a pending spinner is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareAction.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu is shown, so the checked shuffle and repeat submenu entries always
     * match the resolved modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int resId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu actions; the entries marked not handled also go to the superclass. Share text comes
     * from the service when a track is loaded, otherwise from the playlist's current item, and
     * falls back to the app name when the text is empty.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.share:
                String trackTitle = "";
                // A remote current item gets its URI added after the now-playing text, the same
                // way buildTrackText does for rows.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = buildTrackText(playlist.getCurrentItem());
                }
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, AppNameHelper.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(shareIntent);
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is replaced, so refreshAdapter can
                // restore it after the expansion.
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.goto_current_track:
                // This entry always shows the no-current-track toast.
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_off:
                // The shuffle entries report not handled, so the superclass also receives the item
                // after the mode is set.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries need a playlist; without one the item goes to the superclass
                // instead.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * After the write-settings screen, a granted permission runs requestRingtonePermission again
     * with the stored code and position, so the storage check and setRingtone follow; a refusal
     * clears the pending request. Both stored values must be set for the retry.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                boolean repeat = false;
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                        repeat = true;
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
                if (repeat) {
                    requestRingtonePermission(pendingRequestCode, pendingRequestArg);
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id is the row position and the group id the action, as set in
     * onCreateItemContextMenu. Groups 1 to 3 go to the storage check when write-settings access
     * exists and otherwise ask for that access first. Other groups open track info, share, play,
     * pause, stop, rewind, download, delete or cancel a download for that row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int pos = item.getItemId();
        boolean handled = true;

        if (pos != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, pos);
                        } else {
                            requestWriteSettingsPermission(1, pos);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, pos);
                        } else {
                            requestWriteSettingsPermission(2, pos);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, pos);
                        } else {
                            requestWriteSettingsPermission(3, pos);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(pos);
                        if (item2 != null) {
                            // Showing the progress dialog makes onPrepareDialog start the metadata
                            // task for pendingItem.
                            pendingItem = item2;
                            showDialog(DIALOG_TRACK_SEARCH_PROGRESS);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item3 = playlist.getItem(pos);
                            if (item3 != null) {
                                String description = buildTrackText(item3);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                            AppNameHelper.getAppName(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(pos);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause acts only when the row is the service's current track on this
                        // playlist.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);
                            Intent intent = new Intent(audioService.getPauseAction(), (Uri)null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        // Stop acts only under the same condition as pause.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);
                            Intent intent = new Intent(audioService.getStopAction(), (Uri)null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                {
                    // Rewinds the row's saved progress to 0; when the row is the track now
                    // playing, the service also seeks to 0.
                    boolean needUncache = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(pos), 0);
                            }
                            needUncache = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(pos), 0);
                                needUncache = true;
                            }
                        }
                    }
                    if (needUncache) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code, so the play and load
                            // PendingIntents do not replace each other or an earlier one.
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            // The play intent carries the track index, player type 0, the playlist
                            // id, the manager prefix and, when present, the title, so playback can
                            // start on this track once the download finishes.
                            Intent playIntent = new Intent("com.mivorio.dev622020.app1016058.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", pos);
                            playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1595095420_c3d9ae37f3_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TITLE", title);
                            }
                            // The play intent also carries a PendingIntent for the manager's load
                            // action on playlistFileName.
                            Intent loadIntent = Audioplayer_1595095420_c3d9ae37f3_PlaylistManager.loadIntent(this, playlistFileName);
                            playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // With no PendingIntent there is nothing to start playback after the
                            // download, so the user gets an error toast instead.
                            if (pendingIntent == null) {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with the autoplay PendingIntent starts AudioCacheService.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            Intent intent;
                            // Download without autoplay, through the bound service when there is
                            // one or a DOWNLOAD intent otherwise; live streams and local items are
                            // skipped.
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY", false);
                            } else {
                                audioCacheService.downloadDefault(audioItem.uri);
                                intent = null;
                            }
                            if (intent != null) {
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            Intent intent;
                            // Delete goes through the bound cache service when there is one,
                            // otherwise through a DELETE intent.
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", audioItem.uri);
                            } else {
                                audioCacheService.deleteItem(audioItem.uri);
                                intent = null;
                            }
                            if (intent != null) {
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs a bound cache service; without one nothing
                    // happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                default:
                    handled = false;
                    break;
            }
        } else {
            handled = false;
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * The info dialog's view is kept in trackInfoView for onPrepareDialog to fill; its OK button
     * and cancel both clear trackInfoShowing. The progress dialog is indeterminate, and cancelling
     * it cancels the running task.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int id2) {
                                        trackInfoShowing = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        trackInfoShowing = false;
                                    }
                                }).create();
                break;
            case DIALOG_TRACK_SEARCH_PROGRESS:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // Removing the dialog discards the managed instance, so the next
                            // showDialog creates a new one.
                            removeDialog(DIALOG_TRACK_SEARCH_PROGRESS);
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
     * Runs on every showDialog, including when Android restores managed dialogs after recreation.
     * For track info it fills each section from the fields, hiding heading, divider and text when
     * a value is empty. For the progress dialog it starts the metadata task that fits pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (trackInfoShowing) {
                    if (trackInfoView != null) {
                        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            String text = trackInfoTitle;
                            // An empty or missing title shows the track_has_no_title text instead.
                            tv.setText((text != null && text.length() > 0) ? text : getString(R.string.track_has_no_title));
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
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
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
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
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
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
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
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
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling before layout would have no content height to
                                // scroll to.
                                if (scrollView != null)
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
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
                    }
                }
                break;
            // Live streams get a MetadataTask when their URI is new and otherwise empty metadata
            // at once; assets get an AssetMetadataTask on an opened file descriptor; anything else
            // gets a StreamInfoTask on the URI. Results go to listeners built with this activity
            // and the item.
            case DIALOG_TRACK_SEARCH_PROGRESS:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // a stream whose first query found no shoutcast info is remembered,
                        // so repeated dialogs (e.g. after rotation) don't query it again
                        boolean mustGetHtml = isNewHtml(item.uri);
                        if (mustGetHtml) {
                            pendingItem = item;
                            MetadataTask task = new MetadataTask(new Audioplayer_1595095420_c3d9ae37f3_MetadataResultListener(this, item));
                            pendingTask = task;
                            task.execute(new String[] { item.uri });
                        } else {
                            onShoutcastMetadata(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener listener = new Audioplayer_1595095420_c3d9ae37f3_TrackTagsListener(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            pendingTask = task;
                            try
                            {
                                String fileName = item.uri;
                                // assets can be in folders and play lists can be as well
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets are opened relative to the playlist folder: folder
                                // "music" and file "a.mp3" give "music/a.mp3"; a null or empty
                                // folder leaves the file name as it is.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            }
                            catch (IOException e1)
                            {
                                // When the asset cannot be opened, the task is dropped and the
                                // fallback runnable is posted to the handler instead.
                                e1.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audioplayer_1595095420_c3d9ae37f3_TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        }
                        else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                }
                else {
                    // No pending item, for example a progress dialog restored after its fetch
                    // ended, posts the error runnable.
                    if (handler != null) {
                        handler.post(new Audioplayer_1595095420_c3d9ae37f3_TrackInfoErrorRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * iconColor comes from parentColor or, when that is -1, from the toolbar theme's primary text
     * color; it stays unchanged if the theme attribute is missing. tintColor is the theme's
     * secondary text color derived from iconColor, or iconColor itself without a theme. The play,
     * pause, prev and next icons and the title and time texts get iconColor; the shuffle and
     * repeat indicators get tintColor.
     */
    private void applyThemeColors(int parentColor)
    {
        if (parentColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                parentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                iconColor = parentColor;
            }
        } else {
            iconColor = parentColor;
        }

        tintColor = iconColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), iconColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.iconColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.iconColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.iconColor);
        }
    }

    /**
     * Dispatches clicks by view id. Play gives the activity playlist to the service and plays its
     * current index. Prev and next go to the service only when it is playing this playlist;
     * otherwise they only move this playlist's current index and redraw the rows. Shuffle toggles,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int resId = view.getId();
            boolean alarm1 = resId == R.id.play;
            if (alarm1) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int value = 0;
                    if (playlist != null) {
                        // Without a playlist, index 0 is sent.
                        value = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", value);
                    intent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else {
                alarm1 = resId == R.id.pause;
                if (alarm1) {
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                } else {
                    alarm1 = resId == R.id.stop;
                    if (alarm1) {
                        if (audioService != null) {
                            Intent localIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(localIntent);
                        }
                    } else {
                        boolean alarm2 = resId == R.id.prev;
                        if (alarm2) {
                            if (isPlayingCurrentPlaylist()) {
                                // audioService is non-null here because isPlayingCurrentPlaylist
                                // returned true.
                                Intent localIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                                startService(localIntent);
                            } else {
                                if (playlist != null) {
                                    playlist.previous();
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            boolean alarm = resId == R.id.next;
                            if (alarm) {
                                if (isPlayingCurrentPlaylist()) {
                                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                    startService(intent);
                                } else {
                                    if (playlist != null) {
                                        playlist.next(Playlist.AdvanceReason.MANUAL);
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                alarm2 = resId == R.id.indicator_shuffle;
                                if (alarm2) {
                                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                    } else {
                                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                    }
                                } else {
                                    alarm1 = resId == R.id.indicator_repeat;
                                    if (alarm1) {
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
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancels any running metadata task, drops the service reference and stops the blink timer
     * before the superclass tears down; unbinding already happened in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Saves the scroll position and player state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configRetained = false;
    }

    /**
     * Codes 1 to 3 come from requestRingtonePermission; only the first result is read because one
     * permission was asked for. The pending request is cleared in every case, including codes that
     * the superclass handles.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Records that a configuration change is retaining state; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match those that onCreate reads. The dialog's scroll offset is
     * saved only while the dialog is showing; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
     * unbinds the service, unregisters the receivers from onStart, drops the cached title view and
     * bar, and hides the refresh spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1595095420_c3d9ae37f3_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindPending is included so a bind that has not connected yet is still released.
        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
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

        // Cleared so that views are looked up again after the activity restarts.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Binds the audio service with the START action unless bound or pending, registers each
     * receiver once, and refreshes the controls. Until onServiceConnected runs, that refresh shows
     * the idle state.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev622020.app1016058.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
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

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app1016058.Audioplayer_1595095420_c3d9ae37f3.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595095420_c3d9ae37f3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595095420_c3d9ae37f3.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595095420_c3d9ae37f3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595095420_c3d9ae37f3.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlayerControls();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Records the request and asks the user to open the system write-settings screen for this
     * package. The result comes back in onActivityResult with REQUEST_WRITE_SETTINGS, which goes
     * on with the ringtone flow.
     */
    private void requestWriteSettingsPermission(int requestCode, int arg)
    {
        pendingRequestCode = requestCode;
        pendingRequestArg = arg;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which0) {
                    Intent intent;
                    switch (which0) {
                        case DialogInterface.BUTTON_POSITIVE:
                            intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev622020.app1016058"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
            });
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * On connect it takes the AudioCacheService from the binder's serviceRef, marks the cache as
     * bound and loads the cache data files; on disconnect it only clears the flag and the handle.
     */
    private ServiceConnection cacheServiceConnection =
        new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service)
            {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                audioCacheService.setCurrentItem("audio_cache.dat");
                audioCacheService.loadAndMerge("Audioplayer_1595095420_c3d9ae37f3_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName arg0) {
                cacheBound = false;
                cacheHandle = null;
            }
        };

    /**
     * Null until audioServiceConnection connects and again after onDestroy; nearly every control
     * path checks it first.
     */
    private AudioService audioService;

    /**
     * On connect it stores the service and refreshes the controls. If the service already has a
     * non-empty playlist that matches this one, the activity takes the service's object so both
     * share the current index and order; if the service's playlist is missing or empty, it gets
     * the activity's. Then the same one-time auto-play rule as refreshAdapter runs, and the mode
     * indicators are updated.
     */
    private ServiceConnection audioServiceConnection =
        new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service)
            {
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                refreshPlayerControls();
                if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }

                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // A non-empty service playlist that does not match is left as it is, so
                        // playback of another playlist is not replaced.
                        if (playlist.matches(servicePlaylist)) {
                            // use the service's copy of the playlist
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                    }

                    // As in refreshAdapter, the requested track plays only when the service is
                    // stopped, or paused on another playlist. Both flags are cleared so
                    // refreshAdapter does not start it a second time.
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        refreshOnStart = false;
                    } else if (refreshOnStart) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        refreshOnStart = false;
                    }
                }

                updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName arg0) {
                // Only the flag changes; the audioService reference remains until onDestroy.
                serviceBound = false;
            }
        };
}
