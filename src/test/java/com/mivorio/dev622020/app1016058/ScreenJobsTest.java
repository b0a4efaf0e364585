/*
 * Each test opens one screen through its home card and then drives it with clicks, menu items and
 * context menus, checking rows, the playing track, the service's modes and the dialogs and intents
 * that result. run is the hub: after each action it takes every service intent the app started,
 * runs playlist-manager intents in a fresh IntentService, passes AudioService intents to the one
 * bound service, keeps the rest in started, and idles the main looper between them. PortResources
 * rewrites every string array as it is read, so urls reach the test port and, when assetMissing is
 * set, the asset name changes. setUp also resets the manager's static playlist so tests do not see
 * each other's state.
 */
package com.mivorio.dev622020.app1016058;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.StationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The jobs every playlist screen does, run for each screen the home screen lists: opened from its
 * card as a user does, with the real playback service and the screen's own playlist manager behind
 * it and the station stand-in on a test port. Each screen's tracks are its four arrays: an asset, a
 * remote file, a live stream and an expandable M3U list, in that order.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ScreenJobsTest.PortResources.class)
public class ScreenJobsTest {

    private static final String P = "com.mivorio.dev622020.app1016058.";
    private static final String RINGTONE = "com.mivorio.dev622020.app1016058.SetRingtoneService.";
    /**
     * Row positions of the four track kinds, matching the order of each screen's arrays.
     */
    private static final int ASSET = 0, REMOTE = 1, LIVE = 2, LIST = 3;

    /**
     * Static so that the shadow, which Robolectric creates, can read it; setUp sets it before any
     * array is read.
     */
    static int port;
    /** Set to make the arrays name an asset the app does not have. */
    static boolean assetMissing;

    /** Resources whose arrays point at the station's test port instead of 8000. */
    @Implements(Resources.class)
    public static class PortResources extends ShadowResources {
        @RealObject
        Resources real;

        @Implementation
        protected String[] getStringArray(int id) {
            // @Direct calls the real getStringArray and skips this shadow, which would otherwise
            // call itself; clone keeps the replacements below out of the array that call returned.
            String[] a = reflector(ResourcesReflector.class, real).getStringArray(id).clone();
            for (int i = 0; i < a.length; i++)
                a[i] = a[i].replace("localhost:8000/", "localhost:" + port + "/")
                        .replace("chime.wav", assetMissing ? "missing.wav" : "chime.wav");
            return a;
        }
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        String[] getStringArray(int id);
    }

