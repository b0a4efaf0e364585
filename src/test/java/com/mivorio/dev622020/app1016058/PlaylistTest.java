/*
 * Unit tests for Playlist and AudioItem under Robolectric, built on the playlist helper, which
 * makes n tracks whose types cycle through asset, remote and live. They pin the three comparison
 * methods (logical match, same instance, same order), index lookups, next and previous under each
 * repeat mode, a shuffle that visits every track once, and a JSON save and load through
 * PlaylistLoader, including its failed state for missing and malformed files.
 */
package com.mivorio.dev622020.app1016058;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** n tracks t0.wav..t(n-1).wav whose types cycle through asset, remote, live. */
    static Playlist playlist(String id, int n) {
        String[] files = new String[n], titles = new String[n], descriptions = new String[n], types = new String[n];
        String[] kinds = {"asset", "remote", "live"};
        for (int i = 0; i < n; i++) {
            // Only indices divisible by 3 get a bare file name, so index 3 is "t3.wav" and indices
            // 4 and 5 are urls.
            files[i] = i % 3 == 0 ? "t" + i + ".wav" : "http://localhost:1/files/t" + i + ".wav";
            titles[i] = "Track " + i;
            descriptions[i] = "About " + i;
            types[i] = kinds[i % 3];
        }
        return new Playlist.PlaylistBuilder(id, "Title").addTracks(files, titles, descriptions, types).build();
    }

    @Test
    public void matchingRolesAreLogicalIdentityAndOrder() {
        Playlist a = playlist("G/playlist_0", 20);
        // A second build from identical arguments, a separate object.
        Playlist b = playlist("G/playlist_0", 20);
        // matches: the same logical playlist, whatever the instance
        assertTrue(a.matches(b));
        assertFalse(a.matches(playlist("H/playlist_0", 20)));
        assertFalse(a.matches(null));
        // isSameInstance: only the object itself
        assertTrue(a.isSameInstance(a));
        assertFalse(a.isSameInstance(b));
        // hasSameOrder: a freshly shuffled list differs from the other copy's order
        a.shuffle();
        assertTrue(a.hasSameOrder(a));
        assertFalse(b.hasSameOrder(a));

        // items are the same track by uri and type; the empty sentinel matches nothing
        assertTrue(AudioItem.areSame(a.getItem(4), b.getItem(4)));
        // areSame is false even for the sentinel against itself, so an empty item is never found
        // in a list.
        assertFalse(AudioItem.areSame(AudioItem.empty(), AudioItem.empty()));
        // Looks up by sameness, not identity: a's item 4 is a different object from b's.
        assertEquals(4, b.indexOf(a.getItem(4)));
        assertEquals(-1, b.indexOf(AudioItem.empty()));
        // 3 % 3 == 0, so track 3 is the asset "t3.wav", 4 is remote and 5 live.
        assertEquals(3, b.indexOfUri("t3.wav"));
        assertTrue(b.getItem(3).isAsset());
        assertTrue(b.getItem(4).isRemote() && !b.getItem(4).type.isLiveStream());
        assertTrue(b.getItem(5).isRemote() && b.getItem(5).type.isLiveStream());
    }

    @Test
    public void navigationFollowsRepeatMode() {
        Playlist p = playlist("G/playlist_0", 3);
        // A new playlist has no current track, shown as -1.
        assertEquals(-1, p.getCurrentIndex());
        // From -1 the first next lands on index 0.
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        // OFF: no step before the first or after the last track
        assertFalse(p.previous());
        p.setCurrentIndex(2);
        // At the last index with repeat OFF, next returns false and leaves the index where it was.
        assertFalse(p.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        // ONE_TRACK: a track end repeats it, the user still moves on
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        // AUTOMATIC stands for a track ending; under ONE_TRACK it stays on index 1 yet still
        // returns true.
        assertTrue(p.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        // ALL_TRACKS: wraps both ways
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From index 2 under ALL_TRACKS, next wraps to 0 and previous wraps back to 2.
        assertTrue(p.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist p = playlist("G/playlist_0", 10);
        p.setCurrentIndex(4);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffled with index 4 current; with repeat OFF the loop below stops when next returns
        // false, after 9 steps that with the start cover all 10 tracks.
        p.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        played.add(p.getCurrentIndex());
        int steps = 0;
        while (p.next(Playlist.AdvanceReason.AUTOMATIC)) {
            played.add(p.getCurrentIndex());
            steps++;
        }
        assertEquals(9, steps);
        assertEquals(10, played.size());
        // rows keep their positions
        assertEquals("t3.wav", p.getUri(3));
    }

    @Test
    public void savedJsonLoadsBackWithItsTimestamp() throws Exception {
        Playlist p = playlist("G/playlist_0", 3);
        p.ownerClassName = "com.example.Screen";
        p.source = Playlist.PlaylistSource.AUTOMATIC;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
        saver.save(app, "G_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "G_playlist.json");
        assertFalse(loader.isFailed());
        // The timestamp written at save is read back unchanged.
        assertEquals(saver.timestamp, loader.timestamp);
        Playlist q = loader.read(app);
        assertTrue(q.matches(p));
        assertEquals("Title", q.title);
        assertEquals("com.example.Screen", q.ownerClassName);
        assertEquals(Playlist.PlaylistSource.AUTOMATIC, q.source);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        // Shuffle mode was never set, so the default SEQUENTIAL comes back.
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, q.shuffleMode);
        assertEquals(2, q.getCurrentIndex());
        assertEquals(3, q.size());
        for (int i = 0; i < 3; i++) {
            assertTrue(AudioItem.areSame(p.getItem(i), q.getItem(i)));
            assertEquals(p.getItem(i).title, q.getItem(i).title);
            assertEquals(p.getItem(i).description, q.getItem(i).description);
        }
    }

    @Test
    public void missingOrBrokenFilesFailTheLoad() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            // A missing file throws FileNotFoundException and also leaves the loader marked
            // failed.
            loader.load(app, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(loader.isFailed());
        }
        OutputStream out = app.openFileOutput("bad.json", 0);
        // Truncated JSON: load does not throw here, only flags failure, and read then returns
        // null.
        out.write("{\"items\": [".getBytes("UTF-8"));
        out.close();
        loader = new Playlist.PlaylistLoader();
        loader.load(app, "bad.json");
        assertTrue(loader.isFailed());
        assertNull(loader.read(app));
    }
}
