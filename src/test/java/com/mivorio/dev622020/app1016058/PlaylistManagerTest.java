/*
 * Drives Audio575357_PlaylistManager through its LOAD, EXPAND, SAVE and CANCEL intents by calling
 * onHandleIntent directly on a Robolectric-built service and recording the local broadcasts it
 * sends. Action names are the manager's prefix plus "action.", broadcast names the prefix plus
 * "broadcast.", and handle reduces each broadcast to that suffix and its STATUS extra. The Manager
 * subclass swaps in resources whose string arrays are the four arrays a test sets, so EXPAND reads
 * test track lists that point at a StationServer on a free port. Results are read back through the
 * manager's static getStatus and shared playlist.
 */
package com.mivorio.dev622020.app1016058;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.StationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio575357_PlaylistManager, the model of the 41 managers, driven by its own intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of every extra key the manager reads or sends; keys are this plus a name such as
     * STATUS or FILENAME.
     */
    private static final String X = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.";
    private static final String P = Audio575357_PlaylistManager.getPrefix();
    private static final String FILE = "Audio575357_playlist.json";
    private static final String ID = "Audio575357/playlist_0";

    /** The manager whose four track arrays (ids 1 to 4) are given by the test. */
    public static class Manager extends Audio575357_PlaylistManager {
        /**
         * Static because Robolectric creates the manager instance; expandIntent fills it before
         * each EXPAND.
         */
        static String[][] arrays;

        @Override
        public Resources getResources() {
            Resources r = super.getResources();
            // Wraps the real resources so every other lookup still works; only getStringArray is
            // replaced.
            return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // Ids 1 to 4 map to arrays[0] to arrays[3], the files, titles, descriptions
                    // and types that expandIntent stores; any other id would index outside the
                    // array.
                    return arrays[id - 1];
                }
            };
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();
    private StationServer station;
    private Manager manager;

    @Before
    public void setUp() throws Exception {
        station = new StationServer(new File("stubs/media"), 0);
        station.start();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(P + "broadcast." + b);
        // An intent carrying a category the filter lacks is not matched, so the filter needs
        // CATEGORY_DEFAULT for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // create runs onCreate only; the tests then call onHandleIntent themselves instead of the
        // service's worker thread.
        manager = Robolectric.buildIntentService(Manager.class).create().get();
    }

    @After
    public void tearDown() {
        station.stop();
    }

    private Intent action(String name) {
        // The component is the base manager class, though the instance that handles the intent is
        // the Manager subclass.
        return new Intent(P + "action." + name, null, app, Audio575357_PlaylistManager.class);
    }

    /** Handles the intent as the manager's worker would and returns the broadcasts it sent. */
    private List<String> handle(Intent intent) {
        received.clear();
        manager.onHandleIntent(intent);
        // LocalBroadcastManager delivers on the main looper, so it is drained before received is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<String>();
        for (Intent i : received)
            actions.add(i.getAction().substring(P.length()) + " " + i.getStringExtra(X + "STATUS"));
        return actions;
    }

    private Intent expandIntent(String... files) {
        String[] titles = new String[files.length], descriptions = new String[files.length], types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Entry " + i;
            descriptions[i] = "";
            // Names ending in .m3u or containing /live/ are typed "playlist", anything else
            // "asset": "intro.wav" is an asset and the tone.m3u url a list to expand.
            types[i] = files[i].endsWith(".m3u") || files[i].contains("/live/") ? "playlist" : "asset";
        }
        Manager.arrays = new String[][] {files, titles, descriptions, types};
        // EXPAND works on the shared playlist with this id, so an empty one is set first.
        Audio575357_PlaylistManager.setSharedPlaylist(new Playlist.PlaylistBuilder(ID, null).build());
        Intent intent = action("EXPAND");
        intent.putExtra(X + "FILES_RES_ID", 1);
        intent.putExtra(X + "TITLES_RES_ID", 2);
        intent.putExtra(X + "DESCRIPTIONS_RES_ID", 3);
        intent.putExtra(X + "TRACK_TYPES_RES_ID", 4);
        intent.putExtra(X + "FILENAME", FILE);
        // With this flag the expansion is followed by a save to FILE, which is why a
        // PLAYLIST_SAVED broadcast follows PLAYLIST_EXPANDED.
        intent.putExtra(X + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private String url(String path) {
        return "http://localhost:" + station.getPort() + path;
    }

    @Test
    public void loadReportsFreshStaleAndMissingFiles() throws Exception {
        // Writes a three-track playlist stamped with the current time.
        new Playlist.PlaylistLoader(PlaylistTest.playlist(ID, 3)).save(app, FILE);
        Intent dayOld = Audio575357_PlaylistManager.createLoadIntent(app, FILE);
        // 86400000 ms is 24 hours.
        dayOld.putExtra(X + "MAX_AGE_MILLISECS", 86400000L);

        assertEquals("[broadcast.PLAYLIST_LOADED null]", handle(dayOld).toString());
        assertEquals(ID, received.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio575357_PlaylistManager.getStatus(app));
        assertEquals(3, Audio575357_PlaylistManager.getSharedPlaylist().size());

        // saved 25 hours ago: stale for a one-day limit, loaded by createLoadIntent's age 0
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // 25 hours back crosses the 24-hour limit set on dayOld.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        FileOutputStream out = new FileOutputStream(file);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();
        assertEquals("[broadcast.PLAYLIST_NOT_LOADED STALE]", handle(dayOld).toString());
        assertEquals(PlaylistStatus.STALE, Audio575357_PlaylistManager.getStatus(app));
        assertEquals("[broadcast.PLAYLIST_LOADED null]",
                handle(Audio575357_PlaylistManager.createLoadIntent(app, FILE)).toString());

        assertEquals("[broadcast.PLAYLIST_NOT_LOADED NOT_FOUND]",
                handle(Audio575357_PlaylistManager.createLoadIntent(app, "none.json")).toString());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio575357_PlaylistManager.getStatus(app));
    }

    @Test
    public void expandFetchesTheM3uListAndSavesTheResult() throws Exception {
        Intent expand = expandIntent("intro.wav", url("/lists/tone.m3u"));

        // EXPANDED then SAVED, neither with a STATUS extra.
        assertEquals("[broadcast.PLAYLIST_EXPANDED null, broadcast.PLAYLIST_SAVED null]", handle(expand).toString());
        assertEquals(ID, received.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, Audio575357_PlaylistManager.getStatus(app));
        Playlist expanded = Audio575357_PlaylistManager.getSharedPlaylist();
        // Three rows: the asset plus the two tones the M3U list names, the list entry itself
        // replaced by them.
        assertEquals(3, expanded.size());
        assertTrue(expanded.getItem(0).isAsset());
        assertEquals(url("/files/tone-440.wav"), expanded.getUri(1));
        assertEquals("tone-660", expanded.getItem(2).title);
        // Tracks taken from the list are not live streams even though the list entry was typed
        // "playlist".
        assertFalse(expanded.getItem(2).type.isLiveStream());

        // the saved file is what the next LOAD returns
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        // Reads through a fresh loader, so the file on disk, not the static playlist, is shown to
        // hold the expanded rows.
        assertEquals(url("/files/tone-660.wav"), loader.read(app).getUri(2));
    }

    @Test
    public void expandOfAMissingListIsAnError() {
        assertEquals("[broadcast.ERROR ERROR_EXPANDING]", handle(expandIntent(url("/lists/none.m3u"))).toString());
        // No file is written when expanding fails, even with SAVE_AFTER_EXPANDING set.
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelStopsAnExpansionWhileItFetches() throws Exception {
        // an endless response keeps the fetch running until the cancel
        final Intent expand = expandIntent(url("/live/chime.wav"));
        // The fetch does not end by itself, so onHandleIntent runs on its own thread while the
        // test thread sends CANCEL.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                manager.onHandleIntent(expand);
            }
        });
        worker.start();
        // Gives the worker time to enter the fetch; the status check below fails if it has not.
        Thread.sleep(500);
        assertEquals(PlaylistStatus.EXPANDING, Audio575357_PlaylistManager.getStatus(app));
        // Sent through onStartCommand because the worker thread is busy in onHandleIntent; startId
        // 2 marks it as a second request.
        manager.onStartCommand(action("CANCEL"), 0, 2);
        // The timeout makes a cancel that does not stop the fetch fail the test instead of hanging
        // it.
        worker.join(5000);
        assertFalse(worker.isAlive());
        shadowOf(Looper.getMainLooper()).idle();

        // Only the cancel broadcast arrives: no EXPANDED and no SAVED.
        assertEquals(1, received.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), received.get(0).getStringExtra(X + "STATUS"));
        assertEquals(ID, received.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void aBrokenSavedFileEndsTheLoadWithAnError() throws Exception {
        FileOutputStream out = app.openFileOutput(FILE, 0);
        out.write("{not a playlist".getBytes("UTF-8"));
        out.close();
        assertEquals("[broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING]",
                handle(Audio575357_PlaylistManager.createLoadIntent(app, FILE)).toString());
        // a screen opened next loads again instead of waiting for this load
        assertFalse(Audio575357_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void anExpandAfterACancelIsReportedOnceAsCancelled() {
        // A CANCEL sent while no expansion is running.
        manager.onStartCommand(action("CANCEL"), 0, 1);
        // That pending cancel ends the next EXPAND with a single ERROR broadcast instead of an
        // expansion.
        assertEquals("[broadcast.ERROR CANCELLED_EXPANDING]", handle(expandIntent("intro.wav")).toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio575357_PlaylistManager.getStatus(app));
    }

    @Test
    public void saveWritesTheSharedPlaylist() throws Exception {
        Audio575357_PlaylistManager.setSharedPlaylist(PlaylistTest.playlist(ID, 2));
        Intent save = action("SAVE").putExtra(X + "FILENAME", FILE);
        assertEquals("[broadcast.PLAYLIST_SAVED null]", handle(save).toString());
        assertEquals(FILE, received.get(0).getStringExtra(X + "FILENAME"));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        assertEquals(2, loader.read(app).size());

        // With no shared playlist there is nothing to write, and SAVE reports ERROR_SAVING.
        Audio575357_PlaylistManager.setSharedPlaylist(null);
        assertEquals("[broadcast.ERROR ERROR_SAVING]", handle(save).toString());
    }
}
