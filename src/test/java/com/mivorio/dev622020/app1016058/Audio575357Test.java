/*
 * Robolectric tests drive the Audio575357 playlist screen end to end. setUp starts a
 * StationServer, makes every media file report 10 s with 100 ms preparation, binds one real
 * AudioService and builds a PortManager that rewrites track URLs to the server's port. start()
 * opens the screen through the home card; run() pumps the main looper and routes each started
 * service intent: manager intents are handled inline and logged in managed, AudioService intents
 * go to onStartCommand, all others wait in started. Helpers read row and dialog text and pick menu
 * items; tearDown destroys screen, service and server in that order.
 */
package com.mivorio.dev622020.app1016058;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.StationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The first playlist screen, opened from the home screen's card as a user does, with the real
 * playback service and playlist manager behind it and the station stand-in on a test port.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio575357Test {

    /**
     * Package prefix, used to build the ringtone service's extra keys and, without its trailing
     * dot, the expected package URI.
     */
    private static final String P = "com.mivorio.dev622020.app1016058.";
    private static final String RINGTONE = P + "SetRingtoneService.";

    /**
     * Static because Robolectric creates PortManager, not the test, so the manager reads the port
     * from here; setUp assigns it before the manager is built.
     */
    static int port;

    /** The screen's manager, reading the track arrays with the station's test port for 8000. */
    public static class PortManager extends Audio575357_PlaylistManager {
        @Override
        public Resources getResources() {
            Resources r = super.getResources();
            return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // Cloned before the rewrite, so the array returned by the base resources is
                    // left as it was.
                    String[] a = super.getStringArray(id).clone();
                    for (int i = 0; i < a.length; i++)
                        a[i] = a[i].replace("localhost:8000/", "localhost:" + port + "/");
                    return a;
                }
            };
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /** Actions the manager handled, and the intents for services other than the two run here. */
    private final List<String> managed = new ArrayList<String>();
    private final List<Intent> started = new ArrayList<Intent>();
    private StationServer station;
    private ServiceController<AudioService> audio;
    private PortManager manager;
    private ActivityController<Audio575357> controller;
    private Audio575357 screen;

    @Before
    public void setUp() throws Exception {
        station = new StationServer(new File("stubs/media"), 0);
        station.start();
        // The port the server actually listens on; the track URLs the manager reads point here.
        port = station.getPort();
        // Every track lasts 10 s and takes 100 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(10000, 100);
            }
        });
        Intent bind = new Intent(app, AudioService.class);
        audio = Robolectric.buildService(AudioService.class, bind).create();
        // The binder of the one service instance is registered with the shadow application, so
        // each bindService from the screen connects to this same AudioService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(bind));
        // Only created, never started; run() calls onHandleIntent on it directly on the test
        // thread, so its work finishes inside run().
        manager = Robolectric.buildIntentService(PortManager.class).create().get();
        // Cleared so that no playlist from another test carries over into this one.
        Audio575357_PlaylistManager.setSharedPlaylist(null);
        // Mounted by default; one test switches it to removed to check the storage refusal and
        // mounts it again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // controller stays null in tests that never open the screen through start or open.
        if (controller != null)
            controller.pause().stop().destroy();
        audio.destroy();
        station.stop();
    }

    /**
     * Advances the main looper's clock by millis and runs each posted task that comes due; idle(0)
     * runs only what is already due.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Hands each intent the app starts to the service it names, as Android would. */
    private void run() {
        // Lets the screen run its posted work first, so the services it starts are queued before
        // the loop drains them.
        idle(0);
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(Audio575357_PlaylistManager.class.getName())) {
                // Only the part after the last dot is logged, e.g. an action ending in ".LOAD" is
                // kept as LOAD, which makes the managed checks short.
                managed.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                manager.onHandleIntent(intent);
            } else if (name.equals(AudioService.class.getName())) {
                audio.get().onStartCommand(intent, 0, 1);
            } else {
                started.add(intent);
            }
            // 200 ms after each intent covers the 100 ms media preparation and lets follow-up
            // intents, started by what was just handled, join the queue the loop keeps reading.
            idle(200);
        }
    }

    /** Opens the screen as a user does: the home screen's card for it. */
    private Audio575357 start() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        idle(0);
        RecyclerView cards = home.findViewById(R.id.recycler);
        assertEquals("Sampler", ((TextView) cards.getChildAt(0).findViewById(R.id.card_title)).getText());
        cards.getChildAt(0).performClick();
        // The intent the card built is reused, so the screen gets the extras the home screen adds.
        Intent intent = shadowOf(home).getNextStartedActivity();
        while (shadowOf(home).getNextStartedActivityForResult() != null) {
            // the same start, kept in a second list
        }
        return open(intent);
    }

    private Audio575357 open(Intent intent) {
        // An open screen is destroyed first and run() drains what its teardown starts, so those
        // intents are not counted for the new screen.
        if (controller != null) {
            controller.pause().stop().destroy();
            run();
        }
        // managed is cleared only here, so each assertion on it covers one opening, e.g. the
        // second start() in the first test records [LOAD, SAVE].
        managed.clear();
        controller = Robolectric.buildActivity(Audio575357.class, intent).setup();
        screen = controller.get();
        run();
        return screen;
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Returns null for a position the layout manager has not laid out.
        return list.getLayoutManager().findViewByPosition(position);
    }

    private List<String> rows() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            titles.add(((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(i)).title);
        return titles;
    }

    private String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // Views that are not visible read as "-", so a joined string shows which fields the screen
        // hid.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    private String text(int id) {
        // Searches from the decor view, so views outside the activity's content area are found
        // too.
        return text(screen.getWindow().getDecorView(), id);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private void menu(int id) {
        // clickMenuItem goes through the activity's options-item handling; run() then delivers any
        // service intents it caused.
        shadowOf(screen).clickMenuItem(id);
        run();
    }

    /** Long-presses a row and picks an item of its context menu. */
    private void contextMenu(int position, String item) {
        // Items are matched by the text the user sees; an item not in the menu fails the test
        // instead of being skipped.
        row(position).performLongClick();
        idle(0);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(item)) {
                shadowOf(menu).clickOnItem(i);
                run();
                return;
            }
        }
        throw new AssertionError(item + " not in the context menu");
    }

    private List<String> contextMenuItems(int position) {
        // Same long press as contextMenu, but the menu is only read and then dismissed, so no item
        // is chosen.
        row(position).performLongClick();
        idle(0);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
            list.add(menu.getListView().getAdapter().getItem(i).toString());
        menu.dismiss();
        return list;
    }

    /** Waits for the track-info request and returns what its dialog shows. */
    private String trackInfo() throws Exception {
        // Waiting on get() for up to 10 s lets the background read finish before the looper runs
        // its onPostExecute.
        TrackInfoTask task = screen.trackInfoTask;
        if (task != null)
            task.get(10, TimeUnit.SECONDS);
        idle(0);
        idle(0);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        View v = dialog.getWindow().getDecorView();
        // Fields joined with "|" in this order: title, artist, album, year, station status,
        // description; hidden fields show as "-".
        String info = text(v, R.id.title_text) + "|" + text(v, R.id.artist_text) + "|" + text(v, R.id.album_text)
                + "|" + text(v, R.id.year_text) + "|" + text(v, R.id.shoutcast_text) + "|" + text(v, R.id.description_text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // Robolectric prepares a managed dialog only when it creates it: drop it for the next one
        screen.removeDialog(2);
        // Line breaks inside a field become "/" so the whole dialog compares as one line.
        return info.replace(System.getProperty("line.separator"), "/");
    }

    private Intent nextStartedActivity() {
        return shadowOf(screen).getNextStartedActivity();
    }

    private String sharedText() {
        // Fails unless the next started activity is an ACTION_SEND; its EXTRA_TEXT is what was
        // shared.
        Intent send = nextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The user's choice on the "modify system settings" screen. */
    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app op for this app's uid, which is what the system checks for
        // the modify-system-settings grant; MODE_ERRORED acts as a refusal.
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Application.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private static boolean checked(Menu menu, int id) {
        return menu.findItem(id).isChecked();
    }

    @Test
    public void theNextStartLoadsTheSavedListAndRefreshShowsASpinner() {
        start();
        assertEquals("[LOAD, EXPAND]", managed.toString());
        // A fresh screen again; with the list saved by the first opening, the manager is asked to
        // LOAD and SAVE but not to EXPAND.
        start();
        assertEquals("[LOAD, SAVE]", managed.toString());
        assertEquals(5, rows().size());

        // Refresh expands again, with a spinner in its place meanwhile
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        // Clicked without run(), so the spinner can be checked before the manager's work is
        // delivered and the action view is cleared.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        run();
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio575357_PlaylistManager.getStatus(screen));
    }

    @Test
    public void thePausedTimeBlinksAndStopClearsTheTrack() {
        start();
        // run() covers the 100 ms preparation; the total reads 0:10 from the 10 000 ms media info.
        row(0).performClick();
        run();
        assertEquals("Chime|Playing|0:00|0:10", text(R.id.track_title) + "|" + text(row(0), R.id.row_state)
                + "|" + text(R.id.time_current) + "|" + text(R.id.time_total));
        click(R.id.pause);
        // After 500 ms paused the current time is expected to be hidden by the blink; play shows
        // it again.
        idle(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.get().getState());
        assertEquals("|0:00", text(R.id.track_title) + "|" + text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theSeekBarMovesPlaybackAndTheTimeLabelFollows() {
        start();
        row(1).performClick();
        run();
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The bar's maximum is the track length in seconds, 10 for the 10 000 ms media info.
        assertEquals(10, bar.getMax());
        // Called as a user drag would be (fromUser true); the service and the label must both move
        // to 7 s.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 7, true);
        idle(0);
        assertEquals(7, audio.get().getCurrentPosition());
        assertEquals("0:07", text(R.id.time_current));
        // polled every second while playing
        idle(2000);
        // At least 8 rather than exactly 9, since the poll may not have caught the full 2 s; the
        // label must match whatever the bar shows.
        assertTrue(bar.getProgress() >= 8);
        assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenu() {
        start();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        Menu menu = toolbar.getMenu();

        // The modes are set before anything plays; onPrepareOptionsMenu is called by hand to
        // refresh the check marks.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.onPrepareOptionsMenu(menu);
        assertTrue(checked(menu, R.id.shuffle_mode_on));
        menu(R.id.shuffle_mode_off);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(checked(menu, R.id.shuffle_mode_off));

        List<String> toasts = new ArrayList<String>();
        // Three clicks cycle repeat through single, all and off, each announced by a toast.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
        assertEquals("[Repeating the current song, Repeating all songs, Repeat is off]", toasts.toString());
        menu(R.id.repeat_mode_all);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(checked(menu, R.id.repeat_mode_all));

        // the service's playlist takes the modes once it plays this list
        row(0).performClick();
        run();
        // The ALL mode chosen from the menu before playback is what the service now reports; later
        // menu changes reach the service at once.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone() {
        start();
        // Nothing has played, so the screen has no current track to go to.
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoReadsTheTagsOfAnAsset() throws Exception {
        // every asset opened reads as "chime" to the tag reader
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "chime";
            }
        });
        // Metadata is attached to the data source that every asset maps to, so whichever asset the
        // tag reader opens reads artist Bells and year 2020.
        DataSource chime = DataSource.toDataSource(new FileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bells");
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        start();

        contextMenu(0, "Track info");
        // No album tag was added, so the album field is hidden.
        assertEquals("Chime|Bells|-|2020|-|A short chime shipped with the app", trackInfo());
    }

    @Test
    public void trackInfoFailuresFallBackToWhatTheListKnows() throws Exception {
        // a station without a status page, counting its requests
        final AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the JDK server take any free port; each request gets a 404 with no body and
        // is counted.
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        plain.start();
        String broken = "http://localhost:" + port + "/files/broken.wav";
        // The tag reader throws for this URL, so the remote row's tags cannot be read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken),
                new IllegalArgumentException("cannot open"));
        List<AudioItem> items = new ArrayList<AudioItem>();
        items.add(new AudioItem("missing.wav", "Missing", "Not in the assets", AudioItem.TrackType.ASSET));
        items.add(new AudioItem(broken, "Broken", "", AudioItem.TrackType.REMOTE));
        String live = "http://localhost:" + plain.getAddress().getPort() + "/live/x";
        items.add(new AudioItem(live, "Quiet station", "", AudioItem.TrackType.LIVE_STREAM));
        // Saved under the file name the screen loads, so start() shows these three items instead
        // of the arrays, as [LOAD, SAVE] confirms.
        new Playlist.PlaylistLoader(new Playlist("Audio575357/playlist_0", items)).save(app, "Audio575357_playlist.json");
        try {
            start();
            assertEquals("[LOAD, SAVE]", managed.toString());

            // unreadable tags: blank tags
            contextMenu(1, "Track info");
            // Only the list title remains; the empty description is hidden as well.
            assertEquals("Broken|-|-|-|-|-", trackInfo());
            // no status page: no station lines, and the station is not asked again
            contextMenu(2, "Track info");
            assertEquals("Quiet station|-|-|-|-|-", trackInfo());
            // The station's URL is kept as the one whose status page failed, and the second
            // request is answered without asking the server again, so requests stays at 1.
            assertEquals(live, screen.lastBadHtml);
            contextMenu(2, "Track info");
            assertEquals("Quiet station|-|-|-|-|-", trackInfo());
            assertEquals(1, requests.get());
        } finally {
            // Stopped in finally so a failed assertion does not leave the server listening.
            plain.stop(0);
        }
    }

    @Test
    public void trackInfoAskedForJustBeforeARotationIsShownByTheNewScreen() throws Exception {
        start();
        row(0).performLongClick();
        idle(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Track info
        // turned while "getting info" shows: the new screen reopens it before its list is back
        // (Android restores the dialog itself; Robolectric's dialogs are not saved)
        controller.recreate();
        screen = controller.get();
        screen.showDialog(3);
        run();
        // No metadata was added in this test, so only the list's title and description show.
        assertEquals("Chime|-|-|-|-|A short chime shipped with the app", trackInfo());
    }

    @Test
    public void leavingBeforeTheServiceConnectsReleasesTheBinding() {
        // left again before the main thread hands over the service connection
        Robolectric.buildActivity(Audio575357.class).create().start().stop();
        // An empty list means no ServiceConnection is left bound after stop.
        assertEquals("[]", shadowOf(app).getBoundServiceConnections().toString());
    }

    @Test
    public void reopeningOnATrackWhileTheListPlaysLeavesPlaybackAlone() {
        start();
        row(0).performClick();
        run();
        // reopened on the second track, with the service answering only once the list is back
        ComponentName service = new ComponentName(app, AudioService.class);
        // An unbindable component is not connected by the shadow on its own; onServiceConnected is
        // called by hand below, after open() has run the manager.
        shadowOf(app).declareComponentUnbindable(service);
        open(new Intent(app, Audio575357.class).putExtra("AutoPlayTrack", 1));
        shadowOf(app).getBoundServiceConnections().get(0)
                .onServiceConnected(service, audio.get().onBind(new Intent()));
        run();
        // The AutoPlayTrack extra does not interrupt the list that already plays: Chime stays
        // current and playing.
        assertEquals("Chime", audio.get().getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, audio.get().getState());
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsThenHandsTheTrackToTheService() {
        // Without the write-settings grant the first prompt is the dialog leading to the settings
        // screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        start();
        contextMenu(0, "Set as ringtone");
        android.support.v7.app.AlertDialog settings = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(settings.isShowing());
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        // The data is "package:" followed by the package name, i.e. P without its trailing dot.
        assertEquals("package:" + P.substring(0, P.length() - 1), request.intent.getDataString());

        // back from the settings screen with the grant: the storage permission comes next
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The app op is granted before the activity result is delivered by hand, as returning from
        // the settings screen would do.
        screen.onActivityResult(request.requestCode, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals("[" + Manifest.permission.WRITE_EXTERNAL_STORAGE + "]", Arrays.toString(storage.requestedPermissions));
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        run();
        Intent service = started.remove(0);
        assertEquals(SetRingtoneService.class.getName(), service.getComponent().getClassName());
        assertEquals("Chime", ((AudioItem) service.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
        assertEquals("audio", service.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
        // Type 1 is RingtoneManager.TYPE_RINGTONE, and this list's asset folder is "audio".
        assertEquals(1, service.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));

        // with both granted, an alarm goes straight to the service
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(1, "Set as alarm sound");
        // 4 is RingtoneManager.TYPE_ALARM; with both grants in place no dialog or request comes
        // first.
        assertEquals(4, started.remove(0).getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
    }

    @Test
    public void aStorageRationaleThatIsDeclinedDropsTheRequest() {
        // With a rationale due, the screen explains before asking; its negative button must drop
        // the request without asking for any permission.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        start();
        contextMenu(0, "Set as notification sound");
        android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Saving the track needs permission to write to storage.",
                ((TextView) rationale.findViewById(android.R.id.message)).getText());
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        // a late grant finds no track pending
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        run();
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        // started is empty: nothing reached SetRingtoneService.
        assertTrue(started.isEmpty());
    }

    @Test
    public void soundsAreRefusedForLiveStreamsWithoutAPhoneOrStorageAndWithoutAPlaylist() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        // Row 2 of the list is a live stream.
        contextMenu(2, "Set as ringtone");
        assertEquals("A live stream cannot be used as ringtone", ShadowToast.getTextOfLatestToast());

        // Storage is removed for this one request and mounted again, so the later checks are not
        // affected.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextMenu(0, "Set as alarm sound");
        assertEquals("Cannot set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // no phone: no ringtone item, and a ringtone request already under way is refused
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(0, "Set as ringtone");
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals("[Track info, Set as notification sound, Set as alarm sound, Share]", contextMenuItems(0).toString());
        // The grant for the request made before the phone type changed is refused when it arrives,
        // with the no-phone toast.
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        run();
        assertTrue(started.isEmpty());

        // a grant that arrives before the playlist has
        Audio575357_PlaylistManager.setSharedPlaylist(null);
        controller.pause().stop().destroy();
        // Built without the card's intent and without run(), so the manager has supplied no
        // playlist when the grant arrives.
        controller = Robolectric.buildActivity(Audio575357.class).setup();
        screen = controller.get();
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theShareActionSendsTheAppOrThePlayingTrack() {
        start();
        // the share action: the app's name with nothing playing, the track while playing
        menu(R.id.share);
        assertEquals("Listening to Audio Playlists", sharedText());
        row(0).performClick();
        run();
        menu(R.id.share);
        assertEquals("Listening to Chime", sharedText());
    }
}
