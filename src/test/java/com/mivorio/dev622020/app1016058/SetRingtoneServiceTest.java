/*
 * Tests that drive SetRingtoneService through onHandleIntent with the extras a playlist screen
 * sends, and record the local broadcasts it answers with. setUp removes the media provider and
 * registers the recorder for the RINGTONE_SET and ERROR actions. Each test goes through run, which
 * expects exactly one broadcast, and then checks the copied file, the last insert the shadow
 * resolver recorded and the system default URI for the requested type. On success the tests expect
 * the file under the public Ringtones or Alarms folder, named after the asset or after the URL's
 * last segment.
 */
package com.mivorio.dev622020.app1016058;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import stubs.StationServer;

/**
 * SetRingtoneService started with the intent a playlist screen sends from its context menu; the
 * screen's SetRingtoneReceiver would get the broadcasts recorded here.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix of every action and extra key the service uses; each key is built by appending to it,
     * so a rename in the service has to be mirrored here.
     */
    private static final String P = "com.mivorio.dev622020.app1016058.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the recorder and cleared by run before each request, so it only ever holds the
     * answer to the latest request.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        // The app targets API 28 (legacy storage, rows inserted with their DATA path), which
        // Robolectric's FakeMediaProvider refuses: the media store only records what it is given.
        ShadowContentResolver.registerProviderInternal("media", null);
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // A broadcast carrying the DEFAULT category matches only filters that list it, and listing
        // it still matches broadcasts with no category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    @Test
    public void assetBecomesTheRingtone() throws Exception {
        // The folder "audio" makes the asset path audio/chime.wav, which is the same path opened
        // below to compare bytes.
        Intent result = run(new AudioItem("chime.wav", "Chime", null, AudioItem.TrackType.ASSET), "audio",
                RingtoneManager.TYPE_RINGTONE);

        assertEquals(P + "RINGTONE_SET", result.getAction());
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "chime.wav");
        InputStream asset = app.getAssets().open("audio/chime.wav");
        try {
            // The copy has to be byte-for-byte the asset, not just a file with the right name.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(file.toPath()));
        } finally {
            asset.close();
        }
        ContentValues row = lastInsert();
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Chime", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The default ringtone has to point at the row inserted for this very file.
        assertRegistered(file, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void remoteFileBecomesTheAlarmWithOnlyTheAlarmFlag() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reads back. The test expects the
        // server to serve stubs/media under /files/.
        StationServer station = new StationServer(new File("stubs/media"), 0);
        station.start();
        try {
            // A remote item takes no folder. The saved name comes from the URL's last segment,
            // tone-440.wav, as the path checked below expects.
            Intent result = run(new AudioItem("http://127.0.0.1:" + station.getPort() + "/files/tone-440.wav",
                    "Tone", null, AudioItem.TrackType.REMOTE), null, RingtoneManager.TYPE_ALARM);
            assertEquals(P + "RINGTONE_SET", result.getAction());
        } finally {
            // Stopping in finally releases the port even when run's assertion fails.
            station.stop();
        }

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "tone-440.wav");
        assertArrayEquals(Files.readAllBytes(new File("stubs/media/tone-440.wav").toPath()),
                Files.readAllBytes(file.toPath()));
        ContentValues row = lastInsert();
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // assertFalse unboxes the Boolean, so a missing flag would throw instead of passing, and
        // the row must hold the other two flags explicitly as false.
        assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertRegistered(file, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // Setting the alarm must leave the ringtone default untouched, and in a fresh Robolectric
        // environment it is unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void missingAssetOrUnreachableUrlEndsInError() throws Exception {
        // Binding and then closing gives a port with nothing listening, so the download is refused
        // at once instead of hanging.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // The asset is looked up under the playlist's folder, where there is none.
        AudioItem[] items = {
                new AudioItem("chime.wav", "Missing", null, AudioItem.TrackType.ASSET),
                new AudioItem("http://127.0.0.1:" + closed.getLocalPort() + "/files/chime.wav", "Gone", null,
                        AudioItem.TrackType.REMOTE)};
        for (AudioItem item : items) {
            // Both items share the folder "missing", and both must end in ERROR with a message
            // attached.
            Intent result = run(item, "missing", RingtoneManager.TYPE_NOTIFICATION);
            assertEquals(P + "ERROR", result.getAction());
            assertNotNull(result.getStringExtra("com.mivorio.dev622020.app1016058.extra.ERROR_MESSAGE"));
        }
        // The shadow's insert list accumulates across both requests, so empty means neither
        // failure inserted a row.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    /** Runs the request as the screen sends it and returns the one broadcast it answers with. */
    private Intent run(AudioItem item, String folder, int ringtoneType) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", folder);
        intent.putExtra(P + "RINGTONE_TYPE", ringtoneType);
        received.clear();
        // Calling onHandleIntent on the test thread runs the whole request synchronously; the
        // service's broadcast is only delivered once the main looper is idled on the next line.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
        // Exactly one broadcast is expected, so a service that sent both RINGTONE_SET and ERROR,
        // or neither, fails here.
        assertEquals(1, received.size());
        return received.get(0);
    }

    private ContentValues lastInsert() {
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // Throws IndexOutOfBoundsException if nothing was inserted, which fails the calling test.
        return inserts.get(inserts.size() - 1).getContentValues();
    }

    /** The default is a row of the media store's table for that file. */
    private static void assertRegistered(File file, Uri defaultUri) {
        assertNotNull(defaultUri);
        assertEquals(MediaStore.Audio.Media.getContentUriForPath(file.getPath()).toString(),
                defaultUri.toString().substring(0, defaultUri.toString().lastIndexOf('/')));
    }
}