    /** The screens the home screen lists, in card order. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> screens() throws Exception {
        String xml = new String(Files.readAllBytes(Paths.get("src/main/res/values/arrays.xml")), StandardCharsets.UTF_8);
        // Takes each dotted name inside an <item> element and keeps its last segment, so
        // "<item>a.b.Name</item>" gives "Name".
        Matcher m = Pattern.compile("<item>[\\w.]+\\.(\\w+)</item>").matcher(xml);
        List<Object[]> screens = new ArrayList<Object[]>();
        while (m.find())
            screens.add(new Object[] {screens.size(), m.group(1)});
        return screens;
    }

    private final int card;
    private final String name;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> managed = new ArrayList<String>();
    private final List<Intent> started = new ArrayList<Intent>();
    private StationServer station;
    private ServiceController<AudioService> audio;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private String[] titles;
    private String[] files;
    private String[] descriptions;

    public ScreenJobsTest(int card, String name) {
        this.card = card;
        this.name = name;
    }

    @Before
    public void setUp() throws Exception {
        station = new StationServer(new File("stubs/media"), 0);
        station.start();
        port = station.getPort();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Every media source reports a 10000 ms duration and a 100 ms preparation delay,
                // so playback can start without real media.
                return new ShadowMediaPlayer.MediaInfo(10000, 100);
            }
        });
        Intent bind = new Intent(app, AudioService.class);
        audio = Robolectric.buildService(AudioService.class, bind).create();
        // Binding to AudioService returns this instance's binder, so the screen and run talk to
        // the same service object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(bind));
        // Reports external storage as mounted to code that checks its state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The managers keep the shared playlist in a static field: start each test without one.
        for (Field f : Class.forName(P + name + "_PlaylistManager").getDeclaredFields()) {
            // Every static Playlist field is cleared, whatever its name.
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == Playlist.class) {
                f.setAccessible(true);
                f.set(null, null);
            }
        }
        Resources res = app.getResources();
        // Read through PortResources, so files already carry the test port.
        titles = res.getStringArray(res.getIdentifier(name + "_track_titles", "array", app.getPackageName()));
        files = res.getStringArray(res.getIdentifier(name + "_track_files", "array", app.getPackageName()));
        descriptions = res.getStringArray(res.getIdentifier(name + "_track_descriptions", "array", app.getPackageName()));
    }

    @After
    public void tearDown() {
        // Static fields outlive a test, so the flag is reset for the next one.
        assetMissing = false;
        if (controller != null)
            controller.pause().stop().destroy();
        audio.destroy();
        station.stop();
    }

    private void idle(long millis) {
        // Advances the paused main looper's clock, running every task due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Hands each intent the app starts to the service it names, as Android would. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void run() throws Exception {
        // Runs posted work first, since that work may itself start services.
        idle(0);
        Intent intent;
        // A handled intent may start further services; they are picked up by this same loop until
        // none remain.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String service = intent.getComponent().getClassName();
            if (service.endsWith("_PlaylistManager")) {
                // Keeps the action's last segment, so an action ending in ".EXPAND" is recorded as
                // "EXPAND".
                managed.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                // A new service instance per intent, created, handling it and destroyed.
                Robolectric.buildIntentService((Class) Class.forName(service), intent).create().handleIntent().destroy();
            } else if (service.equals(AudioService.class.getName())) {
                audio.get().onStartCommand(intent, 0, 1);
            } else {
                started.add(intent);
            }
            // 200 ms lets work that the handled intent posted with a delay run before the next
            // intent.
            idle(200);
        }
    }

    /** Opens the screen as a user does: its card on the home screen. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void start() throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        RecyclerView cards = home.findViewById(R.id.recycler);
        // A 40000 px tall list lays out every card at once, so findViewByPosition finds the tile
        // without scrolling.
        cards.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        cards.layout(0, 0, 480, 40000);
        View tile = cards.getLayoutManager().findViewByPosition(card);
        String label = app.getString(app.getResources().getIdentifier(name + "_activity_title", "string", app.getPackageName()));
        // Confirms the card at this position belongs to this screen before clicking it, since the
        // position came from arrays.xml order.
        assertEquals(label, ((TextView) tile.findViewById(R.id.card_title)).getText().toString());
        tile.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(P + name, intent.getComponent().getClassName());
        open(intent);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void open(Intent intent) throws Exception {
        // When a screen is open already, as on reopening from a notification, it is destroyed
        // first and run handles what its teardown started.
        if (controller != null) {
            controller.pause().stop().destroy();
            run();
        }
        // Cleared so that managed lists only what the new screen asks for.
        managed.clear();
        controller = Robolectric.buildActivity((Class) Class.forName(intent.getComponent().getClassName()), intent).setup();
        screen = controller.get();
        run();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        RecyclerView list = list();
        list.scrollToPosition(position);
        // scrollToPosition takes effect at the next layout, which idling lets run; without it a
        // row out of view comes back null.
        idle(100);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // "-" marks a hidden view, so a field the dialog hides can be told apart from an empty
        // one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        run();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        run();
    }

    /** Long-presses a row and picks an item of its context menu. */
    private void contextMenu(int position, String item) throws Exception {
        row(position).performLongClick();
        idle(0);
        // The long press shows the context menu as an AlertDialog with a list; items are then
        // matched by their label text.
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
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

    /** Waits for the track-info dialog and returns its title, album, station and description, then closes it. */
    private String trackInfo() throws Exception {
        Dialog dialog = null;
        // Polls up to 100 times with 100 ms sleeps, about 10 seconds, because the dialog may
        // appear only after work done off the main thread.
        for (int i = 0; i < 100 && dialog == null; i++) {
            idle(0);
            Dialog latest = ShadowDialog.getLatestDialog();
            // The title_text check picks the info dialog over any other dialog showing, such as a
            // progress dialog.
            if (latest != null && latest.isShowing() && latest.findViewById(R.id.title_text) != null)
                dialog = latest;
            else
                Thread.sleep(100);
        }
        assertTrue("no track info dialog", dialog != null);
        View v = dialog.getWindow().getDecorView();
        String info = text(v, R.id.title_text) + "|" + text(v, R.id.album_text) + "|" + text(v, R.id.shoutcast_text)
                + "|" + text(v, R.id.description_text);
        // button1 is the dialog's positive button.
        dialog.findViewById(android.R.id.button1).performClick();
        idle(0);
        // Robolectric prepares a managed dialog only when it creates it: drop it for the next one
        screen.removeDialog(2);
        return info;
    }

    /** The dialog's last line is the entry's description, or its file where the screen shows that. */
    private static void assertInfo(String lines, String description, String file, String shown) {
        // Either ending passes, since the screens differ in which one they show.
        assertTrue(shown, shown.equals(lines + description) || shown.equals(lines + file));
    }

    private List<String> rows() {
        RecyclerView list = list();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            rows.add(((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(i)).title);
        return rows;
    }

    @Test
    public void theCardOpensTheScreenWithItsListExpandedAndRefreshExpandsAgain() throws Exception {
        start();
        assertEquals(app.getString(app.getResources().getIdentifier(name + "_activity_title", "string",
                app.getPackageName())), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        List<String> rows = rows();
        // The first three rows match the arrays; the list entry's own title is absent and more
        // rows follow, so it was expanded into tracks.
        assertEquals(Arrays.asList(titles).subList(0, LIST), rows.subList(0, LIST));
        assertFalse(rows.contains(titles[LIST]));
        assertTrue(rows.toString(), rows.size() > LIST);
        assertEquals(titles[ASSET], text(row(ASSET), R.id.row_title));
        assertTrue(managed.toString(), managed.contains("EXPAND"));

        managed.clear();
        menu(R.id.refresh);
        // Refresh sends exactly one EXPAND, and the rows come out the same.
        assertEquals("[EXPAND]", managed.toString());
        assertEquals(rows, rows());
    }

    @Test
    public void aTappedTrackPlaysMovesAndPausesAndItsNotificationReopensTheScreen() throws Exception {
        start();
        row(ASSET).performClick();
        run();
        assertEquals(titles[ASSET], text(R.id.track_title));
        click(R.id.next);
        assertEquals(titles[REMOTE], text(R.id.track_title));
        click(R.id.next);
        // next from REMOTE reaches LIVE, and prev returns to REMOTE.
        click(R.id.prev);
        assertEquals(titles[REMOTE], text(R.id.track_title));
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.get().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio.get().getState());
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would (fromUser true); the service's position is
        // expected to become 7.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 7, true);
        idle(0);
        assertEquals(7, audio.get().getCurrentPosition());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // The notification's content intent is a PendingIntent; its saved intent is what tapping
        // it would start.
        Intent reopen = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(P + name, reopen.getComponent().getClassName());
        open(reopen);
        // The reopened screen still shows the track that was playing.
        assertEquals(titles[REMOTE], text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatReachThePlayingList() throws Exception {
        start();
        row(ASSET).performClick();
        run();
        // The indicator and the menu item are checked on the service, not only on the screen.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
        click(R.id.indicator_repeat);
        // Tapping the repeat indicator after ALL_TRACKS gives OFF.
        assertEquals(Playlist.RepeatMode.OFF, audio.get().getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheTagsOfAFileAndTheStatusOfTheLiveStream() throws Exception {
        // Keyed by the rewritten url from files, which is the source the screen asks about.
        ShadowMediaMetadataRetriever.addMetadata(files[REMOTE], MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        start();
        contextMenu(REMOTE, "Track info");
        assertInfo(titles[REMOTE] + "|Tones|-|", descriptions[REMOTE], files[REMOTE], trackInfo());
        contextMenu(LIVE, "Track info");
        String live = trackInfo();
        // The live row shows no album and the station's status text instead.
        assertTrue(live, live.startsWith(titles[LIVE] + "|-|Station online"));
    }

    @Test
    public void trackInfoFailuresShowWhatTheListKnowsOrATellingToast() throws Exception {
        assetMissing = true;
        start();
        // an asset that cannot be opened: the dialog shows the entry's own text
        contextMenu(ASSET, "Track info");
        assertInfo(titles[ASSET] + "|-|-|", descriptions[ASSET], "missing.wav", trackInfo());
        // a progress dialog left without its request (after a recreation) closes with a toast
        screen.showDialog(3);
        idle(0);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsRingtoneHandsTheTrackToTheService() throws Exception {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Application.APP_OPS_SERVICE);
        // Allows WRITE_SETTINGS through app ops and grants storage writing, so both permissions
        // the ringtone path may check are held.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        contextMenu(ASSET, "Set as ringtone");
        // The ringtone service is neither a manager nor AudioService, so run kept its intent in
        // started.
        Intent service = started.remove(0);
        assertEquals(SetRingtoneService.class.getName(), service.getComponent().getClassName());
        assertEquals(titles[ASSET], ((AudioItem) service.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
        assertEquals(1, service.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
    }

    @Test
    public void shareSendsTheTrack() throws Exception {
        start();
        contextMenu(REMOTE, "Share");
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Expected text is "Listening to", the title and the file url, separated by spaces.
        assertEquals("Listening to " + titles[REMOTE] + " " + files[REMOTE], send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void upReturnsHome() throws Exception {
        start();
        menu(android.R.id.home);
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Up starts HomeActivity and also finishes the screen.
        assertTrue(screen.isFinishing());
    }
}
