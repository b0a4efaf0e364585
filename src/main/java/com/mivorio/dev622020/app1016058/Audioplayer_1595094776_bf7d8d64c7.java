/*
 * Shows one audio playlist in a RecyclerView with a control bar (play, pause, previous, next,
 * shuffle, repeat, seek bar) and drives a bound AudioService by sending it start intents for each
 * action. The playlist is either built at once from resource arrays or, when it is expandable,
 * requested from a PlaylistManager service that loads, expands and saves it and answers with local
 * broadcasts. The service connection, three receivers registered in onStart and unregistered in
 * onStop, and syncServicePlaylist keep this screen's list and the service's list matched, and
 * isPlayingQueue gates most playback UI updates. Context menu actions set ringtones after a
 * settings-then-storage permission chain, share, download through AudioCacheService, and open a
 * track-info dialog filled by background tasks. Shuffle and repeat modes persist in shared
 * preferences and are reapplied to every list this screen builds or receives.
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

/**
 * The primary Activity for the Audio Player.
 */
public class Audioplayer_1595094776_bf7d8d64c7 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the "material" parent is reachable.
     */
    private static ParentChecker themeChecker = new ParentChecker();

    /**
     * Private preferences file holding REPEAT_MODE and PLAYLIST_MODE, so both modes survive
     * restarts. It is a different store from getPreferences(), which holds the scroll position and
     * player state written by saveScrollPosition.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev622020.app1016058.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setTrackTitleText(String text) {
        // statusText is updated before the view lookup, so it holds the latest title even when the
        // view cannot be found yet; onSaveInstanceState saves it and several branches compare it
        // with the no_track string.
        statusText = text;
        // The cached view is cleared in onStop and in playTrackAt, so it is looked up again on the
        // next call.
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void restoreScrollPosition() {
        // Reads the activity's own preferences, not getPrefs(); a missing listIndex gives 0 and
        // scrolls to the top. refreshPlaylistView calls this after each adapter set or update.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        int listIndex = prefs.getInt("listIndex", 0);

        if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Writes the list position together with the player state name and current track index in one
     * editor, and is run from onPause and before the refresh menu action re-expands the list.
     */
    private void saveScrollPosition() {
        if (this.layoutManager == null) {
            return;
        }

        // The first row that is fully on screen is stored; for example, with rows 6 and 7 partly
        // and fully visible, 7 is saved and restored later with scrollToPosition(7).
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION, reported when no row is fully visible such as on an empty list, is stored
        // as 0 so restoring always gets a valid start.
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor ed = prefs.edit();
        if (ed == null) {
            return;
        }

        ed.putInt("listIndex", listIndex);

        // Player state and index are written only when a playlist exists; with none, only
        // listIndex is stored.
        if (this.playlist != null) {
            ed.putString("playerState", this.playlist.playerState.name());
            ed.putInt("currentTrack", this.playlist.getCurrentIndex());
        }

        // commit writes synchronously and returns once the data is stored, so the values are in
        // place before onPause returns.
        ed.commit();
    }

    private void setTotalTimeText(String text) {
        // Same lazy lookup as the title view: the field is filled on first use and reused
        // afterwards.
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        // The current-time view found here is also the one titleBlinker toggles and stopTitleBlink
        // makes visible again.
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause appears only when the caller says
     * playback is running and this screen's list is the service's list; for example, when the
     * service plays another screen's list, isPlaying true still yields play visible and pause
     * gone.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingQueue = isPlaying && this.isPlayingQueue();

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlayingQueue) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlayingQueue) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resolves the two tint colours and applies them to the control bar. A primary of -1 means
     * derive it from the toolbar theme's primary text colour; if the toolbar_theme attribute does
     * not resolve, primaryColor keeps its previous value (0xDFFFFFFF at first). onCreate passes -1
     * and onToolbarSwatchReady passes the swatch's secondary colour.
     */
    private void applyThemeColors(int primary) {
        if (primary == -1) {
            int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                int newPrimary = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarStyle));
                primaryColor = newPrimary;
            }
        } else {
            primaryColor = primary;
        }

        // secondaryColor starts equal to the primary, so without a resolvable toolbar theme every
        // control, indicators included, gets the same tint.
        secondaryColor = primaryColor;
        int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarStyle), primaryColor);
        }

        // Play, pause, previous, next, the title and both time texts take primaryColor; SRC_IN
        // keeps each icon's shape and replaces its colour.
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            //noinspection ResourceType
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.pause);
        if (imageView != null) {
            //noinspection ResourceType
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView)this.findViewById(R.id.prev);
        if (imageView != null) {
            //noinspection ResourceType
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.next);
        if (imageView != null) {
            //noinspection ResourceType
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat indicators get the secondary tint here whatever the current mode;
        // updateShuffleIndicator and updateRepeatIndicator apply the mode-specific tint when they
        // run.
        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            //noinspection ResourceType
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            //noinspection ResourceType
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * True only when the service is bound, this screen has a playlist and Playlist.matches says
     * the service's list is this one. The receiver, the seek bar, the play/pause buttons and
     * previous/next all branch on it.
     */
    private boolean isPlayingQueue() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * ARGB white with alpha 0xDF, used until applyThemeColors resolves the theme colours.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Set by onToolbarSwatchReady from the swatch's primary colour and used as the control bar
     * background.
     */
    private int toolbarColor;

    /**
     * Looked up again on each refreshPlaybackUi call and cleared in onStop; progressRunnable stops
     * rescheduling once it is null.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Root of the track-info dialog layout, inflated in onCreateDialog for dialog 2;
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;

    /**
     * serviceBound is set in onServiceConnected; serviceBinding is set as soon as bindService is
     * requested, so onStart does not bind a second time while a connection is pending. onStop
     * unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Obtained from the binder in onServiceConnected; null before the first connection and after
     * onDestroy, so every use is null-checked.
     */
    private AudioService audioService;
    /**
     * Set only by cacheServiceConnection; callers that need it fall back to start intents for
     * AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
     * a null field means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Maps a RingtoneManager type to the label used in error toasts. Callers pass only the three
     * types handled here; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * True while the track-info dialog is open; saved across recreation, it also shortens the
     * playlist load age in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * Compared with a live stream's URL by hasChangedLastHtml; volatile so a write from another
     * thread is seen by the main thread.
     */
    volatile String lastBad7Html;
    /**
     * Vertical scroll of the dialog's scroll view, captured in onSaveInstanceState and reapplied
     * when dialog 2 is prepared.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    /**
     * The item whose info is being fetched; non-null means a fetch is pending. It is saved as a
     * parcelable, and dialog 3 posts the error runnable when it is null.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Texts shown by dialog 2; a null or empty value hides that section's heading, spacer and
     * text.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Set when enableRefreshMenu runs before the options menu exists; onCreateOptionsMenu then
     * shows the progress view.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist comes through the PlaylistManager; onStop saves and onRestart reloads
     * or re-expands only in that case.
     */
    private boolean playlistExpandable;
    /**
     * Null when the menu has not been created or the refresh item was removed; enableRefreshMenu
     * and disableRefreshMenu check it.
     */
    private MenuItem refreshMenuItem;
    private String statusText;

    /**
     * This screen's list. It is replaced by the service's own instance when the two match on
     * connection, and by the manager's current list after a load or expansion.
     */
    private Playlist playlist;

    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
     * once, by refreshPlaylistView or onServiceConnected, whichever runs with the service and list
     * both present.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch that did not come from a notification; cleared once a
     * start-on-launch decision has been made.
     */
    private boolean startPlaybackOnLaunch;
    /**
     * Set when state is retained across a configuration change and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheServiceHandle pendingCacheItem;

    private boolean cacheBound;

    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * Display rotation captured in onCreate; -1 when no display was available.
     */
    private int lastRotation = -1;

    /**
     * pendingRequestCode holds the sound action (1 ringtone, 2 notification, 3 alarm, equal to
     * ITEM_RINGTONE, ITEM_NOTIFICATION and ITEM_ALARM) and pendingRequestType the track index.
     * Both survive the dialogs and system screens of the permission chain; -1 means nothing
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Resolved lazily in onCreate and passed to AppNameHelper.getAppName for the fallback share
     * text.
     */
    int themeIndex = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One toast is reused, so a new message replaces the text of the same toast instead of
     * creating another.
     */
    private Toast toast = null;

    /**
     * Returns true when no TelephonyManager is available or the phone type is anything other than
     * PHONE_TYPE_NONE, so it is false only on a device that reports no telephony radio. The
     * ringtone menu entry and the ringtone path of setTrackAsSound both need it true.
     */
    private boolean isNotCellPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Ringtone files need mounted external storage; setTrackAsSound checks this before
        // anything else.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // From API level 23 modifying system settings needs a separate user grant checked with
        // Settings.System.canWrite; below that no runtime check exists and this returns true.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * First step of the permission chain when settings cannot be written. It records the action
     * and track index, asks for confirmation, and on OK opens the system screen for this package
     * with request code 50; onActivityResult then continues with requestSoundPermission if the
     * grant was made.
     */
    private void requestSettingsPermission(final int what, final int which) {
        this.pendingRequestCode = what;
        this.pendingRequestType = which;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev622020.app1016058"));
                        // Request code 50 is the value onActivityResult checks to resume the
                        // chain.
                        startActivityForResult(intent, 50);
                        break;
                    // Cancel, and any other button value, ends the chain by clearing both pending
                    // fields.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        };

        // A back press or outside touch dismisses the dialog without a button, so the pending
        // fields are cleared here too.
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };

        this.showConfirmDialog(getString(R.string.write_settings_permission_request), listener, onCancelListener);
    }

    /**
     * Both buttons share one click listener that switches on the button value; dismissing without
     * a button goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Second step of the chain: makes sure WRITE_EXTERNAL_STORAGE is granted, then sets the sound.
     * When permission is missing it either shows a rationale first or requests at once, using what
     * (1, 2 or 3) as the request code so onRequestPermissionsResult can tell which sound type to
     * set.
     */
    private void requestSoundPermission(final int what, final int which) {
        final Context context = this;
        this.pendingRequestCode = what;
        this.pendingRequestType = which;

        // ask for permission if necessary
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user before requesting the permission again.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than what; only the cancel paths reset it,
                                // and they cannot run before this button was pressed.
                                ActivityCompat.requestPermissions(Audioplayer_1595094776_bf7d8d64c7.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };

                this.showConfirmDialog(getString(R.string.file_save_permission_request),
                    listener,
                    onCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    what);
            }
        } else {
            // permission has already been granted
            switch (what) {
                // The cases 1, 2 and 3 match ITEM_RINGTONE, ITEM_NOTIFICATION and ITEM_ALARM; any
                // other value sets nothing but still clears the pending fields.
                case 1:
                    setTrackAsSound(which, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(which, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(which, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Validates in order: storage mounted, playlist present, index valid and item found, item not
     * a live stream, and for ringtones isNotCellPhone true. Each failure shows a long toast and
     * stops. On success SetRingtoneService receives the item, the playlist folder and the type;
     * its outcome arrives as broadcasts to SetRingtoneReceiver.
     */
    private void setTrackAsSound(int which, final int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(which)) {
                item = this.playlist.getItem(which);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    //noinspection ResourceType
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone type needs isNotCellPhone true; notification and alarm sounds
                // skip this check.
                if (!isNotCellPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_ITEM", item);
                // The folder is sent with the item because asset items are stored relative to it.
                intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_TYPE", type);
                this.startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    // Blinks the current time while playback is paused.
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each run flips the time view between visible and invisible; titleVisible holds the
            // state to apply next and starts false, so the first run hides the view. Nothing
            // happens while the view has not been looked up.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Context menu group ids. Each menu item's id is the track index, and onContextItemSelected
     * switches on the group; 1 to 3 also serve as permission request codes.
     */
    private static final int ITEM_RINGTONE = 1;
    private static final int ITEM_NOTIFICATION = 2;
    private static final int ITEM_ALARM = 3;
    private static final int ITEM_SHARE = 4;
    private static final int ITEM_DOWNLOAD_NOW = 11;
    private static final int ITEM_DOWNLOAD_QUEUE = 12;
    private static final int ITEM_CANCEL_DOWNLOAD = 13;
    private static final int ITEM_PLAY = 14;
    private static final int ITEM_UNUSED = 15;
    private static final int ITEM_PAUSE = 16;
    private static final int ITEM_STOP = 17;
    private static final int ITEM_RESET = 18;
    private static final int ITEM_CLEAR_DOWNLOAD = 19;
    private static final int ITEM_TRACK_INFO = 6;

    /**
     * Applies the repeat mode to the service and to this screen's list, redraws the indicator,
     * persists REPEAT_MODE and shows the message if it is not empty. Menu items pass null and stay
     * silent; the indicator button passes a text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }


        if ((message != null) && (message.length() > 0)) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon with the secondary tint; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both with the primary tint, which the final setColorFilter
     * applies.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode playlistMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        int colorFilter;

        if (imageView != null) {
            switch (playlistMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorFilter = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * With a preferences file present a missing key reads as OFF, so the result is null only when
     * getPrefs() returns null. A stored name that is not a RepeatMode makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * The stored preference wins; the list, then the service, then OFF are used only when the
     * preference could not be read.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatModePref();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Sets the shuffle mode on this screen's list and on the service's list, shuffling each when
     * the mode is SHUFFLE, then redraws the indicator, persists PLAYLIST_MODE and shows the
     * message if it is not empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    // When the service's list already has the UI list's order, as after the UI
                    // list was shuffled just above, it is left alone so both show the same order.
                    if (servicePlaylist.hasSameOrder(this.playlist)) {
                        // we already shuffled the UI list
                    } else {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(mode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }


        if ((message != null) && (message.length() > 0)) {
            this.showToast(message);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon with the secondary tint; SHUFFLE keeps the current drawable
     * and gives it the primary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        int colorFilter;
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = secondaryColor;
                    break;
                case SHUFFLE:
                    colorFilter = primaryColor;
                    break;
                default:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // A missing key reads as SEQUENTIAL; a stored name outside ShuffleMode makes valueOf
            // throw IllegalArgumentException.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order of sources as getRepeatMode: preference, list, service, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = this.loadShuffleModePref();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Called after the service connects and after a load or expansion, so the indicators follow
     * the persisted modes.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as the layout for the base activity's content hook.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1595094776_bf7d8d64c7_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does not call the superclass implementation.
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from the activity_000_classes string array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Creates the adapter on the first call, with this activity as context, click listener and
     * context menu listener, and later only swaps in the current list; the saved scroll position
     * is then restored. With both a list and the service present it also decides auto-play: an
     * AutoPlayTrack index first, start-on-launch second, neither returns early.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter == null){
            adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audioplayer_1595094776_bf7d8d64c7);
            this.recyclerView.setAdapter(adapter);
        } else {
            adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(this.playlist);
            }
        }

        this.restoreScrollPosition();

        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                Playlist serviceList = this.audioService.getPlaylist();
                boolean isSameList = this.playlist.matches(serviceList);
                // A track starts only when the service is stopped or is paused on another list.
                // Example: on a fresh launch with the service paused on this same list, nothing is
                // started and start-on-launch is cleared, so the paused track stays put.
                if (this.audioService.isStopped() ||
                    (this.audioService.isPaused() && !isSameList)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                // The index is consumed even when playback was not started, so it is never
                // replayed later.
                this.autoPlayTrack = -1;
            } else if (this.startPlaybackOnLaunch) {
                Playlist serviceList = this.audioService.getPlaylist();
                boolean isSameList = this.playlist.matches(serviceList);
                if (this.audioService.isStopped() ||
                    (this.audioService.isPaused() && !isSameList)) {
                    this.playTrackAt(0);
                }
            } else {
                return;
            }
            this.startPlaybackOnLaunch = false;
        }
    }

    /**
     * Builds the UI, restores saved fields, reads the launch extras and then gets a playlist:
     * built at once from resources, requested from the PlaylistManager, or left to a load already
     * running. When the service is not yet bound, auto-play waits for onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = this;

        this.broadcastManager = LocalBroadcastManager.getInstance(context);
        setToolbarTitle(R.string.Audioplayer_1595094776_bf7d8d64c7_activity_title);
        ViewStub v = (ViewStub)this.findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the music_controls layout gives its own root instead of
            // overriding it.
            v.setInflatedId(View.NO_ID);
            View inflated = v.inflate();
            if (inflated == null) {
                v.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)this.findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // The list's size does not depend on adapter content, so item changes do not relayout the
        // RecyclerView itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(context);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // These locals record the restored track-info state; they choose the load age for the
        // playlist further down.
        boolean showingTrackInfo = false, hasTrackInfoItem = false;
        if (this.themeIndex == -1) {
            this.themeIndex = AppNameHelper.getAppNameId(context);
        }
        // Keys and defaults mirror those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                hasTrackInfoItem = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service connects and
            // refreshPlaybackUi runs.
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // -1 means the intent asked for no particular track.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A recreation (saved state present) or a launch from the notification never starts
        // playback by itself.
        this.startPlaybackOnLaunch = savedInstanceState == null && !fromNotification;

        Playlist currentPlaylist = null;
        // When the manager is already loading, no second load is started; its broadcast will
        // deliver the list.
        if (!Audioplayer_1595094776_bf7d8d64c7_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(context,
                R.array.Audioplayer_1595094776_bf7d8d64c7_track_types,
                R.array.Audioplayer_1595094776_bf7d8d64c7_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                boolean shortInterval = (showingTrackInfo || hasTrackInfoItem);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 is used when the track-info
                // dialog was open or pending. The value goes to the manager as MAX_AGE_MILLISECS.
                long expireDuration = shortInterval ? 0L : 24 * 60 * 60 * 1000;
                this.startPlaylistLoad(expireDuration);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
                // expandPlaylist builds its list with the same id.
                builder.id = "Audioplayer_1595094776_bf7d8d64c7/playlist_17";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(context,
                    R.array.Audioplayer_1595094776_bf7d8d64c7_track_files,
                    R.array.Audioplayer_1595094776_bf7d8d64c7_track_titles,
                    R.array.Audioplayer_1595094776_bf7d8d64c7_track_descriptions,
                    R.array.Audioplayer_1595094776_bf7d8d64c7_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The list starts in the persisted shuffle and repeat modes.
                trackBuilder.shuffleMode = this.getShuffleMode();
                trackBuilder.repeatMode = this.getRepeatMode();
                trackBuilder.ownerClassName = this.getClass().getName();
                currentPlaylist = trackBuilder.build();
                this.playlist = currentPlaylist;
                this.refreshPlaylistView();
            }
        } else {
            // A recreated instance keeps its restored flags; a fresh one works them out again from
            // the resources.
            boolean restored = savedInstanceState != null;
            if (!restored) {
                this.playlistExpandable = Playlist.isExpandable(context,
                    R.array.Audioplayer_1595094776_bf7d8d64c7_track_types,
                    R.array.Audioplayer_1595094776_bf7d8d64c7_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // An expansion in progress shows the refresh spinner; PLAYLIST_EXPANDED or
            // ERROR_EXPANDING turns it off.
            if (Audioplayer_1595094776_bf7d8d64c7_PlaylistManager.isExpanding(this)) {
                this.enableRefreshMenu();
            }
        }

        // The hardware volume keys control the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(context,
            adLayout);

        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the primary colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Asks the PlaylistManager to load the saved JSON list no older than checkInterval
     * milliseconds. The answer comes to PlaylistManagerReceiver: PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED (which starts an expansion) or ERROR.
     */
    private void startPlaylistLoad(long checkInterval) {
        Context context = this;
        Intent intent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager.action.LOAD", null, context, Audioplayer_1595094776_bf7d8d64c7_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595094776_bf7d8d64c7_playlist.json");
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS", checkInterval);
        this.startService(intent);
    }

    /**
     * Shows the progress view on the refresh item if the menu exists; otherwise
     * startProgressWhenReady makes onCreateOptionsMenu show it once the menu is created.
     */
    private void enableRefreshMenu() {
        boolean startLater = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            startLater = false;
        }
        this.startProgressWhenReady = startLater;
    }

    /**
     * Removes the progress view and drops any pending request to show it.
     */
    private void disableRefreshMenu() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. With no service, or
     * with the service on another list, everything resets to an idle state; otherwise values come
     * from the service, the seek listener is installed and the progress loop starts if playing.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !this.isPlayingQueue()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitleText(this.getString(R.string.no_track));
                this.stopTitleBlink();
                // Row icons are redrawn so no row keeps a playing mark.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                boolean hasItem = this.audioService.isTrackLoaded();
                if (hasItem) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's text replaces the title only when nothing has been shown yet
                    // or the title is "no track", so an error text set by the receiver is not
                    // overwritten.
                    if (this.trackTitleView == null ||
                        this.statusText == null ||
                        statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    }
                    int currentPosition = this.audioService.getCurrentPosition();
                    // -1 means the service does not know the position; the bar and text then show
                    // 0.
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        String timeString = TimeFormatter.format(currentPosition);
                        this.setCurrentTimeText(timeString);
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    currentPosition = this.audioService.getDuration();
                    if (currentPosition != -1) {
                        String timeString = TimeFormatter.format(currentPosition);
                        this.setTotalTimeText(timeString);
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    // The progress loop runs only while playing; progressRunnable reschedules
                    // itself each second until playback stops.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is installed on each call, replacing the previous one.
                this.seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags seek; setProgress calls from the loop and broadcasts
                            // report fromUser false and do not seek again.
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isPlayingQueue()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
                );
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Created on the main thread, so runnables posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second while playing. It stops rescheduling when playback
     * stops, when the service reference is null, or when onStop has cleared seekBar; a position of
     * -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        String timeString = TimeFormatter.format(progress);
                        setCurrentTimeText(timeString);
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            // The binder holds a reference to the service; if it yields null, audioService stays
            // null and the checks below skip all list work.
            AudioService service = (AudioService)binder.serviceRef.get();
            audioService = service;
            serviceBound = true;
            // The UI is refreshed before the lists are reconciled and refreshed again by later
            // broadcasts.
            Audioplayer_1595094776_bf7d8d64c7.this.refreshPlaybackUi();
            if (audioService != null && Audioplayer_1595094776_bf7d8d64c7.this.isPlayingQueue()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no list, or an empty one, receives this screen's list.
                if (serviceList == null || serviceList.size() == 0) {
                    // service has no list, so copy ours
                    audioService.setPlaylist(playlist);
                    // startPosition is reset to 0 and setResumeEnabled(false) is called, the same
                    // pair used wherever this screen gives the service a list or a play request.
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                } else {
                    if (playlist.matches(serviceList)) {
                        // service retained the same list, so take it over
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // An explicit AutoPlayTrack from the launching intent takes precedence over
                // start-on-launch, and both flags are cleared so this happens once. As in
                // refreshPlaylistView(), a track starts only when the service is stopped, or is
                // paused on a different list.
                boolean isSameList = playlist.matches(audioService.getPlaylist());
                // Computed after the possible adoption above, so the comparison sees the list now
                // in use.
                boolean canAutoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !isSameList);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Audioplayer_1595094776_bf7d8d64c7.this.playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackOnLaunch = false;
                } else if (startPlaybackOnLaunch) {
                    if (canAutoPlay) {
                        Audioplayer_1595094776_bf7d8d64c7.this.playTrackAt(0);
                    }
                    startPlaybackOnLaunch = false;
                }
            }

            // Modes are redrawn last, once the service and list are settled.
            Audioplayer_1595094776_bf7d8d64c7.this.updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            // Once connected, the cache service is pointed at the shared cache file and merges
            // this player's own cache file into it.
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentItem("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1595094776_bf7d8d64c7_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Any pending cache item is dropped with the connection.
            pendingCacheItem = null;
        }
    };

    private TextView trackTitleView;
    /**
     * Next visibility titleBlinker applies to the current-time view.
     */
    private boolean titleVisible = false;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another screen's list are ignored, so this screen's controls only
            // follow its own playback.
            if (!isPlayingQueue()) {
                // Playlist doesn't have Service's current track
                return;
            }

            if ("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.STATE");
                intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                // A missing STATE extra or a name outside PlaybackState makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing already shows the pause button and a reset bar, so the user can
                    // pause while the track loads.
                    case Preparing:
                        if (Audioplayer_1595094776_bf7d8d64c7.this.audioService != null) {
                            Audioplayer_1595094776_bf7d8d64c7.this.setTrackTitleText(audioService.getNowPlayingText());
                        }
                        Audioplayer_1595094776_bf7d8d64c7.this.updatePlayPauseButtons(true);
                        Audioplayer_1595094776_bf7d8d64c7.this.stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audioplayer_1595094776_bf7d8d64c7.this.setCurrentTimeText("0:00");
                        break;

                    // The seek bar may have been cleared in onStop, so it is looked up again
                    // before resetting.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)Audioplayer_1595094776_bf7d8d64c7.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audioplayer_1595094776_bf7d8d64c7.this.setCurrentTimeText("0:00");
                        Audioplayer_1595094776_bf7d8d64c7.this.updatePlayPauseButtons(false);
                        Audioplayer_1595094776_bf7d8d64c7.this.stopTitleBlink();
                        // A stop blanks the previous title unless the title already reads "no
                        // track".
                        if (statusText != null &&
                            !statusText.equals(Audioplayer_1595094776_bf7d8d64c7.this.getString(R.string.no_track))) {
                            Audioplayer_1595094776_bf7d8d64c7.this.setTrackTitleText("");
                        }
                        break;

                    case Playing:
                        // A full refresh sets duration, title and restarts the progress loop.
                        Audioplayer_1595094776_bf7d8d64c7.this.refreshPlaybackUi();
                        Audioplayer_1595094776_bf7d8d64c7.this.updatePlayPauseButtons(true);
                        Audioplayer_1595094776_bf7d8d64c7.this.stopTitleBlink();
                        break;

                    case Paused:
                        // While paused the current time blinks; any other state stops the blink.
                        Audioplayer_1595094776_bf7d8d64c7.this.updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Row icons are redrawn after every state change.
                RecyclerView.Adapter adapter = Audioplayer_1595094776_bf7d8d64c7.this.recyclerView.getAdapter();
                if (adapter != null) {
                    // update item icons
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED".equals(action)) {
                // The service pushes seek positions here, e.g. after a seek, so the bar and time
                // follow without waiting for the next tick.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeString = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeString);
                }
            } else if ("com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.NOW_PLAYING_TEXT");
                // An empty text shows "no track". A text arriving while the service is stopped and
                // the title is not "no track" is replaced with an empty title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    // "Nothing Playing"
                    nowPlaying = Audioplayer_1595094776_bf7d8d64c7.this.getString(R.string.no_track);
                } else if (Audioplayer_1595094776_bf7d8d64c7.this.audioService != null &&
                    Audioplayer_1595094776_bf7d8d64c7.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null &&
                    !statusText.equals(Audioplayer_1595094776_bf7d8d64c7.this.getString(R.string.no_track))) {
                    // clear the previous track's title when stopped
                    nowPlaying = "";
                }

                Audioplayer_1595094776_bf7d8d64c7.this.setTrackTitleText(nowPlaying);
            } else if ("com.mivorio.dev622020.app1016058.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.ERROR_MESSAGE");
                // A missing message leaves the current title unchanged.
                if (text != null) {
                    Audioplayer_1595094776_bf7d8d64c7.this.setTrackTitleText(text);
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

    // Hands a newly loaded playlist to the service, keeping the service's current track where it can be found.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers in PlaylistManagerReceiver assign newPlaylist to this.playlist before
        // calling, so this.playlist and newPlaylist are the same object here. With no service or a
        // null list nothing changes; a service without a list gets the new one directly.
        if (this.audioService != null && newPlaylist != null) {
            Playlist oldList = this.audioService.getPlaylist();
            if (oldList != null) {
                // Keep resetCompareState() immediately ahead of the matches() and isSameList()
                // checks that follow it.
                // If the service still plays the list this screen was showing, the new list is
                // handed over as it is. Otherwise the service must already be playing a list
                // equivalent to the new one, or this method returns and leaves the service's list
                // untouched.
                if (!oldList.isSameInstance(this.playlist)) {
                    if (!oldList.matches(newPlaylist)) {
                        return;
                    }
                    // The old current index is trusted only if it still points at the service's
                    // current item. Example: old index 3 but the service plays a different item;
                    // that item is searched in the new list by item, then by URI, and if found at
                    // 5 the new list's current index becomes 5. Not found leaves -1, which is not
                    // valid, so the index is not set.
                    int oldTrackIndex = oldList.getCurrentIndex();
                    if ((oldTrackIndex == -1) || !AudioItem.areSame(oldList.getItem(oldTrackIndex), this.audioService.getCurrentItem())) {
                        AudioItem oldCurrentTrack = this.audioService.getCurrentItem();
                        if (oldCurrentTrack != null) {
                            oldTrackIndex = newPlaylist.indexOf(oldCurrentTrack);
                            if (oldTrackIndex == -1) {
                                oldTrackIndex = newPlaylist.indexOfUri(oldCurrentTrack.uri);
                            }
                        } else {
                            oldTrackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(oldTrackIndex)) {
                        newPlaylist.setCurrentIndex(oldTrackIndex);
                    }
                }
                // take old playback state
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            // startPosition is reset whenever the list is handed over.
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Turns PlaylistManager broadcasts into UI updates: a loaded or expanded list replaces this
     * screen's list, a failed load starts an expansion, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is reassigned, so it compares the service's list with
                // the list this screen showed until now: true when the service has no list or was
                // playing that list.
                boolean keepPlaying = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // the new playlist replaces the one we loaded from saved list
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audioplayer_1595094776_bf7d8d64c7_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audioplayer_1595094776_bf7d8d64c7.this.syncServicePlaylist(playlist);
                    Audioplayer_1595094776_bf7d8d64c7.this.refreshPlaylistView();
                    Audioplayer_1595094776_bf7d8d64c7.this.updateModeIndicators();
                    // A freshly loaded list is written back through the manager; the expanded
                    // branch below does not save, as its expansion is requested with
                    // SAVE_AFTER_EXPANDING.
                    Audioplayer_1595094776_bf7d8d64c7.this.savePlaylist();

                    // The service keeps playing from the new list only if it was on this screen's
                    // list or had none.
                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    Audioplayer_1595094776_bf7d8d64c7.this.refreshPlaybackUi();

                    // only show blink if playback is paused
                    if (audioService != null
                        && isPlayingQueue()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so one is built from the resource arrays.
                Audioplayer_1595094776_bf7d8d64c7.this.expandPlaylist();
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean keepPlaying = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // the new playlist replaces the one we loaded from saved list
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audioplayer_1595094776_bf7d8d64c7_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audioplayer_1595094776_bf7d8d64c7.this.syncServicePlaylist(playlist);
                    Audioplayer_1595094776_bf7d8d64c7.this.refreshPlaylistView();
                    Audioplayer_1595094776_bf7d8d64c7.this.updateModeIndicators();

                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is turned off even when the manager returned no list.
                Audioplayer_1595094776_bf7d8d64c7.this.disableRefreshMenu();
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager.broadcast.ERROR".equals(action)) {
                String managerStatus = intent.getStringExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS");
                if (managerStatus != null) {
                    // A status name outside PlaylistStatus makes valueOf throw; statuses other
                    // than ERROR_EXPANDING are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(managerStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audioplayer_1595094776_bf7d8d64c7.this.disableRefreshMenu();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private void stopTitleBlink() {
        // Needs the time view to have been looked up; while timeCurrentView is null the blinker is
        // not stopped. Stopping also leaves the time visible, whatever phase the blink was in.
        if (this.titleBlinker != null && this.timeCurrentView != null) {
            this.titleBlinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        // Binds the service unless already bound or binding, registers the three receivers if not
        // registered, and refreshes the playback UI; onStop undoes each step.
        super.onStart();

        this.playerMode = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // START with player type 0; BIND_AUTO_CREATE creates the service if it is not already
            // running.
            Intent intent = new Intent("com.mivorio.dev622020.app1016058.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter optionalFilter = new IntentFilter("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED");
            optionalFilter.addAction("com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED");
            optionalFilter.addAction("com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED");
            optionalFilter.addAction("com.mivorio.dev622020.app1016058.broadcast.TRACK_CHANGED");
            optionalFilter.addAction("com.mivorio.dev622020.app1016058.broadcast.ERROR");
            // The default category does not stop intents with no categories from matching, so
            // plain local broadcasts of these actions are received.
            optionalFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, optionalFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter localFilter = new IntentFilter("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_SET");
            localFilter.addAction("com.mivorio.dev622020.app1016058.SetRingtoneService.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, localFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Before the connection completes this shows the idle state; onServiceConnected refreshes
        // again.
        this.refreshPlaybackUi();
    }

    private void showToast(String message) {
        // Empty or null messages show nothing, which lets callers pass null to stay silent.
        if ((message == null) || (message.length() == 0)) {
            return;
        }

        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so returning to the screen shows the same
        // rows.
        this.saveScrollPosition();
        this.retainingConfig = false;
    }

    /**
     * Reconciles the cache records with the playlist off the UI thread: cached flags against the
     * files and the keep-downloads setting, auto-queued downloads, stale playing states and the
     * current track's state. It returns whether anything changed, and onPostExecute then redraws
     * the list. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audioplayer_1595094776_bf7d8d64c7 activity;

        @Override
        protected final Object doInBackground(Object... list) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepDownloads = CacheSettings.isEnabled();
                boolean enableAutoqueue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    Playlist serviceList = activity.audioService.getPlaylist();
                    // When the service plays another list, currentItem is AudioItem.empty(), and
                    // each use of isCurrentItem below is paired with isPlayingQueue.
                    boolean isPlayingQueue = activity.playlist.matches(serviceList);
                    AudioItem currentItem;
                    if (isPlayingQueue) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        // Cancellation is checked before each item, so onStop's cancel ends the
                        // loop at the next item.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isDownloaded(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                if (cacheItem.cached) {
                                    // The cached flag stays only when downloads are kept and the
                                    // file exists; e.g. with keepDownloads false the flag is
                                    // cleared even if the file is still present.
                                    if (!(keepDownloads && activity.checkCacheFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloads && activity.checkCacheFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only when auto-download is on and
                                // the item is remote and not a live stream.
                                if (enableAutoqueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingQueue || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's state is set from the service whether or not it
                            // was downloaded, so streamed tracks are marked too.
                            if (isPlayingQueue && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the flag and DOWNLOADED reconciliation runs; no
                    // playing states are touched.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            if (activity.audioCacheService.isDownloaded(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                if (cacheItem.cached) {
                                    if (!(keepDownloads && activity.checkCacheFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloads && activity.checkCacheFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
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

        @Override
        protected final void onPostExecute(Object result) {
            // The background result is the changed flag; the list is redrawn only when something
            // changed and the task was not cancelled.
            boolean changed = (Boolean)result;
            if (isCancelled()) {
                return;
            }
            if (changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the service gives for it.
     */
    private boolean checkCacheFile(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(this.audioCacheService.getFilePath(fileName)).exists();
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
        // Marks that state is being retained across a configuration change; onPause clears it
        // again.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate.
        super.onSaveInstanceState(outState);

        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read only while the dialog is showing; otherwise TrackInfoScrollY
        // is absent and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    /**
     * Requests a rebuild of the list from the resource arrays. An empty list with this screen's
     * id, modes and owner is set as the manager's current list first, then EXPAND is sent with the
     * four array resource ids, the JSON file name and SAVE_AFTER_EXPANDING true. The spinner runs
     * until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Context context = this;
        // The intent is built on the application context.
        Intent expandIntent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager.action.EXPAND", null, context.getApplicationContext(), Audioplayer_1595094776_bf7d8d64c7_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Audioplayer_1595094776_bf7d8d64c7/playlist_17";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audioplayer_1595094776_bf7d8d64c7_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1595094776_bf7d8d64c7_track_files);
        expandIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1595094776_bf7d8d64c7_track_titles);
        expandIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1595094776_bf7d8d64c7_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1595094776_bf7d8d64c7_track_types);
        expandIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595094776_bf7d8d64c7_playlist.json");
        expandIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        context.startService(expandIntent);
        this.enableRefreshMenu();
    }

    /**
     * Hands this screen's list to the manager through its static setter before sending SAVE for
     * the JSON file, so the list is set when the request is started.
     */
    private void savePlaylist() {
        Context context = this;
        Intent saveIntent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595094776_bf7d8d64c7.PlaylistManager.action.SAVE", null, context, Audioplayer_1595094776_bf7d8d64c7_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595094776_bf7d8d64c7_playlist.json");
        Audioplayer_1595094776_bf7d8d64c7_PlaylistManager.setCurrentPlaylist(this.playlist);
        context.startService(saveIntent);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only managed lists are saved, and not while a save is already running.
        if (this.playlistExpandable && !Audioplayer_1595094776_bf7d8d64c7_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds even when the connection is still pending, since bindService was already called.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Views are dropped so they are looked up again after the activity restarts; a null
        // seekBar also ends the progress loop.
        this.trackTitleView = null;

        this.seekBar = null;

        // The spinner is hidden; onCreateOptionsMenu shows it again only if enableRefreshMenu runs
        // later.
        this.disableRefreshMenu();
    }

    @Override
    public void onDestroy() {
        // Cancelling the task and clearing the item and service reference prevents late results
        // from touching this destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;

        this.titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout used in onCreate.
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system screen that grants permission to modify settings
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Example: a ringtone request for track 4 left pendingRequestCode 1 and
                // pendingRequestType 4, so the chain resumes with requestSoundPermission(1, 4).
                if (this.pendingRequestCode != -1 && this.pendingRequestType != -1) {
                    this.requestSoundPermission(this.pendingRequestCode, this.pendingRequestType);
                }
            } else {
                // Without the settings grant the chain ends and both fields are cleared.
                this.pendingRequestCode = -1;
                this.pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from requestSoundPermission. A grant sets the sound for the
        // stored track index; a denial or an empty result array does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared after every result, including codes handled by the
        // superclass.
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, the share item is always shown as an action with the share icon; otherwise
        // it is removed.
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    //noinspection ResourceType
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists; a spinner requested before the menu
        // existed is applied now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.enableRefreshMenu();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and the filled menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private boolean shareMenuEnabled = true;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio item matching the resolved mode is checked each time the menu is shown; any
        // shuffle mode other than SEQUENTIAL checks the "on" item.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode playlistMode = this.getShuffleMode();
                int menuItemId = (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem withCheck = subMenu.findItem(menuItemId);
                if (withCheck != null) {
                    withCheck.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Repeat OFF, and any mode not listed, checks the "off" item.
                int withCheckResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        withCheckResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        withCheckResId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem withCheck = subMenu.findItem(withCheckResId);
                if (withCheck != null) {
                    withCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Repeat items are handled only with a playlist; otherwise they fall through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Shuffle changes leave handled false, so the superclass also receives these items.
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:
                // Share text comes from the service when a track is loaded: "listening to" plus
                // its title unless the title is empty or "no track", then the URI for remote
                // items. Otherwise it comes from this screen's current item. Example: title T, not
                // remote, gives listening_to with T.
                String nowPlaying = "";
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = this.audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item1.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = this.playlist.getCurrentItem();
                    nowPlaying = this.buildNowPlayingText(item1);
                }
                // With nothing else to share, the text names the app.
                if (nowPlaying.length() == 0) {
                    nowPlaying = this.getString(R.string.listening_to, AppNameHelper.getAppName(this, this.themeIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                this.startActivity(intent);

                handled = true;
                break;
            // Stop goes to the service as a start intent for its stop action.
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt, so the rows come back
                // at the same place.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // Menu items are added with the track index as their id and the action as their group; an
        // id of -1 goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case ITEM_RINGTONE:
                if (this.ringtoneEnabled) {
                    // With settings already writable the chain skips to the storage permission;
                    // otherwise the settings screen comes first.
                    if (this.canWriteSettings()) {
                        this.requestSoundPermission(ITEM_RINGTONE, trackIndex);
                    } else {
                        this.requestSettingsPermission(ITEM_RINGTONE, trackIndex);
                    }
                }
                break;
            case ITEM_NOTIFICATION:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestSoundPermission(ITEM_NOTIFICATION, trackIndex);
                    } else {
                        this.requestSettingsPermission(ITEM_NOTIFICATION, trackIndex);
                    }
                }
                break;
            case ITEM_ALARM:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestSoundPermission(ITEM_ALARM, trackIndex);
                    } else {
                        this.requestSettingsPermission(ITEM_ALARM, trackIndex);
                    }
                }
                break;
            case ITEM_SHARE: {
                Intent shareIntent = null;
                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(trackIndex);
                        if (item1 != null) {
                            // An empty text falls back to the app name, as in the options menu
                            // share.
                            String nowPlaying = this.buildNowPlayingText(item1);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = this.getString(R.string.listening_to, AppNameHelper.getAppName(this, this.themeIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            }
            case ITEM_DOWNLOAD_NOW:
                // Only remote items that are not live streams can be downloaded.
                if (this.playlist != null) {
                    AudioItem item1 = this.playlist.getItem(trackIndex);
                    if (item1 != null && item1.isRemote() && !item1.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator;
                        // PendingIntents that differ only in extras would otherwise resolve to the
                        // same one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String currentTitle = item1.title;

                        // The service is told, once the download finishes, to play this index of
                        // this list, with the manager prefix and a pending LOAD intent so it can
                        // rebuild the list.
                        Intent playItemIntent = new Intent("com.mivorio.dev622020.app1016058.audio.action.PLAY", null, this, AudioService.class);
                        playItemIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", trackIndex);
                        playItemIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playItemIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playItemIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1595094776_bf7d8d64c7_PlaylistManager.getActionPrefix());

                        if (currentTitle != null && !currentTitle.isEmpty()) {
                            playItemIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TITLE", currentTitle);
                        }

                        Intent loadIntent = Audioplayer_1595094776_bf7d8d64c7_PlaylistManager.createLoadIntent(this, "Audioplayer_1595094776_bf7d8d64c7_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playItemIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent playItemPendingIntent = PendingIntent.getService(this, requestCode, playItemIntent, 0);
                        if (playItemPendingIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD start intent carries the URI and the autoplay intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadItem(item1.uri, false, true, playItemPendingIntent);
                            } else {
                                Intent serviceIntent =
                                    new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", item1.uri);
                                serviceIntent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY_INTENT", playItemPendingIntent);
                                this.startService(serviceIntent);
                            }
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case ITEM_DOWNLOAD_QUEUE:
                if (this.playlist != null) {
                    AudioItem item1 = this.playlist.getItem(trackIndex);
                    if (item1 != null && item1.isRemote() && !item1.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            // Queued downloads do not autoplay, so AUTOPLAY is false in the
                            // fallback intent.
                            this.audioCacheService.downloadDefault(item1.uri);
                        } else {
                            Intent serviceIntent =
                                new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", item1.uri);
                            serviceIntent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY", false);
                            this.startService(serviceIntent);
                        }
                    }
                }
                break;
            case ITEM_CANCEL_DOWNLOAD:
                if (this.playlist != null) {
                    // Cancelling needs the bound cache service; there is no start-intent fallback.
                    if (this.audioCacheService != null) {
                        AudioItem item1 = this.playlist.getItem(trackIndex);
                        if (item1 != null) {
                            this.audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                }
                break;
            case ITEM_PLAY:
            case ITEM_UNUSED:
                // Both groups play the selected row.
                this.playTrackAt(trackIndex);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            case ITEM_PAUSE:
                // Pause and stop apply only when the row is the service's current track on this
                // list.
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setResumeEnabled(false);
                    Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
                break;
            case ITEM_STOP:
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setResumeEnabled(false);
                    Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
                break;
            // Resets the row's saved progress to 0. When the row is the service's current track on
            // this list, playback also seeks to 0; the list is redrawn only when one of the resets
            // happened.
            case ITEM_RESET:
                handled = false;
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumeEnabled(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                        }
                        handled = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case ITEM_CLEAR_DOWNLOAD:
                if (this.playlist != null) {
                    AudioItem item1 = this.playlist.getItem(trackIndex);
                    if (item1 != null) {
                        // With the cache service bound the item is deleted directly; otherwise a
                        // DELETE start intent carries its URI.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(item1.uri);
                        } else {
                            Intent serviceIntent =
                                new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", item1.uri);
                            this.startService(serviceIntent);
                        }
                    }
                }
                break;
            case ITEM_TRACK_INFO:
                if (this.playlist != null) {
                    AudioItem item1 = this.playlist.getItem(trackIndex);
                    if (item1 != null) {
                        // The item is stored first because onPrepareDialog for dialog 3 reads it
                        // to start the fetch.
                        this.trackInfoItem = item1;
                        this.showDialog(3);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group reports handled, even when a guard skipped its action.
        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only managed lists are refreshed on restart: an expanded list is expanded again and a
        // saved one is reloaded with a one-day age; any other status does nothing.
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audioplayer_1595094776_bf7d8d64c7_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(24*60*60*1000);
            }
        }
    }

    /**
     * Formats an item as title, then artist, album and year in brackets, then the URI for remote
     * items, all wrapped in the listening_to string. Example: title T, artist A, year Y, not
     * remote gives "T (A, Y)". Without a title the URI alone is used; with neither the wrapped
     * text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        Context context = this;
        String nowPlaying = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            nowPlaying = item.title;

            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasArtist || hasAlbum || hasYear) {
                nowPlaying += " (";
                if (hasArtist) {
                    nowPlaying += artist;
                    if (hasAlbum) {
                        nowPlaying += ", " + album;
                    }
                    if (hasYear) {
                        nowPlaying += ", " + year;
                    }
                } else if (hasAlbum) {
                    nowPlaying += album;
                    if (hasYear) {
                        nowPlaying += ", " + year;
                    }
                } else if (hasYear) {
                    nowPlaying += year;
                }
                nowPlaying += ")";
            }
            if (item.isRemote()) {
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            nowPlaying = item.uri;
        }
        nowPlaying = context.getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        // -1 means the swatch has no primary colour, and the control bar keeps its background.
        if (primary != -1) {
            this.toolbarColor = primary;
            LinearLayout llayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (llayout != null) {
                llayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // The swatch's secondary colour becomes the controls' primary tint; -1 makes
        // applyThemeColors fall back to the toolbar theme.
        this.applyThemeColors(secondary);
    }

    /**
     * Handles click event.
     *
     * @param v the view that was clicked
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this screen's list to the service and asks it to play the list's
                // current index, or 0 with no list.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                    this.startService(serviceIntent);

                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // On this screen's list the service moves to the previous track; otherwise only
                // the UI list's current index moves, so the next play starts there.
                if (this.isPlayingQueue()) {
                    Intent serviceIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingQueue()) {
                    Intent serviceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                } else if (this.playlist != null) {
                    // The UI list advances with MANUAL as the reason; the redraw moves the
                    // current-row mark.
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast.
                Playlist.ShuffleMode playlistMode = this.getShuffleMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a
                // toast at each step.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void playTrackAt(int trackIndex) {
        // synchronize the list with the service *before* playing
        if (this.playlist != null) {
            // The index is set even when nothing plays afterwards, so the row shows as current.
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item comes from the adapter, so the index must be valid for the adapter; without
            // an item or a service no play request is sent.
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setResumeEnabled(false);
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", trackIndex);

            this.startService(serviceIntent);
            // The title view is dropped so the next update looks it up again.
            this.trackTitleView = null;

            // When not yet bound, the play intent is also used to bind, and onServiceConnected
            // refreshes the UI; otherwise the UI refreshes now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Feature switches checked by the context menu and its actions; each is true here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Populates the context menu for a playlist item.
     *
     * @param menu the context menu
     * @param index the position of the selected item in the playlist
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null) {
            // Nothing is added for an index outside the list.
            if (this.playlist.isValidIndex(index)) {
                AudioItem item = this.playlist.getItem(index);
                if (item != null) {
                    // Track info is offered only when the item exists; the menu item's id is the
                    // index, read back in onContextItemSelected.
                    menu.setHeaderTitle(item.title);
                    menu.add(ITEM_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs isNotCellPhone true, as setTrackAsSound does.
                if (this.ringtoneEnabled && this.isNotCellPhone()) {
                    menu.add(ITEM_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationEnabled) {
                    menu.add(ITEM_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled) {
                    menu.add(ITEM_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled) {
                    menu.add(ITEM_SHARE, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 2 shows the track info; its layout is kept in trackInfoView so
            // onPrepareDialog and onSaveInstanceState can reach its views. OK and cancel both
            // clear showingTrackInfo.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .create();

                break;

            // Dialog 3 is the progress dialog shown while info is fetched; onPrepareDialog starts
            // the fetch.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling stops the task, clears the pending item and removes the
                            // dialog so it is created fresh next time.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    }
                );
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fields are filled only while showingTrackInfo is set, which showTrackInfo does
                // before showing the dialog.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleTextView;
                    TextView descriptionTextView;

                    titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // A null or empty title shows the track_has_no_title text instead.
                        if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                            titleTextView.setText(this.getString(R.string.track_has_no_title));
                        }  else {
                            titleTextView.setText(this.trackInfoTitle);
                        }
                    }

                    View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistSpacerView = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section (artist, album, year, stream status, description)
                    // shows heading, spacer and text only for a non-empty value and hides all
                    // three otherwise.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistSpacerView != null) {
                            artistSpacerView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(this.trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistSpacerView != null) {
                            artistSpacerView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumSpacerView = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumSpacerView != null) {
                            albumSpacerView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(this.trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumSpacerView != null) {
                            albumSpacerView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearSpacerView = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearSpacerView != null) {
                            yearSpacerView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(this.trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearSpacerView != null) {
                            yearSpacerView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastSpacerView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastSpacerView != null) {
                            shoutcastSpacerView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(this.trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastSpacerView != null) {
                            shoutcastSpacerView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionSpacerView = this.trackInfoView.findViewById(R.id.description_line);
                    descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionSpacerView != null) {
                            descriptionSpacerView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(this.trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog's content has
                                // been laid out.
                                scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                                );
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionSpacerView != null) {
                            descriptionSpacerView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                if (this.trackInfoItem != null) {
                    // A local copy is kept because the field is cleared in the catch block and by
                    // the listener classes, which receive this copy.
                    final AudioItem trackInfoItem = this.trackInfoItem;
                    if (trackInfoItem.type.isLiveStream()) {
                        // Live streams start a metadata task only when their URL differs from
                        // lastBad7Html. Otherwise the info shows with ShoutcastInfo.empty() and no
                        // task is started.
                        if (hasChangedLastHtml(trackInfoItem.uri)) {
                            this.trackInfoItem = trackInfoItem;
                            MetadataTask metadataTask = new MetadataTask(new Audioplayer_1595094776_bf7d8d64c7_MetadataResultListener(this, trackInfoItem));
                            this.trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{trackInfoItem.uri});
                        } else {
                            this.showTrackInfo(trackInfoItem, ShoutcastInfo.empty());
                        }
                    } else {
                        this.trackInfoItem = trackInfoItem;
                        TrackInfoListener resultListener = new Audioplayer_1595094776_bf7d8d64c7_TrackTagsListener(this, trackInfoItem);

                        // Asset tracks read tags from the packaged file; other non-live tracks
                        // read them from the URI with StreamInfoTask.
                        if (trackInfoItem.isAsset()) {
                            AssetMetadataTask fileTask = new AssetMetadataTask(resultListener);
                            this.trackInfoTask = fileTask;
                            try {
                                String assetFileName = trackInfoItem.uri;
                                // Example: folder "music" and file "intro.mp3" open the asset
                                // "music/intro.mp3". A null or empty folder leaves the name
                                // unchanged, as does a playlist that is still loading.
                                String playlistFolder = this.playlist != null ? this.playlist.folder : null;
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    assetFileName = playlistFolder + "/" + assetFileName;
                                }
                                // A missing or unreadable asset throws IOException; the fetch
                                // state is cleared and the fallback runnable is posted instead.
                                fileTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetFileName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Audioplayer_1595094776_bf7d8d64c7_TrackInfoFallbackRunnable(this, trackInfoItem));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(resultListener);
                            this.trackInfoTask = streamTask;
                            streamTask.execute(new String[]{trackInfoItem.uri});
                        }
                    }
                } else {
                    // With no pending item the error runnable is posted.
                    if (this.handler != null) {
                        this.handler.post(new Audioplayer_1595094776_bf7d8d64c7_TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Ends a fetch and shows its result. Task and item are cleared at once; the rest runs through
     * the handler on the main thread, closing the progress dialog, building the texts and opening
     * dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;

        if (this.handler != null) {
            this.handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        String eol = System.getProperty("line.separator");

                        // Compared by reference with ShoutcastInfo.empty(); in that case only the
                        // item's title is shown and the stream status section hides.
                        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                            String shoutcastTitle = shoutcastInfo.getSongTitle();
                            if (shoutcastTitle.length() > 0) {
                                // Example: title T and stream song S give T, two line separators,
                                // then S.
                                trackInfoTitle = item.title + eol + eol + shoutcastTitle;
                            } else {
                                trackInfoTitle = item.title;
                            }

                            // A non-zero status shows the online text, 0 the offline one, followed
                            // by listener counts, peak, maximum and bitrate, one per line.
                            trackInfoShoutcast = getString(
                                shoutcastInfo.status != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline
                            ) + eol +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                        } else {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }
                        // Artist, album and year are emptied, so those sections hide in dialog 2.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;

                        // Each new result opens at the top of the scroll view.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        hasChangedLastHtml(item.uri);
                    }
                }
            );
        }
    }

    /**
     * True for any non-null URL that differs from lastBad7Html. Null yields false.
     */
    // Steps of the track-info classes (TrackTagsListener, TrackInfoFallbackRunnable).
    void clearTrackInfoTask() {
        this.trackInfoTask = null;
    }

    /**
     * The next opening of dialog 2 scrolls to the top.
     */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * With no pending item, preparing dialog 3 posts the error runnable instead of starting a
     * fetch.
     */
    void clearTrackInfoItem() {
        this.trackInfoItem = null;
    }

    /**
     * Example: lastBad7Html null and a non-null URL gives true; a URL equal to lastBad7Html gives
     * false.
     */
    private boolean hasChangedLastHtml(String uriString) {
        return uriString != null && !uriString.equals(this.lastBad7Html);
    }
}
