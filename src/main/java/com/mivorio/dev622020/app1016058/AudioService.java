/*
 * Plays the tracks of a Playlist through one MediaPlayer at a time. onStartCommand dispatches each
 * action: play either resumes a paused player, starts the chosen track fresh through startCurrent,
 * or parks the request until a playlist manager hands over the playlist through deliver.
 * startCurrent prepares a new player asynchronously, and onPrepared seeks and starts it.
 * Completion advances the playlist, and errors stop playback with a broadcast. Every state change
 * goes through setState, which keeps the foreground notification and the playlist's playerState in
 * step and broadcasts the new state.
 */
package com.mivorio.dev622020.app1016058;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a Playlist with MediaPlayer. The playlist screens bind it, hand it their playlist and
 * start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it reports back through local
 * broadcasts and shows a playback notification while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from startCurrent until onPrepared. Paused is entered only from Playing,
     * through the PAUSE action.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Every action, broadcast and extra name below is this prefix plus a suffix, and receivers
     * must match the full string.
     */
    private static final String PREFIX = "com.mivorio.dev622020.app1016058.";
    /**
     * These are sent to onStartCommand, by the notification buttons through actionIntent and by
     * clients through the getXxxAction methods.
     */
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    /**
     * Local broadcasts; broadcast() adds CATEGORY_DEFAULT to each one.
     */
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * STATE, PLAYER_TYPE, SEEK_POSITION, NOW_PLAYING_TEXT and ERROR_MESSAGE go out on broadcasts.
     * The others are read from a PLAY intent by play and waitForPlaylist.
     */
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /**
     * The channel is created in onCreate on API 26+. Both startForeground and notify use the same
     * notification id, so the paused notification replaces the playing one instead of adding a
     * second.
     */
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1016058;

    /** The running service, for the hooks the playlist managers call from their worker threads. */
    private static AudioService instance;

    /** Seconds into the track at which the next fresh start begins; callers zero it. */
    public int startPosition;

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Replaced on every fresh start, and null after releasePlayer.
     */
    private MediaPlayer player;
    /**
     * True only between onPrepared and releasePlayer of the current player. It guards every query
     * that needs a prepared player.
     */
    private boolean prepared;
    /**
     * setState mirrors it into playlist.playerState.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    /**
     * The item last started by startCurrent. It is kept after stop, so releasePlayer and failed
     * can still read it.
     */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Used only when there is no playlist or the playlist has no repeat mode of its own; see
     * getRepeatMode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /** A track stopped part way is resumed at its offset on its next start while this is set. */
    private boolean resumeEnabled = true;
    /**
     * Set by releasePlayer to the uri of a track left part way, with resumeSeconds as its offset.
     * onPrepared reads both and then clears resumeUri.
     */
    private String resumeUri;
    private int resumeSeconds;

    /** A PLAY request waiting for its playlist to be loaded by a playlist manager. */
    private String pendingPlaylistId;
    /**
     * The index requested along with the pending playlist; deliver applies it when it adopts the
     * playlist.
     */
    private int pendingIndex;
    /**
     * Registered only when the PLAY intent named a manager prefix; clearPending unregisters it.
     */
    private BroadcastReceiver pendingReceiver;

    /**
     * instance is set before anything else so that deliver can reach this service. The channel
     * must exist before the first startForeground on API 26+.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Drops any parked request and its receiver and releases the player. instance is cleared only
     * if it still points to this service.
     */
    @Override
    public void onDestroy() {
        clearPending();
        releasePlayer();
        stopForeground(true);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * A null intent or an unknown action does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // Only a playing player is paused; PAUSE while Preparing, Paused or Stopped is
            // ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // At either end of the play order with repeat off, nothing changes.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startCurrent();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            // The new current item is started only when previous reports a move; otherwise
            // playback goes on unchanged.
            if (playlist != null && playlist.previous()) {
                startCurrent();
            }
        }
        // START only binds the service.
        return START_NOT_STICKY;
    }

    /**
     * Three outcomes: a PLAY for another playlist id is parked by waitForPlaylist; a PLAY for the
     * paused current track resumes the same player at its position; anything else starts the
     * chosen index fresh.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Download-to-play may arrive with no screen alive: the playlist is loaded first.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitForPlaylist(playlistId, index, intent);
            return;
        }
        // A request for the playlist already held replaces any parked request.
        clearPending();
        // With neither a playlist nor an id to load, there is nothing to play.
        if (playlist == null) {
            return;
        }
        // Without a valid index (the notification's play sends none) the current track plays.
        if (!playlist.isValidIndex(index)) {
            // For example, index -1 with current index 3 plays track 3; with no valid current
            // index it plays track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // The tracks are compared by uri and type, not by index, and the paused player is started
        // again without a new prepare.
        if (state == PlaybackState.Paused && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // startCurrent still applies startPosition or the stored resume offset in onPrepared.
        playlist.setCurrentIndex(index);
        startCurrent();
    }

    /**
     * Parks the request by storing the id and index, and shows the title as the now-playing text
     * at once. It listens for the manager's failure broadcasts and fires the load intent; success
     * arrives later through deliver. Without a load intent, the request waits for a load started
     * elsewhere.
     */
    private void waitForPlaylist(String playlistId, int index, Intent intent) {
        // Only one request is parked at a time: a newer PLAY replaces the older one along with its
        // receiver.
        clearPending();
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setNowPlayingText(title);
        }
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (managerPrefix != null) {
            // A load that fails drops the request.
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pendingReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any matching broadcast counts as a failure, whichever playlist it concerns.
                    clearPending();
                    sendError(getString(R.string.audio_service_error_playlist_not_loaded));
                }
            };
            broadcastManager.registerReceiver(pendingReceiver, filter);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                // A cancelled PendingIntent fails the request at once, with the same error as a
                // failed load.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                clearPending();
                sendError(getString(R.string.audio_service_error_playlist_not_loaded));
            }
        }
    }

    /**
     * Can be called repeatedly: nulling the field makes the receiver unregister at most once.
     */
    private void clearPending() {
        pendingPlaylistId = null;
        if (pendingReceiver != null) {
            broadcastManager.unregisterReceiver(pendingReceiver);
            pendingReceiver = null;
        }
    }

    /** Called by a playlist manager's worker thread when it has read a fresh playlist. */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist);
    }

    /** Called by a playlist manager's worker thread when it has expanded a playlist. */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    /**
     * Posts to the main Looper, where onStartCommand and the player callbacks also run, so the
     * checks below never interleave with them. The playlist is adopted only while a request for
     * its id is still parked; otherwise it is dropped.
     */
    private static void deliver(final Playlist loaded) {
        if (loaded == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // instance is read when the runnable runs, because the service may have been
                // destroyed after the post; then nothing happens.
                AudioService service = instance;
                // An expanding manager may pass its empty seed playlist: that one is not adopted.
                if (service != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)
                        && loaded.size() != 0) {
                    int index = service.pendingIndex;
                    service.clearPending();
                    service.setPlaylist(loaded);
                    // For example, a parked index 5 on a 3-item playlist starts at track 0.
                    loaded.setCurrentIndex(loaded.isValidIndex(index) ? index : 0);
                    service.startCurrent();
                }
            }
        });
    }

    /** Fresh start of the playlist's current item. */
    private void startCurrent() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        // A null current item stops playback and the service.
        if (item == null) {
            stop();
            return;
        }
        // Must come before currentItem changes, because releasePlayer records the resume offset
        // against the outgoing item.
        releasePlayer();
        currentItem = item;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        // Set before setState(Preparing), because the notification built there takes its title
        // from nowPlayingText. An item with an empty title shows its uri.
        setNowPlayingText(item.title != null && item.title.length() != 0 ? item.title : item.uri);
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Holds a partial wake lock while playing, so playback continues with the screen off; this
        // needs the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        // Each callback checks that mp is the current player, so events from a replaced player are
        // ignored.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist's folder: folder "music" with uri
                // "a.mp3" opens "music/a.mp3", and an empty folder opens "a.mp3".
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(
                        folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                    // returns.
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Asynchronous, so network sources do not block the main thread; onPrepared continues
            // the start.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failed();
        }
    }

    /**
     * The stored offset is used when resume is on and this is the track that was left part way;
     * otherwise startPosition is used. Both are consumed, so they affect only this start. For
     * example, resumeSeconds 42 seeks to 42000 ms and broadcasts 42. Live streams never seek and
     * report 0.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        prepared = true;
        int seconds = startPosition;
        if (resumeEnabled && currentItem.uri != null && currentItem.uri.equals(resumeUri)) {
            seconds = resumeSeconds;
        }
        startPosition = 0;
        resumeUri = null;
        if (seconds > 0 && currentItem.type != AudioItem.TrackType.LIVE_STREAM) {
            player.seekTo(seconds * 1000);
        } else {
            seconds = 0;
        }
        player.start();
        setState(PlaybackState.Playing);
        sendPosition(seconds);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // next stays on the track in ONE_TRACK mode and fails at the end of the order with repeat off.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            startCurrent();
        } else {
            stop();
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            failed();
        }
        return true;
    }

    /**
     * The message names the track by its title, or by its uri when the title is empty.
     */
    private void failed() {
        String title = currentItem.title != null && currentItem.title.length() != 0 ? currentItem.title : currentItem.uri;
        releasePlayer();
        sendError(getString(R.string.audio_service_error_unable_to_play, title));
    }

    /** Stops first: the screens clear their title on Stopped and then show the message. */
    private void sendError(String message) {
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    /**
     * stopSelf ends the started state; a still-bound client keeps the service alive until it
     * unbinds.
     */
    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendPosition(0);
        stopSelf();
    }

    /**
     * prepared is cleared even when there is no player.
     */
    private void releasePlayer() {
        if (player != null) {
            // A track left part way can be resumed later.
            if (prepared && currentItem.type != AudioItem.TrackType.LIVE_STREAM) {
                int seconds = player.getCurrentPosition() / 1000;
                // For example, leaving at 90 s of a 200 s track keeps offset 90. At 0 s, or at the
                // end after completion, no uri is kept, so the next start uses startPosition.
                resumeUri = seconds > 0 && seconds < player.getDuration() / 1000 ? currentItem.uri : null;
                resumeSeconds = seconds;
            }
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * Stopped drops the notification. Paused leaves the foreground but re-posts the notification
     * with a play button and without the ongoing flag. Preparing and Playing run in the
     * foreground. The player type is always sent as STREAM's ordinal.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        broadcast(intent);
    }

    /**
     * The notification picks up the new text only when setState next builds it.
     */
    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void sendPosition(int seconds) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, seconds);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The buttons are previous, play or pause depending on state, next and stop, each sending its
     * action back to onStartCommand.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.audio_service_notification)
                .setContentTitle(nowPlayingText)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(state != PlaybackState.Paused)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_service_previous),
                        actionIntent(ACTION_PREVIOUS));
        if (state == PlaybackState.Paused) {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_service_play),
                    actionIntent(ACTION_PLAY));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_service_pause),
                    actionIntent(ACTION_PAUSE));
        }
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.audio_service_next),
                actionIntent(ACTION_NEXT));
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_service_stop),
                actionIntent(ACTION_STOP));
        // Reopens the playlist's screen, which must not restart playback.
        if (playlist != null && playlist.ownerClassName != null) {
            // SINGLE_TOP hands the intent to an existing top instance of the screen through
            // onNewIntent instead of creating a new one.
            Intent screen = new Intent().setClassName(this, playlist.ownerClassName);
            screen.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            screen.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, 0));
        }
        return builder.build();
    }

    /**
     * Every action uses request code 0; the intents differ by action, so each one still gets its
     * own PendingIntent.
     */
    private PendingIntent actionIntent(String action) {
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), 0);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Only swaps the playlist: what plays goes on playing. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Takes effect at the next onPrepared. releasePlayer records offsets even while resume is off.
     */
    public void setResumeEnabled(boolean resumeEnabled) {
        this.resumeEnabled = resumeEnabled;
    }

    public PlaybackState getState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Seconds played, or -1 when no track is loaded. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() / 1000 : -1;
    }

    /** Length in seconds, or -1 when unknown (no track loaded, or a live stream). */
    public int getDuration() {
        if (!prepared || currentItem.type == AudioItem.TrackType.LIVE_STREAM) {
            return -1;
        }
        int millis = player.getDuration();
        return millis < 0 ? -1 : millis / 1000;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isTrackLoaded() {
        return prepared;
    }

    /** True while the current track plays from the network. */
    public boolean isStreaming() {
        return prepared && !currentItem.isAsset();
    }

    /**
     * Ignored until the track is prepared. The new position is broadcast at once, without waiting
     * for the seek to complete.
     */
    public void seekTo(int seconds) {
        if (prepared) {
            player.seekTo(seconds * 1000);
            sendPosition(seconds);
        }
    }

    /**
     * Also kept in the service for when there is no playlist. setPlaylist does not copy it into a
     * newly set playlist.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * The playlist's own mode takes precedence over the service's field.
     */
    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : repeatMode;
    }

    /**
     * Defaults to SEQUENTIAL when there is no playlist or it has no shuffle mode.
     */
    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Give bound clients the private action strings that onStartCommand accepts.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
