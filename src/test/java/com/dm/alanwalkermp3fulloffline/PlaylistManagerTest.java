/*
 * Checks the playlist manager service both as the Audio615469 screen uses it and through raw
 * intents. start() makes a fresh Host and records the manager's local broadcasts in events, each
 * as the name after the broadcast prefix plus ":STATUS" when a status extra comes along, so tests
 * compare whole sequences. Playlists are written, aged by modification time and read back through
 * Playlist.PlaylistLoader, independently of the manager. Two tests set the manager's loader,
 * expander and status fields by reflection to reach its cancel and destroy branches.
 */
package com.dm.alanwalkermp3fulloffline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The playlist manager's jobs, run through the screen, and its load/expand/save branches. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Name of the private file that the manager loads and saves, reached through
     * getFileStreamPath.
     */
    private static final String FILE = "Audio615469_playlist.json";
    private static final String PREFIX = Audio615469_PlaylistManager.getActionPrefix();
    private static final long HOUR = 3600000L;
    private static final Playlist.PlaylistLoader.LoaderState LOADING = Playlist.PlaylistLoader.LoaderState.LOADING;
    private static final List<String> ALL_TONES = Arrays.asList("Tone A", "Tone C", "Tone E");

    /**
     * Created in start(), which every test calls first.
     */
    private Host host;
    private final List<String> events = new ArrayList<>();

    @Test
    public void firstStartExpandsAndSavesPlaylist() throws Exception {
        // With no file yet, loading reports NOT_FOUND; the manager then expands the full
        // three-track playlist and saves it, as the saved third item's uri shows.
        start();
        assertFalse(file().exists());
        ActivityController<Audio615469> c = launch();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(ALL_TONES, titles(c.get()));
        assertEquals("track3.wav", read().getItem(2).uri);
    }

    @Test
    public void startLoadsFreshFileAndExpandsStaleOrDamagedOne() throws Exception {
        start();
        // A 23 h old file loads as it is, showing two rows, and is saved again. A 25 h old one is
        // STALE and is replaced by the three-track expansion, so for a launch the limit falls
        // between 23 and 25 hours.
        writeTwoTracks(23 * HOUR);
        ActivityController<Audio615469> c = launch();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
        assertEquals(ALL_TONES.subList(0, 2), titles(c.get()));
        leave(c);

        assertTrue(file().setLastModified(System.currentTimeMillis() - 25 * HOUR));
        c = launch();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(ALL_TONES, titles(c.get()));
        leave(c);

        // Truncated JSON fails to load with ERROR_LOADING; expansion then overwrites the file with
        // all three tracks.
        Files.write(file().toPath(), "{\"id\": [".getBytes("UTF-8"));
        c = launch();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(ALL_TONES, titles(c.get()));
        assertEquals(3, read().size());
    }

    @Test
    public void refreshShowsProgressUntilExpanded() throws Exception {
        start();
        writeTwoTracks(HOUR);
        Audio615469 a = launch().get();
        assertEquals(2, titles(a).size());
        // The refresh item's action view shows progress: it stays expanded from the click until
        // the expansion and save broadcasts have been handled.
        MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        events.clear();
        shadowOf(a).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(ALL_TONES, titles(a));
    }

    @Test
    public void leavingSavesCurrentTrackAndModesForNextLoad() throws Exception {
        start();
        ActivityController<Audio615469> c = launch();
        // titles lays the list out, so child 1 exists to be clicked; the click makes row 1
        // current.
        titles(c.get());
        ((RecyclerView) c.get().findViewById(R.id.recycler)).getChildAt(1).performClick();
        shadowOf(c.get()).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(c.get()).clickMenuItem(R.id.shuffle_mode_on);
        host.settle();
        // Pausing and stopping the screen makes it save the current index, both modes and the
        // shuffle order; the order is taken from the current playlist to compare with the file.
        c.pause().stop();
        List<Integer> order = Audio615469_PlaylistManager.getCurrentPlaylist().shuffleOrder;
        host.settle();
        Playlist saved = read();
        assertEquals(1, saved.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, saved.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, saved.shuffleMode);
        assertEquals(order, saved.shuffleOrder);
        // After destroy and relaunch the saved file is fresh, so it is loaded rather than expanded
        // and restores index 1 and the same order.
        c.destroy();
        host.settle();
        events.clear();
        launch();
        assertEquals("PLAYLIST_LOADED", events.get(0));
        Playlist loaded = Audio615469_PlaylistManager.getCurrentPlaylist();
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(order, loaded.shuffleOrder);
    }

    @Test
    public void cancelStopsLoadAndExpand() throws Exception {
        start();
        writeTwoTracks(HOUR);
        // Built without settling, so the launch's load request is still queued.
        Audio615469 a = Robolectric.buildActivity(Audio615469.class).setup().get();
        // The cancel reaches the manager before its worker takes the queued request.
        cancel();
        host.settle();
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), events);
        // The cancelled load leaves the list empty.
        assertEquals(0, titles(a).size());

        events.clear();
        // Refresh queues an expansion; cancelling it sends CANCELLED_EXPANDING and saves nothing,
        // so the file keeps its two tracks.
        shadowOf(a).clickMenuItem(R.id.refresh);
        cancel();
        host.settle();
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), events);
        assertEquals(0, titles(a).size());
        assertEquals(2, read().size());
    }

    private void cancel() {
        // Calls onStartCommand directly on the manager instance rather than going through
        // startService, so the cancel runs right away.
        host.service(Audio615469_PlaylistManager.class).onStartCommand(action("CANCEL"), 0, 0);
    }

    @Test
    public void cancelAndDestroyStopRunningLoaderAndExpander() {
        start();
        Audio615469_PlaylistManager m = host.service(Audio615469_PlaylistManager.class);
        Playlist.PlaylistLoader loader = running(m);
        // CANCEL aborts the loader and cancels the expander that running put in place.
        m.onStartCommand(action("CANCEL"), 0, 1);
        assertTrue(loader.isAborted());
        assertTrue(ReflectionHelpers.<Playlist.PlaylistExpander>getField(m, "expander").isCancelled());
        // onDestroy cancels a load but leaves a save in progress to finish.
        m = Robolectric.buildService(Audio615469_PlaylistManager.class).create().get();
        loader = running(m);
        m.onDestroy();
        assertTrue(loader.isAborted());
        m = Robolectric.buildService(Audio615469_PlaylistManager.class).create().get();
        loader = running(m);
        ReflectionHelpers.setField(m, "status", PlaylistStatus.SAVING);
        m.onDestroy();
        assertEquals(LOADING, loader.state);
    }

    @Test
    public void loadAgeAndMissingInputBranches() throws Exception {
        start();
        // A negative age dates the file an hour ahead, and the LOAD action built here treats it as
        // STALE.
        writeTwoTracks(-HOUR);
        host.app.startService(action("LOAD").putExtra(extra("FILENAME"), FILE));
        host.settle();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), events);
        // Once the file is dated 240 hours back, the intent from createLoadIntent still ends in
        // PLAYLIST_LOADED, as the expected events show.
        assertTrue(file().setLastModified(System.currentTimeMillis() - 240 * HOUR));
        host.app.startService(Audio615469_PlaylistManager.createLoadIntent(host.app, FILE));
        // An empty file name, a SAVE with no extras and an EXPAND with no current playlist each
        // end in an ERROR broadcast with its own status, in the order sent.
        host.app.startService(action("LOAD").putExtra(extra("FILENAME"), ""));
        host.app.startService(action("SAVE"));
        host.settle();
        Audio615469_PlaylistManager.setCurrentPlaylist(null);
        host.app.startService(action("EXPAND"));
        host.settle();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_LOADED", "ERROR:ERROR_LOADING",
                "ERROR:ERROR_SAVING", "ERROR:ERROR_EXPANDING"), events);
    }

    private void start() {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        // Actions are PREFIX + "broadcast." + name; substring(PREFIX.length() + 10) strips PREFIX
        // and the 10-character "broadcast.", leaving names such as PLAYLIST_NOT_LOADED.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(extra("STATUS"));
                events.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    private ActivityController<Audio615469> launch() {
        // setup drives the screen through create, start and resume; settle lets the manager's
        // queued work run and its broadcasts arrive before events is checked.
        ActivityController<Audio615469> c = Robolectric.buildActivity(Audio615469.class).setup();
        host.settle();
        return c;
    }

    private void leave(ActivityController<Audio615469> c) {
        // Runs the screen to destroyed, settles the work that starts, and clears events so the
        // next launch's sequence stands alone.
        c.pause().stop().destroy();
        host.settle();
        events.clear();
    }

    /** Sets the manager's loader and expander running, as its worker does. */
    private static Playlist.PlaylistLoader running(Audio615469_PlaylistManager m) {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.state = LOADING;
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        expander.state = Playlist.PlaylistExpander.ExpanderState.RUNNING;
        // Fields are set by name, so these strings must match the manager's field names.
        ReflectionHelpers.setField(m, "loader", loader);
        ReflectionHelpers.setField(m, "expander", expander);
        return loader;
    }

    private Intent action(String name) {
        return new Intent(PREFIX + "action." + name, null, host.app, Audio615469_PlaylistManager.class);
    }

    private static String extra(String name) {
        // Extras use their own fixed prefix rather than PREFIX.
        return "com.dm.alanwalkermp3fulloffline.PlaylistManager.extra." + name;
    }

    private File file() {
        return host.app.getFileStreamPath(FILE);
    }

    /** Saves a playlist of the first two tracks, {@code age} ms old. */
    private void writeTwoTracks(long age) throws Exception {
        Playlist.Builder b = new Playlist.Builder(host.app);
        b.assetPath = "Audio615469/playlist_1059213_919833_615469";
        // Titles come from ALL_TONES; with only two files, only Tone A and Tone C appear.
        Playlist p = b.setTracks(new String[] {"track1.wav", "track2.wav"}, ALL_TONES.toArray(new String[0]),
                null, null).build();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file()))) {
            new Playlist.PlaylistLoader(p).write(out);
        }
        // setLastModified returns false when the time can't be set, so the assert stops a test
        // that would otherwise check the wrong age.
        assertTrue(file().setLastModified(System.currentTimeMillis() - age));
    }

    private Playlist read() throws Exception {
        // Loads the file with a new loader rather than through the manager, so the result shows
        // what was actually saved.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, FILE);
        return new Playlist(loader, host.app);
    }

    private static List<String> titles(Audio615469 a) {
        // Only rows laid out as children are read, so an empty list gives an empty result.
        RecyclerView list = a.findViewById(R.id.recycler);
        Host.layOut(list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }
}
