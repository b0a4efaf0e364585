/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, mirroring the service's state in a control bar with play/pause, previous/next,
 * shuffle/repeat, a seek bar, a title and elapsed/total time. The playlist is either built at once
 * from resource arrays or, when it is expandable, loaded, expanded and saved by the
 * PlaylistManager service, whose local broadcasts swap in the new playlist and pass it to the
 * audio service. onStart binds the service and registers three local receivers, and onStop saves,
 * unbinds and unregisters them. The connection callback reconciles this playlist with the
 * service's copy and runs a one-shot autoplay. Context-menu actions set sounds (after
 * WRITE_SETTINGS and storage permission, with the pending request parked in two fields), share,
 * show track info through a progress dialog and then an info dialog, or manage cached downloads.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * The activity is its own click listener for the control-bar buttons and the adapter's item-click
 * and context-menu listener, so row taps lead to playTrackAt and row long-presses lead to
 * onCreateItemContextMenu and then onContextItemSelected.
 */
public class Audioplayer_1595095364_6a72adecd0 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * key.
     */
    private static ParentChecker themeChecker = new ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist this screen shows and edits. It is null until built from resources or delivered
     * by PlaylistManager, so most handlers check it first. It may be replaced by the service's own
     * instance when the two match, so index and state changes are then shared with the service.
     */
    private Playlist playlist;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects; the shown code does not otherwise read it.
     */
    private CacheServiceHandle cacheServiceLink;
    /**
     * Set only by cacheConnection. While it is null, the cache context-menu actions start
     * AudioCacheService with explicit intents instead of calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * Set when the audio service connects and cleared in onDestroy. While it is null,
     * play/pause/stop do nothing and previous/next only move the local playlist's index.
     */
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    private Toast toast = null;
    /**
     * Starting colours until applyThemeColors replaces them. The active colour tints play, pause,
     * previous, next and the text views; the inactive colour tints the shuffle and repeat
     * indicators when those modes are off.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;
    /**
     * serviceBound becomes true on connect. bindPending is set when bindService is called and
     * stops onStart from binding a second time before the connection arrives; onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShare = true;
    /**
     * Flipped by the blinker's runnable each time it runs, so the elapsed-time view alternates
     * between visible and invisible.
     */
    private boolean timerVisible = false;
    /**
     * The last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a title may be overwritten or cleared.
     */
    private String statusText;
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is used at
     * most once, by whichever of the service connection or refreshPlaylistView first finds both
     * the playlist and the service ready.
     */
    private int autoPlayIndex = -1;
    private int rotation = -1;
    /**
     * Resolved from AppNameHelper in onCreate when still -1. The share fallbacks pass it to
     * AppNameHelper.getAppName.
     */
    int themeIndex = -1;
    /**
     * State of the track-info dialog: whether it is showing, the text of its sections and its
     * scroll offset. All of it is saved in onSaveInstanceState so the dialog can be rebuilt after
     * recreation.
     */
    boolean showingTrackInfo;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    int trackInfoScrollY;
    /**
     * The sound type (a GROUP_ constant) and row index parked while a permission is requested, so
     * the flow can continue from onActivityResult or onRequestPermissionsResult. -1 in either
     * field means no request is pending.
     */
    private int permRequestType = -1;
    private int permRequestItem = -1;
    private View trackInfoView;
    /**
     * The item whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown,
     * read by onPrepareDialog to start the fetch, and cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The stream URL compared by isNewHtml. A live stream whose URL equals this value gets empty
     * stream info instead of a new metadata fetch.
     */
    volatile String lastBadHtml;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Whether the playlist comes through PlaylistManager (load/expand/save) rather than straight
     * from resources. It decides whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * The refresh menu item, held only while refreshNeeded keeps it in the menu. showRefreshAction
     * and hideRefreshAction swap its action view.
     */
    private MenuItem refreshMenuItem;
    private boolean retainingInstance;
    /**
     * True only on a fresh launch that did not come from a notification. It starts track 0 once,
     * under the same conditions as autoPlayIndex.
     */
    private boolean initialAutoplay;
    /**
     * Set when a refresh spinner is requested before the options menu exists; onCreateOptionsMenu
     * then shows it.
     */
    private boolean progressPending;
    /**
     * Whether the refresh item stays in the options menu. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean refreshNeeded;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cancelled and cleared in onStop.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Lower-cases the base name and appends "_event", giving "audio_event".
     */
    private static String buildEventName() {
        String baseName = "Audio";
        return baseName.toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item. A title gets album, artist and year appended in
     * brackets, joined by ", " in that order with empty or null ones skipped; a remote item also
     * gets its URI after a space. An item without a title uses its URI instead. The result is
     * wrapped in the listening_to string. Example: title "Song", album empty, artist "Band", year
     * "1999" gives "Song (Band, 1999)".
     */
    private String describeItem(AudioItem item) {
        String message = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The brackets are added only when at least one of the three fields is present, so
                // a bare title stays as it is.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Append the item URI if it is remote.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                message = title;
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }

        // Even an empty message passes through the format string, so what is returned depends on
        // the listening_to resource.
        String source = getString(R.string.listening_to, message);

        return source;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1 for a row that is no longer
        // laid out, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Every entry uses the row index as its item id and the action type as its group id;
        // onContextItemSelected reads them back in that way. Invalid indexes give no menu entries
        // at all.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone needs a phone radio as well as the flag; hasCellular treats a missing
            // TelephonyManager as having one.
            if (ringtoneAllowed && hasCellular()) {
                menu.add(GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(GROUP_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(GROUP_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1595095364_6a72adecd0_activity_title);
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
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. The permission is checked again instead of trusting
     * resultCode. If it is granted and a request is parked, the flow continues to setAsSound,
     * which may still ask for storage permission; otherwise the parked request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                boolean write_permission_granted = canWriteSettings();

                if (write_permission_granted) {
                    if (permRequestType != -1 && permRequestItem != -1) {
                        setAsSound(permRequestType, permRequestItem);
                    }
                } else {
                    permRequestType = -1;
                    permRequestItem = -1;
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

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the
            // AudioService. That lookup can give null, which is why audioService is checked again
            // below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Redraws the seek bar, times and buttons first, so the UI reflects the service before
            // the playlist is reconciled.
            refreshPlaybackUi();

            // If the service is paused on this playlist, stopBlinking starts the blinker, whose
            // runnable keeps toggling the elapsed-time view.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                stopBlinking();
            }

            // Check if we need to replace our playlist with the one from the service.
            if (playlist != null && audioService != null) {
                // If the service has no playlist or an empty one, it gets this one with start
                // position 0 and resume off. If its playlist matches this one, the service's
                // instance is adopted and given to the adapter, so both share one current index
                // and state. A different, non-matching playlist is left alone in the service.
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // If we have an autoplay index value set, set that now.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist);
                if (autoPlayIndex >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    initialAutoplay = false;
                } else if (initialAutoplay) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    initialAutoplay = false;
                }
            }

            // Update our shuffle and repeat indicators.
            refreshModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // On connect the cache service is told its current data file and asked to merge this
            // screen's saved cache file into it.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentItem("audio_cache.dat");
            cacheService.loadAndMerge("Audioplayer_1595095364_6a72adecd0_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheServiceLink = null;
        }
    };

    /**
     * Handles the control-bar buttons, dispatching on view id. Transport actions are sent as
     * intents to the service's own class through startService rather than as direct calls.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();

        if (id == R.id.play) {
            // Play hands the service this playlist from position 0 and asks it to play the
            // playlist's current index, or index 0 when there is no playlist. Nothing happens
            // before the service has connected.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                } else {
                    trackIndex = 0;
                }

                intent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                startService(intent);

                buildEventName();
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
            // When the service is on this playlist, previous goes to the service. Otherwise only
            // the local playlist's current index moves back and the list is redrawn, without
            // starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast notifyUser = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                notifyUser.show();
            }
        } else if (id == R.id.next) {
            // The same split as previous: a service action when the service is on this playlist,
            // otherwise a local index step with the MANUAL reason and a list redraw.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast notifyUser = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                notifyUser.show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
            // step.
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

    /**
     * Group ids for the row context menu. The ringtone, notification and alarm values are also
     * used as request codes for the storage permission in setAsSound and matched in
     * onRequestPermissionsResult, so those three must stay distinct from other request codes this
     * activity uses.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_FILE_CACHE = 11;
    private static final int GROUP_SEEK_FILE_CACHE = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_RANDOM_ITEM = 14;
    private static final int GROUP_PLAY_SEQUENTIAL_ITEM = 15;
    private static final int GROUP_PAUSE_ITEM = 16;
    private static final int GROUP_STOP_ITEM = 17;
    private static final int GROUP_REWIND_ITEM = 18;
    private static final int GROUP_DELETE_FROM_CACHE = 19;

    /**
     * Decodes the row index from the item id and the action from the group id, as set in
     * onCreateItemContextMenu. An id of -1 cannot be a row index, so such items go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        int groupId;

        if (index != -1) {
            groupId = item.getGroupId();
        } else {
            return super.onContextItemSelected(item);
        }

        switch (groupId) {
            // With WRITE_SETTINGS already granted (always the case below Android M), the sound is
            // set through setAsSound; otherwise the request is parked and the user is asked first.
            // Notification and alarm below follow the same pattern.
            case GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(GROUP_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(GROUP_RINGTONE, index);
                    }
                }
                break;
            case GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(GROUP_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(GROUP_NOTIFICATION, index);
                    }
                }
                break;
            case GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(GROUP_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(GROUP_ALARM, index);
                    }
                }
                break;
            case GROUP_SHARE:
                if (shareAllowed) {
                    // Shares the row's describeItem text as plain text, or an app-name message
                    // when that text is empty. A missing item or playlist only shows a toast and
                    // starts no activity.
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(index);

                        if (shareItem != null) {
                            String description = describeItem(shareItem);
                            String message = description;
                            if (description.length() == 0) {
                                message = getString(R.string.listening_to, AppNameHelper.getAppName(this, themeIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast notifyUser = Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG);
                            notifyUser.show();
                        }
                    } else {
                        Toast notifyUser = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        notifyUser.show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        // Only parks the item and shows the progress dialog; onPrepareDialog for
                        // DIALOG_GETTING_TRACK_INFO starts the actual fetch.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case GROUP_FILE_CACHE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    // Download-then-play applies only to remote items that are not live streams;
                    // local files and streams are ignored.
                    if (audioItem != null && audioItem.isRemote()
                            && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // the same one, and the earlier extras would be reused.
                        int requestCode = IdGenerator.next();
                        // Call the audio service to play the downloaded cache file.
                        Playlist audioPlaylist = playlist;
                        String audioTitle = audioItem.title;
                        // This play intent, wrapped below as a PendingIntent, is what the cache
                        // side fires once the download is done. It carries the row index, player
                        // type, playlist id, the manager's action prefix, the title when present,
                        // and a PendingIntent that loads the saved playlist JSON.
                        Intent serviceIntent = new Intent("com.mivorio.dev622020.app1016058.audio.action.PLAY", null,
                                this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);

                        if (audioPlaylist != null) {
                            serviceIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_ID",
                                    audioPlaylist.id);
                        }

                        serviceIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1595095364_6a72adecd0_PlaylistManager.getActionPrefix());

                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TITLE", audioTitle);
                        }

                        // Pending intent the audio service uses to load the saved playlist.
                        Intent loadIntent = Audioplayer_1595095364_6a72adecd0_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1595095364_6a72adecd0_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(),
                                loadIntent, 0);
                        serviceIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_LOAD_INTENT",
                                pendingLoadIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                serviceIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise
                            // AudioCacheService is started with a DOWNLOAD intent whose AUTOPLAY
                            // extras carry the same PendingIntent.
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast notifyUser = Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            notifyUser.show();
                        }
                    }
                }
                break;
            }
            case GROUP_SEEK_FILE_CACHE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    // Downloads without autoplay. It uses the same remote, non-stream filter as
                    // the download-and-play entry and the same bound-or-intent fallback.
                    if (audioItem != null && audioItem.isRemote()
                            && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadDefault(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case GROUP_CANCEL_DOWNLOAD: {
                // Cancelling needs a bound cache service; without one, nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case GROUP_DELETE_FROM_CACHE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        // Deletes the cached copy, through the bound service or a DELETE intent to
                        // AudioCacheService.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case GROUP_STOP_ITEM:
            case GROUP_PAUSE_ITEM: {
                // Pause and stop act only when this row is the current item of the playlist the
                // service holds. Start position 0 and resume off are set before the intent is
                // sent.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);

                    Intent intent;
                    if (groupId == GROUP_PAUSE_ITEM) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    } else {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                    startService(intent);
                }
                break;
            }
            case GROUP_REWIND_ITEM: {
                if (audioService != null && playlist != null) {
                    boolean itemChanged = false;

                    // For the item now in the service, the service seeks to 0 and, when the cache
                    // service is bound, the cached progress is zeroed too. For any other row only
                    // the cached progress is zeroed, which needs the cache service. The list is
                    // redrawn only if one of these ran.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        itemChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        itemChanged = true;
                    }

                    if (itemChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Both play entries start the row through playTrackAt; the shown code does not tell
            // them apart.
            case GROUP_PLAY_RANDOM_ITEM:
            case GROUP_PLAY_SEQUENTIAL_ITEM: {
                playTrackAt(index);

                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Parks the type and index, then asks for confirmation. Positive opens the system
     * write-settings screen for this package with request code 50, which returns through
     * onActivityResult. Negative or cancelling the dialog drops the parked request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        permRequestType = type;
        permRequestItem = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev622020.app1016058"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permRequestType = -1;
                                permRequestItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permRequestType = -1;
                        permRequestItem = -1;
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1595095364_6a72adecd0_activity_title);

        // Inflates the control bar into the stub. NO_ID lets the inflated root keep the id set in
        // its own layout, which is how onToolbarSwatchReady later finds R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control-bar button routes to onClick. Play and pause are also cached in fields so
        // updatePlayPauseButtons can toggle them.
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

        // The recycler is used without a null check here and in several handlers, so the content
        // layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppNameHelper.getAppNameId(this);
        }

        boolean fromNotification = false;
        boolean gettingTrackInfo = false;

        // Restores track-info and status state from onSaveInstanceState, using the same keys.
        // gettingTrackInfo becomes true when the info dialog was showing or a fetch was pending;
        // it later keeps the saved playlist copy from being used.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A launch extra can pick a track to autoplay. Launches from a notification and
            // recreations never trigger initialAutoplay.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        initialAutoplay = (savedInstanceState == null && !fromNotification);

        // When PlaylistManager is not loading already: an expandable playlist is loaded from its
        // saved JSON; otherwise it is built at once from the resource arrays with the stored
        // shuffle and repeat modes, and then shown.
        if (!Audioplayer_1595095364_6a72adecd0_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1595095364_6a72adecd0_track_types,
                    R.array.Audioplayer_1595095364_6a72adecd0_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // The saved copy may be up to one day old (24 × 60 × 60 × 1000 = 86400000 ms).
                // When a track-info dialog is being restored, 0 is passed instead.
                boolean useSavedCopy = !showingTrackInfo && !gettingTrackInfo;
                long maxAge = 86400000L;    // Number of milliseconds in 1 day.
                maxAge = useSavedCopy ? maxAge : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.id = "Audioplayer_1595095364_6a72adecd0/playlist_36";
                Playlist.PlaylistBuilder filledExpander = expander.fromResources(this,
                        R.array.Audioplayer_1595095364_6a72adecd0_track_files,
                        R.array.Audioplayer_1595095364_6a72adecd0_track_titles,
                        R.array.Audioplayer_1595095364_6a72adecd0_track_descriptions,
                        R.array.Audioplayer_1595095364_6a72adecd0_track_types);
                filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.ownerClassName = getClass().getName();
                playlist = filledExpander.build();

                refreshPlaylistView();
            }
        } else {
            // While the manager is busy no new load is started. A fresh launch still recomputes
            // whether the refresh item is needed, and a running expansion shows the spinner, or
            // marks it pending until the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1595095364_6a72adecd0_track_types,
                        R.array.Audioplayer_1595095364_6a72adecd0_track_files);
                boolean doExpand = playlistExpandable;
                refreshNeeded = doExpand;
            }
            if (Audioplayer_1595095364_6a72adecd0_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Tell the system to use the media stream. This allows the volume control buttons to work.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        // Records the display rotation at creation; the shown code does not read it again.
        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors for colours taken from the toolbar theme, until
        // onToolbarSwatchReady supplies a colour.
        applyThemeColors(-1);
    }

    /**
     * Ids of the two managed dialogs. DIALOG_GETTING_TRACK_INFO shows progress while info is
     * fetched, and DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The managed-dialog framework calls this once per id until removeDialog, so the info view
     * inflated here is kept in trackInfoView and filled again by onPrepareDialog each time it is
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true);
                builder.setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so a later recreation does not
                // restore a dismissed dialog.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the running task and removes the dialog, so
                // the next request creates it again and runs onPrepareDialog afresh.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Share, when shown, is forced into the action bar with the share icon. The refresh item stays
     * only when refreshNeeded, and a spinner requested earlier (progressPending) is applied now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShare) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                MenuItem itemToUpdate = item;
                if (itemToUpdate != null) {
                    itemToUpdate.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemToUpdate.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad again into the same layout as onCreate after the delayed ad callback.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadContentAd(this, contentAdLayout);
    }

    /**
     * Stops any track-info task, drops the pending item and the service reference, and stops the
     * blinker before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        blinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        // Options are matched by id; processed makes the method return true without asking the
        // superclass.
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This entry only shows a toast; it does not scroll the list.
                Toast notifyUser = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                notifyUser.show();
                processed = true;
                break;
            }
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.share: {
                String message = "";
                String description;

                // Share text order: the service's now-playing text, unless empty or the no_track
                // string, plus the URI of a remote current item; otherwise the local playlist's
                // current item through describeItem; and when the message is still empty, an
                // app-name message.
                if (audioService != null && audioService.isTrackLoaded()) {
                    description = audioService.getNowPlayingText();
                    if (description != null && description.length() > 0) {
                        if (!description.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, description);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += currentItem.uri;
                    }
                } else if (playlist != null && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = describeItem(currentItem);
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppNameHelper.getAppName(this, themeIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(intent);
                processed = true;
                break;
            }
            // The three repeat entries apply only with a playlist. The shuffle entries below
            // always apply but leave processed false, so the superclass also receives them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                processed = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll position and the playlist's player state and current track each time
     * the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs before each show. For track info, every optional section (artist,
     * album, year, stream info, description) shows its heading, divider and text only when its
     * value is non-empty. For the progress dialog, the fetch for pendingItem is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    // An empty or null title falls back to the track_has_no_title string rather
                    // than hiding the row.
                    view.setText((infoTitle != null && infoTitle.length() > 0)
                            ? infoTitle : getString(R.string.track_has_no_title));
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (infoArtist != null && infoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(infoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(infoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (infoYear != null && infoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(infoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(infoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (infoDescription != null && infoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(infoDescription);
                        view.setVisibility(View.VISIBLE);

                        ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            final ScrollView finalScrollview = scrollview;
                            final int scrollX = 0;

                            // The scroll offset is applied in a posted runnable, so it runs after
                            // the dialog's layout has measured the description; a direct scrollTo
                            // before layout would have nothing to scroll.
                            scrollview.post(new Runnable() {
                                public void run() {
                                    finalScrollview.scrollTo(scrollX, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem currentItem = pendingItem;

            if (currentItem != null) {
                // Live streams fetch stream metadata unless their URL equals lastBadHtml, in which
                // case ShoutcastInfo.empty() is shown at once and no request is made.
                if (currentItem.type.isLiveStream()) {
                    boolean newHtml = isNewHtml(currentItem.uri);

                    if (newHtml) {
                        pendingItem = currentItem;

                        MetadataTask task = new MetadataTask(new Audioplayer_1595095364_6a72adecd0_TrackInfoResultListener(this, currentItem));
                        infoTask = task;

                        task.execute(new String[]{currentItem.uri});
                    } else {
                        showTrackInfo(currentItem, ShoutcastInfo.empty());
                    }
                } else {
                    // Other items read their own tags: assets through an AssetFileDescriptor,
                    // everything else through StreamInfoTask on the URI. TrackInfoLoadedListener
                    // receives either result.
                    pendingItem = currentItem;

                    TrackInfoListener handler2 = new TrackInfoLoadedListener(this, currentItem);

                    if (currentItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(handler2);
                        infoTask = task;

                        try {
                            // Asset paths are prefixed with the playlist folder when one is set.
                            // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            String fileName = currentItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the task and pending item are
                            // dropped and a runnable posted to the handler shows info for the item
                            // without metadata.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audioplayer_1595095364_6a72adecd0_ShowTrackInfoRunnable(this, currentItem));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(handler2);
                        infoTask = task;

                        task.execute(new String[]{currentItem.uri});
                    }
                }
            } else {
                // With no pending item, for example after a restore without one, a failure
                // runnable is posted instead of a fetch.
                if (handler != null) {
                    handler.post(new Audioplayer_1595095364_6a72adecd0_TrackInfoFailedRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Part one -- set the item we should check.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // Checks the shuffle submenu entry that matches getShuffleMode: any mode other than
        // SEQUENTIAL checks "on".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                item = null;
                int checkItemId;

                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    checkItemId = R.id.shuffle_mode_on;
                } else {
                    checkItemId = R.id.shuffle_mode_off;
                }

                item = subMenu.findItem(checkItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        int index;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                // Repeat starts from the "off" entry and switches to single or all according to
                // getRepeatMode.
                index = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        index = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        index = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(index);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the GROUP_ values passed by setAsSound, each mapped to its
     * RingtoneManager type for the parked row index. The parked request is cleared afterwards in
     * every case, including denial and codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case GROUP_RINGTONE:
                // Permissions have been granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permRequestType = -1;
        permRequestItem = -1;
    }

    /**
     * Only expandable playlists are refreshed. An EXPANDED status triggers a new expansion, and a
     * SAVED status reloads the saved file with the one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audioplayer_1595095364_6a72adecd0_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;    // Number of milliseconds in 1 day.
                loadPlaylist(maxAge);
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
        // Marks that the instance is being retained across a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match the reads in onCreate; "LastBad7Html" in particular is spelled the same
     * in both places.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the info dialog is showing; otherwise the field
        // keeps its last value and is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds at most once per start cycle. BIND_AUTO_CREATE creates the service if needed; the
        // START action and player type ride along in the intent.
        if (!serviceBound && !bindPending) {
            bindPending = true;

            Intent intent;

            intent = new Intent("com.mivorio.dev622020.app1016058.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each local receiver is registered only if its field is null, and onStop unregisters it
        // and clears the field, so repeated starts do not register twice.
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev622020.app1016058.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev622020.app1016058.Audioplayer_1595095364_6a72adecd0.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev622020.app1016058.Audioplayer_1595095364_6a72adecd0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev622020.app1016058.Audioplayer_1595095364_6a72adecd0.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev622020.app1016058.Audioplayer_1595095364_6a72adecd0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivorio.dev622020.app1016058.Audioplayer_1595095364_6a72adecd0.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Redraws at once from whatever service state is known; the connection callback redraws
        // again once bound.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable) {
            if (!Audioplayer_1595095364_6a72adecd0_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whenever a bind was made or is still pending, so a connection that has not
        // arrived yet is released too.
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

        // The cached title view and seek bar are dropped so the next refresh looks them up again;
        // the refresh spinner is hidden.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Applies playback broadcasts from the audio service to the control bar. Every broadcast is
     * ignored unless the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.STATE");
                intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of a PlaybackState constant; valueOf throws for
                // any other or missing name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the track title and the pause button, stops the blinker so
                    // the time is visible, and resets progress to "0:00". Playing redraws
                    // everything. Paused shows play and starts the blinker. Stopped resets the
                    // seek bar and clears the title unless it is already the no_track text.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        showStatusText();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showStatusText();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showStatusText();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                }

                // Every state change redraws the list so row indicators follow the current item.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Positions use the same units as the seek bar's maximum, which
                    // refreshPlaybackUi sets from the service's duration.
                    int position = intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.mivorio.dev622020.app1016058.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string. While the service is stopped, new text
                // replaces the title only when it currently shows no_track; any other title is
                // blanked instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev622020.app1016058.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev622020.app1016058.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra(
                        "com.mivorio.dev622020.app1016058.extra.ERROR_MESSAGE");

                // Error messages are shown in the title line; a broadcast without a message
                // changes nothing.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected void onToolbarSwatchReady(int mainColor, int detailColor) {
        // -1 means no main colour; otherwise the control bar takes the toolbar colour. The detail
        // colour goes to applyThemeColors, where -1 again means use the theme.
        if (mainColor != -1) {
            toolbarColor = mainColor;

            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(detailColor);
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
            final String action = intent.getAction();

            if ("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev622020.app1016058.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies PlaylistManager results. After a load or an expansion, the manager's current
     * playlist replaces this one, keeps the current modes and is synced to the audio service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095364_6a72adecd0.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the playlist is swapped, against the old one: the service
                // receives the new playlist only if it had none or was on the old one.
                boolean replacePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist defaultPlaylist = Audioplayer_1595095364_6a72adecd0_PlaylistManager.getCurrentPlaylist();
                if (defaultPlaylist != null) {
                    playlist = defaultPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs before the redraw so the new playlist already
                    // carries the service's current index and state when the adapter shows it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    refreshModeIndicators();
                    // A loaded playlist is saved again at once through savePlaylist.
                    savePlaylist();

                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                    }
                }
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095364_6a72adecd0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no saved copy could be loaded, the playlist is rebuilt from resources by
                // expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095364_6a72adecd0.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean replacePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audioplayer_1595095364_6a72adecd0_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // An expanded playlist is not saved here: the intent from expandPlaylist
                    // carries SAVE_AFTER_EXPANDING.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    refreshModeIndicators();

                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095364_6a72adecd0.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595095364_6a72adecd0.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has
                // an effect, hiding the spinner.
                String statusValue = intent.getStringExtra(
                        "com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS");

                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

                    switch (status) {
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

    /**
     * Passes a new playlist to the service while keeping its place. If the service holds a
     * different instance that does not match, the service is left untouched. If it matches, the
     * new playlist's current index is set to the service's current item. In every other case the
     * service's state is copied over and the service gets the new playlist from position 0.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Callers assign the field before calling, so this asks whether the service
                // already holds the new instance, which needs no index transfer.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    } else {
                        // The service's index is trusted only if it still points at the item the
                        // service is playing. Otherwise that item is found in the new playlist by
                        // identity and then by URI. Example: the current item was at 3 and sits at
                        // 5 in the new list, so indexOf returns 5. Indexes not found (-1) leave
                        // the current index unchanged.
                        int index = servicePlaylist.getCurrentIndex();

                        if (index == -1 ||
                                !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                index = newPlaylist.indexOf(item);
                                if (index == -1) {
                                    index = newPlaylist.indexOfUri(item.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        if (newPlaylist.isValidIndex(index)) {
                            newPlaylist.setCurrentIndex(index);
                        }
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so quick repeated mode changes replace its text rather than queueing
     * several toasts. Empty or null messages show nothing.
     */
    private void showToast(String message) {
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
     * -1 takes the active colour from the toolbar theme's primary text colour; any other value is
     * used as it is. The inactive colour is the theme's secondary text colour, with the active
     * colour passed to ThemeUtils alongside the context, and stays equal to the active colour when
     * the theme attribute is not resolved.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int colorId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (colorId != 0) {
                activeIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, colorId));
            }
        } else {
            activeIconColor = themeColor;
        }

        inactiveIconColor = activeIconColor;

        int colorId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (colorId != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, colorId),
                    activeIconColor);
        }

        // Play, pause, previous, next and the time and title texts get the active colour; the
        // shuffle and repeat indicators start inactive until their update methods recolour them.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);

        if (view != null) {
            view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int id;

        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(ringtoneType));
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
        }

        return getString(id);
    }

    /**
     * Hands the row's item to SetRingtoneService for the given RingtoneManager type. External
     * storage must be mounted and the item must not be a live stream. Without a phone radio only
     * the ringtone type is refused, while notification and alarm sounds still proceed. Missing
     * items and playlists end in a toast.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast notifyUser = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG);
            notifyUser.show();
            return;
        }

        Playlist currentPlaylist = playlist;

        if (currentPlaylist != null) {
            AudioItem item = null;

            if (currentPlaylist.isValidIndex(trackIndex)) {
                item = currentPlaylist.getItem(trackIndex);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast notifyUser = Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG);
                    notifyUser.show();
                } else {
                    boolean hasPhone = hasCellular();

                    if (!hasPhone) {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast notifyUser = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG);
                            notifyUser.show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_FOLDER",
                                    currentPlaylist.folder);
                            intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist.folder);
                        intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                }
            } else {
                Toast notifyUser = Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG);
                notifyUser.show();
            }
        } else {
            Toast notifyUser = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            notifyUser.show();
        }
    }

    /**
     * The time text views are looked up lazily and cached, so they are skipped quietly while the
     * control bar is missing.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so saved state and
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Moves the playlist's current index first, so even an early return leaves the selection
     * changed. Playback needs an adapter item at that index and a connected service, which then
     * gets this playlist from position 0 with resume off and a play intent for the index.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (audioItem == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setResumeEnabled(false);

        Intent intentToBind = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        intentToBind.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", trackIndex);
        startService(intentToBind);
        // The title view is dropped so the next setTrackTitle looks it up again.
        titleView = null;

        // When not bound yet, the same play intent is used to bind, and the connection callback
        // does the redraw; otherwise the redraw happens now.
        if (!serviceBound) {
            bindPending = true;
            bindService(intentToBind, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Parks the request and checks storage write permission. Without it, the request goes through
     * an explanation dialog or straight to the system, using soundType as the request code, and
     * continues in onRequestPermissionsResult. With it, the group maps to a RingtoneManager type
     * at once and the parked request is cleared.
     */
    private void setAsSound(int soundType, int index) {
        permRequestType = soundType;
        permRequestItem = index;

        if (ContextCompat.checkSelfPermission(Audioplayer_1595095364_6a72adecd0.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audioplayer_1595095364_6a72adecd0.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audioplayer_1595095364_6a72adecd0.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permRequestType = -1;
                                        permRequestItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permRequestType = -1;
                                permRequestItem = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audioplayer_1595095364_6a72adecd0.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            switch (soundType) {
                case GROUP_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permRequestType = -1;
            permRequestItem = -1;
        }
    }

    /**
     * Below Android M the write-settings permission is granted at install, so true is returned
     * without asking.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A device counts as having a phone unless it reports PHONE_TYPE_NONE; a missing
     * TelephonyManager counts as having one.
     */
    private boolean hasCellular() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks PlaylistManager to load the saved playlist file, with maxAge passed on; the result
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev622020.app1016058.Audioplayer_1595095364_6a72adecd0.PlaylistManager.action.LOAD", null,
                this, Audioplayer_1595095364_6a72adecd0_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME",
                "Audioplayer_1595095364_6a72adecd0_playlist.json");
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev622020.app1016058.Audioplayer_1595095364_6a72adecd0.PlaylistManager.action.SAVE", null,
                this, Audioplayer_1595095364_6a72adecd0_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME",
                "Audioplayer_1595095364_6a72adecd0_playlist.json");
        // The playlist to save is handed over through the manager's static current-playlist slot
        // before the service starts; the intent carries only the file name.
        Audioplayer_1595095364_6a72adecd0_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist that has this screen's id, source, modes and owner
     * class, then sends the resource array ids so the manager can fill it in the background and
     * save it. The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev622020.app1016058.Audioplayer_1595095364_6a72adecd0.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1595095364_6a72adecd0_PlaylistManager.class);

        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.id = "Audioplayer_1595095364_6a72adecd0/playlist_36";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1595095364_6a72adecd0_PlaylistManager.setCurrentPlaylist(expander.build());

        int arrayId = R.array.Audioplayer_1595095364_6a72adecd0_track_files;
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID", arrayId);
        arrayId = R.array.Audioplayer_1595095364_6a72adecd0_track_titles;
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID", arrayId);
        arrayId = R.array.Audioplayer_1595095364_6a72adecd0_track_descriptions;
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID", arrayId);
        arrayId = R.array.Audioplayer_1595095364_6a72adecd0_track_types;
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID", arrayId);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME",
                "Audioplayer_1595095364_6a72adecd0_playlist.json");
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Scrolls back to the index stored by saveListPosition, or to the top when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Uses the first fully visible row, and 0 when none is fully visible (-1). The
            // playlist's player state and current index are stored alongside it. commit writes
            // synchronously.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            position = (position == -1) ? 0 : position;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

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
     * Creates the adapter the first time and later only swaps its playlist, then restores the
     * scroll position. With a connected service it also applies the same one-shot autoplay rule as
     * the connection callback.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1595095364_6a72adecd0));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            Playlist servicePlaylist;

            if (autoPlayIndex >= 0) {
                servicePlaylist = audioService.getPlaylist();

                boolean samePlaylist = playlist.matches(servicePlaylist);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayIndex);
                }

                autoPlayIndex = -1;
            } else if (initialAutoplay) {
                servicePlaylist = audioService.getPlaylist();

                boolean samePlaylist = playlist.matches(servicePlaylist);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Without a pending autoplay there is nothing more to do, and initialAutoplay is
                // not touched.
                return;
            }

            initialAutoplay = false;
        }
    }

    /**
     * A named preferences file that holds shuffle and repeat modes, separate from the
     * getPreferences file used for list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev622020.app1016058.AudioActivity",
                MODE_PRIVATE);

        return prefs;
    }

    /**
     * Sets the mode on both playlists and persists it. In SHUFFLE this playlist is reshuffled,
     * while the service's playlist is reshuffled only when its order differs from this one. When
     * both are the same instance, or were just shuffled alike, it is not shuffled a second time.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameOrder = (playlist != null) ? servicePlaylist.hasSameOrder(playlist) : false;

                if (!sameOrder) {
                    servicePlaylist.shuffle();
                }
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
     * Sets the mode on the service and on this playlist, updates the indicator, persists it and
     * shows the optional toast.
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

    private void refreshModeIndicators() {
        Playlist.ShuffleMode mode = getShuffleMode();
        updateShuffleIndicator(mode);

        Playlist.RepeatMode repeatMode = getRepeatMode();
        updateRepeatIndicator(repeatMode);
    }

    /**
     * SHUFFLE keeps the current icon and gives it the active colour; SEQUENTIAL and any other mode
     * reset the shuffle icon with the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        ImageView view = indicatorView;

        if (view != null) {
            Resources resources = getResources();
            Drawable drawable = resources.getDrawable(R.drawable.ic_shuffle_black_24dp);
            int color;

            switch (mode) {
                default:
                    view.setImageDrawable(drawable);
                    view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    color = activeIconColor;
                    view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    view.setImageDrawable(drawable);
                    color = inactiveIconColor;
                    view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon with the active colour. ALL_TRACKS uses the normal
     * icon, and its second filter, the active colour with SRC_IN, replaces the first. OFF and any
     * other mode show the normal icon inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            Resources resources = getResources();

            int color;

            switch (repeatMode) {
                default:
                    view.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    view.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(resources.getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The stored preference wins. Because loadRepeatPref defaults to OFF whenever preferences
     * exist, the playlist and service fallbacks apply only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();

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
     * Same order as getRepeatMode: the stored preference with a SEQUENTIAL default, then the
     * playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        } else {
            return mode;
        }
    }

    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shufflePref = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            // The stored string must name a ShuffleMode constant; valueOf throws for anything
            // else.
            return Playlist.ShuffleMode.valueOf(shufflePref);
        } else {
            return null;
        }
    }

    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatPref = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            // The stored string must name a RepeatMode constant; valueOf throws for anything else.
            return Playlist.RepeatMode.valueOf(repeatPref);
        } else {
            return null;
        }
    }

    /**
     * One listener serves both buttons, so callers switch on which to tell OK from cancel.
     * Dismissing without a button goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds a matching playlist, whatever its playback state; the name
     * does not mean audio is sounding.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));

        return result;
    }

    /**
     * Starts the blinker, whose runnable toggles the elapsed-time view's visibility; the paused
     * states call it.
     */
    private void stopBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Looks up the seek bar if needed, then zeroes the bar and the elapsed time.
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
     * Looks up the seek bar again each time. Without a service on this playlist the bar is
     * disabled and zeroed, the times and title are reset and the list is redrawn. Otherwise the
     * bar is enabled, its maximum set to the duration, and position and total are shown as text,
     * using "0:00" for -1.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                showStatusText();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                boolean hasTrack = audioService.isTrackLoaded();
                if (hasTrack) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when no title is
                    // shown or it is no_track, so error and status text are not overwritten.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getCurrentPosition();
                    String timeString;

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        timeString = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);

                    int totalTime = audioService.getDuration();
                    timeString = "0:00";
                    if (totalTime != -1) {
                        timeString = TimeFormatter.format(totalTime);
                    }
                    setTotalTimeText(timeString);

                    // While playing, progressUpdater takes over and refreshes the position every
                    // second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only changes made by the user seek, and only while the service holds this
                // playlist; progress set by the code does not seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Shows the spinner in the refresh item when it exists; otherwise marks it pending for
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Removes the spinner if the item exists and always clears the pending mark.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * May be called off the main thread by the result listeners, so the UI work is posted to the
     * handler. It removes the progress dialog, fills the info fields, resets the scroll offset and
     * shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setTrackInfoText(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfoText(AudioItem audioItem, ShoutcastInfo infoResult) {
        // Compared by reference with ShoutcastInfo.empty(), so only that result counts as no stream
        // info.
        boolean showStreamInfo = (infoResult != null && infoResult != ShoutcastInfo.empty());
        // Sections are separated with the platform line separator. Example: title "Radio", song
        // "Tune" gives "Radio", two separators, then "Tune"; an empty song title leaves "Radio".
        String spaceStrings = System.getProperty("line.separator");

        if (showStreamInfo) {
            String title = audioItem.title;
            String songTitle = infoResult.getSongTitle();
            if (songTitle.length() > 0) {
                title += spaceStrings + spaceStrings + songTitle;
            }
            infoTitle = title;
        } else {
            infoTitle = audioItem.title;
        }

        String advancedInfo = "";

        if (showStreamInfo) {
            // A non-zero status reads as online.
            advancedInfo =
                    getString((infoResult.status != 0)
                            ? R.string.metadata_status_online : R.string.metadata_status_offline);

            // Listener counts, peak, maximum and bitrate are formatted through string resources,
            // one per line under the status line.
            advancedInfo += spaceStrings +
                    getString(R.string.metadata_current_listeners,
                            Integer.valueOf(infoResult.currentListeners),
                            Integer.valueOf(infoResult.uniqueListeners)) +
                    spaceStrings +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(infoResult.peakListeners)) +
                    spaceStrings +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(infoResult.maxListeners)) +
                    spaceStrings +
                    getString(R.string.metadata_bitrate, Integer.valueOf(infoResult.bitrate));
        }

        infoShoutcast = advancedInfo;
        // Album, artist and year are always cleared here, so onPrepareDialog hides those sections;
        // the description comes from the item.
        infoAlbum = infoArtist = infoYear = "";
        infoDescription = audioItem.description;
    }

    private boolean isNewHtml(String url) {
        // False for a null URL or one equal to lastBadHtml, so only new stream URLs are fetched.
        boolean newHtml = (url != null && !url.equals(lastBadHtml));
        return newHtml;
    }

    // Steps of the track-info role classes (TrackInfoLoadedListener and the fallback runnable).
    void cancelTrackInfoRequest() {
        // Drops the task reference without cancelling it.
        infoTask = null;
    }

    static void formatTrackInfo(Audioplayer_1595095364_6a72adecd0 player) {
        // Resets the info dialog's saved scroll offset.
        player.trackInfoScrollY = 0;
    }

    static void refreshTrackInfoDialog(Audioplayer_1595095364_6a72adecd0 player) {
        // Clears the item whose info was being fetched.
        player.pendingItem = null;
    }

    // Whether the saved file for a cache entry exists on disk.
    boolean isCacheFileReady(String path) {
        // False without a bound cache service or with an empty path; otherwise the path is
        // resolved through the cache service and checked on disk.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    //
    // Seek Bar Progress
    //

    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself every second while the service is playing and stops by itself once it
        // is not. A position of -1 shows "0:00".
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    //
    // Blinker
    //

    private Blinker blinker = new Blinker(new Runnable() {
        // Flips the elapsed-time view between visible and invisible on each run; nothing happens
        // until that view has been looked up.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        (timerVisible) ? View.VISIBLE : View.INVISIBLE);

                timerVisible = !timerVisible;
            }
        }
    });

    /**
     * Stops the blinker and makes the elapsed time visible again; this only happens once the time
     * view has been cached.
     */
    private void showStatusText() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs in the background to bring the cache service's records into line with the playlist and
     * the files on disk. It returns true when any record changed, so onPostExecute can redraw the
     * list. It reads the playlist, the cache service and the audio service through activity.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audioplayer_1595095364_6a72adecd0 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refreshAdapter = false;
            Playlist audioPlaylist = activity.playlist;

            // Without a playlist or a bound cache service there is nothing to check, and false is
            // returned.
            if (audioPlaylist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    if (activity.cacheService == null) {
                    }
                }
                return refreshAdapter;
            }

            boolean autoSave = CacheSettings.isEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            // With a service, playback states are also tracked. When the service holds another
            // playlist, the current item is AudioItem.empty(), so no row counts as current.
            if (activity.audioService != null) {
                boolean playingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                AudioItem currentAudioItem = (playingCurrentPlaylist) ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                int trackCount = activity.playlist.size();
                // Checks isCancelled on every step, so cancelling in onStop ends the loop between
                // items.
                for (int w = 0; w < trackCount && !isCancelled(); w++) {
                    AudioItem audioItem = activity.playlist.getItem(w);

                    if (audioItem != null) {
                        String cacheKey = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);

                        if (activity.cacheService.isDownloaded(cacheKey)) {
                            CacheItem cacheItem = activity.cacheService.getItem(cacheKey);

                            // Clear the saved flag when the saved file is not available.
                            if (cacheItem.cached) {
                                boolean isPartial = false;

                                if (autoSave && activity.isCacheFileReady(cacheItem.fileName)) {
                                    isPartial = true;
                                }

                                if (!isPartial) {
                                    activity.cacheService.setItemFlag(cacheKey, false);
                                    refreshAdapter = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean autoSaveCopy = autoSave;

                                if (autoSaveCopy && activity.isCacheFileReady(cacheItem.fileName)) {
                                    autoSaveCopy = true;
                                } else {
                                    autoSaveCopy = false;
                                }
                                if (autoSaveCopy) {
                                    activity.cacheService.setItemFlag(cacheKey, true);
                                } else {
                                    activity.cacheService.setItemStatus(cacheKey,
                                            CacheItem.CacheState.NONE);
                                }

                                refreshAdapter = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;

                            // With auto-download on, QUEUED remote items that are not streams are
                            // downloaded again. PLAYING or STREAMING records that are not the
                            // service's current item become STOPPED.
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isRemote()) {
                                    if (!audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadDefault(audioItem.uri);
                                    }
                                }
                            } else if (status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) {
                                if (!playingCurrentPlaylist || !isCurrentItem) {
                                    activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.STOPPED);

                                    refreshAdapter = true;
                                }
                            }
                        }

                        // The service's current item gets STREAMING or PLAYING while playing, or
                        // PAUSED while paused; other states leave its record alone.
                        if (playingCurrentPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.STREAMING);

                                    refreshAdapter = true;
                                } else {
                                    activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.PLAYING);

                                    refreshAdapter = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.PAUSED);

                                refreshAdapter = true;
                            }
                        }
                    }
                }
            } else {
                // Without a service, only the file checks run; no playback states are written.
                int trackCount = activity.playlist.size();
                for (int w = 0; w < trackCount && !isCancelled(); w++) {
                    AudioItem audioItem = activity.playlist.getItem(w);

                    if (audioItem != null) {
                        String cacheKey = audioItem.uri;

                        if (activity.cacheService.isDownloaded(cacheKey)) {
                            CacheItem cacheItem = activity.cacheService.getItem(cacheKey);

                            if (cacheItem.cached) {
                                boolean isPartial = false;

                                if (autoSave && activity.isCacheFileReady(cacheItem.fileName)) {
                                    isPartial = true;
                                }

                                if (!isPartial) {
                                    activity.cacheService.setItemFlag(cacheKey, false);
                                    refreshAdapter = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean autoSaveCopy = autoSave;

                                if (autoSaveCopy && activity.isCacheFileReady(cacheItem.fileName)) {
                                    autoSaveCopy = true;
                                } else {
                                    autoSaveCopy = false;
                                }
                                if (autoSaveCopy) {
                                    activity.cacheService.setItemFlag(cacheKey, true);
                                } else {
                                    activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                }
                                refreshAdapter = true;
                            }
                        }
                    }
                }
            }

            return refreshAdapter;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean refreshAdapter = (Boolean) result;

            // A cancelled task does nothing; otherwise the list is redrawn only when a record
            // changed.
            if (isCancelled()) {
                // Nothing to do once cancelled.
            } else if (refreshAdapter && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    // Refresh the list as cache states of its items may have changed.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
