/*
 * Shows a track list built from resource arrays, plays it through a bound AudioService, and offers
 * per-track actions: setting a ringtone, notification or alarm tone, sharing, showing track info,
 * and driving the audio cache. The playlist either comes straight from the resource arrays or,
 * when expandable, from the PlaylistManager service, which loads, expands and saves it and replies
 * by local broadcasts that PlaylistManagerReceiver turns into a new playlist field and a service
 * update. The player binding starts in onStart and ends in onStop, and each connection reconciles
 * the activity's playlist with the service's and runs any pending auto-play once. Shuffle and
 * repeat modes live in SharedPreferences and take precedence over playlist or service values.
 * Track info runs as managed dialog 3, which starts a background lookup, and then dialog 2, filled
 * from trackInfo fields that survive recreation through the saved-instance bundle.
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
import android.graphics.Color;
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
 * Displays a list of audio stream and audio file links.
 */
public class Audioplayer_1595094452_c0ae02660d extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it about the "material"
     * key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * App name id used in the share fallback text. -1 means not yet resolved, and onCreate fills
     * it through AppNameHelper only in that case, so it is resolved once per instance.
     */
    int appKey = -1;
    /**
     * Cancelled and cleared in onStop so a running cache scan does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info description. onPrepareDialog reapplies it, showTrackInfo and
     * updateTrackInfo reset it to 0, and onSaveInstanceState reads it back from the live
     * ScrollView.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo strings hold the text of dialog 2: showTrackInfo fills them, onPrepareDialog
     * copies them into the view, and onSaveInstanceState and onCreate carry them across
     * recreation. A null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Non-null means a lookup is pending, so
     * onSaveInstanceState stores it under "GettingTrackInfo" and onCreate then treats track info
     * as in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task. The progress dialog's cancel and onDestroy cancel it, and showTrackInfo
     * and stopTrackInfoLookup clear it once results are in.
     */
    TrackInfoTask infoTask;
    /**
     * Stream URI that differsFromLastBadHtml compares against to skip a metadata fetch. The
     * volatile modifier makes a write from any thread visible to the UI thread. It is saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist goes through PlaylistManager. It decides whether onStop saves the
     * list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a first launch that did not come from a notification; cleared after the first
     * chance to auto-play, whether or not playback started.
     */
    private boolean autoPlayOnStart;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu. It is null before the menu exists or when the action was
     * removed, and spinner requests made meanwhile wait in spinnerPending.
     */
    private MenuItem refreshItem;
    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText" and compared with the
     * no_track string to tell a real title from the placeholder.
     */
    private String statusText;
    /**
     * Set when showRefreshSpinner ran before refreshItem existed; onCreateOptionsMenu then shows
     * the spinner, which clears it.
     */
    private boolean spinnerPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is set for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open; its OK and cancel handlers clear it, and onPrepareDialog fills
     * the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown and played. When the service already holds a matching list, the
     * connection callback swaps this field to the service's instance so both work on one object.
     */
    private Playlist playlist;

    // Indicate which app action was requested.
    private int permissionRequestCode = -1;
    /**
     * permissionRequestCode (1 ringtone, 2 notification, 3 alarm, -1 none) and pendingItemIndex
     * carry a tone request across the rationale dialog, the system permission prompt and the
     * settings screen. Every outcome resets both to -1.
     */
    private int pendingItemIndex = -1;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the last one instead of
     * queueing another toast.
     */
    private Toast toast = null;

    // The color states of the status icons.
    private int activeColor = 0xdfffffff;
    /**
     * Both colors start equal. After applyThemeColors, offColor is the theme's secondary text
     * color whenever a toolbar theme attribute exists.
     */
    private int offColor = 0xdfffffff;

    // Indicate whether service binding has happened/started.
    private boolean serviceBound = false;
    /**
     * bindingStarted covers the gap between bindService and onServiceConnected. onStop unbinds
     * when either flag is set and then clears both.
     */
    private boolean bindingStarted = false;

    /**
     * These flags gate the context-menu entries and their handling in onContextItemSelected;
     * showShareAction gates the toolbar share action.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Next visibility that the blinker applies to the current-time label; it is flipped on each
     * blink.
     */
    private boolean titleVisible = false;
    /**
     * Created on the thread that builds the activity, so posted runnables run there. showTrackInfo
     * uses it to touch dialogs from lookup callbacks.
     */
    private final Handler handler = new Handler();

    /** Surface.ROTATION_* value of the display when the activity was created. */
    private int displayRotation = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1. It wins over autoPlayOnStart and
     * is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;
    private int toolbarColor;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheServiceHandle cacheServiceHandle;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Reconciles the playlist with the bound AudioService on connect and then runs deferred
     * auto-play, because playTrack does nothing while audioService is null.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder. audioService is null-checked below because
            // serviceRef.get() can yield null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Controls are synced before the playlist is reconciled, so they can show the older
            // list until a later sync.
            updateSeekAndControls();
            // If the service is paused on this playlist, the current-time label starts blinking to
            // show the pause.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (null != playlist && null != audioService) {
                Playlist oldList = audioService.getPlaylist();
                // A service with no list, or an empty one, takes this activity's playlist and
                // starts at position 0 with resume turned off.
                if (null == oldList || oldList.size() == 0) {
                    // New service or audio service played playlist from another activity.
                    audioService.setPlaylist(playlist);
                    // Resetting startPosition and disabling resume makes the next play start from
                    // the beginning of a track.
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                } else if (playlist.matches(oldList)) {
                    // A matching list: adopt the service's instance so current index, order and
                    // modes are shared, then rebind the adapter to it.
                    playlist = oldList;

                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);

                    // The adapter can still be null here if the playlist view was never built.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.setPlaylist(oldList);
                    }
                }

                // canAutoPlay, traced: service stopped gives true; paused on another playlist
                // gives true; paused on this playlist gives false; playing anything gives false.
                boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playingPlaylist);
                // An explicit track wins over auto-play on start. Both requests are consumed here
                // so later reconnects do not replay them.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
            // The icons follow getShuffleMode and getRepeatMode, which prefer the saved
            // preferences.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Fills cacheService once bound, then points it at "audio_cache.dat" and merges this
     * activity's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // setCurrentItem must come before loadAndMerge so the merge targets the shared cache
            // file.
            cacheService.setCurrentItem("audio_cache.dat");
            cacheService.loadAndMerge("Audioplayer_1595094452_c0ae02660d_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag and handle leaves cacheService set; callers check cacheService
            // before use.
            cacheBound = false;
            cacheServiceHandle = null;
        }

    };

    /**
     * Toggles the current-time label each time the Blinker runs its task; started while paused and
     * stopped by stopTitleBlink or onDestroy.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each run flips the label, so alternate runs hide and show it; stopTitleBlink leaves
            // it visible.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    // Update the progress bar and the "current time" label.
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Reschedules itself every 1000 ms only while the service is playing; the chain ends
            // when playback stops or onStop nulls seekBar.
            if (audioService != null && seekBar != null) {
                int progress = audioService.getCurrentPosition();
                // -1 means the service has no position; the bar gets that value and the label
                // shows "0:00".
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
                else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }
                // The next run is queued only while playing, so a pause stops the updates until
                // updateSeekAndControls starts them again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for a track: title, details in parentheses and, for web links, the URI.
     */
    private String trackDescription(AudioItem item) {
        // Stays empty when item is null or has neither title nor URI; the result still goes
        // through the listening_to string below.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details appear only when at least one part is present. Examples: title "Song",
                // artist "A", album "", year "1999" gives "Song (A, 1999)"; no artist with album
                // "B" and year "2001" gives "Song (B, 2001)"; only year "1999" gives "Song
                // (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    // With an artist, album and year follow it after commas; without one, album
                    // leads and year follows.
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
                // Remote items add the URI after a space, giving "Song (A, 1999) " followed by
                // item.uri; local items give the title alone.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the URI is the whole text; with neither, text stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The text is always wrapped in the listening_to format string.
        return getString(R.string.listening_to, text);
    }

    /**
     * Automatically sets a new ringtone, notification sound, or alarm tone. Requires permission to save to external storage.
     * @param requestCode The request code passed to the intent.
     * @param position The index of the track in the list to set as new tone.
     */
    private void startSaveWithPermission(int requestCode, int position) {
        // Stored before any prompt so onRequestPermissionsResult and onActivityResult know which
        // tone and track to finish.
        permissionRequestCode = requestCode;
        pendingItemIndex = position;
        // Without storage permission the tone is set later, if at all, from the permission
        // callback.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for an explanation first, only the OK button of this dialog
            // goes on to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Yes button clicked
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code, not a new one, goes to the prompt so
                                        // the callback's switch matches.
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1595094452_c0ae02660d.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    // No button clicked
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // The negative button and any other button both drop the
                                    // pending request.
                                    default:
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed: ask directly, with the same code that
                // onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            // onRequestPermissionsResult() gets called to handle permission responses.
        } else {
            // Permission available to set tone.
            switch (requestCode) {
                // Permission held: codes 1, 2 and 3 map to ringtone, notification and alarm; any
                // other code sets nothing but still clears the pending state.
                case 1:
                    setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Loads previously-saved playlist from disk.
     * @param oldestAllowed Maximum age, in milliseconds, of a saved playlist to use.
     */
    private void loadPlaylist(long oldestAllowed) {
        // Load previous playlist.
        Intent intent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595094452_c0ae02660d.PlaylistManager.action.LOAD", null, this, Audioplayer_1595094452_c0ae02660d_PlaylistManager.class);
        // The manager reads the same JSON file name that savePlaylist and expandPlaylist pass; its
        // answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595094452_c0ae02660d_playlist.json");
        // Callers pass 86400000 ms, which is one day, or 0 from onCreate when track info was
        // showing or being fetched.
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS", oldestAllowed);
        // Runs asynchronously; the playlist field does not change until the broadcast arrives.
        startService(intent);
    }

    /**
     * Shows the TrackInfo dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Release item.
        infoTask = null;
        // Clearing these first means onSaveInstanceState no longer records a lookup as pending.
        trackInfoItem = null;
        if (handler != null) {
            // The dialog work runs through the handler, so it happens on the activity's thread
            // whichever thread delivered the result.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Drops the managed progress dialog so the next showDialog(3) builds a fresh
                    // one and fresh cancel listener.
                    removeDialog(3);
                    String shoutcast = "";
                    // ShoutcastInfo.empty() is compared by reference, so only that instance counts
                    // as no metadata.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String crlf = System.getProperty("line.separator");
                        // With a song title, the dialog title becomes the item title, a blank
                        // line, then the song, joined with the platform line separator.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline by whether status is non-zero, current and
                        // unique listeners, peak, maximum, and bitrate.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + crlf + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + crlf + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + crlf + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + crlf + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared so no section from an earlier track stays
                    // visible.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    // Set before showDialog(2) because onPrepareDialog fills the view only while
                    // it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Updates the visual state of the shuffle button.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // The shuffle icon is found by id each call; if the layout lacks it, nothing happens.
        int color = offColor;
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            // Only SEQUENTIAL and any unlisted mode reset the drawable; SHUFFLE just recolors the
            // current one.
            switch (shuffleMode) {
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = offColor;
                    break;
            }

            // SRC_IN replaces the drawable's colors with the tint while keeping its alpha shape.
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist, the service playlist, the icon and the
     * preferences, then shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list is handled separately because it can be a different instance from
        // this activity's playlist.
        Playlist servicePL = audioService != null ? audioService.getPlaylist() : null;
        if (servicePL != null) {
            servicePL.shuffleMode = shuffleMode;
            // hasSameOrder detects the list already shuffled above; skipping it there keeps one
            // shuffle per toggle.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePL.hasSameOrder(playlist))) {
                // Only shuffle the service playlist if it is not the instance shuffled above.
                servicePL.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved under "PLAYLIST_MODE" with commit, which writes synchronously, so
                // getShuffleMode reads the new mode at once.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The options menu passes null, so only the toolbar toggle shows a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Updates the visual state of the repeat button.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        int color = offColor;
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            // ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF share the plain repeat
            // drawable and differ in tint.
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int accentColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIcon.setColorFilter(accentColor);
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case OFF:
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = offColor;
                    break;
            }

            // This final tint decides the color in every case, after any filter set inside the
            // switch.
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same flow as setShuffleMode for the repeat mode, saved under "REPEAT_MODE"; the service gets
     * the mode through its own setRepeatMode rather than its playlist field.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows a permission request dialog.
     * @param message The message to display in the dialog
     * @param positiveListener What happens when the user clicks a button.
     * @param cancelListener What happens when the user dismisses the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument; back or an
        // outside touch goes to cancelListener instead.
        new AlertDialog.Builder(Audioplayer_1595094452_c0ae02660d.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows either the play or the pause button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the service is playing this playlist; playing another list leaves
        // the play button.
        isPlaying = (isPlaying && isPlayingPlaylist());
        // Views are looked up lazily because the controls come from a ViewStub and may be absent.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @param html URI of the stream.
     * @return true if the URI is not the last one whose status page could not be read.
     */
    private boolean differsFromLastBadHtml(String html) {
        // Null gives false, so a missing URI is treated like the last bad one and no metadata
        // fetch starts.
        return html != null && !(html.equals(lastBadHtml));
    }

    // Steps of the track-info classes (TrackTagsListener, TrackInfoFallbackRunnable).
    void stopTrackInfoLookup() {
        // Hooks that let the track-info helper classes reset the lookup task, the scroll offset
        // and the pending item.
        infoTask = null;
    }

    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        trackInfoItem = null;
    }

    /**
     * Asks the user to grant WRITE_SETTINGS permission in the system settings.
     * @param requestCode The request code passed to the intent.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Same pending-request bookkeeping as startSaveWithPermission; after the settings screen,
        // onActivityResult with code 50 picks it up.
        permissionRequestCode = requestCode;
        pendingItemIndex = position;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Yes button clicked
                            case DialogInterface.BUTTON_POSITIVE:

                                // The permission is not asked for at runtime; the user is sent to a
                                // settings activity.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page of this app rather than
                                // the general list.
                                intent.setData(Uri.parse("package:com.mivorio.dev622020.app1016058"));
                                // Request code 50 is the one onActivityResult checks.
                                startActivityForResult(intent, 50);
                                break;
                            // No button clicked
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Created once with empty text; later calls only swap the text and show it again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Caches the total-time view lazily, as setCurrentTime does for the current time.
     */
    private void setTotalTime(String totalTime) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTime);
        }
    }

    /**
     * Recolors the playback controls. A color of -1 takes the color from the toolbar theme.
     */
    private void applyThemeColors(int primaryColor) {
        ImageView iv;
        // Color.WHITE, which is -1 as an int, asks for the toolbar theme's primary text color; if
        // the theme attribute resolves to 0, activeColor keeps its previous value.
        if (primaryColor == Color.WHITE) {
            int paletteTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (paletteTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, paletteTheme));
                activeColor = primaryColor;
            }
        } else {
            // Any other color is used as the active color as given.
            activeColor = primaryColor;
        }
        // offColor starts equal to activeColor and becomes the theme's secondary text color,
        // derived from activeColor, when a toolbar theme exists.
        offColor = activeColor;
        int paletteTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (paletteTheme != 0) {
            offColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, paletteTheme), activeColor);
        }
        // ImageButton extends ImageView.
        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat get the off color here whatever their mode; updateShuffleIcon and
        // updateRepeatIcon recolor them per mode.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Sets a track as ringtone, notification sound or alarm sound.
     *
     * @param position Position in audio list of the track.
     */
    private void setTrackAs(int position, int ringtoneType) {
        // Checks in order: storage mounted, playlist present, valid index, not a live stream,
        // telephony for ringtones; each failure ends in a long toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range position gives null and the could-not-get-item toast instead of
                // an exception.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    // A live stream has no file to save, so every tone type is refused for it.
                    if (item.type.isLiveStream()) {
                        // Disallow ringtone selection for live streams.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Disallow ringtone selection on wireless-only devices.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the saving; its RINGTONE_SET or ERROR broadcast
                        // goes to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_ITEM", item);
                        // The item, its playlist folder and the tone type are everything the
                        // service receives.
                        intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // No playlist.
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    /**
     * Starts playing a track of the playlist in the service.
     * @param trackIndex Index of the track in the playlist.
     */
    private void playTrack(int trackIndex) {
        // The playlist's current index changes even when no item or service is found below.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item comes from the adapter, so trackIndex must be valid in the adapter's list; a
        // null adapter or item leaves playback untouched.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (null != item) {
            // Without a connected service nothing starts; onServiceConnected handles pending
            // auto-play instead.
            if (audioService != null) {
                // The service is given this playlist before the play intent, so TRACK_INDEX refers
                // to it.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumeEnabled(false);

                // The play action targets the service's own class; TRACK_INDEX names the track to
                // start.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Nulling the cached title view makes updateSeekAndControls rewrite the title from
                // the new now-playing text.
                trackTitleView = null;
                // startService keeps the service running; binding here covers a play request made
                // before onStart's binding completed or after onStop dropped it.
                if (!serviceBound) {
                    bindingStarted = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekAndControls();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1595094452_c0ae02660d_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Gets the analytics event name.
     *
     * @return The event name.
     */
    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getTypeLabel(int type) {
        int resId;
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
        }
        return getString(resId);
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
        // Delegates to the shared ParentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Callback method for responding to the permission requests.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Granted only when the first result is PERMISSION_GRANTED; an empty result array, as when
        // the prompt is interrupted, counts as denied.
        boolean granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        // Codes 1 to 3 are this activity's tone requests and use pendingItemIndex; other codes go
        // to the superclass.
        switch (requestCode) {
            case 1:
                if (granted) {
                    setTrackAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (granted) {
                    setTrackAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (granted) {
                    setTrackAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The reset runs for every code, granted or not, so each request is tried once.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the settings round trip from requestWriteSettingsPermission; if writing is now
        // allowed, the storage-permission step runs next.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Restart pending requested operation.
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    // Restarts with the stored code and position; startSaveWithPermission stores
                    // both again before its own checks.
                    startSaveWithPermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                // Permission was not granted.
                permissionRequestCode = -1;
                // Denied settings access drops the pending tone request.
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when an item in the RecyclerView is tapped.
     * @param position The position in the list of the selected item.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        // Tapping a row plays it at once, with the same auto-bind behavior as playTrack elsewhere.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions leave the menu empty, so no entry can carry a bad position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
                // track info) and the item id carries the track position, which
                // onContextItemSelected decodes.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as well as its flag; setTrackAs checks telephony
            // again before saving.
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateItemContextMenu; -1 is treated as a
        // menu item from elsewhere.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        // Groups above 6 come from menus built outside this class; the same position-in-item-id
        // rule applies.
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (canSetRingtone) {
                    // Tone actions take two steps: WRITE_SETTINGS through the settings screen when
                    // missing, then storage permission in startSaveWithPermission.
                    if (canWriteSettings()) {
                        startSaveWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        startSaveWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        startSaveWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (canShare) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Share some text, followed by a URL.
                            String text = trackDescription(audioItem);
                            // When the description is empty, the share text names the app instead.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppNameHelper.getAppName(this, appKey));
                            }
                            // Plain-text ACTION_SEND, started without a chooser.
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem trackInfo = playlist.getItem(position);
                    if (trackInfo != null) {
                        // Stored so onPrepareDialog(3) knows which item to look up; showDialog(3)
                        // opens the progress dialog that starts the lookup.
                        trackInfoItem = trackInfo;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem cachedItem = playlist.getItem(position);
                    // Downloading applies only to remote tracks that are not live streams; other
                    // tracks are skipped without a message.
                    if (cachedItem != null && cachedItem.isRemote() && !cachedItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent apart from earlier ones,
                        // since equal intents with the same code map to one PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist playlistToPlay = playlist;
                        String trackTitle = cachedItem.title;
                        // The play intent is wrapped below in a PendingIntent and handed to the
                        // cache service along with the download request.
                        intent = new Intent("com.mivorio.dev622020.app1016058.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", position);
                        // Player type 0 matches the value used by onStart's binding and by the
                        // play button.
                        intent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                        // So service can tell if already has playlist.
                        if (playlistToPlay != null) {
                            intent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_ID", playlistToPlay.id);
                        }
                        // The manager's action prefix and a PendingIntent for loading this
                        // activity's saved playlist file travel with the play request.
                        intent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1595094452_c0ae02660d_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev622020.app1016058.extra.TITLE", trackTitle);
                        }

                        Intent loadPlaylistIntent = Audioplayer_1595094452_c0ae02660d_PlaylistManager.createLoadIntent(
                                this,
                                "Audioplayer_1595094452_c0ae02660d_playlist.json"
                        );
                        // The load intent gets its own fresh request code, separate from the play
                        // PendingIntent's.
                        intent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        // A null PendingIntent ends in the unable-to-start toast instead of a
                        // download.
                        PendingIntent pi = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pi != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true starts the cache service with the
                            // same PendingIntent.
                            if (cacheService != null) {
                                cacheService.downloadItem(cachedItem.uri,
                                        false, true, pi);
                            } else {
                                intent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                // The URI of the audio file to download.
                                intent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", cachedItem.uri);
                                intent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // The later groups: 12 downloads without auto-play, 13 cancels a download, 14 and 15
            // play, 16 pauses, 17 stops, 18 resets progress, 19 deletes the cache entry.
            case 12:
                if (playlist != null) {
                    AudioItem cachedItem = playlist.getItem(position);
                    if (cachedItem != null && cachedItem.isRemote() && !cachedItem.type.isLiveStream()) {
                        // Same direct-or-intent choice as group 11, with AUTOPLAY false and no
                        // PendingIntent.
                        if (cacheService != null) {
                            cacheService.downloadDefault(cachedItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            // The URI of the audio file to download.
                            intent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", cachedItem.uri);
                            intent.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem cachedItem = playlist.getItem(position);
                    if (cachedItem != null) {
                        cacheService.cancelDownload(cachedItem.uri);
                    }
                }
                break;
            case 14:
                // Intentional fall-through to 15.
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                boolean usePI = false;
                // Pause applies only when the service is on this playlist and the position is its
                // current track; any other row does nothing.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Pause if playing current track.
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    usePI = true;
                }
                if (usePI) {
                    startService(intent);
                }
                break;
            case 17:
                boolean useSI = false;
                // Stop follows the same rule as pause: only this playlist's current track.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // If playing stop.
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    useSI = true;

                }
                if (useSI) {
                    startService(intent);
                }
                break;
            // Group 18 sets the stored progress to 0; for the current track it also seeks the
            // player to 0.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean doNotify = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // If playing, reset progress.
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }

                        doNotify = true;
                    } else if (cacheService != null) {
                        // Or update cache item if not playing.
                        cacheService.setItemProgress(playlist.getUri(position), 0);

                        doNotify = true;
                    }
                    // The list redraws only when a progress value changed.
                    if (doNotify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem cachedItem = playlist.getItem(position);
                    if (cachedItem != null) {
                        // Deletion goes to the bound cache service or, if unbound, as a DELETE
                        // intent that starts it.
                        if (cacheService != null) {
                            cacheService.deleteItem(cachedItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            // The URI of the audio file to delete.
                            intent.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", cachedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group consumes the selection, even when its checks skipped the action.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Managed dialogs: onCreateDialog runs once per id until removeDialog, while
        // onPrepareDialog runs before every show.
        switch(id) {
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog so the
                // next request builds a new one; with no task running, the dialog just closes.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState read it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo, so saved state no
                                // longer records the dialog as open.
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
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only while showingTrackInfo is true. Each optional section shows its
        // heading, divider and text together, or hides all three when its value is null or empty.
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // A missing title shows the track_has_no_title string.
                tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View labelTitle = trackInfoView.findViewById(R.id.artist_heading);
            View dividerTitle = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (labelTitle != null) {
                    labelTitle.setVisibility(View.VISIBLE);
                }
                if (dividerTitle != null) {
                    dividerTitle.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelTitle != null) {
                    labelTitle.setVisibility(View.GONE);
                }
                if (dividerTitle != null) {
                    dividerTitle.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            labelTitle = trackInfoView.findViewById(R.id.album_heading);
            dividerTitle = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (labelTitle != null) {
                    labelTitle.setVisibility(View.VISIBLE);
                }
                if (dividerTitle != null) {
                    dividerTitle.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelTitle != null) {
                    labelTitle.setVisibility(View.GONE);
                }
                if (dividerTitle != null) {
                    dividerTitle.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            labelTitle = trackInfoView.findViewById(R.id.year_heading);
            dividerTitle = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (labelTitle != null) {
                    labelTitle.setVisibility(View.VISIBLE);
                }
                if (dividerTitle != null) {
                    dividerTitle.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelTitle != null) {
                    labelTitle.setVisibility(View.GONE);
                }
                if (dividerTitle != null) {
                    dividerTitle.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            labelTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
            dividerTitle = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (labelTitle != null) {
                    labelTitle.setVisibility(View.VISIBLE);
                }
                if (dividerTitle != null) {
                    dividerTitle.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelTitle != null) {
                    labelTitle.setVisibility(View.GONE);
                }
                if (dividerTitle != null) {
                    dividerTitle.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            labelTitle = trackInfoView.findViewById(R.id.description_heading);
            dividerTitle = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            // Only the description section restores the scroll offset, since it sits in the scroll
            // view.
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (labelTitle != null) {
                    labelTitle.setVisibility(View.VISIBLE);
                }
                if (dividerTitle != null) {
                    dividerTitle.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    //restore scroll pos.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll runs in a post so it applies after the new text has been laid
                        // out.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (labelTitle != null) {
                    labelTitle.setVisibility(View.GONE);
                }
                if (dividerTitle != null) {
                    dividerTitle.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for trackInfoItem; every path ends in showTrackInfo or in
            // a posted fallback or error runnable.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams query SHOUTcast or Icecast metadata unless their URI equals
                // lastBadHtml, in which case the dialog opens at once with empty info.
                if (item.type.isLiveStream()) {
                    // SHOUTcast and Icecast
                    if (differsFromLastBadHtml(item.uri)) {
                        trackInfoItem = item;
                        // The listener receives the result for this item; infoTask is set so
                        // cancel and onDestroy can stop it.
                        MetadataTask icecastTask = new MetadataTask(new Audioplayer_1595094452_c0ae02660d_MetadataResultListener(this, item));
                        infoTask = icecastTask;
                        icecastTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoListener infoListener = new Audioplayer_1595094452_c0ae02660d_TrackTagsListener(this, item);
                    // Assets are read through an AssetFileDescriptor. A playlist folder prefixes
                    // the path: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                    // folder leaves the uri alone.
                    if (item.isAsset()) {
                        // Assets
                        AssetMetadataTask metaTask = new AssetMetadataTask(infoListener);
                        infoTask = metaTask;
                        try {
                            String assetPath = item.uri;
                            if (playlist != null) {
                                String assetFolder = playlist.folder;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetPath = assetFolder + "/" + assetPath;
                                }
                            }

                            // openFd throws IOException for a missing asset or for one stored
                            // compressed; the catch below falls back.
                            metaTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            // On failure the lookup state is cleared and the fallback runnable is
                            // posted for this item.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audioplayer_1595094452_c0ae02660d_TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        // Audio files
                        StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                        // Other tracks are read by StreamInfoTask from their URI.
                        infoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            } else {
                // No item to look up: the error runnable is posted.
                if (handler != null) {
                    handler.post(new Audioplayer_1595094452_c0ae02660d_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        boolean standardMenu = false;
        // With showShareAction the share action always sits in the toolbar with the share icon;
        // otherwise it is removed.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh action stays only for expandable playlists; a spinner requested earlier is
        // applied now that refreshItem exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (spinnerPending) {
                showRefreshSpinner();
            }
        } else {
            // Clearing refreshItem makes later spinner requests wait in spinnerPending.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the superclass overload that also takes the inflater and a standard-menu flag.
        return super.onCreateOptionsMenu(inflater, menu, standardMenu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout that onCreate uses.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any running lookup; a cancelled AsyncTask does not deliver onPostExecute.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        // Drops the service reference; the binding itself was released in onStop.
        audioService = null;
        // Stops the blinker so it stops toggling the label.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts feed the three receivers registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1595094452_c0ae02660d_activity_title);
        // The music controls are inflated into the stub before any control lookup below.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of overriding
            // it.
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) {
                // Couldn't inflate
                vs.setVisibility(View.GONE);
            }
        }

        // Each control forwards clicks to onClick, which dispatches by view id; missing views are
        // skipped.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that content changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (appKey == -1) {
            appKey = AppNameHelper.getAppNameId(this);
        }

        // True if track info was being shown or fetched.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Either a showing dialog or a pending item marks track info as active; the playlist
            // load below then uses a max age of 0.
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            // The trackInfo strings and scroll offset return so onPrepareDialog can refill dialog
            // 2 after recreation.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title returns through setTrackTitle, which also sets statusText again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Spinner, refresh-action and expandable flags return so the menu looks the same after
            // recreation.
            spinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Read intent extras.
        Intent intent = getIntent();
        boolean fromNotification = false;
        // AutoPlayTrack picks a track to start; fromNotification suppresses auto-play on start.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a rotation passes saved state, so autoPlayOnStart is false; a launch from the
        // notification also gives false; a plain first launch gives true.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // When the manager is already loading or expanding, no new request starts;
        // PlaylistManagerReceiver picks up its result.
        if (!Audioplayer_1595094452_c0ae02660d_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audioplayer_1595094452_c0ae02660d_track_types,
                    R.array.Audioplayer_1595094452_c0ae02660d_track_files);
            // Expandable lists load the saved JSON with a max age of 86400000 ms, one day, or 0
            // when track info was showing or being fetched.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load previously-saved playlist.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Create a new playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id, source, modes and owner class name as expandPlaylist sets.
                builder.id = "Audioplayer_1595094452_c0ae02660d/playlist_13";
                builder = builder.fromResources(
                        this,
                        R.array.Audioplayer_1595094452_c0ae02660d_track_files,
                        R.array.Audioplayer_1595094452_c0ae02660d_track_titles,
                        R.array.Audioplayer_1595094452_c0ae02660d_track_descriptions,
                        R.array.Audioplayer_1595094452_c0ae02660d_track_types
                );

                builder.source = Playlist.PlaylistSource.AUTOMATIC;

                // Modes come from preferences first, through getShuffleMode and getRepeatMode.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The ID allows this playlist to be matched with service.
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // Creates the adapter and tries auto-play; if the service is not yet connected,
                // auto-play is left for onServiceConnected.
                refreshPlaylistView();
            }

        } else {
            // Only a fresh start recomputes the flags; after recreation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audioplayer_1595094452_c0ae02660d_track_types,
                        R.array.Audioplayer_1595094452_c0ae02660d_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the spinner, deferred through spinnerPending until
            // the menu exists.
            if (Audioplayer_1595094452_c0ae02660d_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Recorded once at creation.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // White selects the colors from the toolbar theme.
        applyThemeColors(Color.WHITE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.share:
                // Include title of current song or pointer to
                // application if not yet listening to audio.
                String shareMessageTitle = "";
                // With a loaded track, the share text is the now-playing text in listening_to,
                // plus the item URI for remote items; the no_track placeholder is never shared as
                // a title.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareMessageTitle = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (shareMessageTitle.length() > 0) {
                            shareMessageTitle += " ";
                        }
                        shareMessageTitle += item2.uri;
                    }
                } else if (playlist != null) {
                    // Without a loaded track, the playlist's current item, if any, is described by
                    // trackDescription.
                    int pos = playlist.getCurrentIndex();
                    if (pos != -1) {
                        shareMessageTitle = trackDescription(playlist.getCurrentItem());
                    }
                }
                // Still empty: the app name goes into listening_to instead.
                if (shareMessageTitle.length() == 0) {
                    shareMessageTitle = getString(R.string.listening_to, AppNameHelper.getAppName(this, appKey));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessageTitle);

                startActivity(intent);
                result = true;
                break;
            // Stop goes to the service only if bound; the item counts as handled either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            case R.id.refresh:
                // Re-expand playlist.
                saveListPosition();
                // Saves the list position first, then starts a new expansion with its spinner.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // The shuffle items return false, so the superclass also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            // Repeat items need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;

                break;
            default:
                // Do nothing by default.
                result = false;
        }
        // The superclass handles the item only when this switch did not.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem parent = menu.findItem(R.id.shuffle_mode);
        if (parent != null) {
            SubMenu subMenu = parent.getSubMenu();
            if (subMenu != null) {
                // Checks the submenu entry that matches the current shuffle mode.
                MenuItem check = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (check != null) {
                    check.setChecked(true);
                }
            }
        }

        parent = menu.findItem(R.id.repeat_mode);
        if (parent != null) {
            SubMenu subMenu = parent.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default; ALL_TRACKS and ONE_TRACK select their own entries.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem check = subMenu.findItem(id);
                if (check != null) {
                    check.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position and the playlist's state so restoreListPosition can return to
        // the same row.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists act here: EXPANDED re-expands and returns, SAVED reloads with
        // one day's max age, other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audioplayer_1595094452_c0ae02660d_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is kept for a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending lookup's item is saved so onCreate knows track info was being fetched.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open; otherwise no
        // offset is saved and onCreate falls back to 0.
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

        // Key names must match those read in onCreate.
        outState.putBoolean("StartProgressWhenActionReady", spinnerPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * bindingStarted stops a second bind while the first is still pending. onStop resets it
     * whenever a binding was started.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Re-read on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only if neither bound nor pending; onStop clears both flags.
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;

            // The START action with player type 0, bound with BIND_AUTO_CREATE, creates the
            // service if it is not running.
            Intent bind = new Intent("com.mivorio.dev622020.app1016058.audio.action.START", null, this, AudioService.class);
            bind.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
            bindService(bind, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while null; onStop unregisters and nulls it, so start
        // and stop cycles never register twice.
        if (audioServiceReceiver == null) {
            // create a filter to tell us of any changes to playback
            IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED");
            // Five playback actions: state, now-playing text, position, track change and error,
            // all handled by AudioServiceReceiver.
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

        if (ringtoneReceiver == null) {
            // Ringtone service results go to SetRingtoneReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev622020.app1016058.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app1016058.Audioplayer_1595094452_c0ae02660d.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595094452_c0ae02660d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595094452_c0ae02660d.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595094452_c0ae02660d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595094452_c0ae02660d.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Controls are synced before the binding completes; with no service they show the empty
        // state.
        updateSeekAndControls();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int darkVibrantColor) {
        // A white vibrant color leaves the control bar background unchanged; the dark vibrant
        // color always goes to applyThemeColors, where white again means theme colors.
        if (vibrantColor != Color.WHITE) {
            toolbarColor = vibrantColor;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(darkVibrantColor);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Don't save playlist while saving or expanding.
        if (playlistExpandable && !Audioplayer_1595094452_c0ae02660d_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is saving or expanding, so writes of the playlist file do
            // not overlap.
            savePlaylist();
        }

        // Cancels any running cache scan.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whether the binding completed or is still pending.
        if (serviceBound || bindingStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingStarted = false;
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

        // Cached views are dropped; a null seekBar also ends the progressUpdater chain.
        trackTitleView = null;
        seekBar = null;

        // Removes any spinner and clears spinnerPending.
        hideRefreshSpinner();
    }

    @Override
    public void onClick(View v) {
        // Perform action on click
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play hands over this playlist and starts its current index, or 0 without a
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                // When the service is playing this playlist, prev and next go to the service;
                // otherwise only the playlist cursor moves and the list redraws.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // No playlist.
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // No playlist.
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE; for example SEQUENTIAL becomes SHUFFLE
                // with the shuffle-is-on toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                String toastMessage = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        getString(R.string.audio_shuffle_is_off) :
                        getString(R.string.audio_shuffle_is_on);
                setShuffleMode(shuffleMode, toastMessage);
                break;
            case R.id.indicator_repeat:
                // Cycles repeat off, repeat current song, repeat all songs.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                toastMessage = null;
                boolean doUpdateRepeatMode = false;
                // Cycle: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS, ALL_TRACKS becomes
                // OFF, each with its own toast.
                switch (repeatMode) {
                    case OFF:
                        toastMessage = getString(R.string.repeating_current_song);
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        doUpdateRepeatMode = true;
                        break;
                    case ONE_TRACK:
                        toastMessage = getString(R.string.repeating_all_songs);
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        doUpdateRepeatMode = true;
                        break;
                    case ALL_TRACKS:
                        toastMessage = getString(R.string.repeat_is_off);
                        repeatMode = Playlist.RepeatMode.OFF;
                        doUpdateRepeatMode = true;
                        break;
                }
                if (doUpdateRepeatMode) {
                    setRepeatMode(repeatMode, toastMessage);
                }
                break;
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Get the user's actual state.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        // loadSavedRepeatMode gives OFF when nothing is stored, so the playlist, then the service,
        // then OFF are used only when it returns null.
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
     * Same order for shuffle: preferences, playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Get the user's actual state.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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
     * @return The default (saved) repeat mode.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // The stored string must be a RepeatMode constant name, as setRepeatMode writes it
            // with name(); valueOf throws IllegalArgumentException on anything else.
            result = Playlist.RepeatMode.valueOf(s);
        }
        return result;
    }

    /**
     * @return The default (saved) shuffle mode.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // Same rule for shuffle under "PLAYLIST_MODE", defaulting to SEQUENTIAL.
            result = Playlist.ShuffleMode.valueOf(s);
        }
        return result;
    }

    /**
     * @return The audio activities' SharedPreferences.
     */
    private SharedPreferences getPrefs() {
        // Preferences file shared by the audio activities, unlike getPreferences used for the list
        // position.
        return getSharedPreferences("com.mivorio.dev622020.app1016058.AudioActivity", Context.MODE_PRIVATE);
    }

    private void restoreListPosition() {
        // Activity-private preferences; listIndex defaults to 0, the top row.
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
            // The first fully visible row is stored; with none, 0 is used.
            int topRow = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No completely visible row: use the first row.
            if (topRow == RecyclerView.NO_POSITION) {
                topRow = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topRow);
                    if (playlist != null) {
                        // Also records the playlist's player state by name and its current index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // Compares with matches() rather than instance identity.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * True if the app may modify system settings.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 this returns true without asking the system.
        if (Build.VERSION.SDK_INT >= 23 /* Android Marshmallow */) {
            // Can always write settings prior to SDK 23.
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * True if device supports telephony.
     */
    private boolean hasTelephony() {
        boolean result;
        TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means none.
        result = tMgr == null || tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return result;
    }

    /**
     * @return true if external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        // True only for MEDIA_MOUNTED; a read-only mount counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows refresh progress on the refresh action, or remembers to do so once the action exists.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            // Replaces the refresh icon with the progress layout; if the item does not exist yet,
            // the request is remembered.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            spinnerPending = false;
        } else {
            spinnerPending = true;
        }
    }

    /**
     * Stops refresh progress on the refresh action.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        // Removing the action view restores the refresh icon.
        spinnerPending = false;
    }

    /** Synchronizes controls to reflect state of audio service. */
    private void updateSeekAndControls() {
        // Looked up on every call because onStop nulls seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar works only while the service is on this playlist; otherwise every
            // control resets below.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    int duration = audioService.getDuration();
                    // The bar's range is the track duration, so progress values are service
                    // positions on the same scale.
                    seekBar.setMax(duration);
                    // The title is rewritten when no view is cached, no status exists or the
                    // status is the no_track text; otherwise an existing status such as an error
                    // stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second progress updates while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // No track selected.
                    seekBar.setProgress(0);
                }
                // A fresh listener each call; only user drags seek, and only on this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                // Pause or play button by the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Reset: disabled bar, "0:00" times, no_track title, blinking stopped and list
                // redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText mirrors the title so it can be saved and compared.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = ((TextView) findViewById(R.id.track_title));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist and save it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev622020.app1016058.Audioplayer_1595094452_c0ae02660d.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audioplayer_1595094452_c0ae02660d_PlaylistManager.class
        );
        // An empty playlist with the fixed id, source, modes and owner is set as the manager's
        // current list before the request; the resource array ids go in the intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audioplayer_1595094452_c0ae02660d/playlist_13";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;

        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audioplayer_1595094452_c0ae02660d_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1595094452_c0ae02660d_track_files
        );

        intent.putExtra(
                "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1595094452_c0ae02660d_track_titles
        );
        intent.putExtra(
                "com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1595094452_c0ae02660d_track_descriptions
        );
        intent.putExtra(
                "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1595094452_c0ae02660d_track_types
        );

        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595094452_c0ae02660d_playlist.json");
        // Asks the manager to save the expanded list to the same JSON file that loadPlaylist
        // reads.
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        showRefreshSpinner();
    }

    /**
     * Creates/update audio list with current playlist contents.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter is created once with this activity as item and context-menu listener; later
        // calls only swap in the playlist.
        if (adapter == null) {
            PlaylistAdapter rvAdapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audioplayer_1595094452_c0ae02660d);
            recyclerView.setAdapter(rvAdapter);
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                PlaylistAdapter rvAdapter = (PlaylistAdapter) adapter;
                rvAdapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the saved row.
        restoreListPosition();

        // Auto-play follows the same rules as onServiceConnected: allowed when the service is
        // stopped or paused on another playlist, and consumed either way.
        if (playlist != null && audioService != null) {
            // Start playback only if the service is stopped, or paused on another playlist.
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else {
                if (autoPlayOnStart) {
                    boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }
    }

    /**
     * Hands the playlist manager's playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless both the service and the new list exist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePList = audioService.getPlaylist();
            if (servicePList != null) {
                // If the service still holds the activity's current playlist instance, no index
                // mapping is done.
                if (!servicePList.isSameInstance(playlist)) {
                    // A service list that does not match the new one is left untouched and the
                    // method returns.
                    if (!servicePList.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePList.getCurrentIndex();
                    // The service list's index is kept if it still points at the item the service
                    // is on; otherwise the item is searched in the new list with indexOf, then by
                    // URI. Example: the current item moved from index 4 to index 2 gives 2.
                    if (index == -1 || !AudioItem.areSame(servicePList.getItem(index), audioService.getCurrentItem())) {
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
                    // An index not valid in the new list, including -1, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list.
                newPlaylist.playerState = audioService.getState();
            }
            // The new list always replaces the service's, starting at position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Saves the playlist through the playlist manager.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595094452_c0ae02660d.PlaylistManager.action.SAVE", null, this, Audioplayer_1595094452_c0ae02660d_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595094452_c0ae02660d_playlist.json");
        // The playlist goes to the manager through setCurrentPlaylist, not through the intent, so
        // it is set before the SAVE request starts.
        Audioplayer_1595094452_c0ae02660d_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops blinking the current time and leaves it visible.
     */
    private void stopTitleBlink() {
        // Acts only once the current-time view has been looked up.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is on this playlist.
            if (!isPlayingPlaylist()) {
                // Do nothing if not playing playlist.
                return;
            }
            if ("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED".equals(action)) {
                // STATE must be a PlaybackState constant name for valueOf.
                String state = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.STATE");
                intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Paused: play button and blinking time. Playing: full control sync.
                    // Preparing: new title and reset time. Stopped: reset time and clear a shown
                    // title.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        updateSeekAndControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // The list redraws after every state change so row states update.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED".equals(action)) {

                // Positions apply only while the seek bar is cached.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }

            } else if ("com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String criticalErrorMessage = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.NOW_PLAYING_TEXT");
                String title;
                // Non-empty text is shown unless the service is stopped and a real title is
                // showing, in which case the title is cleared; empty text shows no_track.
                if (criticalErrorMessage != null && criticalErrorMessage.length() != 0) {
                    // Validate service state.
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        } else {
                            title = criticalErrorMessage;
                        }
                    } else {
                        title = criticalErrorMessage;
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev622020.app1016058.broadcast.TRACK_CHANGED".equals(action)) {
                // Ignore message.
            } else if ("com.mivorio.dev622020.app1016058.broadcast.ERROR".equals(action)) {
                // Display message.
                String criticalErrorMessage = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.ERROR_MESSAGE");
                // Error text replaces the title; null is ignored.
                if (criticalErrorMessage != null) {
                    setTrackTitle(criticalErrorMessage);
                }
            }

        }
    }

    /**
     * Receives audio cache broadcasts; nothing is done with them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Brings the cache states of the playlist's tracks up to date and refreshes the list if any changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services are scanned; it must be set before execute.
         */
        Audioplayer_1595094452_c0ae02660d owner;

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on a worker thread and returns whether any cache record changed.
            boolean doNotify = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // With caching disabled, every downloaded file counts as missing, so flagged
                // records lose their flag.
                boolean cachingEnabled = CacheSettings.isEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean playing = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service is on another list, the current item is AudioItem.empty(),
                    // so isSameAs marks no track as playing.
                    AudioItem item = playing ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String location = track.uri;
                            boolean audioPlaying = track.isSameAs(item);

                            if (owner.cacheService.isDownloaded(location)) {
                                CacheItem rec = owner.cacheService.getItem(location);
                                // A flagged record whose file is gone loses its flag; a DOWNLOADED
                                // record without the flag gets it if the file exists, else its
                                // state becomes NONE.
                                if (rec.cached) {
                                    boolean fileExists = cachingEnabled && owner.cacheService != null && rec.fileName != null && rec.fileName.length() > 0 && (new File(owner.cacheService.getFilePath(rec.fileName))).exists();
                                    if (!fileExists) {
                                        owner.cacheService.setItemFlag(location, false);

                                        doNotify = true;
                                    }
                                } else if (rec.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cachingEnabled && owner.cacheService != null && rec.fileName != null && rec.fileName.length() > 0 && (new File(owner.cacheService.getFilePath(rec.fileName))).exists();
                                    if (fileExists) {
                                        // Mark as saved.
                                        owner.cacheService.setItemFlag(location, true);
                                    } else {
                                        owner.cacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                    }

                                    doNotify = true;
                                }

                                // Uses the state read before the updates above.
                                CacheItem.CacheState status = rec.state;
                                // With auto-download on, QUEUED remote non-live tracks start
                                // downloading; a PLAYING or STREAMING record for a track not
                                // playing now becomes STOPPED.
                                if (autoQueue && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        owner.cacheService.downloadDefault(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playing || !audioPlaying)) {
                                    // Ensure not playing or streaming.
                                    owner.cacheService.setItemStatus(location, CacheItem.CacheState.STOPPED);

                                    doNotify = true;
                                }
                            }
                            // The track the service is on gets STREAMING or PLAYING while playing
                            // and PAUSED while paused.
                            if (playing && audioPlaying) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(location, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(location, CacheItem.CacheState.PLAYING);
                                    }

                                    doNotify = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(location, CacheItem.CacheState.PAUSED);

                                    doNotify = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String location = track.uri;
                            if (owner.cacheService.isDownloaded(location)) {
                                CacheItem rec = owner.cacheService.getItem(location);
                                if (rec.cached) {
                                    boolean fileExists = cachingEnabled && owner.cacheService != null && rec.fileName != null && rec.fileName.length() > 0 && (new File(owner.cacheService.getFilePath(rec.fileName))).exists();
                                    if (!fileExists) {
                                        owner.cacheService.setItemFlag(location, false);

                                        doNotify = true;
                                    }
                                } else if (rec.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cachingEnabled && owner.cacheService != null && rec.fileName != null && rec.fileName.length() > 0 && (new File(owner.cacheService.getFilePath(rec.fileName))).exists();
                                    if (fileExists) {
                                        // Mark as saved.
                                        owner.cacheService.setItemFlag(location, true);
                                    } else {
                                        owner.cacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                    }

                                    doNotify = true;
                                }
                            }
                        }
                    }
                }
            }
            return doNotify;

        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean notify = (Boolean) o;

            // Runs on the UI thread and redraws only when a record changed and the task was not
            // cancelled.
            if (!isCancelled() && notify) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from SetRingtoneService; no action is taken on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the tone is set.
            } else if ("com.mivorio.dev622020.app1016058.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not shown.
            }
        }
    }

    /**
     * Updates the playlist and hands it to the service if it is playing the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED: the loaded list replaces the playlist with saved modes applied, is synced
            // with the service, shown, saved, and handed over if the service was on the old list.
            if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094452_c0ae02660d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before the swap; a service with no list also
                // counts.
                boolean isPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1595094452_c0ae02660d_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Apply the saved repeat and shuffle modes.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save playlist for next time.
                    savePlaylist();

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // After the controls sync, a pause on this list starts the blinking.
                    updateSeekAndControls();
                    boolean isPaused = audioService != null &&
                            isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused;
                    if (isPaused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094452_c0ae02660d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list: one is built by expanding.
                expandPlaylist();
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094452_c0ae02660d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // EXPANDED repeats the LOADED steps without saving, because expandPlaylist already
                // asked the manager to save; the spinner is removed either way.
                boolean isPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newProcessedPlaylist = Audioplayer_1595094452_c0ae02660d_PlaylistManager.getCurrentPlaylist();
                if (newProcessedPlaylist != null) {
                    // Apply the saved repeat and shuffle modes.
                    playlist = newProcessedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094452_c0ae02660d.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing.
            } else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094452_c0ae02660d.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING has an
                    // effect, removing the spinner.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            // Remove stale progress indicator.
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

}
