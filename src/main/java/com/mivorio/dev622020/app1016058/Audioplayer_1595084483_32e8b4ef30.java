/*
 * Shows a list of audio tracks with play, pause, previous, next, seek, shuffle and repeat
 * controls, and drives playback through a bound AudioService. The playlist is either built at once
 * from resource arrays or requested from the playlist manager service, whose answer arrives as a
 * local broadcast handled by PlaylistManagerReceiver. onStart binds the audio service and
 * registers the receivers, the service connection then reconciles the activity's playlist with the
 * service's, and AudioServiceReceiver keeps the seek bar, title and buttons in step with playback;
 * onStop saves the playlist, unbinds and unregisters. Shuffle and repeat modes are stored in
 * shared preferences and pushed into both playlists, while the long-press menu sets tracks as
 * ringtones, shares them, downloads them or shows their track info through background tasks and
 * managed dialogs.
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

public class Audioplayer_1595084483_32e8b4ef30 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    
    /**
     * True when the track resource arrays call for expansion through the playlist manager; it
     * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it,
     * and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; whichever of
     * setupPlaylistView or onServiceConnected first has both a playlist and a bound service uses
     * it to start track 0, then clears it.
     */
    private boolean shouldAutoPlay;
    /**
     * Set when the activity hands over state for a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * Held so a progress view can be attached while the playlist is refreshing; it stays null
     * until the options menu is built, or when the refresh entry is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was asked for while refreshMenuItem did not exist yet, so
     * onCreateOptionsMenu can start it later; it is also kept across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh entry; set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is on screen; cleared by its OK button or by cancelling,
     * and saved so the dialog contents can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    
    private static boolean initialized = true;
    private LocalBroadcastManager broadcastManager;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle. It is compared against the no_track placeholder to decide
     * whether a real title is showing, and it is saved and restored with the instance state.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * The activity's own list of tracks. When the service already holds a list with the same
     * tracks, onServiceConnected replaces this with the service's object so both share one current
     * index and order.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * A single Toast that is reused, so quick mode changes replace the visible text instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    
    /**
     * Tint for the transport buttons and time texts; replaced by applyThemeColors from the toolbar
     * theme or the toolbar swatch.
     */
    private int primaryIconColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; derived from
     * primaryIconColor in applyThemeColors.
     */
    private int secondaryIconColor = 0xDFFFFFFF;
    
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * Intent actions and extras exchanged with AudioService and the local broadcasts it sends; the
     * strings have to match those the service uses on its side.
     */
    private static final String ACTION_START = "com.mivorio.dev622020.app1016058.audio.action.START";
    private static final String ACTION_PLAY = "com.mivorio.dev622020.app1016058.audio.action.PLAY";
    private static final String AUDIO_PLAYER_EXTRA_PLAYER_TYPE = "com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE";
    private static final String AUDIO_PLAYER_EXTRA_TRACK_INDEX = "com.mivorio.dev622020.app1016058.extra.TRACK_INDEX";
    private static final String AUDIO_PLAYER_EXTRA_PLAYLIST_ID = "com.mivorio.dev622020.app1016058.extra.PLAYLIST_ID";
    private static final String AUDIO_PLAYER_EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev622020.app1016058.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String AUDIO_PLAYER_EXTRA_TITLE = "com.mivorio.dev622020.app1016058.extra.TITLE";
    private static final String AUDIO_PLAYER_EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev622020.app1016058.extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev622020.app1016058.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev622020.app1016058.broadcast.ERROR";
    private static final String EXTRA_STATE = "com.mivorio.dev622020.app1016058.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev622020.app1016058.extra.SEEK_POSITION";
    private static final String AUDIO_PLAYER_EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev622020.app1016058.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev622020.app1016058.extra.ERROR_MESSAGE";
    
    /**
     * Fallback intents for the cache service, used only when no bound AudioCacheService is
     * available.
     */
    private static final String ACTION_DOWNLOAD = "com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.mivorio.dev622020.app1016058.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev622020.app1016058.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev622020.app1016058.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev622020.app1016058.extra.AUTOPLAY_INTENT";
    
    /**
     * Actions, extras and broadcast names shared with the playlist manager service, which answers
     * load, expand and save requests with one of the broadcasts below.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME";
    public static final String ACTION_LOAD = "com.mivorio.dev622020.app1016058.Audioplayer_1595084483_32e8b4ef30.PlaylistManager.action.LOAD";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String ACTION_EXPAND = "com.mivorio.dev622020.app1016058.Audioplayer_1595084483_32e8b4ef30.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev622020.app1016058.Audioplayer_1595084483_32e8b4ef30.PlaylistManager.action.SAVE";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev622020.app1016058.Audioplayer_1595084483_32e8b4ef30.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev622020.app1016058.Audioplayer_1595084483_32e8b4ef30.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev622020.app1016058.Audioplayer_1595084483_32e8b4ef30.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev622020.app1016058.Audioplayer_1595084483_32e8b4ef30.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev622020.app1016058.Audioplayer_1595084483_32e8b4ef30.PlaylistManager.broadcast.ERROR";
    /**
     * File the playlist manager reads and writes the playlist to.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1595084483_32e8b4ef30_playlist.json";
    /**
     * Maximum age handed to the load request: 86,400,000 ms, which is 24 hours.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;
    
    /**
     * Names handed to the cache service once it connects, first as its current item and then as
     * the file to load and merge.
     */
    static final String JSON_FILENAME = "audio_cache.dat";
    private static final String CACHE_FILENAME = "Audioplayer_1595084483_32e8b4ef30_cache.dat";
    /**
     * Broadcast names and extras used with SetRingtoneService; the extras carry the track, its
     * folder and the RingtoneManager type.
     */
    private static final String RINGTONE_SET = "com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.mivorio.dev622020.app1016058.SetRingtoneService.ERROR";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_FOLDER";
    
    /**
     * Preference keys whose values are enum names written with name() and read back with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_PLAYLIST_REPEAT = "REPEAT_MODE";
    
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * ringtone request on it.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Codes 1 to 3 serve both as the runtime-permission request code and as the selector of the
     * sound type in checkStoragePermissionAndSet and onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;
    /**
     * Milliseconds between progressUpdater runs while a track plays.
     */
    protected static final int TIMER_INTERVAL = 1000;
    /**
     * Managed dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog
     * and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    
    /**
     * Builds the share text for one track: the title followed, in parentheses, by whichever of
     * artist, album and year are non-empty, joined by commas. For example title "Song", empty
     * artist, album "LP" and year "1999" give "Song (LP, 1999)". Remote tracks also get their uri
     * after a space; a track without a title falls back to its uri. A null item yields the
     * listening_to string formatted with an empty argument.
     */
    private String formatTrackText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of the three fields is present, so
                // a bare title is used as it is.
                if (haveArtist || haveAlbum || haveYear) {
                    trackText = title + " (";
                    if (haveArtist) {
                        trackText += artist;
                        if (haveAlbum) {
                            trackText += ", " + album;
                        }
                        if (haveYear) {
                            trackText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackText += album;
                        if (haveYear) {
                            trackText += ", " + year;
                        }
                    } else if (haveYear) {
                        trackText += year;
                    }
                    trackText += ")";
                } else {
                    trackText = title;
                }
                // Remote items carry their uri in the text so that the receiver of a share gets a
                // playable address.
                if (item.isRemote()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = item.uri;
                } else {
                    trackText = "";
                }
            }
        }
        // Every path ends here, so the caller always receives the listening_to wrapper, even when
        // the track part is empty.
        return getString(R.string.listening_to, trackText);
    }
    
    /**
     * Called after the user returns from the system write-settings screen. If the permission is
     * now granted and a request is still pending, the flow continues to the storage permission
     * step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionAndSet(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Bound service reference, null until onServiceConnected and again after onDestroy; nearly
     * every playback action checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceBound is set by the connection callback; bindingPending is set right before
     * bindService so onStart does not bind a second time before the callback arrives. onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    
    /**
     * One checker shared by all instances and used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    
    /**
     * Switches for the long-press menu entries; each is also checked again when the entry is
     * chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    
    /**
     * Second step of setting a track as a sound, after write-settings access is granted. The type
     * and index are stored first because a permission request finishes asynchronously in
     * onRequestPermissionsResult, which reads pendingTrackIndex. With storage permission already
     * granted the track is set at once; otherwise an explanation dialog is shown first when the
     * platform asks for one, or the permission is requested directly.
     */
    private void checkStoragePermissionAndSet(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean showExplanation;
            showExplanation = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showExplanation) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                                
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRingtoneType still equals type here, so the request code
                                // lets onRequestPermissionsResult pick the sound type.
                                ActivityCompat.requestPermissions(Audioplayer_1595084483_32e8b4ef30.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                                
                            // showConfirmDialog only installs positive and negative buttons, so
                            // this branch covers any other value and also drops the request.
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, onCancelListener);
            } else {
                // The request code is the type itself, 1 to 3, which onRequestPermissionsResult
                // switches on.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the request code to the RingtoneManager type; any other code sets nothing, but
            // the pending state is still cleared below.
            switch (type) {
                case REQUEST_CODE_SET_RINGTONE:
                    setTrackAsType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                    
                case REQUEST_CODE_SET_NOTIFICATION:
                    setTrackAsType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                    
                case REQUEST_CODE_SET_ALARM:
                    setTrackAsType(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * First step when the app may not change system settings. After an explanation, the positive
     * button opens the system screen that grants write-settings access for this package; its
     * result comes back to onActivityResult under REQUEST_CODE_WRITE_SETTINGS, which continues
     * with the stored type and index. Cancel or dismissing the dialog drops the request.
     */
    private void requestWriteSettings(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                        
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev622020.app1016058"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                        
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }
    
    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing with back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream and, for ringtones, that the device has phone service. Each
     * failure shows a toast and returns. When all pass, the track, the playlist folder and the
     * type go to SetRingtoneService, which does the work off this activity.
     */
    private void setTrackAsType(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                // An index outside the playlist leaves item null and leads to the
                // could-not-get-item toast rather than an exception.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs phone service; notification and alarm sounds
                    // are still set on devices without a phone radio.
                    if (!isPhoneServiceAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(EXTRA_AUDIO_ITEM, item);
                    intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                    intent.putExtra(EXTRA_RINGTONE_TYPE, type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
    
    /**
     * Turns a RingtoneManager type into a readable name for toasts; any type other than the three
     * handled ones throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * When shareMenuVisible is false the share entry is removed; otherwise it is pinned to the
     * toolbar with its icon. The refresh entry exists only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            final MenuItem itemShare = menu.findItem(R.id.share);
            if (itemShare != null) {
                // keep this out of the overflow menu
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (itemShare != null) {
                    itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh begun before the menu existed only set progressPending, so the animation
            // is started now that the item can carry a progress view.
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Each case sets handled only when it consumed the item; the final line hands anything
     * unhandled to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Repeat items count as handled only when a playlist exists; without one the
            // superclass gets them.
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
                
            // Shuffle items leave handled false, so the superclass is also consulted after the
            // mode changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
                
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
                
            case R.id.stop:
                // Stopping goes through a startService intent with the service's own stop action
                // rather than a direct method call.
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
                
            // Share text priority: the service's now-playing text (skipping the no_track
            // placeholder) plus the uri of a remote current track; when no track is loaded, the
            // playlist's current track formatted by formatTrackText; when both are empty, a
            // listening_to message naming the app.
            case R.id.share:
                String shareStatus = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareStatus = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareStatus.length() > 0) {
                            shareStatus += " ";
                        }
                        shareStatus += currentItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        int position = playlist.getCurrentIndex();
                        if (position != -1) {
                            shareStatus = formatTrackText(playlist.getCurrentItem());
                        }
                    }
                }
                if (shareStatus.length() == 0) {
                    String appName = AppNameHelper.getAppName(this, themeColor);
                    shareStatus = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareStatus);
                startActivity(shareIntent);
                handled = true;
                break;
                
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
                
            // The scroll position is saved before expanding, so that setupPlaylistView, called
            // when the expanded playlist arrives, scrolls back to the same row through
            // restoreListPosition.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
                
        }
        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Each time the menu is shown, ticks the shuffle and repeat entries that match the current
     * modes, so the menu follows changes made with the on-screen indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleSubitem = shuffleSubMenu.findItem(itemId);
                if (shuffleSubitem != null) {
                    shuffleSubitem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                // Starts from the off entry, which also stands for any repeat mode outside the
                // three handled cases.
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                        
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                        
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatSubitem = repeatSubMenu.findItem(itemId);
                if (repeatSubitem != null) {
                    repeatSubitem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Order matters here: views and listeners first, then the recycler view, then saved state,
     * then playlist creation, because setupPlaylistView needs recyclerView and layoutManager to
     * exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.mivorio.dev622020.app1016058.R.string.Audioplayer_1595084483_32e8b4ef30_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking a new one.
            musicControlsStub.setInflatedId(-1);
            View layout = musicControlsStub.inflate();
            if (layout == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // The button fields may still be null at this point; each view is looked up once and
        // cached.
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
        ImageButton read_prev_button = (ImageButton) findViewById(R.id.prev);
        if (read_prev_button != null) {
            read_prev_button.setOnClickListener(this);
        }
        ImageButton prev_button = (ImageButton) findViewById(R.id.next);
        if (prev_button != null) {
            prev_button.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        
        // The layout is expected to contain the recycler view; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        boolean shouldGetTrackInfo = false;
        // Resolved once per instance; -1 means not yet set.
        if (themeColor == -1) {
            themeColor = AppNameHelper.getAppNameId(this);
        }
        // A non-null pendingInfoItem means a track-info fetch was still running when the activity
        // was destroyed; it is used below to ask the manager for a load with zero age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            shouldGetTrackInfo = pendingInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text so the controls do not show a blank title until the service
            // reports again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack picks a track to start as soon as the service is available; -1 means
            // none.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Playback starts on its own only on a new launch, so rotation or returning from the
        // playback notification does not restart a track.
        shouldAutoPlay = savedInstanceState == null && !fromNotification;
        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no second request is sent.
        if (!Audioplayer_1595084483_32e8b4ef30_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1595084483_32e8b4ef30_track_types, R.array.Audioplayer_1595084483_32e8b4ef30_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Zero is passed when the track-info dialog is showing or being fetched; otherwise
                // the 24-hour PLAYLIST_MAX_AGE_MILLIS.
                long refreshTime = showingTrackInfo || shouldGetTrackInfo ? 0L : PLAYLIST_MAX_AGE_MILLIS;
                loadPlaylist(refreshTime);
            } else {
                // Static case: the playlist is built directly from the four resource arrays with
                // the saved modes and shown at once, without involving the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audioplayer_1595084483_32e8b4ef30/playlist_5";
                builder = builder.fromResources(this,
                    R.array.Audioplayer_1595084483_32e8b4ef30_track_files,
                    R.array.Audioplayer_1595084483_32e8b4ef30_track_titles,
                    R.array.Audioplayer_1595084483_32e8b4ef30_track_descriptions,
                    R.array.Audioplayer_1595084483_32e8b4ef30_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                setupPlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is still computed so the
            // refresh entry appears in the menu.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1595084483_32e8b4ef30_track_types, R.array.Audioplayer_1595084483_32e8b4ef30_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Resumes the spinner for an expansion already running, for example after a rotation.
            if (Audioplayer_1595084483_32e8b4ef30_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentLayout);
        
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }
    
    /**
     * Attaches the adapter on the first call and afterwards only swaps the playlist in it, then
     * restores the scroll position. If the service is bound, a pending autoplay is carried out: an
     * explicit track index wins over shouldAutoPlay. Both flags are cleared even when playback is
     * not started, so autoplay is tried at most once.
     */
    private void setupPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1595084483_32e8b4ef30));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    boolean isPlaying = playlist.matches(audioService.getPlaylist());
                    // && binds tighter than ||, so playback starts when the service is stopped, or
                    // when it is paused on a different playlist; a paused track from this playlist
                    // is left alone.
                    if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    boolean isPlaying = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                        playTrackAt(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }
    }
    
    /**
     * One private preferences file holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev622020.app1016058.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * loadSavedShuffleMode supplies SEQUENTIAL as the default, so the playlist, service and
     * constant fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    
    /**
     * valueOf throws IllegalArgumentException for a stored string that is not a ShuffleMode name;
     * setShuffleMode writes only name() values.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }
    
    /**
     * Same round trip as loadSavedShuffleMode, with OFF as the default when nothing is stored.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PREF_PLAYLIST_REPEAT, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }
    
    /**
     * SEQUENTIAL resets the drawable and dims the icon with the secondary tint; SHUFFLE keeps the
     * current drawable and uses the primary tint. Any other value gets the reset drawable and
     * secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryIconColor;
                    break;
                case SHUFFLE:
                    color = primaryIconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Applies the mode to the activity's playlist, reshuffling it when switching to SHUFFLE, then
     * to the service's playlist, then updates the icon, stores the mode and shows an optional
     * toast. The menu passes a null message, so only the on-screen indicator announces the change.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // the service's list is shuffled unless it already shares the order of ours
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the value is on disk before the next
                // getShuffleMode reads it.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * OFF shows the plain repeat icon in the secondary tint; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, and both end with the primary tint applied after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryIconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryIconColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryIconColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Updates the service first, then the activity's playlist, then the icon and stored
     * preference; a null or empty message skips the toast, as with the menu entries.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_REPEAT, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * Creates the Toast on first use and after that only changes its text.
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
     * With -1 the primary color comes from the toolbar theme's primary text color; when the theme
     * attribute resolves to 0, primaryIconColor keeps its previous value. The secondary color is
     * derived from the theme's secondary text color, or equals the primary color when no theme is
     * found. Shuffle and repeat get the secondary tint here; updateShuffleIcon and
     * updateRepeatIcon later retint them by mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryIconColor = color;
            }
        } else {
            primaryIconColor = color;
        }
        secondaryIconColor = primaryIconColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), primaryIconColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryIconColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryIconColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryIconColor);
        }
    }
    
    /**
     * The time and title views are looked up lazily and cached; a missing view makes the call a
     * no-op.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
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
    
    /**
     * statusText is updated even when the view is missing, so the text can still be saved and
     * compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in the activity's own
     * preferences, together with the playlist's player state and current index. Only listIndex is
     * read back in this class.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Scrolls to the stored row, or to the top when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    
    /**
     * Marks the track as current in the playlist, then, when the adapter has an item at that index
     * and the service is bound, gives the service this playlist with start position 0 and resume
     * off, so the track plays from the beginning, and sends the play action with the index.
     * Without a bound service only the current index changes. trackTitleView is cleared so the
     * next title update looks the view up again.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            AudioItem audioItem = (AudioItem) adapter.getItem(index);
            if (audioItem != null) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(AUDIO_PLAYER_EXTRA_TRACK_INDEX, index);
                    startService(intent);
                    trackTitleView = null;
                    // If the connection dropped, the service is bound again with the play intent;
                    // otherwise the controls are refreshed at once.
                    if (!serviceBound) {
                        bindingPending = true;
                        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                    } else {
                        refreshPlaybackUi();
                    }
                }
            }
        }
    }
    
    /**
     * The intent carries only the file name, so the playlist itself is handed to the manager
     * through its static setter before the request is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_SAVE, null, this, Audioplayer_1595084483_32e8b4ef30_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audioplayer_1595084483_32e8b4ef30_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * The answer comes back as BROADCAST_PLAYLIST_LOADED or BROADCAST_PLAYLIST_NOT_LOADED, both
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long refreshTime) {
        Intent intent = new Intent(ACTION_LOAD, null, this, Audioplayer_1595084483_32e8b4ef30_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, refreshTime);
        startService(intent);
    }
    
    /**
     * Gives the manager a playlist that has only id, source, modes and owner set, plus the ids of
     * the four resource arrays to expand it from, and asks it to save the result. The spinner
     * started here is stopped when BROADCAST_PLAYLIST_EXPANDED or an ERROR_EXPANDING error
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_EXPAND, null, getApplicationContext(), Audioplayer_1595084483_32e8b4ef30_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audioplayer_1595084483_32e8b4ef30/playlist_5";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audioplayer_1595084483_32e8b4ef30_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audioplayer_1595084483_32e8b4ef30_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audioplayer_1595084483_32e8b4ef30_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audioplayer_1595084483_32e8b4ef30_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audioplayer_1595084483_32e8b4ef30_track_types);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        startRefreshAnimation();
    }
    
    /**
     * With a menu item present the progress view is attached and nothing stays pending; without
     * one, progressPending remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean statusUpdated = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            statusUpdated = false;
        }
        progressPending = statusUpdated;
    }
    
    /**
     * Removes the progress view and clears any pending request, so a later menu rebuild does not
     * start the spinner again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }
    
    /**
     * Fills the track-info fields for a live stream. With metadata, the stream's song title is
     * added under the track title after a blank line, and a multi-line block lists online status,
     * current and unique listeners, peak and maximum listeners and bitrate; a non-zero status
     * reads as online. Null info or the value returned by ShoutcastInfo.empty() leaves only the
     * title. Artist, album and year are cleared, since streams do not fill them here.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    
    /**
     * Clears the task state right away, then posts the dialog switch to the handler, which was
     * created on the main thread with the activity, so the dialogs are changed on the UI thread
     * even when the caller runs elsewhere.
     */
    void showShoutcastTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next track-info
                    // request gets a freshly created one.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * Needs a bound cache service and a non-empty name; the file path comes from the service and
     * is checked on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }
    
    /**
     * True when the uri is non-null and differs from lastBadHtml; onPrepareDialog uses it to skip
     * the metadata request for the stream recorded there.
     */
    private boolean differsFromLastBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }
    
    // Steps of the track-info classes (TrackTagsListener, TrackInfoFallbackRunnable).
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }
    
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }
    
    void clearInfoTrack() {
        pendingInfoItem = null;
    }
    
    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the track that is
     * playing. When the service holds another object with the same tracks, its current track is
     * located in the new list: first by the service's current index if that entry still equals the
     * service's current item, else by item equality, else by uri. For example, a current item at
     * index 3 in the service list but at index 7 in the new order makes index 7 current. A service
     * list with different tracks is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds the activity's old playlist object, no index
                // lookup is done; only the state is copied.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new list reports the same playing or paused
                // state as the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    
    /**
     * Updates the controls from AudioService broadcasts, but only while the service plays this
     * activity's playlist; broadcasts about another playlist are ignored. After a state change the
     * adapter is redrawn so row markers follow the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String stateName = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(AUDIO_PLAYER_EXTRA_PLAYER_TYPE, 0);
                // valueOf throws for a missing or unknown state name, so the service has to send a
                // PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is cleared on stop only when it shows a real track, so the
                        // no_track placeholder stays in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // On pause the play button returns and the time display starts blinking
                    // through titleBlinker.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    // While preparing, the pause button is already shown and the position is
                    // reset, so the controls react before sound starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    final int time = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(time);
                    String formatted = TimeFormatter.format(time);
                    setCurrentTimeText(formatted);
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String message = intent.getStringExtra(AUDIO_PLAYER_EXTRA_NOW_PLAYING_TEXT);
                // An empty text shows the placeholder; a non-empty text is blanked when the
                // service is stopped and a real title is already showing.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                message = "";
                            }
                        }
                    }
                }
                setTrackTitle(message);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                // nothing to update
            } else if (BROADCAST_ERROR.equals(action)) {
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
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
    
    /**
     * Receives the results of load, expand, save and error requests sent to the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before playlist is replaced, because afterwards matches would compare
                // the new list; a service without any playlist also counts as playing the current
                // one.
                boolean playingCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The modes come from preferences and override whatever the loaded file contained,
                // so the user's last choice wins.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audioplayer_1595084483_32e8b4ef30_PlaylistManager.getLoadedPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist, now carrying the current modes, is written back to the
                    // file.
                    savePlaylist();
                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // Nothing could be loaded, so the list is rebuilt from the resource arrays
                // instead.
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean playingCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audioplayer_1595084483_32e8b4ef30_PlaylistManager.getLoadedPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // No save here, because expandPlaylist already asked the manager to save after
                    // expanding.
                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
                // nothing to do once saved
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String errorStatus = intent.getStringExtra(EXTRA_STATUS);
                if (errorStatus != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name; only
                    // ERROR_EXPANDING affects the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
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
    /**
     * -1 means not yet resolved; onCreate fills it from AppNameHelper.
     */
    int themeColor = -1;
    /**
     * -1 in both means no ringtone request is pending; they are kept between the permission
     * dialogs and the callbacks that finish them.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    
    /**
     * On connect the controls are refreshed and the playlists reconciled: a service list with the
     * same tracks replaces the activity's list, so both share one current index and order; an
     * empty or missing service list is replaced by the activity's. Pending autoplay then runs with
     * the same rule as setupPlaylistView, and the icons are refreshed because the modes may now
     * come from the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through a reference that may return null, so later
            // steps check audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service list with other tracks is kept as it is, and the activity goes on
                // showing its own.
                if (serviceList != null && serviceList.size() != 0) {
                    boolean sameTracks = playlist.matches(serviceList);
                    if (sameTracks) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                }
                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                // Stopped, or paused on another playlist; a paused track from this list is not
                // restarted.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !isPlaying;
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    shouldAutoPlay = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    
    /**
     * Once the cache service connects, it is given its current item and told to load and merge the
     * activity's cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentItem(JSON_FILENAME);
            audioCacheService.loadAndMerge(CACHE_FILENAME);
        }
        
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheRef = null;
        }
    };
    /**
     * Holds the visibility the next blink step will apply.
     */
    private boolean titleBlinkVisible = false;
    private final Handler handler = new Handler();
    
    /**
     * Each run flips the current-time view between visible and invisible; it is started on pause
     * and stopped by stopTitleBlink.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    
    /**
     * The pause button shows only when playback is on and the service plays this playlist;
     * otherwise the play button shows. One of the two is visible at a time.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingCurrent = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Does nothing until currentTimeView has been looked up; otherwise it stops blinking and
     * leaves the time visible.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Rebuilds the playback controls from the service. When the service plays this playlist, the
     * seek bar is enabled and set from the track's duration and position, where -1 shows "0:00",
     * and periodic updates start if the track is playing. Otherwise everything is reset and
     * disabled and the title shows the no_track placeholder.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is taken only when no real title is showing, so a title
                    // set by a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int time = audioService.getCurrentPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    time = audioService.getDuration();
                    if (time != -1) {
                        setTotalTimeText(TimeFormatter.format(time));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // progressUpdater posts itself again while playing, so this starts the
                        // chain of once-per-second updates.
                        seekBar.postDelayed(progressUpdater, TIMER_INTERVAL);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser separates drags from setProgress calls made by the updater; the
                        // service seeks only when it plays this playlist, but the time text
                        // follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String formatted = TimeFormatter.format(progress);
                            setCurrentTimeText(formatted);
                        }
                    }
                    
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Reads the position every TIMER_INTERVAL ms and stops posting itself once the service is no
     * longer playing; refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getCurrentPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        String formatted = TimeFormatter.format(time);
                        setCurrentTimeText(formatted);
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, TIMER_INTERVAL);
                    }
                }
            }
        }
    };
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1595084483_32e8b4ef30_activity_title);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * Possible parent screens come from a string-array resource.
     */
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
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (RINGTONE_SET.equals(action)) {
            } else if (ERROR.equals(action)) {
            }
        }
    }
    
    /**
     * Track-info dialog state: filled by fillTrackInfo or the track-tag listeners, read by
     * onPrepareDialog, and saved and restored with the instance state.
     */
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose information is being fetched; non-null while the progress dialog is running.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile so a value written on one thread is seen by reads on another; it holds the
     * uri compared in differsFromLastBadHtml.
     */
    volatile String lastBadHtml;
    
    /**
     * False without a bound service or a playlist; otherwise true when the service's list has the
     * same tracks as the activity's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }
    
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Background pass that reconciles the cache service's records with files on disk and with
     * playback. Items flagged as cached lose the flag when syncing is off or the file is gone;
     * DOWNLOADED items gain the flag when the file exists and syncing is on, else fall back to
     * NONE. With a service, queued items may start downloading, stale PLAYING or STREAMING marks
     * become STOPPED, and the current track is marked from the service state. The result tells
     * onPostExecute whether the rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audioplayer_1595084483_32e8b4ef30 activity;
        
        @Override
        protected Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean itemChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean syncCacheWithMediaStore = CacheSettings.isEnabled();
                boolean autoplayOnCompletion = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean matchingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the lists differ, isCurrent is tested against AudioItem.empty() instead
                    // of the service's track.
                    AudioItem currentAudioItem = matchingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on every step, so cancel(true) from onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentAudioItem);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(syncCacheWithMediaStore && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        itemChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (syncCacheWithMediaStore && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // Only remote, non-live items are queued for a default download,
                                // and only when automatic downloading is enabled.
                                if (autoplayOnCompletion && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(audioItem.uri);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) && (!matchingPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    itemChanged = true;
                                }
                            }
                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it
                            // unchanged.
                            if (matchingPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    itemChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; items that need no change are
                    // skipped with continue, so itemChanged is set only after an actual update.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (syncCacheWithMediaStore && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (syncCacheWithMediaStore && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                itemChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            
            return itemChanged;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread, redrawing the rows only when something changed and the task
            // was not cancelled.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        protected void onCancelled() {
        }
    }
    
    private CacheSyncTask cacheSyncTask;
    private CacheServiceHandle cacheRef;
    private int autoPlayTrackIndex = -1;
    
    /**
     * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports no phone
     * service.
     */
    private boolean isPhoneServiceAvailable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean available = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return available;
    }
    
    /**
     * Below Android M write-settings access needs no user step, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }
    
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * The group id encodes the action and the item id the playlist position; onContextItemSelected
     * decodes both. Group 6 is track info, 1 to 3 are ringtone, notification and alarm sound, and
     * 4 is share. Nothing is added for an invalid position.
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
            // The ringtone entry needs phone service, matching the check in setTrackAsType.
            if (ringtoneAllowed && isPhoneServiceAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the service this playlist and starts the playlist's current track, or
            // index 0 when there is no playlist; nothing happens while the service is unbound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(AUDIO_PLAYER_EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(AUDIO_PLAYER_EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist it moves to the previous track itself;
                // otherwise only the playlist's cursor moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per press.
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
    
    /**
     * Item id -1 goes to the superclass. Otherwise the group id picks the action and the item id
     * is the playlist position. The ringtone groups first check write-settings access and then
     * storage permission, so a request may pass through two dialogs before setTrackAsType runs.
     * Cache actions use the bound cache service when there is one and fall back to startService
     * intents otherwise.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Only stores the track and shows the progress dialog; onPrepareDialog starts the actual
        // fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingInfoItem = selected;
                    showDialog(TRACK_INFO_PROGRESS_DIALOG);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(REQUEST_CODE_SET_RINGTONE, itemId);
                    } else {
                        requestWriteSettings(REQUEST_CODE_SET_RINGTONE, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(REQUEST_CODE_SET_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettings(REQUEST_CODE_SET_NOTIFICATION, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(REQUEST_CODE_SET_ALARM, itemId);
                    } else {
                        requestWriteSettings(REQUEST_CODE_SET_ALARM, itemId);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String trackText = formatTrackText(selected);
                            String shareText = trackText.length() == 0
                                    ? getString(R.string.listening_to, AppNameHelper.getAppName(this, themeColor)) : trackText;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            // Download with autoplay: a play intent for AudioService carrying the index, playlist
            // id, manager prefix, title and a pending intent that reloads the playlist is wrapped
            // in a PendingIntent and given to the cache service with the download. Fresh request
            // codes from IdGenerator keep these PendingIntents apart, because Android reuses a
            // PendingIntent whose request code and intent match, ignoring extras.
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);
                        playIntent.putExtra(AUDIO_PLAYER_EXTRA_TRACK_INDEX, itemId);
                        playIntent.putExtra(AUDIO_PLAYER_EXTRA_PLAYER_TYPE, 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra(AUDIO_PLAYER_EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        }
                        playIntent.putExtra(AUDIO_PLAYER_EXTRA_PLAYLIST_MANAGER_PREFIX, Audioplayer_1595084483_32e8b4ef30_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra(AUDIO_PLAYER_EXTRA_TITLE, title);
                        }
                        Intent loadIntent = Audioplayer_1595084483_32e8b4ef30_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra(AUDIO_PLAYER_EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(selected.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, selected.uri);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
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
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(EXTRA_FROM_URI, selected.uri);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadDefault(selected.uri);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pauses only when the service plays this playlist and the chosen row is its
                // current track.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restart from zero: for the playing track the service seeks to 0 and its stored
            // progress is reset; for any other track only the stored progress is reset, which
            // needs the cache service.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(EXTRA_FROM_URI, selected.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(selected.uri);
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
     * Managed dialogs: the info dialog's view is kept in trackInfoView so onPrepareDialog can fill
     * it, and both of its exits clear showingTrackInfo. Cancelling the progress dialog cancels the
     * running task and removes the dialog, so the next request creates a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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
     * Runs each time a managed dialog is shown. For the info dialog, each of the artist, album,
     * year, stream and description sections is hidden when its text is empty, and the title falls
     * back to track_has_no_title. For the progress dialog, the fetch for pendingInfoItem is
     * started here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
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
                            // The scroll is posted so it runs after layout, when the description's
                            // height is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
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
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            final AudioItem infoItem = pendingInfoItem;
            if (infoItem != null) {
                // Live streams use the metadata task unless their uri is the one in lastBadHtml;
                // in that case the dialog shows at once with empty metadata.
                if (infoItem.type.isLiveStream()) {
                    if (differsFromLastBadHtml(infoItem.uri)) {
                        pendingInfoItem = infoItem;
                        MetadataTask shoutcastTask = new MetadataTask(new Audioplayer_1595084483_32e8b4ef30_MetadataResultListener(this, infoItem));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{infoItem.uri});
                        return;
                    }
                    showShoutcastTrackInfo(infoItem, ShoutcastInfo.empty());
                    return;
                }
                pendingInfoItem = infoItem;
                TrackInfoListener listener = new Audioplayer_1595084483_32e8b4ef30_TrackTagsListener(this, infoItem);
                if (infoItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = infoItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths get the playlist folder as prefix: folder "audio" and uri
                        // "a.mp3" give "audio/a.mp3", while an empty or null folder leaves
                        // "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audioplayer_1595084483_32e8b4ef30_TrackInfoFallbackRunnable(this, infoItem));
                        }
                        return;
                    }
                }
                StreamInfoTask remoteTask = new StreamInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{infoItem.uri});
                return;
            }
            // Without a pending track, an error runnable is posted instead.
            if (handler != null) {
                handler.post(new Audioplayer_1595084483_32e8b4ef30_TrackInfoErrorRunnable(this));
            }
        }
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Cancels any track-info task and stops the blinker so neither outlives the activity; the
     * service reference is dropped here too.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }
    
    /**
     * Saving the scroll position on every pause lets restoreListPosition return to it after a
     * restart or a playlist refresh.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }
    
    /**
     * The request code equals the sound type chosen in checkStoragePermissionAndSet; a denial sets
     * nothing. The pending request is cleared in every case, including codes handled by the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * On return to an expandable playlist, a manager status of EXPANDED leads to a new expansion
     * and SAVED to a load with the 24-hour maximum age; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audioplayer_1595084483_32e8b4ef30_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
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
    
    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * The keys written here must match those read in onCreate. The dialog's scroll offset is read
     * from the live view only while the info dialog is showing; otherwise the stored value is not
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    /**
     * Binds with BIND_AUTO_CREATE, which creates the service if needed, unless a binding exists or
     * is in progress. Each receiver is registered only when its field is null, so repeated starts
     * do not register twice; onStop clears the fields. The controls are refreshed at once with
     * whatever state is available.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent intent = new Intent(ACTION_START, null, this, AudioService.class);
            intent.putExtra(AUDIO_PLAYER_EXTRA_PLAYER_TYPE, 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET);
            filter.addAction(ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds even when the binding is still pending because bindService was already
     * called, unregisters the receivers and drops cached views, so the next onStart looks them up
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audioplayer_1595084483_32e8b4ef30_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindingPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    
    /**
     * A background of -1 leaves the controls' background unchanged; the icon color is always
     * applied to the buttons and texts.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(iconColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
