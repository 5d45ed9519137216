/*
 * Tests the audio cache service under Robolectric: Host drives the services and loopers, and a
 * local HTTP server answers the downloads. setUp records every cache, downloader and updater
 * broadcast in got, together with the download notification's progress at that moment. Tests wait
 * with await, count or runUntil, then check three things: the service's in-memory map, the cache
 * file read back with AudioCacheLoader, and the files in the cache folder. Most tests call launch
 * first, so the playlist screen has finished its first cache sync before any intent is sent.
 * tearDown sets release so a slow answer stops writing, then stops the server.
 */
package com.dm.alanwalkermp3fulloffline;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.dm.alanwalkermp3fulloffline.CacheItem.State;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static com.dm.alanwalkermp3fulloffline.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The audio cache: its file, downloads, deletes, saves, loads, merges and cancels. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * X is the prefix of extra keys for intents built here by name. CURRENT is the file the
     * service keeps as current. OLD is a second cache file that launch merges in and then deletes.
     */
    private static final String X = PACKAGE_NAME + ".extra.", CURRENT = "audio_cache.dat", OLD = "Audio615469_cache.dat";
    /**
     * Body of every server answer and of every file written by item, so downloaded and written
     * files can be compared with it byte for byte.
     */
    private static final byte[] DATA = new byte[100_000];
    private final List<Intent> got = new ArrayList<>();
    /**
     * Read by the server's handler thread while the test thread sets it, hence volatile.
     */
    private volatile boolean release;
    private String shown; // the download notification's progress/max at the last broadcast
    private Host host;
    private Application app;
    private NotificationManager nm;
    private AudioCacheService cache;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // A fixed seed gives the same bytes on every run.
        new Random(7).nextBytes(DATA);
        host = new Host();
        app = host.app;
        // Host hands this same instance the intents started later, so fields such as cacheMap and
        // currentFile can be read from it directly.
        cache = host.service(AudioCacheService.class);
        nm = app.getSystemService(NotificationManager.class);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{ACTION_DOWNLOADED, ACTION_ALREADY_IN_CACHE, ACTION_DELETED, ACTION_SAVED,
                ACTION_LOADED, ACTION_ERROR, FileDownloader.BROADCAST_PROGRESS, FileDownloader.BROADCAST_CANCELLED,
                AudioCacheUpdater.BROADCAST_SAVED}) filter.addAction(action);
        // An intent carrying a category only matches a filter that lists it, so this also lets
        // broadcasts sent with CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
                // Read at each broadcast, so shown keeps the notification's last progress even
                // after the notification has been removed.
                Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
                if (n != null) shown = n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            }
        }, filter);
        // Port 0 lets the system pick a free port; url reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            // Paths starting with /page answer as HTML, which the error test expects to end the
            // download with an error naming text/html.
            ex.getResponseHeaders().set("Content-Type", p.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            try (OutputStream out = ex.getResponseBody()) {
                if (p.startsWith("/slow")) { // a megabyte, 1 KB every 20 ms
                    // At 1 KB per 20 ms the loop lasts about 20 seconds, longer than runUntil's
                    // 15-second limit, so only cancel or release ends it during a test.
                    ex.sendResponseHeaders(200, 1 << 20);
                    for (int i = 0; i < 1000 && !release; i++, Thread.sleep(20)) out.write(DATA, 0, 1024);
                } else {
                    // /broken sends status 500 with the normal body; the error test expects "500"
                    // in the error extra.
                    ex.sendResponseHeaders(p.startsWith("/broken") ? 500 : 200, DATA.length);
                    out.write(DATA);
                }
            } catch (IOException | InterruptedException e) { // the client went away
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Lets a slow handler still writing leave its loop before the server stops.
        release = true;
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Starts the screen and waits for its playlist and its first cache sync. */
    private ActivityController<Audio615469> launch() {
        ActivityController<Audio615469> controller = Robolectric.buildActivity(Audio615469.class).setup();
        Audio615469 activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Rows alone are not enough: the activity's cacheSyncTask field, read by reflection, must
        // also exist and be FINISHED, so no sync is still changing the map when the test goes on.
        host.runUntil(() -> {
            AsyncTask<?, ?, ?> sync = ReflectionHelpers.getField(activity, "cacheSyncTask");
            return list.getAdapter().getItemCount() > 0 && sync != null && sync.getStatus() == AsyncTask.Status.FINISHED;
        });
        return controller;
    }

    private void start(String action, String extra, String value) {
        // Extra keys are X plus the name, e.g. X + "FROM_URI". settle delivers the intent and
        // idles the loopers, but it does not wait for work on other threads.
        app.startService(new Intent(action, null, app, AudioCacheService.class).putExtra(X + extra, value));
        host.settle();
    }

    private void download(String uri) {
        start(ACTION_DOWNLOAD, "FROM_URI", uri);
    }

    private long count(String action) {
        // Counts every broadcast of action since setUp, across launches.
        return got.stream().filter(i -> action.equals(i.getAction())).count();
    }

    /** The last broadcast of action, once there is one. */
    private Intent await(String action) {
        host.runUntil(() -> count(action) > 0);
        // reduce keeps the last match, so a repeated action gives its newest broadcast.
        return got.stream().filter(i -> action.equals(i.getAction())).reduce((a, b) -> b).get();
    }

    private void write(String fileName, String downloaded) throws IOException {
        // A null listener because no deletion needs to be reported here;
        // transferFromKeepsBetterItemAndDeletesLosersFile shows what the listener receives.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setDownloaded(downloaded, true);
        AudioCacheSaver.writeFile(app, fileName, map);
    }

    private CacheItem onDisk(String fileName, String uri) throws IOException {
        return AudioCacheLoader.readFile(app, fileName).getItem(uri);
    }

    private boolean noFile(String uri) {
        // Checks both the final path and the path plus ".part", so neither a finished nor a
        // partial file is left.
        return !new File(cache.getPath(uri)).exists() && !new File(cache.getPath(uri) + ".part").exists();
    }

    @Test
    public void startLoadsCacheAndMergesActivityCacheOnce() throws IOException {
        // The service should load CURRENT and merge OLD into it exactly once. After the merge OLD
        // is deleted; a new OLD written later is neither merged on the next launch nor deleted.
        write(CURRENT, "a");
        write(OLD, "b");
        launch();
        assertEquals(CURRENT, cache.currentFile);
        assertTrue(cache.getItem("a").downloaded && cache.getItem("b").downloaded);
        // The deletion finishes off the main thread, so the test waits for it.
        host.runUntil(() -> !app.getFileStreamPath(OLD).exists());
        write(OLD, "c");
        launch();
        assertFalse(cache.contains("c"));
        assertTrue(app.getFileStreamPath(OLD).exists());
    }

    @Test
    public void downloadArrivesWithProgressAndIsSaved() throws IOException {
        launch();
        String uri = url("song.mp3");
        download(uri);
        // The finished file must lie directly in the cache folder and hold exactly the served
        // bytes.
        String path = await(ACTION_DOWNLOADED).getStringExtra(EXTRA_TO_PATH);
        assertEquals(cache.cacheMap.dirFile(), new File(path).getParent());
        assertArrayEquals(DATA, Files.readAllBytes(new File(path).toPath()));
        // 100000/100000 means the notification's last progress reached DATA.length before it was
        // removed.
        assertEquals("100000/100000", shown);
        assertTrue(cache.getItem(uri).downloaded);
        // The download's save runs after ACTION_DOWNLOADED, so CURRENT is read from disk only once
        // ACTION_SAVED has arrived.
        await(ACTION_SAVED);
        assertTrue(onDisk(CURRENT, uri).downloaded);
        // A second request for the same uri answers ACTION_ALREADY_IN_CACHE with the same path
        // instead of downloading again.
        download(uri);
        assertEquals(path, await(ACTION_ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));
        String next = url("next.mp3"); // after the answer from the cache, a download still ends and saves
        download(next);
        // Two saves because the answer from the cache added none: one for song.mp3 and one for
        // next.mp3.
        host.runUntil(() -> count(ACTION_SAVED) == 2);
        assertTrue(onDisk(CURRENT, next).downloaded);
        // Once no download runs, the notification is gone.
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void failedDownloadEndsInErrorAndOfflineStartsNothing() {
        launch();
        // Each pair is a path to request and a text that the ACTION_ERROR's EXTRA_FILE must
        // contain: the HTML content type or the 500 status.
        for (String[] answer : new String[][]{{"page.mp3", "text/html"}, {"broken.mp3", "500"}}) {
            String uri = url(answer[0]);
            download(uri);
            host.runUntil(() -> cache.getItem(uri).status == State.ERROR);
            // A failed download leaves no downloaded flag and no file.
            assertTrue(!cache.getItem(uri).downloaded && noFile(uri));
            assertTrue(await(ACTION_ERROR).getStringExtra(EXTRA_FILE).contains(answer[1]));
        }
        // Makes the active network a disconnected Wi-Fi network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        String uri = url("song.mp3");
        // Called directly rather than through start, so peekNextStartedService shows that the
        // offline request started no service and left the uri out of the map.
        cache.onStartCommand(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri), 0, 1);
        assertNull(shadowOf(app).peekNextStartedService());
        assertFalse(cache.contains(uri));
    }

    @Test
    public void deleteRemovesDownloadedFile() throws IOException {
        launch();
        // DATA written as song.mp3 in the cache folder and flagged downloaded, the state a
        // finished download leaves.
        item(cache.cacheMap, "song", "song.mp3", true, true); // as a download leaves it
        File file = new File(cache.getPath("song"));
        start(ACTION_DELETE, "FROM_URI", "song");
        assertEquals("song", await(ACTION_DELETED).getStringExtra(EXTRA_FROM_URI));
        assertFalse(file.exists() || cache.getItem("song").downloaded);
    }

    @Test
    public void saveAndLoadNamedFileAndOnlyIfChanged() throws Exception {
        launch();
        cache.setDownloaded("a", true);
        // Saves to a named file other than CURRENT.
        start(ACTION_SAVE_CACHE, "FILENAME", "other.dat");
        await(ACTION_SAVED);
        assertTrue(onDisk("other.dat", "a").downloaded);
        // The first ONLY_IF_CHANGED request follows no change, so it sends no ACTION_SAVED and the
        // count stays at 1; after the change below it saves again.
        Intent onlyIfChanged = new Intent(ACTION_SAVE_CACHE, null, app, AudioCacheService.class)
                .putExtra(X + "FILENAME", "other.dat").putExtra(X + "ONLY_IF_CHANGED", true);
        app.startService(onlyIfChanged);
        host.settle();
        assertEquals(1, count(ACTION_SAVED));
        Thread.sleep(2); // the change comes a millisecond after the save
        cache.setDownloaded("b", true);
        app.startService(onlyIfChanged);
        host.runUntil(() -> count(ACTION_SAVED) == 2);
        assertTrue(onDisk("other.dat", "b").downloaded);
        write(CURRENT, "c");
        // The load adds the file's items to those in memory: c from the file, and a, set earlier,
        // is kept.
        start(PACKAGE_NAME + ".AudioCache.action.LOAD_CACHE", "FILENAME", CURRENT);
        assertEquals(CURRENT, await(ACTION_LOADED).getStringExtra(X + "FILENAME"));
        assertTrue(cache.getItem("c").downloaded && cache.getItem("a").downloaded);
    }

    @Test
    public void changeMadeWhileSaveRunsIsSavedNextTime() throws Exception {
        launch();
        long saved = count(ACTION_SAVED);
        // Queues an intent for AudioCacheSaver. The test delivers it itself and idles only the
        // saver's looper, so the file is written while its answer is still waiting on the main
        // looper.
        cache.saveCache(CURRENT);
        AudioCacheSaver saver = host.service(AudioCacheSaver.class);
        saver.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        shadowOf((Looper) ReflectionHelpers.getField(saver, "mServiceLooper")).idle(); // written, not yet answered
        // Makes the change come strictly after the save in milliseconds.
        Thread.sleep(2);
        cache.setDownloaded("late", true);
        host.settle();
        // The file written before the change lacks "late".
        assertFalse(onDisk(CURRENT, "late").downloaded);
        app.startService(new Intent(ACTION_SAVE_CACHE, null, app, AudioCacheService.class).putExtra(X + "ONLY_IF_CHANGED", true));
        host.settle();
        // Two saves: the held one, and the ONLY_IF_CHANGED one, which sees a change made after the
        // last save began.
        assertEquals(saved + 2, count(ACTION_SAVED));
        assertTrue(onDisk(CURRENT, "late").downloaded);
    }

    @Test
    public void cancelStopsRunningDownload() {
        launch();
        String uri = url("slow.mp3");
        download(uri);
        // More than one progress broadcast shows that data is arriving before the cancel is sent.
        host.runUntil(() -> count(FileDownloader.BROADCAST_PROGRESS) > 1);
        cancel(uri);
        host.runUntil(() -> cache.getItem(uri).status == State.CANCELLED);
        // Exactly one CANCELLED broadcast, and neither the file nor the partial file is left.
        assertEquals(1, count(FileDownloader.BROADCAST_CANCELLED));
        assertTrue(noFile(uri));
        // One whose cache file stopped being current while it ran ends as well.
        String other = url("slow2.mp3");
        download(other);
        host.runUntil(() -> cache.getItem(other).status == State.DOWNLOADING);
        // The current cache file is switched while the second download runs; its cancel must still
        // end it and clear the notification.
        cache.setCurrentFile("other.dat", false);
        cancel(other);
        host.runUntil(() -> count(FileDownloader.BROADCAST_CANCELLED) == 2);
        assertFalse(cache.isDownloading(other));
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
    }

    private void cancel(String uri) {
        // The cancel carries the uri and the current time in the TIMESTAMP extra.
        app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(EXTRA_FROM_URI, uri).putExtra(X + "TIMESTAMP", System.currentTimeMillis()));
    }

    @Test
    public void downloadForOtherCacheFileIsWrittenByUpdater() throws IOException {
        launch();
        String uri = url("song.mp3");
        // The target path comes from the current map, but the intent goes straight to
        // FileDownloader and names other.dat, which is not the current file.
        String path = cache.cacheMap.newPath(uri);
        app.startService(new Intent(app, FileDownloader.class).putExtra(EXTRA_FROM_URI, uri)
                .putExtra(EXTRA_TO_PATH, path).putExtra(X + "AUDIO_CACHE_FILENAME", "other.dat"));
        // AudioCacheUpdater writes the item into other.dat and broadcasts its uri under KEY.
        assertEquals(uri, await(AudioCacheUpdater.BROADCAST_SAVED).getStringExtra(X + "KEY"));
        CacheItem item = onDisk("other.dat", uri);
        assertTrue(item.downloaded);
        // The stored file name resolves back to the requested path.
        assertEquals(path, cache.getFilePath(item.localFilename));
        // The current in-memory map does not gain the item.
        assertFalse(cache.contains(uri));
        assertEquals(uri, await(ACTION_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
    }

    @Test
    public void syncOnNextStartUnflagsDownloadWhoseFileIsGone() throws IOException {
        ActivityController<Audio615469> first = launch();
        // Uses the playlist's own track names, which the next launch's sync goes through.
        String[] tracks = app.getResources().getStringArray(R.array.Audio615469_track_files);
        for (int i = 0; i < 2; i++) item(cache.cacheMap, tracks[i], tracks[i], true, true);
        start(ACTION_SAVE_CACHE, "FILENAME", CURRENT);
        await(ACTION_SAVED);
        // Ends the first screen, so the next launch runs a new first sync.
        first.pause().stop().destroy();
        assertTrue(new File(cache.getPath(tracks[0])).delete());
        // Before the relaunch, both the file on disk and the map in memory still flag tracks[0].
        assertTrue(onDisk(CURRENT, tracks[0]).downloaded && cache.getItem(tracks[0]).downloaded);
        launch();
        // The sync clears the flag of the track whose file is gone and keeps the other.
        assertFalse(cache.getItem(tracks[0]).downloaded);
        assertTrue(cache.getItem(tracks[1]).downloaded);
    }

    /**
     * Writes DATA under name in the map's folder only when file is true, then records the path and
     * the flag; with file false the map points to a missing file.
     */
    private static void item(AudioCacheMap map, String uri, String name, boolean downloaded, boolean file) throws IOException {
        File f = new File(map.dirFile(), name);
        f.getParentFile().mkdirs();
        if (file) Files.write(f.toPath(), DATA);
        map.setPath(uri, f.getPath());
        map.setDownloaded(uri, downloaded);
    }

    @Test
    public void transferFromKeepsBetterItemAndDeletesLosersFile() throws IOException {
        List<String> deleted = new ArrayList<>();
        // The listener records uri, file name and ok for each file the map deletes, so the
        // deletions can be compared as strings.
        AudioCacheMap loaded = new AudioCacheMap((uri, path, ok) -> deleted.add(uri + new File(path).getName() + ok));
        AudioCacheMap inUse = new AudioCacheMap(null);
        // mine is downloaded only in loaded, theirs only in inUse, and gone is flagged in both,
        // but loaded's file for gone does not exist.
        item(loaded, "mine", "m1.mp3", true, true);
        item(inUse, "mine", "m2.mp3", false, true);
        item(loaded, "theirs", "t1.mp3", false, true);
        item(inUse, "theirs", "t2.mp3", true, true);
        item(loaded, "gone", "g1.mp3", true, false);
        item(inUse, "gone", "g2.mp3", true, true);
        loaded.setState("tie", State.QUEUED);
        inUse.setState("tie", State.ERROR); // a tie goes to the map in use
        // Expected: mine keeps m1, theirs takes t2, gone takes g2 because its own file is missing,
        // and tie takes ERROR from the map in use.
        loaded.transferFrom(inUse);
        assertEquals(Arrays.asList("m1.mp3", "t2.mp3", "g2.mp3", State.ERROR),
                Arrays.asList(loaded.getItem("mine").localFilename,
                        loaded.getItem("theirs").localFilename, loaded.getItem("gone").localFilename, loaded.getItem("tie").status));
        deleted.sort(null);
        // Sorted, so the order of deletion doesn't matter; the list holds only the files of the
        // items that lost, m2 and t1.
        assertEquals(Arrays.asList("minem2.mp3true", "theirst1.mp3true"), deleted);
        assertTrue(new File(loaded.getPath("mine")).exists() && new File(loaded.getPath("theirs")).exists());
    }

    @Test
    public void mapFileRoundTripAndBadFiles() throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setState("u", State.DOWNLOADING);
        map.setProgress("u", 42);
        map.setPath("u", "/x/a.mp3");
        AudioCacheSaver.writeFile(app, "rt.dat", map);
        CacheItem a = AudioCacheLoader.readFile(app, "rt.dat").getItem("u");
        // A round trip keeps the state and progress, keeps only the file name from the path, and
        // leaves downloaded false.
        assertEquals(Arrays.asList(State.DOWNLOADING, 42, "a.mp3", false), Arrays.asList(a.status, a.progress, a.localFilename, a.downloaded));
        File file = app.getFileStreamPath("rt.dat");
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Foreign text and the real file cut short by 3 bytes must both fail with an IOException
        // that is not a FileNotFoundException, so bad contents stay distinguishable from a missing
        // file.
        for (byte[] bad : new byte[][]{"not a cache file".getBytes(), Arrays.copyOf(bytes, bytes.length - 3)}) {
            Files.write(file.toPath(), bad);
            assertFalse(assertThrows(IOException.class, () -> AudioCacheLoader.readFile(app, "rt.dat")) instanceof FileNotFoundException);
        }
        assertThrows(FileNotFoundException.class, () -> AudioCacheLoader.readFile(app, "missing.dat"));
    }
}
