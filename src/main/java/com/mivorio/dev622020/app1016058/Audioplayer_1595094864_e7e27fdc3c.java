/*
 * Runs a playlist screen. It obtains a playlist from resource arrays, either directly or through
 * the PlaylistManager service, and drives AudioService with start intents. It mirrors the
 * service's local broadcasts into the seek bar, times, title and play/pause buttons. The playlist
 * and audioService fields are shared by the receivers, the service connection and the click
 * handlers, and isPlayingCurrentPlaylist decides whether service state is shown. onStart binds and
 * registers three receivers, and onStop undoes both. Track info starts from the context menu,
 * through the progress dialog's onPrepareDialog lookup, into the trackInfo fields shown by the
 * info dialog.
 */
package com.mivorio.dev622020.app1016058;

import android.Manifest;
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

import com.mivorio.dev622020.app1016058.Playlist.PlaylistSource;
import com.mivorio.dev622020.app1016058.Playlist.RepeatMode;
import com.mivorio.dev622020.app1016058.Playlist.ShuffleMode;

import java.io.IOException;

// Playlist screen: the track list and player controls; AudioService plays the tracks.
public class Audioplayer_1595094864_e7e27fdc3c extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean sAutoStart = true;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable passes
     * it the activity and the "material" key.
     */
    private static ParentChecker parentResolver = new ParentChecker();

    /**
     * Listens for SetRingtoneService's RINGTONE_SET and ERROR broadcasts. onStart registers it
     * through LocalBroadcastManager, and onStop unregisters it and drops the reference.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_SET".equals(action))
                {
                }
            else if ("com.mivorio.dev622020.app1016058.SetRingtoneService.ERROR".equals(action))
                {
                }
        }
    }

    /**
     * Applies PlaylistManager results. LOADED and EXPANDED swap in the manager's current playlist,
     * and NOT_LOADED falls back to expanding the resource arrays. An ERROR whose status is
     * ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
        {
            @Override
            public void onReceive(Context context, Intent intent)
                {
                    String action = intent.getAction();
                    if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094864_e7e27fdc3c.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
                        {
                            // Evaluated against the old list, before the playlist field is
                            // replaced. It is true when the service has no playlist or its
                            // playlist matches ours, and false when the service is unbound or
                            // follows some other list. Only when it is true is the service handed
                            // the new list further down.
                            final boolean match = audioService != null &&
                                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                            // Read before the swap, so the loaded list takes the current modes
                            // (preferences first, else the old list or the service) instead of the
                            // modes it was stored with.
                            final RepeatMode repeatMode = getRepeatMode();
                            final ShuffleMode shuffleMode = getShuffleMode();

                            // A null result leaves this screen's playlist, the adapter and the
                            // service exactly as they were.
                            final Playlist newPlaylist = Audioplayer_1595094864_e7e27fdc3c_PlaylistManager.getCurrentPlaylist();
                            if (newPlaylist != null)
                                {
                                    playlist = newPlaylist;
                                    playlist.repeatMode = repeatMode;
                                    playlist.shuffleMode = shuffleMode;

                                    // Runs before the adapter refresh. It may copy the service's
                                    // current track index into the new list, and it hands the list
                                    // to the service unless the service holds a list with
                                    // different content.
                                    syncServicePlaylist(playlist);

                                    // Besides rebinding the rows, refreshPlaylistAdapter can start
                                    // a pending auto-play track now that a playlist exists.
                                    refreshPlaylistAdapter();
                                    updateShuffleIcon(getShuffleMode());
                                    updateRepeatIcon(getRepeatMode());
                                    // Only the LOADED branch saves here; the EXPANDED branch
                                    // relies on the SAVE_AFTER_EXPANDING extra that expandPlaylist
                                    // sends with its request.
                                    savePlaylist();
                                    if (match)
                                        {
                                            // The service gets the new instance only when it was
                                            // following this screen or had no list, so another
                                            // screen's playback is not replaced.
                                            audioService.setPlaylist(playlist);
                                            audioService.startPosition = 0;
                                        }
                                    // After the strip is refreshed, a paused service on this list
                                    // restarts the blinking of the elapsed time, which the refresh
                                    // had not done.
                                    refreshPlaybackUi();
                                    if (audioService != null && isPlayingCurrentPlaylist()
                                            && audioService.getState() == AudioService.PlaybackState.Paused)
                                        {
                                            if (blinkTimer != null)
                                                blinkTimer.start();
                                        }
                                }
                        }
                    else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094864_e7e27fdc3c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                        {
                            // With no stored playlist, the list is rebuilt from the track resource
                            // arrays; expandPlaylist also starts the spinner that the EXPANDED and
                            // ERROR_EXPANDING branches stop.
                            expandPlaylist();
                        }
                    else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094864_e7e27fdc3c.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                        {
                            // Same reconciliation as the LOADED branch, but without saving and
                            // without the playback refresh and blink.
                            final boolean match = audioService != null &&
                                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                            final RepeatMode repeatMode = getRepeatMode();
                            final ShuffleMode shuffleMode = getShuffleMode();

                            final Playlist newPlaylist = Audioplayer_1595094864_e7e27fdc3c_PlaylistManager.getCurrentPlaylist();
                            if (newPlaylist != null)
                                {
                                    playlist = newPlaylist;
                                    playlist.repeatMode = repeatMode;
                                    playlist.shuffleMode = shuffleMode;

                                    syncServicePlaylist(playlist);

                                    refreshPlaylistAdapter();
                                    updateShuffleIcon(getShuffleMode());
                                    updateRepeatIcon(getRepeatMode());
                                    if (match)
                                        {
                                            audioService.setPlaylist(playlist);
                                            audioService.startPosition = 0;
                                        }
                                }
                            // Placed outside the null check, so the spinner stops even when the
                            // manager returned no playlist.
                            stopRefreshAnimation();
                        }
                    else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094864_e7e27fdc3c.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                        {
                        }
                    else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595094864_e7e27fdc3c.PlaylistManager.broadcast.ERROR".equals(action))
                        {
                            String statusString = intent.getStringExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS");
                            if (statusString != null)
                                {
                                    // Enum.valueOf throws IllegalArgumentException for a status
                                    // name that is not a PlaylistStatus constant. Only
                                    // ERROR_EXPANDING has an effect, and other statuses are
                                    // ignored.
                                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                                    switch (status)
                                        {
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
     * Reflects AudioService broadcasts in the control strip and the list rows. STATE_CHANGED
     * switches the buttons, seek bar, time and blink, and POSITION_CHANGED moves the bar and the
     * elapsed time. NOW_PLAYING_TEXT_CHANGED and ERROR set the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
        {
            @Override
            public void onReceive(Context context, Intent intent)
                {
                    String action = intent.getAction();
                    // Every action, errors included, is dropped while the service is unbound or
                    // playing a list that does not match this screen's, so other playback never
                    // moves these controls.
                    if (!isPlayingCurrentPlaylist())
                        return;
                    if ("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED".equals(action))
                        {
                            String stateString = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.STATE");
                            intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                            // Enum.valueOf throws NullPointerException for a missing STATE extra
                            // and IllegalArgumentException for a name that is not a PlaybackState
                            // constant.
                            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                            switch (state)
                                {
                                    // Preparing already shows the pause button and resets the bar
                                    // and elapsed time to zero, so a new track starts from 0:00
                                    // before its first position update.
                                    case Preparing:
                                        if (audioService != null)
                                            setTrackTitleText(audioService.getNowPlayingText());
                                        updatePlayPauseButtons(true);
                                        stopTitleBlink();
                                        if (seekBar != null)
                                            seekBar.setProgress(0);
                                        setCurrentTimeText("0:00");
                                        break;
                                    // Playing runs the full refresh, which sets the bar's maximum
                                    // and total time, restarts progressUpdater and picks the
                                    // buttons.
                                    case Playing:
                                        refreshPlaybackUi();
                                        updatePlayPauseButtons(true);
                                        stopTitleBlink();
                                        break;
                                    // Paused keeps the last position shown and blinks the elapsed
                                    // time instead of clearing it.
                                    case Paused:
                                        updatePlayPauseButtons(false);
                                        if (blinkTimer != null)
                                            blinkTimer.start();
                                        break;
                                    case Stopped:
                                        // A null field is refilled from the layout here before the
                                        // bar is reset to zero.
                                        if (seekBar == null)
                                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                                        if (seekBar != null)
                                            seekBar.setProgress(0);
                                        setCurrentTimeText("0:00");
                                        updatePlayPauseButtons(false);
                                        stopTitleBlink();
                                        // Only a real title is blanked; the no-track placeholder
                                        // stays, matching the rule in the NOW_PLAYING_TEXT_CHANGED
                                        // branch.
                                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                            setTrackTitleText("");
                                        break;
                                    default:
                                        break;
                                }
                            // The whole list is rebound after each state broadcast, whichever
                            // state arrived.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    else if ("com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED".equals(action))
                        {
                            if (seekBar != null)
                                {
                                    // The position extra defaults to 0 and drives both the bar and
                                    // the formatted elapsed text; nothing changes while the bar is
                                    // null.
                                    int position = intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.SEEK_POSITION", 0);
                                    seekBar.setProgress(position);
                                    setCurrentTimeText(TimeFormatter.format(position));
                                }
                        }
                    else if ("com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                        {
                            String msg = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.NOW_PLAYING_TEXT");
                            // A missing or empty text becomes the no-track string. While the
                            // service is stopped and a real title is showing, the text is replaced
                            // by an empty string, as in the Stopped branch.
                            if (msg == null || msg.length() == 0)
                                msg = getString(R.string.no_track);
                            else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                    && statusText != null && !statusText.equals(getString(R.string.no_track)))
                                msg = "";
                            // statusText is updated along with the view, so later placeholder
                            // checks see this value.
                            setTrackTitleText(msg);
                        }
                    else if ("com.mivorio.dev622020.app1016058.broadcast.TRACK_CHANGED".equals(action))
                        {
                        }
                    else if ("com.mivorio.dev622020.app1016058.broadcast.ERROR".equals(action))
                        {
                            String msg = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.ERROR_MESSAGE");
                            // An error without a message leaves the current title text unchanged.
                            if (msg != null)
                                setTrackTitleText(msg);
                        }
                }
        }

    /**
     * -1 means unset. onCreate fills it from AppNameHelper.getAppNameId, and both share paths pass
     * it to AppNameHelper.getAppName.
     */
    int themeColor = -1;

    private int toolbarColor;
    /**
     * Sound type waiting on a permission answer (1 ringtone, 2 notification, 3 alarm), or -1 for
     * none. It travels with pendingItemIndex, and the two are always reset together.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index of the item whose sound is pending, or -1; onRequestPermissionsResult passes
     * it to setSoundFromItem.
     */
    private int pendingItemIndex = -1;

    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    private SeekBar seekBar;
    /**
     * Tint for the transport controls, times and active indicators; applyToolbarTheme recomputes
     * it from the theme or the toolbar swatch.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for inactive shuffle and repeat indicators, derived by applyToolbarTheme from the
     * theme's secondary text color.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is set in onServiceConnected and serviceBinding when bindService is called.
     * onStop unbinds if either is set, and onStart skips binding while either one is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * All five flags are true and not reassigned anywhere in this class. The first four gate their
     * context menu entries and the matching handlers in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Chooses in onCreateOptionsMenu between pinning the share item as an always-shown action and
     * removing it.
     */
    private boolean showShareAction = true;

    /**
     * Visibility that the blink runnable applies on its next tick; it flips after each
     * application.
     */
    private boolean blinkVisible = false;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
     * onServiceConnected and refreshPlaylistAdapter first sees both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Built in the field initializer, on the main thread that creates the activity, so runnables
     * posted here may touch views and dialogs.
     */
    private final Handler uiHandler = new Handler ();
    private int lastRotation = -1;

    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. It starts
     * track 0 once a playlist and a service both exist, and it is then cleared.
     */
    private boolean playOnStart;

    private Playlist playlist;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu starts
     * the spinner when this is set, and it survives recreation through the bundle.
     */
    private boolean startProgressOnReady;
    /**
     * Whether the options menu keeps the refresh item; it is set only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should show. Its OK and cancel handlers clear it, onPrepareDialog
     * checks it, and onSaveInstanceState stores it.
     */
    boolean showingTrackInfo;
    private TextView trackTitleView;
    private String statusText;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. It is captured in onSaveInstanceState,
     * reapplied in onPrepareDialog, and reset to 0 by showTrackInfo and refreshTrackInfo.
     */
    int trackInfoScrollY;

    /**
     * Values for the info dialog's rows, read by onPrepareDialog and kept in the saved state. A
     * null or empty value hides its row, except the title, which falls back to a placeholder.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being looked up. It is set before the progress dialog is shown, and that
     * dialog's onPrepareDialog reads it to start the lookup. It is written to the bundle while
     * non-null.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup. It is kept so the progress dialog's cancel handler and onDestroy can
     * cancel it, and it is cleared when a result or fallback arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Error text stored by the metadata listener; a live stream whose URI equals it skips the
     * network lookup. volatile makes a write from another thread visible on the main thread; it is
     * saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private LocalBroadcastManager broadcastManager;

    /**
     * Returns false for a null html and for one equal to lastBadHtml. Any other string returns
     * true, including every non-null string while lastBadHtml is null.
     */
    private boolean differsFromLastBadHtml (String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    // Steps of the track-info classes (TrackTagsListener, TrackInfoFallbackRunnable).
    void resetTrackInfo()
    {
        // With the reference dropped, the progress dialog's cancel handler and onDestroy have
        // nothing to cancel.
        trackInfoTask = null;
    }

    void refreshTrackInfo()
    {
        // Zero makes onPrepareDialog scroll the description back to its top on the next showing.
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog()
    {
        // With no pending item, onSaveInstanceState stores none and a recreated activity does not
        // treat a lookup as pending.
        gettingTrackInfoItem = null;
    }

    /**
     * Handles the binding started in onStart or playTrackAt. It stores the service, refreshes the
     * strip, and reconciles the service's playlist with this screen's. It then consumes any
     * auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cast requires the binder to be a ServiceBinder; any other IBinder would throw
            // ClassCastException.
            ServiceBinder binder = (ServiceBinder) service;

            // When serviceRef yields null, only the strip refresh and the icon updates at the end
            // run.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Refresh comes first, so a service on another list shows idle controls before any
            // auto-play switches it over.
            refreshPlaybackUi();
            if (audioService != null)
                {
                    if (isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                        {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                }
            if (playlist != null && audioService != null)
                {
                    Playlist p = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, takes this one without
                    // resuming. A service whose list matches gives its instance to this screen, so
                    // both share the current index and the adapter shows the service's list.
                    if (p == null || p.size() == 0)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);
                        }
                    else if (playlist.matches(p))
                        {
                            playlist = p;
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);
                            // The adapter may not exist yet if the playlist is still loading; then
                            // only the field is replaced.
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(p);
                        }

                    // Auto-play is allowed when the service is stopped, or paused on a different
                    // list, so it never interrupts playback or a pause on this list. Example: a
                    // service paused on this list gives matchesService true, so canAutoPlay is
                    // false and nothing starts.
                    boolean matchesService = playlist.matches(audioService.getPlaylist());
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !matchesService);
                    // autoPlayTrack wins over playOnStart. Both are consumed even when auto-play
                    // is not allowed, so each request is tried only once.
                    if (autoPlayTrack >= 0)
                        {
                            if (canAutoPlay)
                                playTrackAt(autoPlayTrack);
                            autoPlayTrack = -1;
                            playOnStart = false;
                        }
                    else if (playOnStart)
                        {
                            if (canAutoPlay)
                                playTrackAt(0);
                            playOnStart = false;
                        }
                }
            // Icons are updated last, whether or not a service or playlist was available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag changes; audioService keeps its reference until onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Each Blinker tick toggles the elapsed-time view between visible and invisible. The Paused
     * state starts it, and stopTitleBlink stops it and leaves the view visible.
     */
    private Blinker blinkTimer = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
        }
    });

    /**
     * Builds share text for a track. A titled item gives the title plus its non-empty artist,
     * album and year in parentheses, comma separated, or the bare title when all three are empty.
     * Example: title "A", no artist, album "B", year "1999" gives "A (B, 1999)". An untitled item
     * gives only its URI, if any.
     */
    private String formatTrackDescription(AudioItem track)
    {
        String desc = "";
        if (track != null)
            {
                String title = track.title;
                if (title != null && title.length() > 0)
                    {
                        String artist = track.artist;
                        String album = track.album;
                        String year = track.year;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasYear = year != null && year.length() > 0;

                        if (hasArtist || hasAlbum || hasYear)
                            {
                                desc = title + " (";
                                if (hasArtist)
                                    {
                                        desc += artist;
                                        if (hasAlbum)
                                            desc += ", " + album;
                                        if (hasYear)
                                            desc += ", " + year;
                                    }
                                else if (hasAlbum)
                                    {
                                        desc += album;
                                        if (hasYear)
                                            desc += ", " + year;
                                    }
                                else if (hasYear)
                                    desc += year;
                                desc += ")";
                            }
                        else
                            desc = title;
                        // Appended only on the titled path, after a space; the untitled path is
                        // already the URI alone.
                        if (track.isRemote())
                            {
                                if (desc.length() > 0)
                                    desc += " ";
                                desc += track.uri;
                            }
                    }
                else
                    {
                        String uri = track.uri;
                        if (uri != null && uri.length() > 0)
                            desc = track.uri;
                    }
            }

        // The built text, empty for a null item, is placed into the listening_to string resource.
        return getString(R.string.listening_to, desc);
    }

    /**
     * Reads the position from the service and updates the bar and elapsed text. It reposts itself
     * after 1000 ms while the service is playing, and the chain ends once it is not posted again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Exits without reposting when no service is stored, which also ends the chain after
            // onDestroy.
            if (audioService == null)
                return;
            if (seekBar != null)
                {
                    int pos = audioService.getCurrentPosition();
                    // -1 means no position: the bar gets -1, which ProgressBar clamps to its
                    // minimum, and the text reads 0:00.
                    if (pos != -1)
                        {
                            seekBar.setProgress(pos);
                            setCurrentTimeText(TimeFormatter.format(pos));
                        }
                    else
                        {
                            seekBar.setProgress(pos);
                            setCurrentTimeText("0:00");
                        }
                    // The repost goes through the seek bar's message queue, so each run stays on
                    // the main thread.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
        }
    };

    /**
     * Second step of setting a sound, after the write-settings check. It stores the pending type
     * and index, and sets the sound at once if storage write permission is held. Otherwise it
     * requests the permission, after a rationale dialog when the platform asks for one, and
     * onRequestPermissionsResult finishes. Types 1, 2 and 3 map to ringtone, notification and
     * alarm.
     */
    private void setSoundWithPermission(int type, int index)
    {
        pendingPermissionRequest = type;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
            {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        showPermissionDialog(getString(R.string.file_save_permission_request),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which)
                                    {
                                        // The dialog only has positive and negative buttons; the
                                        // default and neutral cases just drop the pending request.
                                        switch (which)
                                            {
                                                default:
                                                case DialogInterface.BUTTON_NEUTRAL:
                                                    pendingPermissionRequest = -1;
                                                    pendingItemIndex = -1;
                                                    return;
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                    pendingPermissionRequest = -1;
                                                    pendingItemIndex = -1;
                                                    break;
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    // The pending type and index stay set, so
                                                    // onRequestPermissionsResult can finish the same
                                                    // request.
                                                    ActivityCompat.requestPermissions(Audioplayer_1595094864_e7e27fdc3c.this,
                                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                            pendingPermissionRequest);
                                                    break;
                                            }
                                    }
                                },
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public final void onCancel(DialogInterface dialog)
                                    {
                                        // Back or an outside touch drops the request, like the
                                        // negative button.
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                    }
                                }
                        );
                        return;
                    }
                // The type doubles as the request code; see onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
                return;
            }

        // Reached only with permission held; an unknown type sets nothing but the pending state is
        // still cleared.
        switch (type)
            {
                case 1:
                    setSoundFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    int nType = RingtoneManager.TYPE_NOTIFICATION;
                    setSoundFromItem(index, nType);
                    break;
                case 3:
                    nType = RingtoneManager.TYPE_ALARM;
                    setSoundFromItem(index, nType);
                    break;
            }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the stored JSON playlist, passing cacheMillis as
     * the maximum-age extra. The receiver handles the LOADED and NOT_LOADED answers. onCreate and
     * onRestart pass 86400000 ms (24 hours), or onCreate passes 0 while the info dialog or a
     * lookup is active.
     */
    private void loadPlaylist(long cacheMillis)
    {
        Intent intent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595094864_e7e27fdc3c.PlaylistManager.action.LOAD", null,
                this, Audioplayer_1595094864_e7e27fdc3c_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595094864_e7e27fdc3c_playlist.json");
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMillis);
        startService(intent);
    }

    /**
     * Result path for the metadata lookup. It clears the task and the pending item at once. Then,
     * on the main thread, it removes the progress dialog, fills the info fields from the item and
     * result, zeroes the scroll and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result)
    {
        // Cleared before the post, so the progress dialog's cancel handler no longer cancels a
        // finished task.
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (uiHandler != null)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(AUDIO_DIALOG_TRACK_INFO_PROGRESS);
                    String shoutcast = "";
                    // This is a reference comparison: null and the instance returned by
                    // ShoutcastInfo.empty() both fall to the title-only branch.
                    if (result != null && result != ShoutcastInfo.empty())
                        {
                            String lineSeparator = System.getProperty("line.separator");
                            // Example: item title "Radio" and song title "Song" give "Radio", two
                            // line separators, then "Song"; an empty song title leaves just
                            // "Radio".
                            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
                            // A non-zero status picks the online text and 0 the offline one.
                            // Current and unique listeners, peak, maximum and bitrate follow, one
                            // per line.
                            shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                    getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                    getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                    getString(R.string.metadata_bitrate, result.bitrate);

                        }
                    else
                        {
                            trackInfoTitle = item.title;
                        }
                    trackInfoShoutcast = shoutcast;
                    // Tag rows are blanked, so this dialog shows only the title, this metadata
                    // text and the description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Because onPrepareDialog runs on every showDialog, the fields set above are
                    // bound into the views even when the dialog already exists.
                    showDialog(AUDIO_DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(item.uri);
                }
            });
    }

    /**
     * SHUFFLE keeps the current drawable and tints it activeColor. SEQUENTIAL and any other mode
     * show the shuffle drawable in inactiveColor.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode)
    {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            {
                int color;
                switch (shuffleMode)
                    {
                        case SEQUENTIAL:
                            shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                            color = inactiveColor;
                            break;
                        case SHUFFLE:
                            color = activeColor;
                            break;
                        default:
                            shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                            return;
                    }
                shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
    }

    /**
     * Sets the mode on this screen's playlist and on the service's, shuffling each when shuffle is
     * turned on. It then updates the icon, stores the mode name under PLAYLIST_MODE, and shows the
     * message if it is non-empty.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String msgOnSet)
    {
        if (playlist != null)
            {
                playlist.shuffleMode = shuffleMode;
                if (shuffleMode == ShuffleMode.SHUFFLE)
                    playlist.shuffle();
            }

        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null)
            {
                p.shuffleMode = shuffleMode;
                // The service list is shuffled only when there is no local list, or hasSameOrder
                // reports an order different from the freshly shuffled local one.
                if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? !p.hasSameOrder(playlist) : true))
                    p.shuffle();
            }

        updateShuffleIcon(shuffleMode);

        // Stored so getShuffleMode, which reads preferences first, returns this mode from now on.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                    {
                        editor.putString(PLAYLIST_MODE, shuffleMode.name());
                        editor.commit();
                    }
            }
        if (msgOnSet != null && msgOnSet.length() > 0)
            showToast(msgOnSet);
    }

    /**
     * OFF shows the repeat drawable in inactiveColor. ALL_TRACKS shows the repeat drawable and
     * ONE_TRACK the repeat-one drawable, both ending in activeColor. Any other mode gets OFF's
     * look.
     */
    private void updateRepeatIcon(RepeatMode repeatMode)
    {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            {
                int color;
                switch (repeatMode)
                    {
                        case OFF:
                            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                            color = inactiveColor;
                            break;
                        case ALL_TRACKS:
                            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                            repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                            color = activeColor;
                            break;
                        case ONE_TRACK:
                            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                            color = activeColor;
                            break;
                        default:
                            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                            return;
                    }
                repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the icon, and stores the name
     * under REPEAT_MODE, which getRepeatMode reads before anything else.
     */
    private void setRepeatMode(RepeatMode repeatMode, String msgOnSet)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                    {
                        editor.putString(REPEAT_MODE, repeatMode.name());
                        editor.commit();
                    }
            }
        if (msgOnSet != null && msgOnSet.length() > 0)
            showToast(msgOnSet);
    }

    /**
     * One click handler serves both buttons and tells them apart by its which argument; back or an
     * outside touch goes to the cancel handler instead.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener clickHandler,
                                      DialogInterface.OnCancelListener cancelHandler)
    {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler)
                .create().show();
    }

    /**
     * Shows exactly one of play and pause. Playing counts only when the service is on this
     * screen's list, so true for another list still shows play. Both buttons are looked up lazily
     * and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            {
                if (isPlaying)
                    playButton.setVisibility(View.GONE);
                else
                    playButton.setVisibility(View.VISIBLE);
            }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            {
                if (isPlaying)
                    pauseButton.setVisibility(View.VISIBLE);
                else
                    pauseButton.setVisibility(View.GONE);
            }
    }

    /**
     * Stores the pending type and index, then asks the user. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult continues with
     * setSoundWithPermission if access was granted.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingPermissionRequest = type;
        pendingItemIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            default:
                            case DialogInterface.BUTTON_NEUTRAL:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev622020.app1016058"));
                                startActivityForResult(intent, 50);
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Without a service or a new list nothing happens, not even the hand-over.
        if (audioService != null && newPlaylist != null)
            {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist != null)
                    {
                        // If the service already holds this screen's list instance, no index work
                        // is needed; only the state is copied and the list handed over.
                        if (!oldPlaylist.isSameInstance(playlist))
                            {
                                // A service list with different content is left alone, and the new
                                // list is not given to the service.
                                if (!oldPlaylist.matches(newPlaylist))
                                    return;
                                int newIndex = oldPlaylist.getCurrentIndex();
                                // The old list's current index is kept only if it points at the
                                // service's current item. Otherwise that item is looked up in the
                                // new list by indexOf, then by indexOfUri. Example: index 2 holds
                                // another item and the playing item's URI is at 5 in the new list,
                                // so 5 becomes current.
                                if ((newIndex == -1) || !AudioItem.areSame(oldPlaylist.getItem(newIndex), audioService.getCurrentItem()))
                                    {
                                        AudioItem item = audioService.getCurrentItem();
                                        if (item != null)
                                            {
                                                newIndex = newPlaylist.indexOf(item);
                                                if (newIndex == -1)
                                                    newIndex = newPlaylist.indexOfUri(item.uri);
                                            }
                                        else
                                            newIndex = -1;
                                    }
                                // An index of -1 or out of range leaves the new list's current
                                // index as it was.
                                if (newPlaylist.isValidIndex(newIndex))
                                    newPlaylist.setCurrentIndex(newIndex);
                            }
                        // The service's state is copied onto the new list, and saveScrollPosition
                        // later stores it by name.
                        newPlaylist.playerState = audioService.getState();
                    }
                // startPosition is reset to 0 after each hand-over, as in playTrackAt and the
                // receivers.
                audioService.setPlaylist(newPlaylist);
                audioService.startPosition = 0;
            }
    }

    /**
     * One Toast is created lazily and reused with new text, so quick mode changes update a single
     * toast; null or empty messages are ignored.
     */
    private void showToast(String toastMsg) {
        if (toastMsg != null && toastMsg.length() > 0)
            {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null)
                    {
                        toast.setText(toastMsg);
                        toast.show();
                    }
            }
    }

    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Cached lazily; unlike the title view and seek bar, this reference is not cleared in onStop.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * A color of -1 takes activeColor from the toolbar theme's primary text color, and any other
     * value is used as is. inactiveColor is the theme's secondary text color relative to
     * activeColor, or activeColor itself when there is no toolbar theme. Controls and times get
     * activeColor, and both indicators inactiveColor until the mode icon updates retint them.
     */
    private void applyToolbarTheme(int color)
    {
        if (color == -1)
            {
                int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
                if (toolbarTheme != 0)
                    activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        else
            activeColor = color;
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);

        // These local lookups shadow the button fields; only the tint changes here, and the cached
        // fields are left as they are.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(activeColor);

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(activeColor);

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(activeColor);
    }

    /**
     * Checks, in order, external storage, playlist, index, live stream and, for ringtones, a phone
     * radio, stopping at the first failure with a long toast. Otherwise it starts
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     */
    private void setSoundFromItem(int index, int type)
    {
        if (!isExternalStorageMounted())
            {
                Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                        Toast.LENGTH_LONG).show();
                return;
            }
        if (playlist != null)
            {
                // An invalid index yields no item and the could-not-get-item toast instead of an
                // exception.
                AudioItem item =  playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null)
                    {
                        if (item.type.isLiveStream())
                            {
                                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                        // Only ringtones need telephony; notification and alarm sounds are allowed
                        // on devices without a phone radio.
                        if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE)
                            {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                        // The folder is sent alongside the item, matching how onPrepareDialog
                        // resolves asset paths under playlist.folder.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
    }

    /**
     * Makes index current. When the adapter has an item there and the service exists, it hands the
     * list to the service, disables resume, and starts the service's play action for that index.
     */
    private void playTrackAt(int index)
    {
        // The index is set even when the rest is skipped, so the list selection still moves.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumeEnabled(false);
                // The play action name comes from the service, and the TRACK_INDEX extra names the
                // row to play.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", index);
                startService(intent);
                // This forces setTrackTitleText to look up the title view again.
                trackTitleView = null;
                // When not bound, the same play intent is used to bind; onServiceConnected then
                // refreshes the UI, so no refresh happens here.
                if (!serviceBound)
                    {
                        serviceBinding = true;
                        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                        return;
                    }
                refreshPlaybackUi();
            }
    }

    /**
     * Builds "audio_event" by lower-casing "Audio".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * statusText is stored even when the view is missing, so later checks against the no-track
     * string use the last text set; it is also saved across recreation.
     */
    private void setTrackTitleText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int resourceId;
        switch (type)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    resourceId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    resourceId = R.string.alarm_sound;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resourceId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        return getString(resourceId);
    }

    // <editor-fold defaultstate="collapsed" desc="Helpers">

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595094864_e7e27fdc3c.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1595094864_e7e27fdc3c_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audioplayer_1595094864_e7e27fdc3c/playlist_20";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audioplayer_1595094864_e7e27fdc3c_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four arrays are passed as resource ids and must line up, since each track is
        // described by the same index in every array.
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1595094864_e7e27fdc3c_track_files);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1595094864_e7e27fdc3c_track_titles);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1595094864_e7e27fdc3c_track_descriptions);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1595094864_e7e27fdc3c_track_types);

        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595094864_e7e27fdc3c_playlist.json");
        // Saving after expansion means the EXPANDED branch of the receiver does not need to call
        // savePlaylist.
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // If the options menu does not exist yet, this only records the request for
        // onCreateOptionsMenu.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the saved row. Once a playlist and a service both exist, it consumes any auto-play
     * request under the same rules as onServiceConnected.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audioplayer_1595094864_e7e27fdc3c));
        else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
        // Runs after every rebind, so the list returns to the row saved by saveScrollPosition.
        restoreScrollPosition();

        if (playlist != null && audioService != null)
            {
                if (autoPlayTrack >= 0)
                    {
                    final boolean matchesService;
                        matchesService = playlist.matches(audioService.getPlaylist());
                        // Plays only when the service is stopped, or paused on another list, so
                        // running playback is not interrupted.
                        if (audioService.isStopped() || (audioService.isPaused() && !matchesService))
                            playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                }
                else if (playOnStart)
                    {
                    final boolean matchesService;
                        matchesService = playlist.matches(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !matchesService))
                            playTrackAt(0);
                }
                // Cleared on both paths, so a fresh launch tries auto-play at most once here.
                playOnStart = false;
            }
    }

    /**
     * Preference keys in the getPrefs file for the repeat and shuffle mode names.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Managed dialog ids: 2 is the info dialog and 3 the progress dialog whose preparation starts
     * the lookup.
     */
    private static final int AUDIO_DIALOG_TRACK_INFO       = 2;
    private static final int AUDIO_DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Context menu group for the track info entry; groups 1 to 4 carry ringtone, notification,
     * alarm and share.
     */
    private static final int AUDIO_CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * A named preference file for the modes, separate from getPreferences(0), which holds the list
     * index, player state and current track.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev622020.app1016058.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Preferences come first. getSavedRepeatMode defaults to OFF whenever preferences exist, so
     * the playlist, service and OFF fallbacks run only if getSharedPreferences returns null.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode;
        repeatMode = getSavedRepeatMode();
        if (repeatMode == null)
            {
                if (playlist != null)
                    repeatMode = playlist.repeatMode;
                else if (audioService != null)
                    repeatMode = audioService.getRepeatMode ();
                else
                    repeatMode = RepeatMode.OFF;
            }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as both the stored default and the last
     * fallback.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null)
            {
                if (playlist != null)
                    shuffleMode = playlist.shuffleMode;
                else if (audioService != null)
                    shuffleMode = audioService.getShuffleMode();
                else
                    shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        return shuffleMode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private RepeatMode getSavedRepeatMode ()
    {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE, RepeatMode.OFF.name()));
        return repeatMode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
     */
    private ShuffleMode getSavedShuffleMode()
    {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveScrollPosition, or to row 0 if none was saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null)
            {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }
    }

    private void saveScrollPosition()
    {
        if (layoutManager != null)
            {
                // Only a fully visible first row is taken, so a half-scrolled top row is skipped
                // in favour of the next one.
                int index = layoutManager.findFirstCompletelyVisibleItemPosition();
                // NO_POSITION (an empty list, or no row fully visible) is stored as 0.
                if (index == RecyclerView.NO_POSITION)
                    index = 0;
                SharedPreferences prefs = getPreferences(0);
                if (prefs != null)
                    {
                        SharedPreferences.Editor editor = prefs.edit();
                        if (editor != null)
                            {
                                editor.putInt("listIndex", index);
                                if (playlist != null)
                                    {
                                        // playerState must be non-null here, since its name is
                                        // stored. currentTrack is stored as -1 when nothing is
                                        // current.
                                        editor.putString("playerState", playlist.playerState.name());
                                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                                    }
                                editor.commit();
                            }
                    }
            }
    }

    /**
     * Gate for the control strip and service broadcasts: true only when both exist and the
     * service's playlist matches this one according to Playlist.matches.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below Android M no runtime write-settings grant exists, so access is assumed.
     */
    private boolean canWriteSettings()
    {
        return android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Returns false only for PHONE_TYPE_NONE; a missing TelephonyManager is treated as available.
     */
    private boolean isTelephonyAvailable()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            return false;
        return true;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the progress layout as the refresh item's action view. Before onCreateOptionsMenu has
     * found the item, it records the request in startProgressOnReady instead.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
            {
                android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
                startProgressOnReady = false;
            }
        else
            startProgressOnReady = true;
    }

    /**
     * Also clears a deferred request, so a later menu creation does not start the spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressOnReady = false;
    }

    /**
     * Rebuilds the strip from the service. When the service is not on this list the strip shows
     * the idle state. Otherwise the loaded track supplies the bar maximum, position, elapsed and
     * total time and the title, and a fresh seek listener and the play/pause state follow.
     * progressUpdater is posted while playing.
     */
    private void refreshPlaybackUi()
    {
        // The seek bar is looked up on every call, because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Without a seek bar in the layout nothing here is updated, not even the buttons or title.
        if (seekBar == null)
            return;

        // Without a service playing this list, the whole control strip shows the idle state.
        if (audioService == null || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
        seekBar.setEnabled(true);
        if (audioService.isTrackLoaded())
            {
                seekBar.setMax(audioService.getDuration());

                // The service's text replaces the title only when none is shown or it is the
                // no-track placeholder, so text set by a broadcast, such as an error, stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitleText(audioService.getNowPlayingText());

                int pos = audioService.getCurrentPosition();
                String text;
                if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        text = TimeFormatter.format(pos);
                    }
                else
                    {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                setCurrentTimeText(text);
                int dur = audioService.getDuration();
                // An unknown duration (-1) is shown as "0:00".
                text = dur != -1 ? TimeFormatter.format(dur) : "0:00";
                setTotalTimeText(text);
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        else
            seekBar.setProgress(0);

        // User drags seek the service only while it plays this list, but the elapsed text always
        // follows the thumb; progress set by code is ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser && audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // audioService is non-null here, because the null case returned above.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Sends the SAVE action for the same JSON file that loadPlaylist and expandPlaylist use;
     * onStop and the LOADED branch call it.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595094864_e7e27fdc3c.PlaylistManager.action.SAVE", null,
                this, Audioplayer_1595094864_e7e27fdc3c_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595094864_e7e27fdc3c_playlist.json");
        // The manager's current playlist is set to this list before the SAVE action is started.
        Audioplayer_1595094864_e7e27fdc3c_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Acts only once the time view has been cached, and it always leaves the view visible, so
     * stopping mid-blink cannot hide the time.
     */
    private void stopTitleBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
            {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
    }

    // </editor-fold>

    @Override
    public void onItemClick(int pos)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (pos < 0)
            return;

        // Starts the row's track at once, taking the service over from any other list.
        playTrackAt(pos);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Item ids carry the row position and group ids the action, which onContextItemSelected reads
     * back; entries appear only for a valid position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos)
    {
        if (playlist != null && playlist.isValidIndex(pos))
            {
                AudioItem item = playlist.getItem(pos);
                if (item != null)
                    {
                        menu.setHeaderTitle(item.title);
                        menu.add(AUDIO_CONTEXT_MENU_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
                    }
                else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                // The ringtone entry also needs a phone radio, like the check in setSoundFromItem.
                if (ringtoneEnabled && isTelephonyAvailable())
                    menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
                if (notificationEnabled)
                    menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
                if (alarmEnabled)
                    menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
                if (shareEnabled)
                    menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audioplayer_1595094864_e7e27fdc3c_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Uses the static parentResolver with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. With access granted and a request pending, the
     * storage-permission step runs; without access the request is dropped. Every code, 50
     * included, also goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
            {
                if (canWriteSettings())
                    {
                        if (pendingPermissionRequest != -1 && pendingItemIndex != -1)
                            setSoundWithPermission(pendingPermissionRequest, pendingItemIndex);
                    }
                else
                    {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
            }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the strip's buttons. Play, pause and stop send service actions once a service
     * exists. Previous and next drive the service when it plays this list, and otherwise only move
     * the local selection. The two indicators cycle the shuffle and repeat modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play)
            {
                if (audioService != null)
                    {
                        // Play always hands this screen's list to the service and starts at its
                        // current index, or 0 without a list, so it also switches the service away
                        // from another list.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        String action = audioService.getPlayAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
            }
        else if (id == R.id.pause)
            {
                if (audioService != null)
                    {
                        String action = audioService.getPauseAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
            }
        else if (id == R.id.stop)
            {
                if (audioService != null)
                    {
                        String action = audioService.getStopAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
            }
        else if (id == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                    {
                        // audioService is non-null here, because isPlayingCurrentPlaylist requires
                        // it.
                        String action = audioService.getPreviousAction ();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                else if (playlist != null)
                    {
                        // Without playback on this list, previous only moves the local index and
                        // redraws the rows.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                    {
                        String action = audioService.getNextAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                else if (playlist != null)
                    {
                        // The MANUAL reason is passed; the local index moves but nothing plays.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        else if (id == R.id.indicator_shuffle)
            {
                // Only SEQUENTIAL turns shuffle on; any other mode turns it off, each with its own
                // toast.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                    {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
            }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set in onCreateItemContextMenu; -1 and unknown groups go
        // to the superclass.
        int pos = item.getItemId();
        if (pos != -1)
            {
                switch (item.getGroupId())
                    {
                        case AUDIO_CONTEXT_MENU_TRACK_INFO:
                            if (playlist != null)
                                {
                                    AudioItem audioItem = playlist.getItem(pos);
                                    if (audioItem != null)
                                        {
                                            // Stored before showDialog because onPrepareDialog for
                                            // the progress dialog reads it to start the lookup.
                                            gettingTrackInfoItem = audioItem;
                                            showDialog(AUDIO_DIALOG_TRACK_INFO_PROGRESS);
                                        }
                                }
                            break;
                        case 1:
                            if (ringtoneEnabled)
                                {
                                    // Write-settings access is checked first; without it the user
                                    // is sent to system settings, and the storage step resumes in
                                    // onActivityResult.
                                    if (canWriteSettings())
                                        setSoundWithPermission(1, pos);
                                    else
                                        requestWriteSettingsPermission(1, pos);
                                }
                            break;
                        case 2:
                            if (notificationEnabled)
                                {
                                    if (canWriteSettings())
                                        setSoundWithPermission(2, pos);
                                    else
                                        requestWriteSettingsPermission(2, pos);
                                }
                            break;
                        case 3:
                            if (alarmEnabled)
                                {
                                    if (canWriteSettings())
                                        setSoundWithPermission(3, pos);
                                    else
                                        requestWriteSettingsPermission(3, pos);
                                }
                            break;
                        case 4:
                            if (shareEnabled)
                                {
                                    Intent shareIntent = null;
                                    // -1 is never shown, since errorMsg is set on every path that
                                    // leaves shareIntent null.
                                    int errorMsg = -1;
                                    if (playlist != null)
                                        {
                                            AudioItem selectedItem = playlist.getItem(pos);
                                            if (selectedItem != null)
                                                {
                                                    String description = formatTrackDescription(selectedItem);
                                                    // A description that is still empty falls back to
                                                    // the app name inside the listening_to text.
                                                    if (description.length() == 0)
                                                        {
                                                            String name = AppNameHelper.getAppName(this, themeColor);
                                                            description = getString(R.string.listening_to, name);
                                                        }
                                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                                    shareIntent.setType("text/plain");
                                                    shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                                                }
                                            else
                                                errorMsg = R.string.error_could_not_get_selected_item;
                                        }
                                    else
                                        errorMsg = R.string.error_no_playlist;
                                    if (shareIntent != null)
                                        startActivity(shareIntent);
                                    else
                                        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                                }
                            break;

                        default:
                            return super.onContextItemSelected(item);
                    }
                return true;
            }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the music controls and wires the buttons, then restores track-info and menu state
     * from the bundle. It then obtains the playlist, through the manager for expandable tracks or
     * built straight from the resource arrays, which also runs the adapter refresh.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The receivers registered in onStart use this local manager, so only broadcasts sent
        // inside this app's process reach them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1595094864_e7e27fdc3c_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
            {
                stub.setLayoutResource(R.layout.music_controls);
                // With -1 (View.NO_ID) the inflated view keeps the id given in its own layout.
                stub.setInflatedId(-1);
                if (stub.inflate() == null)
                    stub.setVisibility(View.GONE);
            }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton notificationButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (notificationButton != null)
            notificationButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppNameHelper.getAppNameId(this);

        // This local also turns true when a lookup was pending, and it then selects a cache age of
        // 0 below, while the field keeps only the saved flag.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
                showingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown right away, before the service is bound.
            if (statusText != null)
                setTrackTitleText(statusText);

            // Restores the spinner request and menu flags, so onCreateOptionsMenu rebuilds the
            // same refresh item state.
            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Track 0 auto-plays only on a fresh start that did not come from a notification; a
        // recreated activity does not auto-play.
        playOnStart = savedInstanceState == null && !fromNotification;

        // No new load is started while the manager is already loading. Otherwise an expandable
        // playlist is loaded from the saved file and keeps the refresh item, and a fixed one is
        // built here from the resource arrays.
        if (!Audioplayer_1595094864_e7e27fdc3c_PlaylistManager.isLoading(this))
            {
                playlistExpandable = Playlist.isExpandable (this, R.array.Audioplayer_1595094864_e7e27fdc3c_track_types, R.array.Audioplayer_1595094864_e7e27fdc3c_track_files);
                if (playlistExpandable)
                    {
                        needRefreshAction = true;
                        // 86400000 ms is 24 hours; 0 is passed instead while the info dialog is
                        // showing or a lookup is pending.
                        long maxAgeMillis = !(showingTrackInfo || this.showingTrackInfo) ? 86400000L : 0;
                        loadPlaylist(maxAgeMillis);
                    }
                else
                    {
                        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                        builder.id = "Audioplayer_1595094864_e7e27fdc3c/playlist_20";
                        // fromResources fills a builder from the four track arrays; id, source,
                        // modes and owner class are then set on the builder it returns.
                        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audioplayer_1595094864_e7e27fdc3c_track_files, R.array.Audioplayer_1595094864_e7e27fdc3c_track_titles,
                                        R.array.Audioplayer_1595094864_e7e27fdc3c_track_descriptions, R.array.Audioplayer_1595094864_e7e27fdc3c_track_types);
                        resourceBuilder.source = PlaylistSource.AUTOMATIC;
                        resourceBuilder.shuffleMode = getShuffleMode();
                        resourceBuilder.repeatMode = getRepeatMode();
                        resourceBuilder.ownerClassName = getClass().getName();
                        playlist = resourceBuilder.build();
                        refreshPlaylistAdapter();
                    }
            }
        else
            {
                // On a fresh start the flags are recomputed; after recreation they come from the
                // bundle. The spinner restarts if the manager is still expanding.
                if (savedInstanceState == null)
                    needRefreshAction = playlistExpandable = Playlist.isExpandable (this,
                            R.array.Audioplayer_1595094864_e7e27fdc3c_track_types, R.array.Audioplayer_1595094864_e7e27fdc3c_track_files);
                if (Audioplayer_1595094864_e7e27fdc3c_PlaylistManager.isExpanding(this))
                    startRefreshAnimation();
            }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes applyToolbarTheme take the colors from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 inflates the info layout into trackInfoView for onPrepareDialog to fill, and both
     * its OK and cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose
     * cancel aborts a running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
            {
                case AUDIO_DIALOG_TRACK_INFO:
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    // setCancelable(true) lets back dismiss it, which the cancel listener treats
                    // like OK.
                    dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                case AUDIO_DIALOG_TRACK_INFO_PROGRESS:
                    ProgressDialog progress = new ProgressDialog(this);
                    dialog = progress;
                    progress.setMessage(getString(R.string.getting_track_info));
                    progress.setIndeterminate(true);
                    progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                       @Override
                       public void onCancel(DialogInterface dialog) {
                           // Acts only while a lookup runs. removeDialog discards the dialog, so
                           // the next showDialog(3) creates a new one through onCreateDialog.
                           if (trackInfoTask != null) {
                               trackInfoTask.cancel(true);
                               trackInfoTask = null;
                               gettingTrackInfoItem = null;
                               removeDialog(AUDIO_DIALOG_TRACK_INFO_PROGRESS);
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
     * The share item is pinned as an always-shown action or removed. The refresh item is kept only
     * with needRefreshAction, and a spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
            {
                MenuItem shareItem = menu.findItem(R.id.share);
                if (shareItem != null)
                    {
                        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        shareItem.setIcon(R.drawable.ic_share_black_24dp);
                    }
            }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
            {
                // The item is kept so startRefreshAnimation and stopRefreshAnimation can swap its
                // action view.
                refreshMenuItem = menu.findItem(R.id.refresh);
                if (startProgressOnReady)
                    startRefreshAnimation();
            }
        else
            {
                refreshMenuItem = null;
                // With the field null, startRefreshAnimation only records a request.
                menu.removeItem(R.id.refresh);
            }

        // Finishes through the superclass's three-argument overload with this inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // The fetch is cancelled so it cannot post a dialog to a destroyed activity.
        if (trackInfoTask != null)
            {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
            }
        gettingTrackInfoItem = null;
        // With audioService null, later progressUpdater runs stop at their null check.
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Shuffle choices apply the mode but still report unhandled, so the superclass also sees them;
     * repeat choices are unhandled only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        switch (item.getItemId())
            {
                case R.id.goto_current_track:
                    // Always reports that there is no current track.
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    break;
                case R.id.refresh:
                    // The scroll position is saved before expanding, so refreshPlaylistAdapter can
                    // restore it after the new list arrives.
                    saveScrollPosition();
                    expandPlaylist();

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case R.id.share:
                    // Share text uses, with a track loaded, the service's now-playing text unless
                    // it is empty or the no-track string, plus the URI for remote items. Otherwise
                    // it uses the playlist's current item, and if the text is still empty, the app
                    // name.
                    String description = "";
                    if (audioService != null && audioService.isTrackLoaded())
                        {
                            String name = audioService.getNowPlayingText();
                            if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track)))
                                description = getString(R.string.listening_to, name);
                            AudioItem item2 = audioService.getCurrentItem();
                            if (item2 != null && item2.isRemote())
                                {
                                    if (description.length() > 0)
                                        description += " ";
                                    description += item2.uri;
                                }
                        }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                        description = formatTrackDescription(playlist.getCurrentItem());
                    if (description.length() == 0)
                        {
                            String name = AppNameHelper.getAppName(this, themeColor);
                            description = getString(R.string.listening_to, name);
                        }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                    startActivity(shareIntent);
                    break;

                case R.id.shuffle_mode_on:
                    shuffleMode = ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, null);
                    handled = false;
                    break;
                case R.id.shuffle_mode_off:
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, null);
                    handled = false;
                    break;

                case R.id.repeat_mode_off:
                    // Repeat choices need a playlist; without one they are passed on unhandled and
                    // nothing changes.
                    if (playlist != null)
                        {
                            repeatMode = RepeatMode.OFF;
                            setRepeatMode(repeatMode, null);
                        }
                    else
                        handled = false;
                    break;
                case R.id.repeat_mode_single:
                    if (playlist != null)
                        {
                            repeatMode = RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, null);
                        }
                    else
                        handled = false;
                    break;
                case R.id.repeat_mode_all:
                    if (playlist != null)
                        {
                            repeatMode = RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, null);
                        }
                    else
                        handled = false;
                    break;

                case R.id.stop:
                    if (audioService != null)
                        {
                            String action = audioService.getStopAction();
                            Intent intent = new Intent(action, null, this, audioService.getClass());
                            startService(intent);
                        }
                    break;
                default:
                    handled = false;
                    break;
            }
        // Unhandled items, including both shuffle choices, reach the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // Saves the list row, player state and current track each time the screen is left.
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For dialog 2 it copies the trackInfo fields into the inflated
     * view, hiding the heading, line and text of each empty field. For dialog 3 it starts the
     * lookup for gettingTrackInfoItem: MetadataTask for live streams, AssetMetadataTask for
     * assets, StreamInfoTask for other URIs.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == AUDIO_DIALOG_TRACK_INFO)
            {
                // Skipped when the flag is off or the view was never inflated, leaving the views
                // with their last values.
                if (showingTrackInfo && trackInfoView != null)
                    {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null)
                            {
                                // Unlike the other rows, an empty title is not hidden but replaced
                                // by the track_has_no_title text.
                                String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                        getString(R.string.track_has_no_title);
                                titleText.setText(title);
                            }
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each of the five optional rows follows this pattern: heading, line and
                        // text are shown with the value, or all three are gone when it is null or
                        // empty.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                            {
                                if (artistHeading != null)
                                    artistHeading.setVisibility(View.VISIBLE);
                                if (artistLine != null)
                                    artistLine.setVisibility(View.VISIBLE);
                                if (artistText != null)
                                    {
                                        artistText.setText(trackInfoArtist);
                                        artistText.setVisibility(View.VISIBLE);
                                    }
                            }
                        else
                            {
                                if (artistHeading != null)
                                    artistHeading.setVisibility(View.GONE);
                                if (artistLine != null)
                                    artistLine.setVisibility(View.GONE);
                                if (artistText != null)
                                    artistText.setVisibility(View.GONE);
                            }
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                            {
                                if (albumHeading != null)
                                    albumHeading.setVisibility(View.VISIBLE);
                                if (albumLine != null)
                                    albumLine.setVisibility(View.VISIBLE);
                                if (albumText != null)
                                    {
                                        albumText.setText(trackInfoAlbum);
                                        albumText.setVisibility(View.VISIBLE);
                                    }
                            }
                        else
                            {
                                if (albumHeading != null)
                                    albumHeading.setVisibility(View.GONE);
                                if (albumLine != null)
                                    albumLine.setVisibility(View.GONE);
                                if (albumText != null)
                                    albumText.setVisibility(View.GONE);
                            }
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                            {
                                if (yearHeading != null)
                                    yearHeading.setVisibility(View.VISIBLE);
                                if (yearLine != null)
                                    yearLine.setVisibility(View.VISIBLE);
                                if (yearText != null)
                                    {
                                        yearText.setText(trackInfoYear);
                                        yearText.setVisibility(View.VISIBLE);
                                    }
                            }
                        else
                            {
                                if (yearHeading != null)
                                    yearHeading.setVisibility(View.GONE);
                                if (yearLine != null)
                                    yearLine.setVisibility(View.GONE);
                                if (yearText != null)
                                    yearText.setVisibility(View.GONE);
                            }
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                            {
                                if (shoutcastHeading != null)
                                    shoutcastHeading.setVisibility(View.VISIBLE);
                                if (shoutcastLine != null)
                                    shoutcastLine.setVisibility(View.VISIBLE);
                                if (shoutcastText != null)
                                    {
                                        shoutcastText.setText(trackInfoShoutcast);
                                        shoutcastText.setVisibility(View.VISIBLE);
                                    }
                            }
                        else
                            {
                                if (shoutcastHeading != null)
                                    shoutcastHeading.setVisibility(View.GONE);
                                if (shoutcastLine != null)
                                    shoutcastLine.setVisibility(View.GONE);
                                if (shoutcastText != null)
                                    shoutcastText.setVisibility(View.GONE);
                            }
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                            {
                                if (descriptionHeading != null)
                                    descriptionHeading.setVisibility(View.VISIBLE);
                                if (descriptionLine != null)
                                    descriptionLine.setVisibility(View.VISIBLE);
                                if (descriptionText != null)
                                    {
                                        descriptionText.setText(trackInfoDescription);
                                        descriptionText.setVisibility(View.VISIBLE);

                                        // Posted so the scroll runs after this prepare pass. It
                                        // applies trackInfoScrollY, which is 0 for a new lookup,
                                        // and it is reached only when a description is shown.
                                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                        if (scroll != null)
                                            scroll.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    scroll.scrollTo(0, trackInfoScrollY);
                                                }
                                            });
                                    }
                            }
                        else
                            {
                                if (descriptionHeading != null)
                                    descriptionHeading.setVisibility(View.GONE);
                                if (descriptionLine != null)
                                    descriptionLine.setVisibility(View.GONE);
                                if (descriptionText != null)
                                    descriptionText.setVisibility(View.GONE);
                            }
                    }
            }
        else if (id == AUDIO_DIALOG_TRACK_INFO_PROGRESS)
            {
                 // A null pending item posts the error runnable instead of starting a lookup.
                 final AudioItem item = gettingTrackInfoItem;
                 if (item != null)
                     {
                         // item.type must be non-null here, since isLiveStream is called on it.
                         if (item.type.isLiveStream())
                             {
                                 // A stream whose URI matches lastBadHtml skips the network lookup
                                 // and shows the info with ShoutcastInfo.empty(), which gives the
                                 // title and description only.
                                 if (differsFromLastBadHtml(item.uri))
                                     {
                                             gettingTrackInfoItem = item;

                                             // The task is kept in trackInfoTask so cancel and
                                             // onDestroy can stop it, and the listener holds the
                                             // item so the result can be paired with it.
                                             MetadataTask infoLoader = new MetadataTask(new Audioplayer_1595094864_e7e27fdc3c_MetadataResultListener(this, item));
                                             trackInfoTask = infoLoader;
                                             infoLoader.execute(new String[]{item.uri});
                                     }
                                 else
                                     showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    else
                        {
                            gettingTrackInfoItem = item;

                            // One listener serves both the asset lookup and the stream lookup.
                            TrackInfoListener resultObserver = new Audioplayer_1595094864_e7e27fdc3c_TrackTagsListener(this, item);

                            if (item.isAsset()) {
                                // Assets are handed to AssetMetadataTask as an open
                                // AssetFileDescriptor; other items go to StreamInfoTask by URI.
                                AssetMetadataTask infoLoader = new AssetMetadataTask(resultObserver);
                                trackInfoTask = infoLoader;
                                try {
                                    String uri = item.uri;
                                    String folder = playlist != null ? playlist.folder : null;
                                    // Assets are opened under the playlist folder when one is set.
                                    // Example: folder "music" and URI "a.mp3" open "music/a.mp3";
                                    // a null or empty folder opens "a.mp3".
                                    String filename = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                    AssetFileDescriptor fd = getAssets().openFd(filename);
                                    infoLoader.execute(new AssetFileDescriptor[]{fd});
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    trackInfoTask = null;
                                    gettingTrackInfoItem = null;
                                    if (uiHandler != null)
                                        uiHandler.post(new Audioplayer_1595094864_e7e27fdc3c_TrackInfoFallbackRunnable(this, item));
                                }
                            } else {
                                StreamInfoTask infoLoader = new StreamInfoTask(resultObserver);
                                trackInfoTask = infoLoader;
                                infoLoader.execute(new String[]{item.uri});
                            }
                        }
                }
                else if (uiHandler != null)
                    uiHandler.post(new Audioplayer_1595094864_e7e27fdc3c_TrackInfoErrorRunnable(this));
            }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The submenu entry matching the current mode is checked each time the menu opens.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
            {
                SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
                if (shuffleModeMenu != null)
                    {
                        ShuffleMode shuffleMode = getShuffleMode();
                        // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                        MenuItem modeMenuItem = shuffleModeMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? 
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                        if (modeMenuItem != null)
                            modeMenuItem.setChecked(true);
                    }
            }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
            {
                SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
                if (repeatModeMenu != null)
                    {
                        RepeatMode repeatMode = getRepeatMode();
                        // OFF and any mode not listed below check the off entry.
                        int itemId = R.id.repeat_mode_off;
                        switch (repeatMode)
                            {
                                case ONE_TRACK:
                                    itemId = R.id.repeat_mode_single;
                                    break;
                                case ALL_TRACKS:
                                    itemId = R.id.repeat_mode_all;
                                    break;
                                default:
                                    break;
                            }
                        MenuItem modeMenuItem = repeatModeMenu.findItem(itemId);
                        if (modeMenuItem != null)
                            modeMenuItem.setChecked(true);
                    }
            }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound types used as request codes. A grant sets the pending item's
     * sound, and a denial or empty result does nothing. Other codes go to the superclass, and the
     * pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
            {
                case 1:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
            }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * For expandable playlists, resets AdHelper and refreshes according to the manager's stored
     * status. EXPANDED re-expands the resource arrays, SAVED reloads the file with a 24-hour
     * maximum age, and other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
            {
                AdHelper.reset();
                PlaylistStatus status = Audioplayer_1595094864_e7e27fdc3c_PlaylistManager.readStatus(this);
                if (status == PlaylistStatus.EXPANDED)
                    expandPlaylist();
                else if (status == PlaylistStatus.SAVED)
                    loadPlaylist(86400000L);
            }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onResume ()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that an instance is being retained for a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes each key that onCreate reads back, so both key lists must stay in step; the pending
     * item is written only when non-null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        // The flag is written unconditionally, unlike the pending item.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the info dialog is open.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
                {
                    // The current scroll is captured, so a recreated dialog scrolls back to it.
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
        }

        // Each trackInfo field is saved even when null, and onCreate reads it back under the same
        // key.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService unless it is bound or a bind is pending, registers the three receivers
     * with LocalBroadcastManager, and refreshes the strip. onStop undoes each step, so they pair
     * one to one.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound)
            {
                if (!serviceBinding)
                    {
                        serviceBinding = true;
                        // The START action and player type 0 travel with the bind, and
                        // BIND_AUTO_CREATE creates the service if it is not running.
                        Intent intent = new Intent("com.mivorio.dev622020.app1016058.audio.action.START", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
                        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                    }
            }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // and nulls it, so each onStart after onStop registers once.
        if (audioServiceReceiver == null)
            {
                IntentFilter intentFilter = new IntentFilter("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED");
                intentFilter.addAction("com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED");
                intentFilter.addAction("com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED");
                intentFilter.addAction("com.mivorio.dev622020.app1016058.broadcast.TRACK_CHANGED");
                intentFilter.addAction("com.mivorio.dev622020.app1016058.broadcast.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                audioServiceReceiver = new AudioServiceReceiver();
                if (audioServiceReceiver != null)
                    broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }

        if (setRingtoneReceiver == null)
            {
                IntentFilter intentFilter = new IntentFilter("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_SET");
                intentFilter.addAction("com.mivorio.dev622020.app1016058.SetRingtoneService.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                setRingtoneReceiver = new SetRingtoneReceiver();
                if (setRingtoneReceiver != null)
                    broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        if (playlistManagerReceiver == null)
            {
                IntentFilter intentFilter = new IntentFilter("com.mivorio.dev622020.app1016058.Audioplayer_1595094864_e7e27fdc3c.PlaylistManager.broadcast.PLAYLIST_LOADED");
                intentFilter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595094864_e7e27fdc3c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intentFilter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595094864_e7e27fdc3c.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intentFilter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595094864_e7e27fdc3c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                intentFilter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595094864_e7e27fdc3c.PlaylistManager.broadcast.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                playlistManagerReceiver = new PlaylistManagerReceiver();
                if (playlistManagerReceiver != null)
                    broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        refreshPlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on every stop unless a save is already running.
        if (playlistExpandable && !Audioplayer_1595094864_e7e27fdc3c_PlaylistManager.isSaving(this))
            savePlaylist();

        // Unbinds when bound or mid-bind, then clears both flags, so the next onStart binds again.
        if (serviceBound || serviceBinding)
            {
                unbindService(audioServiceConnection);
                serviceBound = false;
                serviceBinding = false;
            }
        if (audioServiceReceiver != null)
            {
                broadcastManager.unregisterReceiver(audioServiceReceiver);
                audioServiceReceiver = null;
            }
        if (setRingtoneReceiver != null)
            {
                broadcastManager.unregisterReceiver(setRingtoneReceiver);
                setRingtoneReceiver = null;
            }
        if (playlistManagerReceiver != null)
            {
                broadcastManager.unregisterReceiver(playlistManagerReceiver);
                playlistManagerReceiver = null;
            }

        // The cached views are dropped here and looked up again lazily after restart.
        trackTitleView = null;
        seekBar = null;

        // Stopping also clears a deferred spinner request.
        stopRefreshAnimation();
   }

    /**
     * Colors the control strip background with the vibrant color unless it is -1, then retints the
     * controls, where a bar text color of -1 means the theme's colors.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int barTextColor)
    {
        if (vibrantColor != -1)
            {
                // toolbarColor keeps the last vibrant color received.
                toolbarColor = vibrantColor;
                LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
                if (controls != null)
                    controls.setBackgroundColor(toolbarColor);
            }
        applyToolbarTheme(barTextColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

}
