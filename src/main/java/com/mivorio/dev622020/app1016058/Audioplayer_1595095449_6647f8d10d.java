/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, seek, shuffle and
 * repeat controls. A context menu on each track lets it be played, shared, looked up for track
 * info, downloaded to the cache or set as ringtone, notification or alarm sound. Playback lives in
 * AudioService: the activity binds to it in onStart, hands it the playlist and sends it action
 * intents, while AudioServiceReceiver turns the service's local broadcasts about state, position
 * and title back into UI updates. The playlist is either built at once from four resource arrays
 * or, when it is expandable, loaded, expanded and saved by the PlaylistManager service, whose
 * broadcasts reach PlaylistManagerReceiver and are reconciled with the service by
 * syncServicePlaylist. Shuffle and repeat choices are kept in a private preferences file and
 * override the modes of any playlist that arrives, and audioService is null until the first
 * connection and again after onDestroy, so nearly every method tests it first.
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

public class Audioplayer_1595095449_6647f8d10d extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request codes for the storage permission, one per sound type; they are kept in
     * pendingPermissionRequest, passed to requestPermissions and mapped back to a RingtoneManager
     * type in requestStoragePermissionAndSetSound and onRequestPermissionsResult, so each value
     * must stay distinct from the others and from WRITE_SETTINGS_RC.
     */
    private static final int READ_EXTERNAL_STORAGE_RC_RINGTONE = 1;
    private static final int READ_EXTERNAL_STORAGE_RC_NOTIFICATION = 2;
    private static final int READ_EXTERNAL_STORAGE_RC_ALARM = 3;
    /**
     * Request code for the system write-settings screen started by requestWriteSettingsPermission;
     * onActivityResult recognises the return by this value and then continues with the storage
     * step.
     */
    private static final int WRITE_SETTINGS_RC = 50;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog; the
     * progress dialog is up while metadata is fetched, and showTrackInfo removes it before showing
     * the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_ITEM_METADATA_PROGRESS = 3;

    /**
     * Context-menu group ids; onContextItemSelected switches on the group, while every entry's
     * item id carries the playlist index of the pressed track, so the group picks the action and
     * the id picks the track.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD = 11;
    private static final int GROUP_DOWNLOAD_LATER = 12;
    private static final int GROUP_STOP_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_DELETE = 19;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker serves all instances of this activity; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * The playlist shown in the list; onServiceConnected may swap it for the service's own
     * matching instance, and the playlist-manager broadcasts replace it with the loaded or
     * expanded one.
     */
    private Playlist playlist;
    private boolean playlistExpandable;
    /**
     * Set in onCreate and used by onStart and onStop to register and unregister the three
     * receivers below; each receiver field is null while unregistered, which is how onStart avoids
     * registering twice.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop so a running sync stops touching the adapter once the
     * activity is no longer visible.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Read from the podcast preferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * audioServiceBound turns true only in onServiceConnected, while bindingRequested marks that
     * bindService was called; together they keep onStart from binding twice and let onStop unbind
     * even when the connection has not arrived yet.
     */
    private boolean audioServiceBound = false;
    private boolean bindingRequested = false;
    private AudioService audioService;
    /**
     * Receives the bound AudioService, brings the activity's playlist and the service's playlist
     * into agreement, then carries out any auto-play that was waiting for the connection.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // The binder's reference may yield null, which is why the following steps test
            // audioService before use.
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;

            // Refreshing the controls first means the seek bar, times and title reflect the
            // service's state before the playlist is reconciled below.
            updatePlaybackUi();
            // A paused service on this playlist makes the current time flash, the same cue the
            // Paused broadcast gives.
            if (null != audioService && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (null != blinker)
                        blinker.start();
                }
            }

            // Three cases: the service holds a non-empty playlist that matches ours, and we adopt
            // its instance so both sides share current index and state; the service holds nothing
            // or an empty list, and it gets ours; or it holds a different non-empty playlist,
            // which it keeps.
            if (null != playlist && null != audioService) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (null != audioPlaylist && audioPlaylist.size() != 0) {
                    if (playlist.matches(audioPlaylist)) {
                        playlist = audioPlaylist;
                        // Starting position zero with resume off makes the next play command start
                        // the track from the beginning instead of a remembered offset.
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                }

                // A paused service on this same playlist is not restarted, but a stopped service,
                // or one paused on another playlist, may be; for example paused on this playlist
                // gives samePlaylist true and canAutoPlay false.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                // An explicit track index from the launch intent wins over startPlaybackOnLoad;
                // both are cleared after one attempt, whether or not playback began, so a later
                // reconnect does not start playback again.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    startPlaybackOnLoad = false;
                } else if (startPlaybackOnLoad) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    startPlaybackOnLoad = false;
                }
            }

            // The indicator icons are redrawn once the service is known, since getShuffleMode and
            // getRepeatMode can fall back to it.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioServiceBound = false;
        }
    };
    /**
     * State for the cache service: the flag and reference are set by cacheServiceConnection, and
     * cacheLoader is cleared when that connection drops.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private CacheServiceHandle cacheLoader;
    /**
     * On connection, points the cache service at its current persistence file and merges this
     * activity's own cache file into it, so download states for this playlist are known before any
     * menu action reads them.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // Many cache actions in onContextItemSelected use this reference when it is non-null
            // and fall back to sending an intent to AudioCacheService otherwise.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            String persistenceFilePath = "audio_cache.dat";
            cacheService.setCurrentItem(persistenceFilePath);
            cacheService.loadAndMerge("Audioplayer_1595095449_6647f8d10d_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Flashes the current-time label while playback is paused: each run flips blinkVisible and
     * shows or hides the view; stopBlinking stops the blinker and forces the view visible again so
     * it is never left hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (null != currentTimeView) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Keeps the seek bar and current time in step with the service: each run reads the position
     * and reposts itself after 1000 ms while the service is playing, so the loop ends on its own
     * after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (null == audioService)
                return;

            if (null != seekBar) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has none, so the text shows 0:00 instead of a
                // formatted -1.
                if (-1 != position) {
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTimeText(time);
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * -1 means no track was requested; otherwise the index from the launch intent's AutoPlayTrack
     * extra, consumed by onServiceConnected or refreshPlaylistView, whichever has both a playlist
     * and a service first.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * True only for a fresh launch that did not come from the notification, so rotation or
     * reopening from the notification does not restart playback.
     */
    private boolean startPlaybackOnLoad;
    /**
     * Default tint colours until applyThemeColors replaces them from the toolbar theme or swatch;
     * activeColor marks enabled modes and controls, inactiveColor marks modes that are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int musicControlsColor;
    /**
     * Switches for the context-menu entries and the share action; both the menu builders and the
     * selection handlers check them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    int appNameResId = -1;
    /**
     * Carry a sound request across the permission dialog, the write-settings screen and the
     * permission callback: the request code and the playlist index, both -1 when nothing is
     * pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    /**
     * refreshAnimating remembers that the refresh spinner was asked for while no menu item
     * existed, so onCreateOptionsMenu can start it once the menu is built.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private String statusText;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be up with content; saved in the instance state and
     * cleared when the dialog is dismissed.
     */
    boolean showingTrackInfo;

    /**
     * Builds the share text for one item: the title followed by a parenthesised list of artist,
     * album and year, then the location for remote items, all wrapped in the listening_to string.
     * Example: title Song, artist Ann, album Live gives Song (Ann, Live). With no title the
     * location alone is used, and a null item gives the format string with an empty argument.
     */
    private String buildNowPlayingText(AudioItem currentItem_) {
        String nowPlayingText = "";
        if (null != currentItem_) {
            String title = currentItem_.title;
            if (null != title && title.length() > 0) {
                String artist = currentItem_.artist;
                String album = currentItem_.album;
                String year = currentItem_.year;
                boolean hasArtist = null != artist && artist.length() > 0;
                boolean hasAlbum = null != album && album.length() > 0;
                boolean hasYear = null != year && year.length() > 0;
                // Only present fields go into the brackets, joined with ", " in the order artist,
                // album, year, so no stray commas appear when some are missing.
                if (hasArtist || hasAlbum || hasYear) {
                    String extendedTitle = title + " (";
                    if (hasArtist) {
                        extendedTitle += artist;
                        if (hasAlbum) {
                            extendedTitle += ", " + album;
                        }
                        if (hasYear) {
                            extendedTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        extendedTitle += album;
                        if (hasYear) {
                            extendedTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        extendedTitle += year;
                    }
                    extendedTitle += ")";
                    title = extendedTitle;
                }
                // Remote items get their location appended after a space so the shared text tells
                // where the stream or file can be found.
                if (currentItem_.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += currentItem_.uri;
                }
                nowPlayingText = title;
            } else {
                String location = currentItem_.uri;
                if (null != location && location.length() > 0) {
                    nowPlayingText = currentItem_.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Stores the request first, because the outcome arrives later in a dialog button, in
     * onRequestPermissionsResult or right here, and each of those reads the pending fields. With
     * the permission already granted the sound is set immediately and the pending state cleared;
     * otherwise a rationale dialog or the system prompt takes over.
     */
    private void requestStoragePermissionAndSetSound(final int requestCode_, final int itemIndex_) {
        pendingPermissionRequest = requestCode_;
        pendingPermissionItem = itemIndex_;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously; after the user
                // sees the explanation, the permission can be requested.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingPermissionRequest so
                                        // onRequestPermissionsResult receives the same code that
                                        // selected this path.
                                        ActivityCompat.requestPermissions(Audioplayer_1595095449_6647f8d10d.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing drops the pending request so a
                                        // later callback cannot act on a stale index.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode_);
            }
        } else {
            // Permission has already been granted
            switch (requestCode_) {
                // Maps the request code to a RingtoneManager type; a code outside the three sound
                // codes sets nothing but still clears the pending state.
                case READ_EXTERNAL_STORAGE_RC_RINGTONE:
                    setItemAsSound(itemIndex_, RingtoneManager.TYPE_RINGTONE);
                    break;
                case READ_EXTERNAL_STORAGE_RC_NOTIFICATION:
                    setItemAsSound(itemIndex_, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case READ_EXTERNAL_STORAGE_RC_ALARM:
                    setItemAsSound(itemIndex_, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist file, accepting it only within
     * the given age in milliseconds. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast; the latter makes PlaylistManagerReceiver expand the playlist
     * from resources instead.
     */
    private void loadPlaylist(long maxAgeMillis_) {
        Intent intent = new Intent(
                "com.mivorio.dev622020.app1016058.Audioplayer_1595095449_6647f8d10d.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1595095449_6647f8d10d_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME",
                "Audioplayer_1595095449_6647f8d10d_playlist.json");
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis_);
        startService(intent);
    }

    /**
     * Content of the track info dialog, kept in fields so onSaveInstanceState can carry it across
     * recreation and onPrepareDialog can refill the dialog from it.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched; non-null while the progress dialog runs and saved
     * so a recreated activity can fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can stop it
     * with cancel(true).
     */
    TrackInfoTask trackInfoTask;
    /**
     * A location compared against live-stream uris: when equal, onPrepareDialog skips the network
     * fetch and shows the item without stream status. volatile so a write on another thread is
     * seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Receives fetched stream status for an item, clears the fetch state, and on the main thread
     * swaps the progress dialog for the info dialog. Artist, album and year are blanked, so only
     * title, stream status and description sections appear. Example: item title Radio with song
     * Tune gives the title Radio, two line separators, then Tune.
     */
    void showTrackInfo(final AudioItem item_, final ShoutcastInfo shoutcastInfo_) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_ITEM_METADATA_PROGRESS);
                    String shoutcastInfo = "";
                    // The reference check treats the object returned by ShoutcastInfo.empty() as
                    // no status; any other object, even with blank fields, builds the status
                    // lines.
                    if (null != shoutcastInfo_ && shoutcastInfo_ != ShoutcastInfo.empty()) {
                        String lf = System.getProperty("line.separator");
                        if (shoutcastInfo_.getSongTitle().length() > 0)
                            trackInfoTitle = item_.title + lf + lf + shoutcastInfo_.getSongTitle();
                        else
                            trackInfoTitle = item_.title;
                        // A non-zero status reads as online, zero as offline; the following lines
                        // add listener counts and bitrate, one per line.
                        shoutcastInfo += getString(shoutcastInfo_.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo += lf;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, shoutcastInfo_.currentListeners, shoutcastInfo_.uniqueListeners);
                        shoutcastInfo += lf;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, shoutcastInfo_.peakListeners);
                        shoutcastInfo += lf;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, shoutcastInfo_.maxListeners);
                        shoutcastInfo += lf;
                        shoutcastInfo += getString(R.string.metadata_bitrate, shoutcastInfo_.bitrate);
                    } else {
                        trackInfoTitle = item_.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item_.description;
                    // The scroll offset resets to the top so a new item's description does not
                    // open where the previous one was left.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item_.uri);
                }
            });
        }
    }

    // Steps of the track-info classes (TrackTagsListener, TrackInfoFallbackRunnable).
    void clearTrackInfoResult() {
        // Clears the task reference only; the task itself is not cancelled here.
        trackInfoTask = null;
    }

    void invalidateCurrentItemView() {
        // Resets the saved scroll offset, so the next onPrepareDialog scrolls the description to
        // the top.
        trackInfoScrollY = 0;
    }

    /**
     * Clears the pending item, so a later recreation does not restart the fetch.
     */
    void resetLastTrackInfoItem() {
        pendingTrackInfoItem = null;
    }

    /**
     * Inflated once when the info dialog is first created; onPrepareDialog and onSaveInstanceState
     * look up child views inside it.
     */
    private View trackInfoView;

    /**
     * Builds each managed dialog once; showDialog then reuses it and calls onPrepareDialog every
     * time it is shown. Dismissing the info dialog by OK or cancel clears showingTrackInfo;
     * cancelling the progress dialog stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();

            case DIALOG_ITEM_METADATA_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Acts only while a task is recorded; if showTrackInfo has already
                                // cleared it, that call's own removeDialog closes the dialog.
                                if (null != trackInfoTask) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(DIALOG_ITEM_METADATA_PROGRESS);
                                }
                            }
                        }
                );
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Refreshes the dialog each time it is shown: the info dialog gets its sections filled from
     * the trackInfo fields, and the progress dialog starts the metadata fetch for
     * pendingTrackInfoItem, so every showDialog of the progress dialog begins a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled when no result is flagged or the view was never inflated,
                // which leaves the layout as it is.
                if (!showingTrackInfo || null == trackInfoView) {
                    break;
                }
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (null != titleView) {
                    // An empty or missing title shows the track_has_no_title text instead of a
                    // blank line.
                    titleView.setText(null != trackInfoTitle && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                View artistText = trackInfoView.findViewById(R.id.artist_text);
                // Each section is a heading, a divider and a text view, shown together when its
                // value is non-empty and hidden with GONE otherwise, so no empty headings take
                // space.
                if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                    if (null != artistHeading) { artistHeading.setVisibility(View.VISIBLE); }
                    if (null != artistLine) { artistLine.setVisibility(View.VISIBLE); }
                    if (null != artistText) {
                        ((TextView) artistText).setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != artistHeading) { artistHeading.setVisibility(View.GONE); }
                    if (null != artistLine) { artistLine.setVisibility(View.GONE); }
                    if (null != artistText) { artistText.setVisibility(View.GONE); }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                View albumText = trackInfoView.findViewById(R.id.album_text);
                if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                    if (null != albumHeading) { albumHeading.setVisibility(View.VISIBLE); }
                    if (null != albumLine) { albumLine.setVisibility(View.VISIBLE); }
                    if (null != albumText) {
                        ((TextView) albumText).setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != albumHeading) { albumHeading.setVisibility(View.GONE); }
                    if (null != albumLine) { albumLine.setVisibility(View.GONE); }
                    if (null != albumText) { albumText.setVisibility(View.GONE); }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                View yearText = trackInfoView.findViewById(R.id.year_text);
                if (null != trackInfoYear && trackInfoYear.length() > 0) {
                    if (null != yearHeading) { yearHeading.setVisibility(View.VISIBLE); }
                    if (null != yearLine) { yearLine.setVisibility(View.VISIBLE); }
                    if (null != yearText) {
                        ((TextView) yearText).setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != yearHeading) { yearHeading.setVisibility(View.GONE); }
                    if (null != yearLine) { yearLine.setVisibility(View.GONE); }
                    if (null != yearText) { yearText.setVisibility(View.GONE); }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                View shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                    if (null != shoutcastHeading) { shoutcastHeading.setVisibility(View.VISIBLE); }
                    if (null != shoutcastLine) { shoutcastLine.setVisibility(View.VISIBLE); }
                    if (null != shoutcastText) {
                        ((TextView) shoutcastText).setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != shoutcastHeading) { shoutcastHeading.setVisibility(View.GONE); }
                    if (null != shoutcastLine) { shoutcastLine.setVisibility(View.GONE); }
                    if (null != shoutcastText) { shoutcastText.setVisibility(View.GONE); }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                View descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                    if (null != descriptionHeading) { descriptionHeading.setVisibility(View.VISIBLE); }
                    if (null != descriptionLine) { descriptionLine.setVisibility(View.VISIBLE); }
                    if (null != descriptionText) {
                        ((TextView) descriptionText).setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the new text is laid out; scrolling
                        // before layout would be clamped to the old content height and lose the
                        // saved offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (null != descriptionHeading) { descriptionHeading.setVisibility(View.GONE); }
                    if (null != descriptionLine) { descriptionLine.setVisibility(View.GONE); }
                    if (null != descriptionText) { descriptionText.setVisibility(View.GONE); }
                }
                break;
            // Picks one of three fetches by item kind: live streams query the stream server by
            // uri, assets are read through an asset file descriptor, and any other item goes to
            // StreamInfoTask by uri. Each task is stored in trackInfoTask so it can be cancelled.
            case DIALOG_ITEM_METADATA_PROGRESS:
                if (null != pendingTrackInfoItem) {
                    final AudioItem item = pendingTrackInfoItem;
                    if (item.type.isLiveStream()) {
                        // A uri equal to lastBadHtml skips the network query and shows the item
                        // with empty status straight away.
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingTrackInfoItem = item;
                            MetadataTask metadataTask = new MetadataTask(new Audioplayer_1595095449_6647f8d10d_MetadataResultListener(this, item));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoListener listener = new Audioplayer_1595095449_6647f8d10d_TrackTagsListener(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
                            trackInfoTask = assetMetadataTask;
                            try {
                                String filePath = item.uri;
                                // Asset paths are relative to the playlist folder when it has one;
                                // for example folder sounds and uri a.mp3 open sounds/a.mp3.
                                String assetFolder = null != playlist ? playlist.folder : null;
                                if (null != assetFolder && !"".equals(assetFolder)) {
                                    filePath = assetFolder + "/" + filePath;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filePath);
                                assetMetadataTask.execute(assetFileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (null != handler) {
                                    handler.post(new Audioplayer_1595095449_6647f8d10d_TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    // Shown without a pending item, for example restored without one, the dialog
                    // posts the error runnable instead of fetching.
                    if (null != handler) {
                        handler.post(new Audioplayer_1595095449_6647f8d10d_TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Shows shuffle as on or off through the icon tint: SEQUENTIAL resets the shuffle icon with
     * the inactive tint, SHUFFLE keeps the current icon with the active tint, and anything else
     * falls back to the inactive look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode_) {
        ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleIndicatorButton) {
            int targetColor;
            switch (mode_) {
                case SEQUENTIAL:
                    shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    targetColor = inactiveColor;
                    break;
                case SHUFFLE:
                    targetColor = activeColor;
                    break;
                default:
                    shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicatorButton.setColorFilter(targetColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both playlists and saves it. Our playlist reshuffles on SHUFFLE;
     * the service's playlist is shuffled only when there is no local playlist or its order differs
     * from ours, so a shared or identically ordered list is not shuffled twice. The mode name is
     * committed under PLAYLIST_MODE, and a non-empty message shows as a toast; menu callers pass
     * null for no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode_, String message_) {
        if (null != playlist) {
            playlist.shuffleMode = mode_;
            if (mode_ == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist audioPlaylist = null;
        if (null != audioService) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (null != audioPlaylist) {
            audioPlaylist.shuffleMode = mode_;
            if (mode_ == Playlist.ShuffleMode.SHUFFLE && (null == playlist || !audioPlaylist.hasSameOrder(playlist)))
                audioPlaylist.shuffle();
        }
        updateShuffleIndicator(mode_);
        SharedPreferences prefs = getPlayerPreferences();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", mode_.name());
                // commit writes synchronously, so the new mode is on disk before getShuffleMode
                // next reads it.
                editor.commit();
            }
        }
        if (null != message_ && message_.length() > 0) {
            showToast(message_);
        }
    }

    /**
     * Shows the repeat mode: OFF uses the repeat icon with the inactive tint, ONE_TRACK the
     * repeat-one icon and ALL_TRACKS the repeat icon, both ending with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode_) {
        ImageView repeatIndicatorButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeatIndicatorButton) {
            int targetColor;
            switch (mode_) {
                case OFF:
                    repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    targetColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    targetColor = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    targetColor = activeColor;
                    break;
                default:
                    repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicatorButton.setColorFilter(targetColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service receives the repeat mode through setRepeatMode rather than
     * through its playlist; the local playlist field is set as well and the name committed under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode_, String message_) {
        if (null != audioService) {
            audioService.setRepeatMode(mode_);
        }
        if (null != playlist) {
            playlist.repeatMode = mode_;
        }
        updateRepeatIndicator(mode_);
        SharedPreferences prefs = getPlayerPreferences();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", mode_.name());
                editor.commit();
            }
        }
        if (null != message_ && message_.length() > 0) {
            showToast(message_);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * cancelling by back or outside touch goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener_, DialogInterface.OnCancelListener onCancelListener_) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener_)
                .setNegativeButton(android.R.string.cancel, onClickListener_)
                .setOnCancelListener(onCancelListener_)
                .create()
                .show();
    }

    /**
     * Shows the pause button only while playing and while the service plays this activity's
     * playlist; when another playlist plays, this screen shows the play button. The buttons are
     * looked up lazily because onStop does not clear them but they may not exist yet.
     */
    private void updatePlayPauseButtons(boolean playing_) {
        boolean playBtnVisible = playing_ && isPlayingCurrentPlaylist();
        if (null == playButton)
            playButton = (ImageButton) findViewById(R.id.play);
        if (null != playButton) {
            if (playBtnVisible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (null == pauseButton)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (null != pauseButton) {
            if (playBtnVisible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path for that name exists on disk.
     */
    private boolean cachedFileExists(String path_) {
        return null != cacheService && null != path_ && path_.length() > 0
                && new File(cacheService.getFilePath(path_)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false. Example: with
     * lastBadHtml null, any non-null uri gives true.
     */
    private boolean isDifferentFromLastBad(String html) {
        if (null != html && !html.equals(lastBadHtml))
            return true;
        return false;
    }

    /**
     * Explains the need for the write-settings permission and, on OK, opens the system screen for
     * this package; the pending request survives until onActivityResult continues with the storage
     * step or clears it.
     */
    private void requestWriteSettingsPermission(final int requestCode_, final int itemIndex_) {
        pendingPermissionRequest = requestCode_;
        pendingPermissionItem = itemIndex_;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI points the settings screen at this app's own
                                // toggle.
                                intent.setData(Uri.parse("package:com.mivorio.dev622020.app1016058"));
                                startActivityForResult(intent, WRITE_SETTINGS_RC);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    // Keeps the service's playlist and current track in step with a newly loaded playlist.
    private void syncServicePlaylist(Playlist playlist_) {
        // If the service already holds another playlist instance that does not match the new one,
        // the method returns without touching the service, which keeps the other playlist. For a
        // matching one, the track index comes from the service playlist when its current item is
        // the service's current track; otherwise the new list is searched for that track by
        // identity, then by uri. Example: service on uri b with a loaded list a, b, c gives index
        // 1. An invalid index leaves the new list's own index.
        if (null != audioService && null != playlist_) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (null != audioPlaylist) {
                if (!audioPlaylist.isSameInstance(playlist)) {
                    if (!audioPlaylist.matches(playlist_)) {
                        return;
                    }
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    if (-1 == trackIndex || !AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (null != item) {
                            trackIndex = playlist_.indexOf(item);
                            if (-1 == trackIndex) {
                                trackIndex = playlist_.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (playlist_.isValidIndex(trackIndex)) {
                        playlist_.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's playback state into the new playlist before handing it
                // over, so the list shows the right playing or paused row.
                playlist_.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist_);
            audioService.startPosition = 0;
        }
    }

    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * runnables posted from onPrepareDialog and showTrackInfo run there and may touch dialogs and
     * views.
     */
    private final Handler handler = new Handler();
    /**
     * One toast is reused and only its text changed, so quick repeated presses replace the message
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    private void showToast(String message_) {
        if (null != message_ && message_.length() > 0) {
            if (null == toast)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (null != toast) {
                toast.setText(message_);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means none was given: the active colour then comes from the toolbar theme's
     * primary text colour. The inactive colour is the theme's secondary text colour derived from
     * the active one, or equals the active colour when the theme attribute is absent. Both are
     * then applied to the controls.
     */
    private void applyThemeColors(int toolbarColor_) {
        if (toolbarColor_ == -1) {
            int toolbarTypedAttrResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (0 != toolbarTypedAttrResId) {
                Context toolbarCtx = ThemeUtils.getThemedContext(this, toolbarTypedAttrResId);
                activeColor = ThemeUtils.getPrimaryTextColor(toolbarCtx);
            }
        } else {
            activeColor = toolbarColor_;
        }
        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (0 != toolbarThemeResId) {
            Context toolbarCtx = ThemeUtils.getThemedContext(this, toolbarThemeResId);
            inactiveColor = ThemeUtils.getSecondaryTextColor(toolbarCtx, activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (null != playButton) playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        playButton = (ImageView) findViewById(R.id.pause);
        if (null != playButton) playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (null != trackTitle) trackTitle.setTextColor(activeColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (null != currentTime) currentTime.setTextColor(activeColor);
        ImageView image = (ImageView) findViewById(R.id.prev);
        if (null != image) image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.next);
        if (null != image) image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != image) image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != image) image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (null != totalTime) totalTime.setTextColor(activeColor);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and a ringtone is only set on a device with a phone radio.
     * Then it passes the item, its folder and the RingtoneManager type to SetRingtoneService. Each
     * failed check shows a long toast instead.
     */
    private void setItemAsSound(int itemIndex_, int type_) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type_)), Toast.LENGTH_LONG).show();
        } else if (null != playlist) {
            AudioItem item = null;
            if (playlist.isValidIndex(itemIndex_)) {
                item = playlist.getItem(itemIndex_);
            }
            if (null != item) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type_)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type_ == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_TYPE", type_);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String time_) {
        if (null == totalTimeView) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (null != totalTimeView) {
            totalTimeView.setText(time_);
        }
    }

    /**
     * Selects the track in our playlist, then, if the adapter has an item at that index and the
     * service is present, hands the playlist to the service and sends a play intent for that index
     * from position zero. Without a binding it binds with the same intent; otherwise it refreshes
     * the controls at once. With no service or no item only the selection changes.
     */
    private void playTrack(int index_) {
        if (null != playlist)
            playlist.setCurrentIndex(index_);

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = (null != adapter) ? (AudioItem) adapter.getItem(index_) : null;
        if (null != item && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);
            Intent musicIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            musicIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", index_);
            startService(musicIntent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (!audioServiceBound) {
                bindingRequested = true;
                bindService(musicIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String time_) {
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(time_);
        }
    }

    /**
     * Lowercases the prefix and adds _event, giving audio_event.
     */
    private static String getAnalyticsEventName() {
        String EVENT_PREFIX = "Audio";
        return EVENT_PREFIX.toLowerCase() + "_event";
    }

    /**
     * Names the sound type for error toasts; any type other than ringtone, notification or alarm
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type_) {
        int soundTypeId;
        switch (type_) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type_);
        }
        return getString(soundTypeId);
    }

    private TextView trackTitleView;
    /**
     * statusText is stored even when the view is missing, since it is saved in the instance state
     * and compared against the no_track text by the receivers and updatePlaybackUi.
     */
    private void setTrackTitle(String trackTitle_) {
        statusText = trackTitle_;
        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(trackTitle_);
        }
    }

    /**
     * Builds an empty playlist with this screen's id, the current modes and this class as owner,
     * publishes it to the PlaylistManager, then asks the manager to fill it from the four resource
     * arrays and save it. The result arrives as PLAYLIST_EXPANDED or as ERROR with
     * ERROR_EXPANDING; both stop the refresh spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595095449_6647f8d10d.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1595095449_6647f8d10d_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audioplayer_1595095449_6647f8d10d/playlist_38";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist playlist = builder.build();
        // Published before startService so the manager's expand action finds the playlist it is to
        // fill.
        Audioplayer_1595095449_6647f8d10d_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1595095449_6647f8d10d_track_files);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1595095449_6647f8d10d_track_titles);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1595095449_6647f8d10d_track_descriptions);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1595095449_6647f8d10d_track_types);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595095449_6647f8d10d_playlist.json");
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only gives it the new playlist, then
     * restores the saved scroll position. With both playlist and service present it runs the same
     * auto-play rule as onServiceConnected; without a service the flags stay set so
     * onServiceConnected can act later.
     */
    private void refreshPlaylistView() {
        if (null == recyclerView) {
            return;
        }

        PlaylistAdapter adapter = null;
        if (null == recyclerView.getAdapter()) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1595095449_6647f8d10d);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (null != playlist && null != audioService) {
            if (autoPlayTrackIndex >= 0) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean isAlreadyPlaying = playlist.matches(audioPlaylist);
                // Stopped, or paused on a different playlist, allows auto-play; paused on this
                // same playlist leaves the user's paused track alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isAlreadyPlaying)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (startPlaybackOnLoad) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean isAlreadyPlaying = playlist.matches(audioPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isAlreadyPlaying)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            startPlaybackOnLoad = false;
        }
    }

    /**
     * The saved preference wins. getSavedShuffleMode returns SEQUENTIAL when the key is absent, so
     * the fallbacks to playlist, service and SEQUENTIAL are reached only when no preferences
     * object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (null == shuffleMode) {
            if (null != playlist)
                shuffleMode = playlist.shuffleMode;
            else if (null != audioService)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: the saved value, which defaults to OFF when absent, so the
     * playlist, service and OFF fallbacks apply only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (null == repeatMode) {
            if (null != playlist)
                repeatMode = playlist.repeatMode;
            else if (null != audioService)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * A fixed, named preferences file for the player modes, separate from getPreferences, which
     * holds this activity's list position.
     */
    private SharedPreferences getPlayerPreferences() {
        String PREFS_NAME = "com.mivorio.dev622020.app1016058.AudioActivity";
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
     * name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPlayerPreferences();
        if (null != settings) {
            String repeatModeString = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        return repeatMode;

    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPlayerPreferences();
        if (null != settings) {
            String shuffleModeString = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when nothing
     * was saved.
     */
    private void restoreListPosition() {
        // restore RecyclerView state
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (null != settings) {
            int index = settings.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row; -1, as for an empty list or no fully visible row, is
     * stored as 0. The player state and current track index are saved alongside when a playlist
     * exists.
     */
    private void saveListPosition() {
        // save RecyclerView state
        if (null != layoutManager) {
            int dataIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (-1 == dataIndex)
                dataIndex = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (null != settings) {
                SharedPreferences.Editor editor = settings.edit();
                if (null != editor) {
                    editor.putInt("listIndex", dataIndex);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Uses matches rather than identity, so a separately loaded copy of the same playlist still
     * counts as the one playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return null != audioService && null != playlist
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so writing is assumed allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE, a device without a
     * phone radio; the ringtone menu entry and the ringtone action depend on this.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean isGsmPhone = null == telephonyMgr || telephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return isGsmPhone;
    }

    private static boolean isExternalStorageMounted() { return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()); }

    /**
     * Puts the progress layout in place of the refresh icon; when the menu item does not exist
     * yet, refreshAnimating is set so onCreateOptionsMenu starts the spinner once the menu is
     * built.
     */
    private void startRefreshAnimation() {
        if (null != refreshMenuItem) android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        refreshAnimating = (null == refreshMenuItem);
    }

    private void stopRefreshAnimation() {
        if (null != refreshMenuItem) android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        refreshAnimating = false;
    }

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. With no
     * service or another playlist playing, everything is disabled and reset to 0:00 and no_track.
     * Otherwise the seek bar range is the track duration, the position and total time are shown,
     * the progress loop is started while playing, and user drags seek the service.
     */
    private void updatePlaybackUi() {
        // set seek bar max and timer text
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar) {
            if (null == audioService || !isPlayingCurrentPlaylist()) {
                // Disable controls
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // notifyDataSetChanged lets rows drop any playing or paused marks once this
                // playlist is no longer the one playing.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when no title view has been found yet, nothing
                    // was stored or the stored text is no_track, so a title set by a broadcast or
                    // error is kept.
                    if (null == trackTitleView || null == statusText || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (-1 != position) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setCurrentTimeText(time);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows 0:00.
                    String totalTime = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(totalTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
                        // seek music player to position
                        if (user && null != audioService) {
                            // The seek is sent only while this playlist is playing, but the time
                            // text follows the drag in every case.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String time = TimeFormatter.format(progress);
                            setCurrentTimeText(time);
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Publishes the current playlist to the PlaylistManager and asks it to write the playlist
     * file; the PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595095449_6647f8d10d.PlaylistManager.action.SAVE", null, this, Audioplayer_1595095449_6647f8d10d_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595095449_6647f8d10d_playlist.json");
        Audioplayer_1595095449_6647f8d10d_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until the time view has been found, since the blinker only changes that view.
     */
    private void stopBlinking() {
        if (null != blinker && null != currentTimeView) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        // Broadcast receiver for receiving status of ringtone service actions.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev622020.app1016058.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Applies playlist-manager results. A loaded or expanded playlist replaces ours, takes the
     * modes from preferences, is synced with and handed to the service, and refreshes the list and
     * indicators. A load also saves the playlist back and refreshes the playback UI, while an
     * expansion stops the refresh spinner. A failed load starts an expansion, and an ERROR with
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // Broadcast receiver for receiving status from playlist loading/saving service.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095449_6647f8d10d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it tests whether the service
                // had no playlist or was playing the previous one.
                boolean isCurrentPlaylist = (null != audioService && (null == audioService.getPlaylist() || audioService.getPlaylist().matches(playlist)));
                // Modes are read before the swap and forced onto the loaded playlist, so a file
                // saved with other modes cannot override the user's saved choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1595095449_6647f8d10d_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if (null != audioService && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (null != blinker)
                                blinker.start();
                        }
                    }

                }
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095449_6647f8d10d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095449_6647f8d10d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = (null != audioService && (null == audioService.getPlaylist() || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1595095449_6647f8d10d_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095449_6647f8d10d.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095449_6647f8d10d.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS");
                if (null != statusCode) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        // Not used
        @Override
        public void onReceive(Context context, Intent intent) { }
    }

    /**
     * Turns service broadcasts into UI changes, ignoring all of them unless the service is playing
     * this activity's playlist. Example: Paused shows the play button and starts the time
     * flashing; Stopped resets the seek bar and time and clears the title unless it already reads
     * no_track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        // Broadcast receiver for receiving status of audio service actions.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.STATE");
                intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        if (null != audioService)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (null != seekBar) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (null != blinker)
                            blinker.start();
                        break;
                    case Stopped:
                        if (null == seekBar)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (null != seekBar) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (null != statusText && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the row markers follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    int position = intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTimeText(time);
                }
            } else if ("com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; while stopped, a real title over a non-no_track
                // status is blanked instead, matching the Stopped state handling.
                if (null == nowPlayingText || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (null != audioService && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        null != statusText && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev622020.app1016058.broadcast.TRACK_CHANGED".equals(action)) { // Not used
            } else if ("com.mivorio.dev622020.app1016058.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.ERROR_MESSAGE");
                if (null != errorText)
                    setTrackTitle(errorText);
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the playback state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The owning activity; doInBackground reads it on its first line, so it must be set before
         * execute.
         */
        Audioplayer_1595095449_6647f8d10d activity;

        /**
         * Runs off the UI thread over every item of the activity's playlist. A cached flag whose
         * file is gone or whose storage is disabled is cleared; a DOWNLOADED item is flagged when
         * its file exists and reset to NONE otherwise. Queued remote non-live items start
         * downloading when auto-download is on, and stale PLAYING or STREAMING marks become
         * STOPPED. The current item gets STREAMING, PLAYING or PAUSED from the service. Returns
         * whether anything was changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, isCurrentItem compares each item
                    // against AudioItem.empty() rather than the service's track.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String location = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.isDownloaded(location)) {
                                CacheItem cacheItem = activity.cacheService.getItem(location);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(location, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(location, true);
                                    } else {
                                        activity.cacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadDefault(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(location, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused, such as a
                                    // stopped one, keeps whatever cache state it has.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(location, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only the cached flag and DOWNLOADED state are checked
                    // against the files; playback marks are left as they are.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String location = item.uri;
                            if (activity.cacheService.isDownloaded(location)) {
                                CacheItem cacheItem = activity.cacheService.getItem(location);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(location, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(location, true);
                                    } else {
                                        activity.cacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int itemId_) {
        int index = itemId_;
        if (index < 0)
            return;
        playTrack(index);
        String eventName = getAnalyticsEventName();
        String label = getActivityTitleForAnalytics();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu_, int itemId_) {
        if (null != playlist && playlist.isValidIndex(itemId_)) {
            AudioItem item = playlist.getItem(itemId_);
            if (null != item) {
                menu_.setHeaderTitle(item.title);
                menu_.add(GROUP_TRACK_INFO, itemId_, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu_.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony())
                menu_.add(GROUP_RINGTONE, itemId_, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu_.add(GROUP_NOTIFICATION, itemId_, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu_.add(GROUP_ALARM, itemId_, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu_.add(GROUP_SHARE, itemId_, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1595095449_6647f8d10d_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected void onUserLeaveHint() { }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_RC:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                        requestStoragePermissionAndSetSound(pendingPermissionRequest, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (null == v)
            return;
        final int viewId = v.getId();
        final Intent musicIntent;
        if (viewId == R.id.play) {
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                musicIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist the track index sent is 0.
                int playTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                musicIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", playTrack);
                musicIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                startService(musicIntent);
                String eventName = getAnalyticsEventName();
                String label = getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (null != audioService) {
                musicIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(musicIntent);
            }
        } else if (viewId == R.id.stop) {
            if (null != audioService) {
                musicIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(musicIntent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                musicIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(musicIntent);
            } else if (null != playlist) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                musicIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(musicIntent);
            } else if (null != playlist) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                default: break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int viewId = item.getItemId(), groupId = item.getGroupId();
        if (viewId == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        AudioItem audioItem;
        switch (groupId) {
            case GROUP_TRACK_INFO:
                if (null != playlist) {
                    audioItem = playlist.getItem(viewId);
                    if (null != audioItem) {
                        // The item is stored before showDialog, since onPrepareDialog reads it to
                        // start the fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_ITEM_METADATA_PROGRESS);
                    }
                }
                break;
            case GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Setting a sound needs the write-settings permission first, then the storage
                    // permission; each path ends in setItemAsSound when both are granted.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSetSound(READ_EXTERNAL_STORAGE_RC_RINGTONE, viewId);
                    } else {
                        requestWriteSettingsPermission(READ_EXTERNAL_STORAGE_RC_RINGTONE, viewId);
                    }
                }
                break;
            case GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSetSound(READ_EXTERNAL_STORAGE_RC_NOTIFICATION, viewId);
                    } else {
                        requestWriteSettingsPermission(READ_EXTERNAL_STORAGE_RC_NOTIFICATION, viewId);
                    }
                }
                break;
            case GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSetSound(READ_EXTERNAL_STORAGE_RC_ALARM, viewId);
                    } else {
                        requestWriteSettingsPermission(READ_EXTERNAL_STORAGE_RC_ALARM, viewId);
                    }
                }
                break;
            case GROUP_SHARE:
                if (shareMenuEnabled) {
                    intent = null;
                    if (null != playlist) {
                        audioItem = playlist.getItem(viewId);
                        if (null != audioItem) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (null != intent) {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads a remote, non-live track and plays it afterwards. The play intent carries
            // the index, playlist id, manager prefix and title, plus a pending load intent so the
            // playlist can be reloaded for it. A bound cache service is called directly; otherwise
            // a DOWNLOAD intent with AUTOPLAY true goes to AudioCacheService.
            case GROUP_DOWNLOAD: {
                if (null != playlist) {
                    audioItem = playlist.getItem(viewId);
                    if (null != audioItem && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist downloadPlaylist = playlist;
                        String statusText = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev622020.app1016058.audio.action.PLAY", null, this, AudioService.class);
                        int playTrack = viewId;
                        playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", playTrack);
                        playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                        if (null != downloadPlaylist) playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_ID", downloadPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1595095449_6647f8d10d_PlaylistManager.getPrefix());
                        if (null != statusText && !statusText.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TITLE", statusText);
                        }
                        Intent loadIntent = Audioplayer_1595095449_6647f8d10d_PlaylistManager.newLoadIntent(this, "Audioplayer_1595095449_6647f8d10d_playlist.json");
                        // PendingIntent.getService returns an existing PendingIntent when the
                        // request code and the intent, ignoring extras, match an earlier one;
                        // fresh IdGenerator codes keep each download's play and load intents and
                        // their extras separate.
                        playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent afterDownloadIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (null != afterDownloadIntent) {
                            if (null != cacheService) {
                                cacheService.downloadItem(audioItem.uri, false, true, afterDownloadIntent);
                            } else {
                                Intent cacheServiceIntent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", audioItem.uri);
                                cacheServiceIntent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY_INTENT", afterDownloadIntent);
                                startService(cacheServiceIntent);
                            }
                            String eventName = getAnalyticsEventName();
                            String label = getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            } break;
            // Queues a remote, non-live track for download without playing it afterwards, through
            // the bound cache service or an intent with AUTOPLAY false.
            case GROUP_DOWNLOAD_LATER: {
                if (null != playlist) {
                    audioItem = playlist.getItem(viewId);
                    if (null != audioItem && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (null != cacheService) {
                            cacheService.downloadDefault(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            } break;
            case GROUP_STOP_DOWNLOAD: {
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if (null != playlist && null != cacheService) {
                    audioItem = playlist.getItem(viewId);
                    if (null != audioItem) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
            } break;
            case GROUP_PLAY:
            case GROUP_RESUME: {
                playTrack(viewId);
                String eventName = getAnalyticsEventName();
                String label = getActivityTitleForAnalytics();
            } break;
            case GROUP_DELETE:
                if (null != playlist) {
                    audioItem = playlist.getItem(viewId);
                    if (null != audioItem) {
                        if (null != cacheService) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case GROUP_PAUSE:
                // Pausing applies only to the track the service is currently on in this playlist;
                // any other row is left as is.
                if (null == audioService || null == playlist || !playlist.matches(audioService.getPlaylist())) {
                    break;
                }
                if (!playlist.isCurrentIndex(viewId)) {
                    break;
                }
                audioService.startPosition = 0;
                audioService.setResumeEnabled(false);
                Intent musicIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(musicIntent);
                break;
            case GROUP_STOP:
                if (null == audioService || null == playlist || !playlist.matches(audioService.getPlaylist())) {
                    break;
                }
                if (!playlist.isCurrentIndex(viewId)) {
                    break;
                }
                audioService.startPosition = 0;
                audioService.setResumeEnabled(false);
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
                break;
            case GROUP_RESTART:
                // For the current track in this playlist, restart seeks the service to zero and
                // resets the cached progress; for any other track only the cached progress is
                // reset, and only when the cache service is bound. The list is redrawn when
                // something changed.
                boolean needsUpdate = false;
                if (null != audioService && null != playlist) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(viewId)) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (null != cacheService)
                            cacheService.setItemProgress(playlist.getUri(viewId), 0);
                        needsUpdate = true;
                    } else if (null != cacheService) {
                        cacheService.setItemProgress(playlist.getUri(viewId), 0);
                        needsUpdate = true;
                    }
                    if (needsUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1595095449_6647f8d10d_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (null != musicControlsStub) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id declared in their own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedMusicControlsView = musicControlsStub.inflate();
            if (null == inflatedMusicControlsView) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // attach listeners to playback controls
        if (null == playButton)
            playButton = (ImageButton)findViewById(R.id.play);
        if (null != playButton)
            playButton.setOnClickListener(this);
        if (null == pauseButton)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (null != pauseButton)
            pauseButton.setOnClickListener(this);
        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (null != btn)
            btn.setOnClickListener(this);
        btn = (ImageButton)findViewById(R.id.next);
        if (null != btn)
            btn.setOnClickListener(this);

        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (null != btn)
            btn.setOnClickListener(this);
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (null != btn)
            btn.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (-1 == appNameResId) {
            appNameResId = AppNameHelper.getAppNameId(this);
        }

        // The local flag is also raised when a fetch was pending, while the field takes only the
        // saved ShowingTrackInfo value.
        boolean showingTrackInfo = false;
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingTrackInfoItem)
                showingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText)
                setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (null != intent) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh start not opened from the notification plays automatically once the
        // playlist and service are ready.
        startPlaybackOnLoad = (null == savedInstanceState && !fromNotification);

        // When the manager is already loading or expanding, no new request is sent; the broadcast
        // from that run delivers the playlist, and only the flags and the spinner are restored.
        if (!Audioplayer_1595095449_6647f8d10d_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1595095449_6647f8d10d_track_types, R.array.Audioplayer_1595095449_6647f8d10d_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, well within int range; a track info dialog
                // being restored lowers the limit to 0.
                long maxAgeMillis = 24 * 60 * 60 * 1000; // 24 hours
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built right away from the four resource arrays with
                // the saved modes and shown at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audioplayer_1595095449_6647f8d10d/playlist_38";
                playlistBuilder = playlistBuilder.fromResources(this,
                        R.array.Audioplayer_1595095449_6647f8d10d_track_files,
                        R.array.Audioplayer_1595095449_6647f8d10d_track_titles,
                        R.array.Audioplayer_1595095449_6647f8d10d_track_descriptions,
                        R.array.Audioplayer_1595095449_6647f8d10d_track_types
                );
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1595095449_6647f8d10d_track_types, R.array.Audioplayer_1595095449_6647f8d10d_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audioplayer_1595095449_6647f8d10d_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            lastRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (null != shareMenuItem) {
                int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
                shareMenuItem.setShowAsAction(showAsAction);
                if (null != shareMenuItem) {
                    showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
                    shareMenuItem.setShowAsAction(showAsAction);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                String eventName = getAnalyticsEventName();
                String label = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (null != audioService) {
                    Intent musicIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(musicIntent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
            } break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
            } break;
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all: {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                switch (item.getItemId()) {
                    case R.id.repeat_mode_single:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        break;
                    case R.id.repeat_mode_all:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        break;
                }
                if (null != playlist) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
            } break;
            case R.id.share: {
                String nowPlaying = "";
                if (null != audioService && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (null != trackTitle && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        // The now-playing text is used only when it is a real title, not the
                        // no_track placeholder.
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (null != currentItem && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                String nowPlayingText = nowPlaying;
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
            } break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (null != shuffleMenuItem) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (null != submenu) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int selectedId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeMenuItem = submenu.findItem(selectedId);
                if (null != shuffleModeMenuItem)
                    shuffleModeMenuItem.setChecked(true);
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (null != repeatMenuItem) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (null != submenu) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeMenuItem = submenu.findItem(selectedId);
                if (null != repeatModeMenuItem)
                    repeatModeMenuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case READ_EXTERNAL_STORAGE_RC_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case READ_EXTERNAL_STORAGE_RC_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case READ_EXTERNAL_STORAGE_RC_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus reason = Audioplayer_1595095449_6647f8d10d_PlaylistManager.getStatus(this);
            if (reason == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (reason == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000; // 24 hours
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (null != pendingTrackInfoItem) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && null != trackInfoView) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !bindingRequested) {
            bindingRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev622020.app1016058.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);

            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (null == audioServiceReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev622020.app1016058.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev622020.app1016058.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (null == ringtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev622020.app1016058.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (null == playlistReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app1016058.Audioplayer_1595095449_6647f8d10d.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595095449_6647f8d10d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595095449_6647f8d10d.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595095449_6647f8d10d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595095449_6647f8d10d.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audioplayer_1595095449_6647f8d10d_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding follows bindService even while the connection is still pending, since
        // bindingRequested alone is enough to unbind.
        if (audioServiceBound || bindingRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != ringtoneReceiver) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (null != playlistReceiver) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int appBarColor_, int primaryTextColor_) {
        if (appBarColor_ != -1) {
            musicControlsColor = appBarColor_;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (null != musicControlsLayout)
                musicControlsLayout.setBackgroundColor(musicControlsColor);
        }
        applyThemeColors(primaryTextColor_);
    }
}
