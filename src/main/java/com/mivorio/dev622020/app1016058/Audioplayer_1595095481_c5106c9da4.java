/*
 * Runs an audio player screen. A RecyclerView lists the playlist, and the play, pause, seek,
 * shuffle and repeat controls steer AudioService by sending it action intents, while a bound
 * reference to the service is read for its state. onCreate builds the playlist either straight
 * from resource arrays or through the PlaylistManager service, whose broadcasts later install it.
 * onStart binds AudioService and registers local receivers, and onStop saves the playlist, unbinds
 * and unregisters them. The playlist, audioService and the auto-play fields are shared by the
 * service connection, refreshAdapter and the receivers, so whichever of service binding and
 * playlist arrival finishes last starts any pending auto-play.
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
 * The activity is its own click listener for every control button, and the listener for item
 * clicks and item context menus from PlaylistAdapter. refreshAdapter passes it in both adapter
 * roles.
 */
public class Audioplayer_1595095481_c5106c9da4 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * One Toast is created lazily and then reused by showToast, so each new message sets the text
     * of the same instance instead of creating another toast.
     */
    private Toast toast = null;
    /**
     * Fetched in onCreate, before onStart registers the receivers and before onStop unregisters
     * them through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The three receivers are non-null only between onStart and onStop. The null checks in onStart
     * keep a receiver from being registered twice, and onStop nulls each one after unregistering
     * it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Holds the toolbar swatch colour, stored only when onToolbarSwatchReady receives a value
     * other than -1, and painted as the background of the music controls.
     */
    private int swatchColor;
    /**
     * A default until applyThemeColors replaces it. It tints the play, pause, prev and next
     * buttons and the time and title text, and the shuffle and repeat indicators when they are on.
     */
    private int activeColor = 0xdfffffff;
    /**
     * The tint for the shuffle and repeat indicators when they are off. applyThemeColors first
     * copies activeColor into it and then may replace it with the toolbar theme's secondary text
     * colour.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Set in onServiceConnected and cleared only in onDestroy; onServiceDisconnected clears
     * serviceBound but leaves this reference in place. Most callers test it for null before use.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true once onServiceConnected runs. bindRequested turns true as soon as
     * bindService is called, so onStop can still unbind a bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Non-null only after cacheConnection connects. Until then, the context-menu cache actions
     * fall back to startService intents aimed at AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this screen shows. It may be the same instance the service holds, after
     * onServiceConnected adopts the service's matching playlist.
     */
    private Playlist playlist;
    /**
     * Chosen in onCreate and kept in instance state. When true, the playlist travels through
     * PlaylistManager, onStop saves it, and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true on the
     * PlaylistManager route and kept in instance state.
     */
    private boolean refreshNeeded;
    /**
     * Records a request for the refresh spinner made before the menu item existed.
     * onCreateOptionsMenu replays the request once it has found the item.
     */
    private boolean progressActive;
    /**
     * True while the track-info dialog is meant to be on screen. The dialog's OK and cancel
     * handlers clear it, and onSaveInstanceState stores it so the dialog content can be rebuilt.
     */
    boolean showingTrackInfo;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private View trackInfoView;
    /**
     * True only on a first creation that was not opened from a notification. It asks for track 0
     * to start once both the playlist and the service are available.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareMenuItem = true;
    /**
     * The track index from the launching intent's AutoPlayTrack extra, with -1 for none. When set,
     * it takes precedence over autoPlayPending, and both are cleared after one attempt.
     */
    private int autoPlayIndex = -1;
    int themeId = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cleared together with the cache binding in cacheConnection.onServiceDisconnected.
     */
    private CacheServiceHandle pendingCacheTask;

    /**
     * Reconciles this screen's playlist with the one AudioService already holds and then runs any
     * pending auto-play. refreshAdapter repeats the auto-play step, so it runs whichever of
     * binding and playlist loading completes second.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName cn, IBinder svc) {
            // Unwraps the service from the binder's serviceRef; the steps below still test
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) svc).serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar, buttons and title from the service first, so the screen
            // reflects the current playback before any playlist is swapped.
            refreshPlaybackUi();

            // A Paused broadcast sent while this screen was stopped was not received, because the
            // receivers are unregistered in onStop, so the blinking time that the Paused case
            // would start is started here.
            if (audioService != null && isCurrentPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkRunner != null) {
                        blinkRunner.start();
                    }
                }
            }
            // Three outcomes: a service with no playlist or an empty one is handed this screen's
            // list; a matching service playlist replaces this screen's copy, so both share one
            // instance; a different, non-empty list is left with the service untouched.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                } else if (playlist.matches(svcPlaylist)) {
                    // Adopting the service's instance keeps the current index and player state the
                    // service maintains visible to the adapter, which is switched to the same
                    // object.
                    playlist = svcPlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                // Computed after the step above, which may have just given the service this
                // screen's playlist. Auto-play is allowed when the service is stopped, or when it
                // is paused on some other list. Example: paused on this same list, canAutoPlay is
                // false and resuming is left to the user.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                // Both auto-play requests are cleared even when playback is not allowed, so a
                // request is tried at most once per creation.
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
            // The indicators are refreshed after binding because getShuffleMode and getRepeatMode
            // can fall back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName cn) {
            // Only the flag changes; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName cn, IBinder svc) {
            // audioCacheService becomes non-null only here. The cache item name and the merge file
            // are set as soon as the connection exists, before any download or progress call
            // reaches the service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) svc).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentItem("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1595095481_c5106c9da4_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName cn) {
            // The pending cache task is dropped along with the binding.
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * These codes serve as runtime-permission request codes and also select the sound type in
     * startSetSound and onRequestPermissionsResult. They are stored in pendingRequestCode while
     * the system settings screen is open.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * The action and playlist index waiting on a permission, with -1 meaning none.
     * onActivityResult resumes only when both are set, and every exit path of the permission flow
     * resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Entry point for setting a ringtone, notification or alarm sound once WRITE_SETTINGS is
     * available. With storage permission already granted it acts at once. Otherwise the result
     * comes back through onRequestPermissionsResult, which reads the saved pendingItemIndex
     * because the system callback carries only the request code.
     */
    private void startSetSound(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            // showConfirmDialog installs this same listener on both buttons, so
                            // the button index in which separates OK from Cancel.
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still equals the requestCode passed
                                        // in, since it was stored at the start of this method.
                                        ActivityCompat.requestPermissions(Audioplayer_1595095481_c5106c9da4.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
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
                            // Dismissing with back or a touch outside also clears the pending
                            // pair, so a later settings result cannot replay a request the user
                            // abandoned.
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
                // A code outside the three cases does nothing here, but the pending pair is still
                // cleared below.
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

    /**
     * The track-info dialog content. showTrackInfo or the metadata listeners fill these fields,
     * onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry them
     * across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. The context menu sets it before showing the progress
     * dialog, onPrepareDialog reads it to start the lookup, and it is saved as a Parcelable. A
     * restored value makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata lookup. Cancelling the progress dialog cancels it only while it is
     * non-null, and onDestroy cancels it as well.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml with a live stream's uri. It is restored in onCreate and written back
     * in onSaveInstanceState under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Asks PlaylistManager to load the saved JSON playlist, passing maxAge in milliseconds. The
     * answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED, which installs the list, or as
     * PLAYLIST_NOT_LOADED, which starts an expansion from the resource arrays.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595095481_c5106c9da4.PlaylistManager.action.LOAD", null,
                this, Audioplayer_1595095481_c5106c9da4_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME",
                "Audioplayer_1595095481_c5106c9da4_playlist.json");
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Any other type throws
     * IllegalArgumentException, and setRingtoneForItem passes only the three values that
     * startSetSound and the permission callback supply.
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
     * Checks run in a fixed order, each ending with a toast: mounted external storage, a loaded
     * playlist, a valid index, a track that is not a live stream, and, for the ringtone type only,
     * a phone radio. The work then goes to SetRingtoneService, and SetRingtoneReceiver gets the
     * outcome broadcast.
     */
    private void setRingtoneForItem(int itemIndex, int ringtoneType) {
        if (hasExternalStorage()) {
            Playlist selectedPlaylist = playlist;
            if (selectedPlaylist != null) {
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
                    // Only the ringtone type needs a phone radio; notification and alarm sounds
                    // pass on a device without one.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The service receives the item, the playlist folder and the sound type.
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
     * Created on the thread that constructs the activity, the main thread, so posted runnables
     * touch views on the UI thread even when a lookup finishes on another thread.
     */
    private final Handler uiHandler = new Handler();

    // Steps of the track-info classes (TrackTagsListener, TrackInfoFallbackRunnable).
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearInfoTrack() {
        pendingTrackInfoItem = null;
    }

    /**
     * True for any non-null string different from lastBadHtml. With lastBadHtml null, every
     * non-null uri counts as new, so onPrepareDialog starts a MetadataTask for it.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * The same click listener goes on OK and Cancel, so callers switch on the button index. The
     * cancel listener covers back and outside-touch dismissal, which call neither button.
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
     * Called when a lookup finishes. It clears the task and pending item right away, so a late
     * cancel of the progress dialog has nothing to cancel, then posts the dialog work to the UI
     * thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public final void run() {
                    // Dismisses the progress dialog and removes it from the managed-dialog cache
                    // before the info dialog is shown.
                    removeDialog(DIALOG_PROGRESS);

                    String lineSep = System.getProperty("line.separator");
                    // ShoutcastInfo.empty() is compared by reference and means "no stream data".
                    // Example: item title Radio with song Tune gives the title Radio, two line
                    // separators, then Tune; an empty song title leaves just Radio.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String nowPlaying = info.getSongTitle();
                        trackInfoTitle = nowPlaying.length() > 0 ?
                                item.title + lineSep + lineSep + nowPlaying :
                                item.title;
                        // The stream block lists online or offline from status, then current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(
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
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blank on this path, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which copies the fields set above into
                    // the dialog views.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * When the refresh item exists, its action view becomes the progress layout. Before
     * onCreateOptionsMenu has run, the request is only remembered in progressActive, and
     * onCreateOptionsMenu replays it.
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
     * Restores the plain refresh item, if present, and drops any remembered spinner request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressActive = false;
    }

    /**
     * The first call creates the adapter with this activity as its listeners; later calls only
     * swap the playlist in. It then restores the saved scroll position and runs the same pending
     * auto-play step as onServiceConnected, using the same stopped-or-paused-elsewhere rule.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1595095481_c5106c9da4);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the listIndex stored by saveListState, so a reloaded or replaced list keeps
        // its place.
        restoreListScroll();

        // Without a bound service the auto-play flags stay set, leaving the attempt to
        // onServiceConnected.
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
     * The last title text, kept even when the title view is missing. It is saved in instance state
     * and compared with the no_track string to decide whether the title may be replaced or
     * cleared.
     */
    private String statusText;

    /**
     * The view is looked up lazily and the reference is reset in onStop and playTrackAt, so a
     * recreated layout is found again on the next call.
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

    /**
     * Same lazy lookup as setTrackTitle, for the elapsed-time text.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup, for the total-duration text.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor, then takes the item from the adapter, so an index the adapter
     * cannot resolve starts nothing. The service gets the playlist and a play intent carrying the
     * index. recyclerView must already exist, because it is dereferenced without a check.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        // Without a bound service nothing starts here, but the cursor has already moved.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;   // force reload
            // Binding with the same play intent covers a service that is not yet connected;
            // onServiceConnected then refreshes the screen.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Pause shows only when the service is playing this screen's playlist. Playback of another
     * list leaves the play button visible here.
     */
    private void updatePlayButtons(boolean playing) {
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
     * SHUFFLE keeps whatever drawable is set and tints it activeColor. SEQUENTIAL and any other
     * value reset the drawable and tint it accentColor.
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
     * ONE_TRACK switches to the repeat-one drawable. After the switch, ONE_TRACK and ALL_TRACKS
     * end with an activeColor SRC_IN tint and OFF with accentColor.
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
     * The activity and the service may hold the same Playlist instance. hasSameOrder prevents
     * shuffling it twice. A service playlist is shuffled on its own when this screen has none.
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
                // Stored under PLAYLIST_MODE. getShuffleMode reads this preference before any
                // playlist field, so the stored choice decides the mode on later launches.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told first, so a track that ends during this call already follows the new
     * mode. The mode is then copied to the local playlist and stored under REPEAT_MODE.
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
     * False when the cache service is not bound or the name is null or empty; otherwise the cache
     * service resolves the name to a path and the file must exist there.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // carries the service's current track over to a freshly loaded playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds this very instance, no index matching is needed;
                // only the player state is copied and the list handed over.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // A service playing some other list keeps it; the method returns before
                    // setPlaylist.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it still points at the item the
                    // service reports as current. Otherwise the item is searched for in the new
                    // list, first as an item and then by uri. Example: a track moved from slot 3
                    // to slot 5 after reloading is found at 5.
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
                    // An index of -1, or one outside the new list, leaves the new list's cursor
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state onto the new list so the adapter can show
                // the playing row.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Toggled on each blink tick to alternate the time text between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Each time Blinker runs this runnable, the elapsed-time view flips visibility. It is started
     * when the service reports Paused and stopped by stopBlink and onDestroy.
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
     * Does nothing until the time view has been looked up; otherwise it stops blinking and leaves
     * the text visible.
     */
    private void stopBlink() {
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the seek bar and elapsed time once, then reposts itself through the seek bar every
     * 1000 ms while the service is playing. A pause or stop ends the chain at the next tick.
     */
    private Runnable progressRunnable = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, and the elapsed time shows
                    // 0:00.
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

    /**
     * Sets the bar to 0 and the elapsed time to 0:00, looking the bar up first if onStop cleared
     * it.
     */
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
     * Uses the activity's own preferences from getPreferences, a store separate from the
     * PREFS_NAME file that holds the shuffle and repeat modes.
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

    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is completely visible, for example with an empty list, and is stored
            // as 0 so restoreListScroll always gets a valid start position.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The player state and current index are stored only when a playlist is
                    // loaded.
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
     * Dispatches on the view id. Play, pause and stop go to the service as intents, prev and next
     * depend on whether this playlist is active, and the two indicators cycle modes.
     */
    @Override
    public void onClick(View view) {
            if (view != null) {
                int viewId = view.getId();
                if (viewId == R.id.play) {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        // The play request starts at the playlist's current index, or 0 without a
                        // playlist, and always sends player type 0.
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
                    // When the service plays this playlist, it is asked to move. Otherwise only
                    // the local cursor moves and the list redraws to mark the new row; nothing
                    // starts playing.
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
                    // Any mode other than SEQUENTIAL turns shuffle off, so the button acts as a
                    // two-way toggle.
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } else if (viewId == R.id.indicator_repeat) {
                    Playlist.RepeatMode mode = getRepeatMode();
                    // The modes cycle OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with
                    // a toast for each step.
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
        // A negative index is ignored so playTrackAt never receives it.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        String eventType = getAnalyticsEvent();
        String category = getActivityTitleForAnalytics();
    }

    /**
     * The group id selects the action and the item id carries the playlist index, as
     * onCreateItemContextMenu adds them. An item id of -1, or an unknown group, goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = true;
        int index = item.getItemId();
        if (index != -1) {
            Intent intent = null;
            RecyclerView.Adapter adapter;
            int groupId = item.getGroupId();
            switch (groupId) {
                // The sound actions need WRITE_SETTINGS first. Without it,
                // startWriteSettingsRequest sends the user to the system screen, and
                // onActivityResult later resumes into startSetSound.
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
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // buildNowPlayingText falls back to the app name only when its
                                // result is empty.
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

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Only the pending item is set here. Showing the progress dialog makes
                            // onPrepareDialog start the lookup that matches the item's type.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                // Download then play, only for remote items that are not live streams. A play
                // intent with the index, playlist id, manager prefix, optional title and a pending
                // playlist-load intent is wrapped in a PendingIntent, which the cache service
                // fires when the download completes.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // A fresh request code per PendingIntent keeps two downloads from
                            // sharing one PendingIntent, since intents that differ only in extras
                            // are treated as equal.
                            int requestCode = IdGenerator.next();
                            Playlist playlistForPlaying = playlist;
                            String title = audioItem.title;
                            Intent autoPlayIntent = new Intent("com.mivorio.dev622020.app1016058.audio.action.PLAY",
                                    null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", index);
                            autoPlayIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                            if (playlistForPlaying != null) {
                                autoPlayIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_ID",
                                        playlistForPlaying.id);
                            }
                            autoPlayIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1595095481_c5106c9da4_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TITLE", title);
                            }

                            Intent loadIntent = Audioplayer_1595095481_c5106c9da4_PlaylistManager.createLoadIntent(this,
                                    "Audioplayer_1595095481_c5106c9da4_playlist.json");
                            autoPlayIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                    autoPlayIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound, it is called directly. Otherwise
                                // an intent carrying the same uri, autoplay flag and PendingIntent
                                // starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                String eventType = getAnalyticsEvent();
                                String category = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // A plain download: the same remote, non-live check, with autoplay off and no play
                // intent.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadDefault(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // this action.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(index);
                    String eventType = getAnalyticsEvent();
                    String category = getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the chosen row is the service's current track of
                // this playlist, so a menu opened on another row cannot pause unrelated playback.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Rewind to the start. For the track now playing, the service seeks to 0 and the
                // stored progress is cleared; for any other row, only the stored cache progress is
                // cleared. The list redraws only if something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean seekButtons = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);
                            audioService.seekTo(0);
                            seekButtons = true;
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            seekButtons = true;
                        }
                        if (seekButtons) {
                            adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file, directly when the cache service is bound, otherwise
                // with a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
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
        // Without a playlist or with an invalid index, the menu stays empty.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        // The track-info entry is added only when the item exists; without one, a generic header
        // is used.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is hidden on devices without a phone radio, matching the check in
        // setRingtoneForItem.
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
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and reused for every later message.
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
     * The named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity
     * preferences used for list scroll state.
     */
    private static final String PREFS_NAME = "com.mivorio.dev622020.app1016058.AudioActivity";

    /**
     * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Before API 23, writing system settings needs no separate grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasCellularRadio() {
        TelephonyManager phoneManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio; only an explicit PHONE_TYPE_NONE
        // returns false.
        return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the pending action, then asks for confirmation before opening the system
     * write-settings screen for this package.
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
                                // Request code 50 is the one onActivityResult matches to resume
                                // the pending action.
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
        return getString(R.string.Audioplayer_1595095481_c5106c9da4_activity_title);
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

    /**
     * Parent reachability is checked against the "material" parent through the shared static
     * checker.
     */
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
        // Returning from the settings screen re-checks the grant itself rather than the result
        // code, and resumes only when both pending values are set.
        switch (requestCode) {
            case 50:
                // returning from Settings
                if (canWriteSettings()) {
                    // settings write permission: granted
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        // Resuming goes back through startSetSound, which may still request
                        // storage permission before the sound is set.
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

    /**
     * Completes a storage permission request. The item index comes from pendingItemIndex, since
     * the callback carries only the request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // An empty results array, which occurs when a request is interrupted, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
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

        // The pending pair is cleared after every result, granted or not, including codes passed
        // to the superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;

    }

    private int rotation = -1;

    /**
     * With -1, the active colour comes from the toolbar theme's primary text colour; if the theme
     * attribute is missing, activeColor keeps its previous value. The accent colour is then
     * derived from the active one and both are applied to the controls.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, com.mivorio.dev622020.app1016058.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = toolbarColor;
            }
        } else {
            activeColor = toolbarColor;
        }
        accentColor = activeColor;
        // Without a toolbar theme, accentColor stays equal to activeColor, so the off indicators
        // look the same as the on ones.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, com.mivorio.dev622020.app1016058.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Each control is tinted only if the layout contains it.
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
        // -1 means no swatch is available; the controls background is left alone, but the
        // foreground colours are still applied.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(toolbarColor);
    }

    /**
     * True only with a bound service whose playlist matches this screen's. The receivers and the
     * seek handling use this test so that playback of another screen's list is not shown here.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Rebuilds the playback area from the service. It looks the seek bar up on every call and
     * returns when the layout lacks one. When this playlist is active it shows duration, position
     * and title and starts the one-second ticker; otherwise it resets everything to no_track.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isCurrentPlaylistActive()) {
            seekBar.setEnabled(true);
            // Before a track is loaded, the bar is enabled but left at 0, with no duration or
            // title change.
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when none is shown or it reads no_track, so text
                // already set by a NOW_PLAYING_TEXT_CHANGED broadcast is not overwritten.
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

                // The ticker starts only while the service is playing; a paused track keeps a
                // static position.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A fresh listener on each refresh. It seeks the service only for user drags while
            // this playlist is active, so the ticker's own setProgress calls never loop back into
            // seekTo.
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
            // Inactive state: the bar is disabled and zeroed, play shows, times read 0:00, the
            // title reads no_track, blinking stops and rows redraw to drop any playing marker.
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

    /**
     * Yields the event name audio_event.
     */
    private static String getAnalyticsEvent() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * The playlist is handed to PlaylistManager through its static current-playlist slot before
     * the SAVE intent starts, so the service finds it there when it runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595095481_c5106c9da4.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1595095481_c5106c9da4_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME",
                "Audioplayer_1595095481_c5106c9da4_playlist.json");
        Audioplayer_1595095481_c5106c9da4_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Places an empty playlist with this screen's id and current modes in the manager's slot, then
     * passes the four resource-array ids so the manager rebuilds the list and saves it. The
     * spinner shown here is hidden by the EXPANDED broadcast or an ERROR_EXPANDING status.
     */
    private void launchPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595095481_c5106c9da4.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audioplayer_1595095481_c5106c9da4_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audioplayer_1595095481_c5106c9da4/playlist_39";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audioplayer_1595095481_c5106c9da4_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1595095481_c5106c9da4_track_files);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1595095481_c5106c9da4_track_titles);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1595095481_c5106c9da4_track_descriptions);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1595095481_c5106c9da4_track_types);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME",
                "Audioplayer_1595095481_c5106c9da4_playlist.json");
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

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
     * The control buttons are wired before the playlist is chosen, because refreshAdapter, called
     * on the direct route, needs the RecyclerView and its layout manager.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Fetched before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1595095481_c5106c9da4_activity_title);

        boolean startNormal = false;

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 lets the inflated controls keep the id from their own layout.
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

        // The RecyclerView is assumed present; playTrackAt, the receivers and refreshPlaybackUi
        // dereference it without a check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppNameHelper.getAppNameId(this);
        }
        // Restores the dialog and title state. A restored pendingTrackInfoItem sets startNormal,
        // which forces a playlist load with a max age of 0.
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingTrackInfoItem = savedState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                startNormal = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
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
            // autoPlayIndex takes the AutoPlayTrack extra. A launch flagged fromNotification turns
            // off the default start of track 0.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            completeLoad = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch without extras sets autoPlayPending, so track 0 starts once the
        // playlist and service are ready, provided the service is stopped or paused on another
        // list.
        autoPlayPending = savedState == null && !completeLoad;

        boolean playlistCached;
        // If the manager is already loading or expanding, no second request is made and the coming
        // broadcast will deliver the playlist.
        if (!Audioplayer_1595095481_c5106c9da4_PlaylistManager.isLoadingOrExpanding(this)) {
            // load from cache/show refresh spinner or generate
            playlistCached = Playlist.isExpandable(this,
                    R.array.Audioplayer_1595095481_c5106c9da4_track_types, R.array.Audioplayer_1595095481_c5106c9da4_track_files);
            // The isExpandable result decides the route. True sends the playlist through the
            // PlaylistManager as cached JSON and shows the refresh action. False builds it
            // directly from the resource arrays on this thread.
            playlistExpandable = playlistCached;
            // The cached playlist may be at most 24 hours old, 86,400,000 ms, or must be fresh
            // with a max age of 0 when the track-info dialog was showing or its lookup was pending
            // at recreation.
            if (playlistExpandable) {
                // load from cache
                long maxAge = showingTrackInfo || startNormal ? 0 : 60 * 60 * 24 * 1000;
                refreshNeeded = true;
                startPlaylistLoad(maxAge);
            } else {
                // Direct route: the playlist is built on this thread from the four resource arrays
                // with the stored modes, and refreshAdapter runs at once; auto-play still waits
                // for the service if it is not bound.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audioplayer_1595095481_c5106c9da4/playlist_39";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audioplayer_1595095481_c5106c9da4_track_files, R.array.Audioplayer_1595095481_c5106c9da4_track_titles,
                        R.array.Audioplayer_1595095481_c5106c9da4_track_descriptions, R.array.Audioplayer_1595095481_c5106c9da4_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start during a running load the route flags are computed here; after
            // recreation they came from the saved state.
            if (savedState == null) {
                playlistExpandable = playlistCached = Playlist.isExpandable(this,
                        R.array.Audioplayer_1595095481_c5106c9da4_track_types, R.array.Audioplayer_1595095481_c5106c9da4_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The spinner is shown only for an expansion in progress, not for a plain load.
            if (Audioplayer_1595095481_c5106c9da4_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Applies the theme-derived colours now; onToolbarSwatchReady applies them again once a
        // toolbar colour is known.
        applyThemeColors(-1);
    }

    /**
     * Both dialogs are created once and cached by the managed-dialog mechanism; onPrepareDialog
     * fills them on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface di) {
                        // A cancel cancels the lookup only when one is still running; after
                        // showTrackInfo has cleared the task, the cancel does nothing extra.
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
            // The five sections (artist, album, year, stream data, description) follow one rule: a
            // non-empty field shows its heading, divider and text, and an empty or null field
            // hides all three. The title instead falls back to track_has_no_title.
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
                        if (scrollView != null) {
                            // The scroll offset is applied in a posted runnable, after the text
                            // has been laid out, because scrolling before layout would not reach
                            // the saved position.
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
            // The progress dialog starts a lookup matched to the item: MetadataTask for a live
            // stream whose uri isNewHtml accepts, immediate empty info for any other live stream,
            // AssetMetadataTask for assets, and StreamInfoTask for everything else.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataTask shoutcastTask = new MetadataTask(new Audioplayer_1595095481_c5106c9da4_MetadataResultListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A live stream whose uri equals lastBadHtml skips the network lookup and
                    // shows the info dialog with title and description only.
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                // Asset and remote lookups report to the same tags listener, which fills the info
                // fields and shows the dialog.
                TrackInfoListener metadataListener = new Audioplayer_1595095481_c5106c9da4_TrackTagsListener(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    trackInfoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is prefixed with the playlist folder when it has one.
                        // Example: folder music with uri a.mp3 opens music/a.mp3; an empty or
                        // missing folder opens a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Audioplayer_1595095481_c5106c9da4_TrackInfoFallbackRunnable(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask remoteTask = new StreamInfoTask(metadataListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // Reached with no pending item, for example a progress dialog shown again after the
            // lookup state was cleared; the error runnable is posted instead.
            if (uiHandler != null) {
                uiHandler.post(new Audioplayer_1595095481_c5106c9da4_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Cancels any running lookup and stops the blinking; unbinding and receiver removal already
     * happen in onStop.
     */
    @Override
    public void onDestroy() {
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
        // The share action is forced into the toolbar with its icon, or removed entirely when
        // disabled.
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
        // The refresh item is remembered only on the PlaylistManager route; a spinner requested
        // earlier through progressActive is shown as soon as the item exists.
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
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Check marks mirror the current modes each time the menu opens, since the shuffle
                // and repeat buttons can change them outside the menu.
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

    /**
     * The default name is SEQUENTIAL, so this returns null only when getPrefs returns null.
     * valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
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
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * The stored preference wins. The playlist's mode, then the service's, then SEQUENTIAL are
     * consulted only when no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * The shuffle items are handled here but still return false, so the superclass also sees them;
     * the repeat items fall through the same way when no playlist is loaded.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            // There is no navigation here; the item always answers with a no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // The scroll position is saved before the playlist is rebuilt, so refreshAdapter can
            // return to it when the expanded list arrives.
            case R.id.refresh: {
                saveListState();
                launchPlaylistExpand();
                String eventType = getAnalyticsEvent();
                String category = getActivityTitleForAnalytics();
                break;
            }

            case R.id.share: {
                String nowPlaying = "";
                // A loaded track's now-playing text comes first, with the stream uri appended for
                // remote items. Without a loaded track, the playlist's current item is described.
                // If neither gives text, the app name is used.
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
     * Builds a share text of title, then artist, album and year in parentheses joined by commas,
     * then the uri for remote items. Example: title Song with artist A and year 2001 gives Song
     * (A, 2001). An item with no title uses only its uri.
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
                    // A space is added only when text precedes the uri.
                    if (prefix.length() > 0) {
                        prefix += " ";
                    }
                    prefix += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                prefix = item.uri;
            }
        }
        // The result is always wrapped in the listening_to string, even when the prefix is empty.
        return getString(R.string.listening_to, prefix);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause means the scroll position survives both rotation and leaving the
        // screen.
        saveListState();
        configChanging = false;
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // The pending lookup item is saved only when one exists, so onCreate treats its presence
        // as the trigger for a fresh load.
        if (pendingTrackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is kept in the field.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
               trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    /**
     * Only the PlaylistManager route refreshes on restart: an EXPANDED status re-expands from
     * resources, a SAVED status reloads with the 24-hour limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audioplayer_1595095481_c5106c9da4_PlaylistManager.readStatus(this);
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

        // The player type is re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bindService call while a bind is outstanding but
        // onServiceConnected has not yet run. Both flags are reset in onStop whenever a bind had
        // been requested.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries player type 0; BIND_AUTO_CREATE starts the service if it is
            // not running.
            Intent intent = new Intent("com.mivorio.dev622020.app1016058.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if onStop has cleared it, so a start following a stop
        // re-registers all three once.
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
                    "com.mivorio.dev622020.app1016058.Audioplayer_1595095481_c5106c9da4.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev622020.app1016058.Audioplayer_1595095481_c5106c9da4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev622020.app1016058.Audioplayer_1595095481_c5106c9da4.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev622020.app1016058.Audioplayer_1595095481_c5106c9da4.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivorio.dev622020.app1016058.Audioplayer_1595095481_c5106c9da4.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The screen is refreshed with whatever service reference remains, before this start's
        // binding connects.
        refreshPlaybackUi();
    }

    /**
     * Order matters: the playlist is saved while it is still loaded, then the service is unbound
     * and the receivers are removed, so no broadcast reaches a stopped screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        // A save is skipped while the manager is already saving or expanding, to avoid overlapping
        // writes of the same file.
        if (playlistExpandable && !Audioplayer_1595095481_c5106c9da4_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            // Unbinding covers a bind that has not connected yet, because bindService was already
            // called in that case.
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

        // Cached views are dropped so the next start looks them up in the current layout.
        titleView = null;
        seekBar = null;
        // Any spinner request is dropped; onRestart or a broadcast shows it again if needed.
        hideRefreshAction();
    }


    private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles cache flags and play states for every playlist item on a background thread,
     * reading the activity's fields through activity, which must be set before execute. It returns
     * whether anything changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        Audioplayer_1595095481_c5106c9da4 activity;

        @Override
        protected final Boolean doInBackground(Object... ignoreArgs) {
            boolean changed = false;
            Playlist selectedPlaylist = activity.playlist;
            if (selectedPlaylist != null && activity.audioCacheService != null) {
                boolean keepCacheFiles = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean active = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another list is playing, the current item is AudioItem.empty(), so no
                    // row of this list counts as current.
                    AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The cancellation check on each pass lets onStop's cancel end the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;

                        boolean isCurrent = item.isSameAs(currentItem);

                        // un-flag downloads
                        if (activity.audioCacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.cached) {
                                // if keep-cache is off, all flags should be removed
                                // and if keep-cache is on, flags should only be removed
                                // if the files are missing
                                if (!(keepCacheFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded item that is not flagged gets the flag when files
                                // are kept and the file exists; otherwise its state returns to
                                // NONE.
                                if (keepCacheFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading only with auto-download on, and only
                            // for remote tracks that are not live streams. A PLAYING or STREAMING
                            // mark on a row that is not the service's current track is reset to
                            // STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadDefault(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!active || !isCurrent)) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's state mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. A stopped service leaves the state
                        // as it is and does not count as a change.
                        if (active && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setItemStatus(url,
                                        activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                                                CacheItem.CacheState.PLAYING);
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(url,
                                        CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without a bound service only the downloaded flags are reconciled; play
                    // states are not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        if (activity.audioCacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.cached) {
                                if (keepCacheFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepCacheFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean contentChanged) {
            // A cancelled task, or one with no changes, leaves the list alone.
            if (!isCancelled() && contentChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Installs playlists that PlaylistManager has loaded or expanded, starts an expansion when
     * loading fails, and hides the spinner on expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095481_c5106c9da4.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Evaluated before the playlist field is replaced, so it tests whether the service
                // had no list or held the one this screen showed until now.
                boolean serviceUpdated = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                // The modes are read before the swap and copied onto the incoming list, so the
                // stored preferences override whatever modes the saved file contains.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist current = Audioplayer_1595095481_c5106c9da4_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist carries the service's current track over first, then
                    // refreshAdapter shows the list and runs any pending auto-play.
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back at once, so the saved file reflects the
                    // modes just applied.
                    savePlaylist();

                    if (serviceUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // After the swap, a service paused on this list makes the time text blink
                    // again, matching the Paused broadcast case.
                    refreshPlaybackUi();

                    if (audioService != null && isCurrentPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkRunner != null) {
                                blinkRunner.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095481_c5106c9da4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to rebuilding the list from the resource arrays.
                launchPlaylistExpand();
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095481_c5106c9da4.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same installation as a load, except the expanded list is not saved here and the
                // spinner is hidden afterwards.
                boolean serviceUpdated = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist current = Audioplayer_1595095481_c5106c9da4_PlaylistManager.getCurrentPlaylist();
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
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095481_c5106c9da4.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095481_c5106c9da4.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusAction = intent.getStringExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS");
                if (statusAction != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING changes the screen.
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

    /**
     * Reflects AudioService broadcasts on the controls. Every broadcast is ignored while the
     * service plays a list other than this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String errorMsg;
            String action = intent.getAction();
            AudioService.PlaybackState state;
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.STATE");
                intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a state name that is not a
                // PlaybackState constant.
                state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;

                    // On stop, the seek bar resets and the title is cleared, unless it already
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

                    // On pause, play shows and the elapsed time starts blinking.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;

                    // While preparing, the title updates and the pause button shows at once,
                    // before any audio is heard.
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

                // The rows redraw after every state change so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions pushed by the service update the bar and time text between ticks of
                // the one-second runnable.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. While the service is stopped, any other text is
                // blanked unless no_track is already shown, so a stopped player keeps the empty
                // title set by the Stopped case.
                String text = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.NOW_PLAYING_TEXT");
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
                // Error messages take the title slot; the playback controls are left unchanged.
                errorMsg = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
