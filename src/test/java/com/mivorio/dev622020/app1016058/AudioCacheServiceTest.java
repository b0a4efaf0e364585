/*
 * Robolectric tests for AudioCacheService that drive it only through start intents and check the
 * local broadcasts it sends back, with a StationServer serving the files under stubs/media over
 * HTTP on 127.0.0.1. Every request goes through start, which calls onStartCommand either on the
 * one cache service or on another service created on first use. step forwards any services the app
 * asked to start, idles the main looper and sleeps so worker threads can progress. await repeats
 * step until a recorded broadcast with the wanted action appears, and first and all filter the
 * shared received list by action. Both cache file names used here are registered as null after
 * each test, so static maps do not carry over between tests.
 */
package com.mivorio.dev622020.app1016058;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import stubs.StationServer;

/**
 * The cache service driven through its own intents, as a screen sends them; the services it
 * starts are run here as Android would run them. Downloads come from the station stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every action and extra name; all adds it, so callers pass only the part after it.
     */
    private static final String P = "com.mivorio.dev622020.app1016058.";
    /**
     * Directory the StationServer serves; tests also read expected file sizes straight from it.
     */
    private static final File MEDIA = new File("stubs/media");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the recorder caught, in arrival order; only refusedDownloadsReportErrors
     * clears it, so first returns the earliest match in the test.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    /**
     * Services other than AudioCacheService that start created, one per class, so later intents
     * for that class reach the same instance.
     */
    private final Map<Class<?>, Service> started = new HashMap<Class<?>, Service>();
    /**
     * Every controller built here; tearDown destroys all of them, and
     * savedCacheIsLoadedByANewService removes index 0, the one setUp added, to destroy the first
     * service early.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<ServiceController<?>>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private StationServer server;
    private AudioCacheService service;
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed, and url reads the port actually used back through getPort.
        server = new StationServer(MEDIA, 0);
        server.start();
        IntentFilter filter = new IntentFilter();
        // Six result actions of the cache service, plus the downloader's progress and cancel and
        // the saver's error, so tests can also prove that an unwanted broadcast never came.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        filter.addAction(P + "AudioCacheSaver.broadcast.ERROR");
        // An intent's categories must all be in the filter for it to match, so broadcasts carrying
        // CATEGORY_DEFAULT need this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        service = newService();
    }

    @After
    public void tearDown() {
        // Destroys every service built during the test, the helper services included.
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Cache registrations are static and outlive the service objects, so both names used by
        // these tests are set to null.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio575357_cache.dat", null);
        server.stop();
    }

    @Test
    public void downloadsToTheCacheThenFindsItThereThenDeletesIt() {
        String uri = url(server, "/files/chime.wav");
        send(P + "AudioCache.action.DOWNLOAD", uri);
        // The first request makes the cache service ask for another service to be started; await
        // runs it through step until DOWNLOADED is recorded.
        Intent downloaded = await("AudioCache.broadcast.DOWNLOADED");

        assertEquals(uri, first("AudioCache.broadcast.DOWNLOADING").getStringExtra(P + "extra.FROM_URI"));
        Intent progress = first("FileDownloader.broadcast.PROGRESS");
        long size = new File(MEDIA, "chime.wav").length();
        // The first PROGRESS broadcast must already carry the whole file size as both bytes done
        // and total.
        assertEquals(size, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(size, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        File file = new File(downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(size, file.length());
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        // No file with the .part suffix may be left beside the finished one.
        assertFalse(new File(file.getPath() + ".part").exists());
        CacheServiceHandle handle = bind(service);
        assertTrue(handle.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, handle.getItem(uri).state);
        // Once the download has finished the service must have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Already there: reported at once, nothing fetched and no download notification.
        send(P + "AudioCache.action.DOWNLOAD", uri);
        // Checked straight after the start request and before any step: a cached uri must not ask
        // for any service to start.
        assertNull(shadowOf(app).peekNextStartedService());
        Intent already = await("AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(file.getPath(), already.getStringExtra(P + "extra.TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());

        send(P + "AudioCache.action.DELETE", uri);
        assertEquals(uri, await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(handle.isCached(uri));
    }

    @Test
    public void savedCacheIsLoadedByANewService() {
        String uri = url(server, "/files/tone-440.wav");
        send(P + "AudioCache.action.DOWNLOAD", uri);
        String path = await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        save.putExtra(P + "extra.FILENAME", "audio_cache.dat");
        start(save);
        assertEquals("audio_cache.dat", await("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

        // A new process: no map in memory, a new service.
        controllers.remove(0).destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        service = newService();
        Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class);
        load.putExtra(P + "extra.FILENAME", "audio_cache.dat");
        start(load);
        // The map only appears once loading is done, so it is polled through step at most 500
        // times of about 10 ms each.
        for (int i = 0; i < 500 && AudioCacheService.getCacheMap("audio_cache.dat") == null; i++) {
            step();
        }
        AudioCacheMap loaded = AudioCacheService.getCacheMap("audio_cache.dat");
        assertTrue(loaded.isCached(uri));
        assertEquals(path, loaded.getFilePath(uri));

        // A screen that binds selects the shared cache and sees the item.
        CacheServiceHandle handle = bind(service);
        // Selecting by file name makes the handle use the map just loaded into the static
        // registry.
        handle.setCurrentItem("audio_cache.dat");
        assertTrue(handle.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, handle.getItem(uri).state);
    }

    @Test
    public void aCancelSentToTheSaverIsNotReportedAsAFailedSave() {
        start(new Intent(P + "AudioCacheSaver.action.CANCEL", null, app, AudioCacheSaver.class));
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        save.putExtra(P + "extra.FILENAME", "audio_cache.dat");
        start(save);
        // The saver's queue is in order: the save's result comes after anything the cancel sends.
        await("AudioCache.broadcast.SAVED");
        // all rather than first, so any saver ERROR, from the cancel or from the save, fails the
        // test.
        assertTrue(all("AudioCacheSaver.broadcast.ERROR").isEmpty());
    }

    @Test
    public void downloadFinishedAfterACacheSwitchIsRecordedInItsOwnCache() {
        String uri = url(server, "/files/chime.wav");
        CacheServiceHandle handle = bind(service);
        handle.setCurrentItem("audio_cache.dat");
        send(P + "AudioCache.action.DOWNLOAD", uri);
        // No step has run since the request, so the switch happens while the download is still
        // pending.
        handle.setCurrentItem("Audio575357_cache.dat");

        String path = await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertTrue(new File(path).exists());
        // The current cache is now the second one, so the item must show up only in the cache that
        // was current when the download was asked for.
        assertFalse(handle.isCached(uri));
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isCached(uri));
        assertEquals(path, AudioCacheService.getCacheMap("audio_cache.dat").getFilePath(uri));
    }

    @Test
    public void cancelledDownloadLeavesNoFileAndTheNextOneSucceeds() throws Exception {
        // A separate server for the /live path, so it can be stopped while server still serves the
        // follow-up download.
        StationServer live = new StationServer(MEDIA, 0);
        live.start();
        String uri = url(live, "/live/chime.wav");
        send(P + "AudioCache.action.DOWNLOAD", uri);
        // DOWNLOADING already names the target path, kept to check later that neither it nor its
        // .part file remains.
        String path = await("AudioCache.broadcast.DOWNLOADING").getStringExtra(P + "extra.TO_PATH");

        // The screen's cancel (bound, menu item 13). The fetch sees it at its next progress
        // report, here the end of the stream.
        bind(service).cancelDownload(uri);
        step();
        live.stop();
        await("FileDownloader.broadcast.CANCELLED");
        // Twenty more steps give a second CANCELLED time to arrive, so the count below checks the
        // cancel is reported once.
        for (int i = 0; i < 20; i++) {
            step();
        }
        assertEquals(1, all("FileDownloader.broadcast.CANCELLED").size());
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());

        // The same downloader goes on with the next request.
        send(P + "AudioCache.action.DOWNLOAD", url(server, "/files/tone-660.wav"));
        await("AudioCache.broadcast.DOWNLOADED");
        // Checked again: the successful download that follows must not add another CANCELLED.
        assertEquals(1, all("FileDownloader.broadcast.CANCELLED").size());
    }

    @Test
    public void refusedDownloadsReportErrors() {
        // Unknown file (404) and an HTML page (not audio).
        for (String path : new String[] {"/files/missing.wav", "/7.html"}) {
            // Cleared for each path so await finds this path's ERROR and not the one before.
            received.clear();
            String uri = url(server, path);
            send(P + "AudioCache.action.DOWNLOAD", uri);
            Intent error = await("AudioCache.broadcast.ERROR");
            assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
            assertNotNull(error.getStringExtra(P + "extra.ERROR_MESSAGE"));
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
            assertFalse(service.isCached(uri));
            // getFilePath still yields a path for the failed uri, and nothing may exist there.
            assertFalse(new File(service.getFilePath(uri)).exists());
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    /**
     * Builds and creates the service through a controller that is recorded so tearDown destroys
     * it.
     */
    private AudioCacheService newService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return controller.get();
    }

    private static String url(StationServer station, String path) {
        return "http://127.0.0.1:" + station.getPort() + path;
    }

    private CacheServiceHandle bind(AudioCacheService target) {
        // Calls onBind directly and reads serviceRef from the binder, giving the object a bound
        // screen works with.
        ServiceBinder<?> binder = (ServiceBinder<?>) target.onBind(new Intent(app, AudioCacheService.class));
        return (CacheServiceHandle) binder.serviceRef.get();
    }

    private void send(String action, String uri) {
        Intent intent = new Intent(action, null, app, AudioCacheService.class);
        // Every per-file action here carries its uri as FROM_URI.
        intent.putExtra(P + "extra.FROM_URI", uri);
        start(intent);
    }

    /** Delivers a start request to its service, creating the service on its first start. */
    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service target = service;
        // Intents for AudioCacheService always go to the current service field; any other
        // component is found by class name, created once and then reused from started.
        if (!name.equals(AudioCacheService.class.getName())) {
            try {
                Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
                target = started.get(type);
                if (target == null) {
                    ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
                    controllers.add(controller);
                    target = controller.get();
                    started.put(type, target);
                }
            } catch (ClassNotFoundException e) {
                // An unknown component class fails the test instead of being skipped.
                throw new AssertionError(e);
            }
        }
        // Each delivery gets a new, rising start id, as onStartCommand would get from the system.
        target.onStartCommand(intent, 0, ++startId);
    }

    /** Starts what the app asked to start, runs the main looper, and lets the workers run. */
    private void step() {
        Intent next;
        // Drains every start request queued so far, including ones made by services just started,
        // before the looper is idled.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            start(next);
        }
        ShadowLooper.idleMainLooper();
        try {
            // Idling the looper runs only main-thread work; the sleep gives worker threads real
            // time.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private Intent await(String action) {
        // At most 1000 steps of about 10 ms, so a broadcast that never comes fails after roughly
        // ten seconds with the action as the message.
        for (int i = 0; i < 1000 && first(action) == null; i++) {
            step();
        }
        Intent intent = first(action);
        assertNotNull(action, intent);
        return intent;
    }

    private Intent first(String action) {
        List<Intent> found = all(action);
        return found.isEmpty() ? null : found.get(0);
    }

    private List<Intent> all(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : received) {
            // The prefix is added here, so callers pass short action names.
            if ((P + action).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }
}
