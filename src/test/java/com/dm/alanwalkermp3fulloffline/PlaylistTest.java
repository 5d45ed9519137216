/*
 * Tests Playlist on its own under Robolectric: next and previous across repeat and shuffle modes,
 * matching against a playlist rebuilt by PlaylistExpander, and a PlaylistLoader round trip through
 * a private file together with its failure states. build() makes playlists whose titles equal
 * their file names.
 */
package com.dm.alanwalkermp3fulloffline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.*;

/** Rules of Playlist: play order, matching, the loader's file and the expander's cancel. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * TRACK_ENDED stands for the advance at a track's end, MANUAL for a next requested by the
     * user.
     */
    private static final Playlist.Trigger ENDED = Playlist.Trigger.TRACK_ENDED, MANUAL = Playlist.Trigger.MANUAL;
    private static final String[] FILES = {"a.wav", "b.wav", "c.wav"};

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist p = build("Audio615469/list", FILES);
        moved(true, p.next(ENDED), p, 0);       // no current track: the first
        moved(true, p.previous(), p, 2);        // wraps back
        moved(false, p.next(ENDED), p, 2);      // end, repeat off: stop
        moved(true, p.next(MANUAL), p, 0);
        // Under one-track repeat, a track's end replays index 0, while a manual next still moves
        // on to 1.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        moved(true, p.next(ENDED), p, 0);
        moved(true, p.next(MANUAL), p, 1);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With order 2, 0, 1 and index 1 current, the entry after 1 wraps to 2 and the entry after
        // 2 is 0; previous from 0 goes back to 2.
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        moved(true, p.next(ENDED), p, 2);
        moved(true, p.next(ENDED), p, 0);
        moved(true, p.previous(), p, 2);
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 2, 1));   // not a permutation: sequential
        moved(true, p.next(MANUAL), p, 0);
        // shuffle must produce a permutation of 0, 1 and 2.
        p.shuffle();
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(p.shuffleOrder));
        Playlist empty = build("Audio615469/list", new String[0]);
        // With no items, neither direction moves.
        assertFalse(empty.next(MANUAL) || empty.previous());
    }

    private static void moved(boolean expected, boolean result, Playlist p, int index) {
        // Checks both the returned flag and the index that results.
        assertEquals(expected, result);
        assertEquals(index, p.getCurrentIndex());
    }

    @Test
    public void matchesSamePlaylistRebuiltOrExpanded() {
        Playlist p = build("Audio615469/list/", FILES);
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(p.id, p.title);
        e.folder = p.folder;
        // An expander with the same id, title and folder yields a match even though its items
        // differ. With titles null, an item's title is empty, and type "url" gives URL.
        Playlist expanded = e.expandTracks(new String[] {"x.wav"}, null, null, new String[] {"url"}).build();
        assertTrue(p.matches(expanded));
        assertEquals(AudioItem.Type.URL, expanded.getItem(0).type);
        assertEquals("", expanded.getItem(0).title);
        assertFalse(p.matches(build("Other/list", FILES)) || p.matches(null));
        // After cancel, build returns null.
        e.cancel();
        assertNull(e.expandTracks(FILES, null, null, null).build());
        assertTrue(e.isCancelled());
    }

    @Test
    public void loaderKeepsItemFieldsAndRejectsBadFiles() throws Exception {
        Playlist p = build("Audio615469/list", FILES);
        p.getItem(0).album = "Album";
        p.getItem(1).type = AudioItem.Type.LIVE_STREAM;
        p.sourceFlags = 5;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(app.getFileStreamPath("p.json")))) {
            new Playlist.PlaylistLoader(p).write(out);
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "p.json");
        Playlist loaded = new Playlist(loader, app);
        assertEquals(p.items, loaded.items);   // equals covers artist, album, year and type
        assertEquals(5, loaded.sourceFlags);

        String json = new String(Files.readAllBytes(app.getFileStreamPath("p.json").toPath()), "UTF-8");
        // Replacing each quoted "OFF" with "NEVER" leaves valid JSON holding an unknown value,
        // which load must reject with a plain IOException. assertLoadFails compares exact classes,
        // so FileNotFoundException is expected only for the missing file.
        Files.write(app.getFileStreamPath("p.json").toPath(), json.replace("\"OFF\"", "\"NEVER\"").getBytes("UTF-8"));
        assertLoadFails(FileNotFoundException.class, "missing.json");
        assertLoadFails(IOException.class, "p.json");
        // A loader that is already CANCELLED does not throw for a missing file and reports itself
        // aborted.
        Playlist.PlaylistLoader aborted = new Playlist.PlaylistLoader();
        aborted.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        aborted.load(app, "missing.json");
        assertTrue(aborted.isAborted());
    }

    private void assertLoadFails(Class<? extends IOException> expected, String name) {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(app, name);
            fail(name);
        } catch (IOException e) {
            assertEquals(expected, e.getClass());
            // Each failure must also leave the loader in the FAILED state.
            assertEquals(Playlist.PlaylistLoader.LoaderState.FAILED, loader.state);
        }
    }

    private Playlist build(String folder, String[] files) {
        Playlist.Builder b = new Playlist.Builder(app);
        b.assetPath = folder;
        // The file names are passed as titles and as the third array, and the types are null.
        return b.setTracks(files, files, files, null).build();
    }
}
