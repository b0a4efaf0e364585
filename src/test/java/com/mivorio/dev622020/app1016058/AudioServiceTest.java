/*
 * Robolectric tests for AudioService playback on ShadowMediaPlayer, where every track lasts 10 s
 * and takes 100 ms to prepare, so time is moved forward on the main looper instead of waited for.
 * Each test builds a playlist of remote items, drives the service by calling onStartCommand with
 * its action intents, and checks the local broadcasts through drain. drain turns each broadcast
 * into its short action name plus the one extra that matters and then empties the list, so every
 * check sees only what happened since the last one. The service object comes from the binder in
 * setUp, and lastPlayer follows the most recently created media player.
 */
package com.mivorio.dev622020.app1016058;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.mivorio.dev622020.app1016058.";
    /**
     * The host is never contacted: the shadow player takes its media info from the provider set in
     * setUp.
     */
    private static final String URL = "http://localhost:1/files/";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Shadow of the newest player, set by the create listener; tests compare it to see whether
     * play reused a player.
     */
    private ShadowMediaPlayer lastPlayer;
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // Every track lasts 10 s and takes 100 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(10000, 100);
            }
        });
        // Records each new player's shadow so tests can check its data source and whether it is
        // playing.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(android.media.MediaPlayer player, ShadowMediaPlayer shadow) {
                lastPlayer = shadow;
            }
        });
        // The filter the playlist screens register.
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Bound with PLAYER_TYPE 0, the type drain requires on every state broadcast.
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
        bind.putExtra(P + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // The binder's serviceRef gives the AudioService instance itself; tests call it directly
        // as well as through intents.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    /**
     * Each item is a REMOTE track under URL, with its name as title; the owner class is the screen
     * the notification is expected to open.
     */
    private static Playlist playlist(String... names) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (String name : names) {
            items.add(new AudioItem(URL + name + ".wav", name, null, AudioItem.TrackType.REMOTE));
        }
        Playlist playlist = new Playlist("AudioServiceTest/playlist_1", items);
        playlist.ownerClassName = HomeActivity.class.getName();
        return playlist;
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // An index of -1 sends the action with no index and no player type, as pause, stop, next
        // and previous do here.
        if (trackIndex != -1) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
            intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        }
        service.onStartCommand(intent, 0, 1);
        // 100 ms of main-looper time equals the prepare time, so a play has prepared and started
        // by the time send returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The actions and extra of the broadcasts received so far, then forgets them. */
    private List<String> drain() {
        List<String> list = new ArrayList<String>();
        for (Intent intent : received) {
            // Drops the prefix and broadcast., so P + broadcast.STATE_CHANGED becomes
            // STATE_CHANGED.
            String action = intent.getAction().substring((P + "broadcast.").length());
            // Only the first of these extras found is appended, tested in this order; state
            // broadcasts must also carry player type 0.
            if (intent.hasExtra(P + "extra.STATE")) {
                assertEquals(0, intent.getIntExtra(P + "extra.PLAYER_TYPE", -1));
                action += " " + intent.getStringExtra(P + "extra.STATE");
            } else if (intent.hasExtra(P + "extra.NOW_PLAYING_TEXT")) {
                action += " " + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
            } else if (intent.hasExtra(P + "extra.SEEK_POSITION")) {
                action += " " + intent.getIntExtra(P + "extra.SEEK_POSITION", -1);
            } else if (intent.hasExtra(P + "extra.ERROR_MESSAGE")) {
                action += " " + intent.getStringExtra(P + "extra.ERROR_MESSAGE");
            }
            list.add(action);
        }
        received.clear();
        return list;
    }

    private String playing() {
        return service.getCurrentItem().title;
    }

    @Test
    public void playPauseResumeStopThroughIntents() {
        Playlist playlist = playlist("A", "B");
        service.setPlaylist(playlist);
        service.startPosition = 0;
        service.setResumeEnabled(false);
        send(service.getPlayAction(), 1);

        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED B", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing", "POSITION_CHANGED 0"), drain());
        assertEquals(DataSource.toDataSource(URL + "B.wav"), lastPlayer.getDataSource());
        assertTrue(lastPlayer.isReallyPlaying());
        assertTrue(service.isPlaying() && service.isTrackLoaded() && service.isStreaming());
        // Reported in seconds: the provider's 10000 ms gives 10.
        assertEquals(10, service.getDuration());
        assertEquals("B", service.getNowPlayingText());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

        // The notification reopens the playlist's screen, marked as coming from the notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(HomeActivity.class.getName(), screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED Paused"), drain());
        assertFalse(lastPlayer.isReallyPlaying());

        // Play on the paused track resumes it in the same player.
        ShadowMediaPlayer paused = lastPlayer;
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), drain());
        assertSame(paused, lastPlayer);

        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "POSITION_CHANGED 0"), drain());
        // Stopping clears the position to -1, leaves the foreground and stops the service itself.
        assertTrue(service.isStopped());
        assertFalse(service.isTrackLoaded());
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist playlist = playlist("A", "B", "C");
        service.setPlaylist(playlist);
        // Starts on index 2, the last of three, so next with repeat off has nowhere to go.
        send(service.getPlayAction(), 2);
        send(service.getNextAction(), -1);
        assertEquals("C", playing()); // repeat off: no track after the last
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), -1);
        assertEquals("A", playing());
        // Previous from the first track wraps to the last under ALL_TRACKS.
        send(service.getPreviousAction(), -1);
        assertEquals("C", playing());
        send(service.getPreviousAction(), -1);
        assertEquals("B", playing());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // With repeat off, the current track and two nexts must between them cover all three
        // tracks.
        HashSet<String> heard = new HashSet<String>();
        heard.add(playing());
        send(service.getNextAction(), -1);
        heard.add(playing());
        send(service.getNextAction(), -1);
        heard.add(playing());
        assertEquals(new HashSet<String>(Arrays.asList("A", "B", "C")), heard);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void trackEndAdvancesByRepeatMode() {
        Playlist playlist = playlist("A", "B");
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        drain();
        // 10 s is the track's length, so A ends and B starts preparing; its Playing comes only
        // after the further 100 ms below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED B", "STATE_CHANGED Preparing"), drain());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("B", playing());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // 10100 ms is one track plus its prepare time, so each such idle finishes exactly one
        // track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10100));
        assertEquals("B", playing());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10100));
        assertEquals("A", playing());

        // Repeat off: the end of the list stops playback.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10100));
        // A, at index 0, ends and B plays; then B, the last track, ends with repeat off and
        // playback stops, leaving the index at 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10100));
        assertTrue(service.isStopped());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void downloadToPlayWaitsForItsPlaylist() throws Exception {
        // Nothing runs this intent; only its action is checked once the service has started it.
        Intent load = new Intent("Test.PlaylistManager.action.LOAD").setClassName(app, "Test_PlaylistManager");
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", "AudioServiceTest/playlist_1");
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", "Test.PlaylistManager.");
        play.putExtra(P + "extra.TITLE", "B");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, IdGenerator.next(), load, 0));
        // Sending the pending intent queues the play intent in the shadow application, which is
        // then handed to onStartCommand by hand.
        PendingIntent.getService(app, IdGenerator.next(), play, 0).send();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // Until its playlist is loaded the service only shows the requested title and starts the
        // manager's load intent.
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED B"), drain());
        assertEquals("Test.PlaylistManager.action.LOAD", shadowOf(app).getNextStartedService().getAction());

        // The manager's worker thread reports the loaded playlist; another playlist, or an empty
        // seed with the same id from an expansion, is ignored.
        final Playlist loaded = playlist("A", "B");
        final Playlist other = playlist("A", "B");
        other.id = "Other/playlist_1";
        final Playlist seed = playlist();
        // The static callbacks are called off the main thread; the looper is idled only after
        // join, so what they trigger runs then.
        Thread worker = new Thread() {
            @Override
            public void run() {
                AudioService.onPlaylistLoaded(other);
                AudioService.onPlaylistExpanded(seed);
                AudioService.onPlaylistLoaded(loaded);
            }
        };
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertSame(loaded, service.getPlaylist());
        assertEquals("B", playing());
        assertTrue(service.isPlaying());

        // A load that fails drops the request and reports it.
        play.putExtra(P + "extra.PLAYLIST_ID", "Other/playlist_1");
        service.onStartCommand(play, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        drain();
        // Sent under the manager prefix given in the play intent, with CATEGORY_DEFAULT like the
        // other filters here.
        Intent notLoaded = new Intent("Test.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).sendBroadcast(notLoaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "POSITION_CHANGED 0",
                "ERROR Unable to load the playlist"), drain());
        // A late load of the dropped playlist no longer replaces the current one.
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(loaded, service.getPlaylist());
    }

    @Test
    public void unplayableTracksReportErrors() {
        // B's data source throws, and A becomes an ASSET that does not exist, so each play fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL + "B.wav"), new IOException("no such file"));
        Playlist playlist = playlist("A", "B");
        playlist.getItem(0).type = AudioItem.TrackType.ASSET; // no such asset
        service.setPlaylist(playlist);
        for (int i = 0; i < 2; i++) {
            send(service.getPlayAction(), i);
            List<String> broadcasts = drain();
            // Stopped comes first: the screens clear the title on Stopped, then show the message.
            assertEquals(Arrays.asList("STATE_CHANGED Stopped", "POSITION_CHANGED 0",
                    "ERROR Unable to play " + playlist.getItem(i).title), broadcasts.subList(3, 6));
            assertTrue(service.isStopped());
        }
    }

    @Test
    public void trackStoppedPartWayResumesOnlyWhileResumeIsEnabled() {
        service.setPlaylist(playlist("A"));
        send(service.getPlayAction(), 0);
        // seekTo and getCurrentPosition use the same unit, so 4 reads back as 4 once the looper is
        // idled.
        service.seekTo(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, service.getCurrentPosition());
        send(service.getStopAction(), -1);
        drain();
        send(service.getPlayAction(), 0);
        // Index 4 follows TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, Preparing and Playing; with
        // resume on it reports the stored 4.
        assertEquals("POSITION_CHANGED 4", drain().get(4));

        send(service.getStopAction(), -1);
        service.setResumeEnabled(false);
        // With resume off and startPosition 0, the replay below must start at 0.
        service.startPosition = 0;
        drain();
        send(service.getPlayAction(), 0);
        assertEquals("POSITION_CHANGED 0", drain().get(4));
    }
}
