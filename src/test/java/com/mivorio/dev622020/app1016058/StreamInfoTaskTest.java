/*
 * Tests StreamInfoTask, which reads tags from a URL, and AssetMetadataTask, which reads them from
 * an AssetFileDescriptor, against Robolectric's ShadowMediaMetadataRetriever. Metadata and
 * exceptions are registered per data source before a task runs. Each task's result goes to the
 * listener, which checks that it runs on the main thread and appends the result. finish waits for
 * the background work and then idles the main looper so the result callback is delivered. Fields
 * are compared joined with "|", so a missing tag must come back as an empty string rather than
 * null.
 */
package com.mivorio.dev622020.app1016058;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

/** The tag tasks read files through MediaMetadataRetriever (the host's shadow here). */
@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {

    /**
     * Only a key for the shadow's registered metadata; the shadow answers from what addMetadata
     * stored for it.
     */
    private static final String SONG = "http://localhost:8000/files/song.mp3";

    private final List<TrackInfo> results = new ArrayList<TrackInfo>();
    private final TrackInfoListener listener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            assertTrue(Looper.getMainLooper().isCurrentThread());
            results.add(trackInfo);
        }
    };

    /**
     * get times out with TimeoutException after 10 seconds. A cancelled task throws
     * CancellationException, which is swallowed so that its test can go on to check that no
     * callback arrived.
     */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        try {
            task.get(10, TimeUnit.SECONDS);
        } catch (CancellationException e) {
            // cancelled tasks end here
        }
        // onPostExecute is posted to the main looper, so the listener runs only once the looper is
        // idled here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheTagsOfARemoteFileAndOfAnAsset() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        finish(new StreamInfoTask(listener).execute(SONG));

        // An asset as getAssets().openFd gives it; its year comes from the date tag
        File file = File.createTempFile("asset", ".mp3");
        file.deleteOnExit();
        // The empty file only exists so that ParcelFileDescriptor has something to open; the tags
        // come from the shadow.
        new FileOutputStream(file).close();
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
        // The shadow matches by descriptor, offset and length, so this key has to equal the values
        // the retriever is given, here 0 and 0 as in afd.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        // The test expects the year 2008 to be taken from this date value.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_DATE, "20080101T000000.000Z");
        finish(new AssetMetadataTask(listener).execute(afd));

        assertEquals(2, results.size());
        TrackInfo song = results.get(0);
        // The trailing empty field is the comment, for which no tag was registered.
        assertEquals("Song|Artist|Album|1999|Jazz|", song.title + "|" + song.artist + "|" + song.album
                + "|" + song.year + "|" + song.genre + "|" + song.comment);
        TrackInfo tags = results.get(1);
        // Title, album and genre were not registered and must come back empty.
        assertEquals("|Band||2008|", tags.title + "|" + tags.artist + "|" + tags.album + "|" + tags.year + "|" + tags.genre);
    }

    @Test
    public void aFileWithoutTagsGivesEmptyTagsAndAFailingSourceGivesNull() throws Exception {
        String broken = "http://localhost:8000/files/broken.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken),
                new IllegalArgumentException("cannot open"));
        // The shadow is reset between tests, so SONG has no metadata here and gives six empty
        // fields.
        finish(new StreamInfoTask(listener).execute(SONG));
        finish(new StreamInfoTask(listener).execute(broken));

        assertEquals(2, results.size());
        TrackInfo none = results.get(0);
        assertEquals("|||||", none.title + "|" + none.artist + "|" + none.album + "|" + none.year
                + "|" + none.genre + "|" + none.comment);
        // A retriever that throws gives a null result, which is still delivered to the listener
        // and counted.
        assertNull(results.get(1));
    }

    @Test
    public void aCancelledTaskMakesNoCallback() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        StreamInfoTask task = new StreamInfoTask(listener);
        task.execute(SONG);
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the listener must
        // never see a result.
        task.cancel(true);
        finish(task);

        assertTrue(results.isEmpty());
    }
}
