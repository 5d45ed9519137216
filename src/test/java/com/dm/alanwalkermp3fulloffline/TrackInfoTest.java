/*
 * Tests the Track info flow from a row's context menu. A progress dialog shows while track tags or
 * a SHOUTcast status page are fetched, then a dialog is built from the result. serve starts a
 * local HttpServer whose replies are steered by the volatile fields status, page, contentType and
 * hold, and which counts hits and records the last path. Its handler runs on server threads, hence
 * the volatile and atomic fields. launch and trackInfo drive the activity, infoDialog waits until
 * a non-progress dialog shows, and run executes a TrackInfoTask directly, with collect storing the
 * callback's result. ShoutcastMetadata.parse and the tag lookup are also tested on their own.
 */
package com.dm.alanwalkermp3fulloffline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static android.media.MediaMetadataRetriever.METADATA_KEY_BITRATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.*;

/** Track info: the context menu's dialog for asset tracks and live streams. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The dialog joins its lines with the platform line separator, so the expected strings are
     * built with it.
     */
    private static final String SEP = System.getProperty("line.separator");
    private final Host host = new Host();
    private ActivityController<Audio615469> controller;
    private HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();
    private volatile int status = 200;
    private volatile byte[] page;
    private volatile String contentType = "text/html";
    private volatile String lastPath;
    /**
     * A zero count lets requests through at once. A test swaps in a count of one to hold the
     * handler until countDown.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    /**
     * Set by the collect callback to {result code, data}, and null until the task reports.
     */
    private Object[] result;

    @After
    public void stopServer() {
        if (server != null) {
            // Stops without delay so that no server outlives its test.
            server.stop(0);
        }
    }

    /** Starts the loopback "SHOUTcast server" and gives a stream URL on it. */
    private String serve(String body) throws Exception {
        page = body.getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system choose a free loopback port, which is read back for the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            lastPath = exchange.getRequestURI().getPath();
            try {
                // Waits at most ten seconds on hold; after that the reply goes out even if hold
                // was never released.
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The content length is the exact page size, and the status field lets tests answer
            // 404 or 500.
            exchange.sendResponseHeaders(status, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live/stream.mp3";
    }

    private void launch() {
        controller = Robolectric.buildActivity(Audio615469.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        host.waitForRows(list);
    }

    /** Long-presses row `index` and picks Track info in the context menu that opens. */
    private void trackInfo(int index) {
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        Host.layOut(list);
        // The context menu shows as an AlertDialog, and its list entries are matched by their
        // text.
        assertTrue(list.getChildAt(index).performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if ("Track info".equals(menu.getItemAtPosition(i).toString())) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        fail("no Track info item");
    }

    /** Waits for the track info dialog to show. */
    private Dialog infoDialog() {
        // Done only once the latest dialog is no longer a ProgressDialog and is showing.
        host.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Returns null for a hidden view, so tests can assert that a section is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void liveItem(String uri) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter();
        // Replaces row 0 in the adapter's data with a live stream pointing at the given URL.
        adapter.playlist.items.set(0, new AudioItem(uri, "Radio One", "Live radio", AudioItem.Type.LIVE_STREAM));
    }

    @Test
    public void assetTrackShowsTitleFoundTitleAndDescriptionUntilOk() {
        launch();
        // Registers the title that the metadata retriever will return for the asset's file path.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(
                new File(Host.ASSET_FOLDER, "track2.wav").getAbsolutePath()), METADATA_KEY_TITLE, "Found Title");
        trackInfo(1);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Dialog info = infoDialog();
        assertFalse(progress.isShowing());
        // The title area shows the playlist title, a blank line, then the title found in the tags.
        assertEquals("Tone C" + SEP + SEP + "Found Title", text(info, R.id.title_text));
        assertEquals("A 2 second tone", text(info, R.id.description_text));
        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertFalse(info.isShowing());
    }

    @Test
    public void liveStreamAddsStreamTitleAndStatusLines() throws Exception {
        launch();
        // The body fields in order are current listeners 12, status 1, peak 40, maximum 100,
        // unique 9 and bitrate 128. The title follows, keeping its comma and with &amp; decoded.
        liveItem(serve("<html><body>12,1,40,100,9,128,Live Set, Part 2 &amp; More</body></html>"));
        trackInfo(0);
        Dialog info = infoDialog();
        // The lookup must request /7.html on the stream's server rather than the stream path.
        assertEquals("/7.html", lastPath);
        assertEquals("Radio One" + SEP + SEP + "Live Set, Part 2 & More", text(info, R.id.title_text));
        assertEquals("Stream is online" + SEP + "Listeners: 12 (9 unique)" + SEP + "Peak listeners: 40" + SEP
                + "Maximum listeners: 100" + SEP + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals("Live radio", text(info, R.id.description_text));
    }

    @Test
    public void failedStreamGivesToastThenOpensAtOnceWithoutServer() throws Exception {
        launch();
        // A 404 makes the lookup fail: the toast shows and the progress dialog closes.
        status = 404;
        liveItem(serve("not here"));
        trackInfo(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Could not get the track info", ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
        assertEquals(1, hits.get());

        // The second attempt must not contact the server again, and it opens the dialog with no
        // stream section.
        trackInfo(0);
        Dialog info = infoDialog();
        assertEquals(1, hits.get());
        assertEquals("Radio One", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void cancelledLookupReportsNothing() throws Exception {
        launch();
        // Holds the server so the lookup is still waiting when the progress dialog is cancelled.
        hold = new CountDownLatch(1);
        liveItem(serve("<body>1,1,1,1,1,1,Later</body>"));
        trackInfo(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        host.runUntil(() -> hits.get() == 1);
        progress.cancel();
        host.settle();
        assertFalse(progress.isShowing());
        // Releasing now lets the cancelled request finish, and its result must produce neither a
        // toast nor a dialog.
        hold.countDown();
        // The next lookup runs after the cancelled one, so anything it reported came first.
        trackInfo(0);
        Dialog info = infoDialog();
        // Two hits are expected: the cancelled fetch and a new one, whose dialog shows the
        // released page.
        assertEquals(2, hits.get());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("Radio One" + SEP + SEP + "Later", text(info, R.id.title_text));
    }

    @Test
    public void rotationKeepsTheOpenDialogsContent() throws Exception {
        launch();
        // Status 0 here must read as Stream is offline, with 3 listeners of whom 2 are unique.
        liveItem(serve("<body>3,0,5,50,2,64,Night Mix</body>"));
        trackInfo(0);
        Dialog before = infoDialog();
        // After recreate the old dialog is gone, and a new one owned by the new activity shows the
        // same content without a second fetch.
        controller.recreate();
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertFalse(before.isShowing());
        assertTrue(info.isShowing());
        assertSame(controller.get(), info.getOwnerActivity());
        assertEquals(1, hits.get());
        assertEquals("Radio One" + SEP + SEP + "Night Mix", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is offline" + SEP + "Listeners: 3 (2 unique)"));
        assertEquals("Live radio", text(info, R.id.description_text));
    }

    @Test
    public void rotationWhileAssetLookupRunsEndsInErrorToast() {
        launch();
        // Drops every task handed to the AsyncTask executor, so the asset lookup stays pending.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the lookup never ends by itself
        trackInfo(1);
        // Restored before the playlist has loaded again.
        controller.recreate();
        host.settle();
        // Recreated with the lookup still pending, the activity must end the flow with the error
        // toast and no showing dialog.
        assertEquals("Could not get the track info", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void statusPageParsing() {
        // Tags match whatever their case and attributes, and fields are trimmed. Numeric, hex and
        // the five named XML entities are decoded, while &nbsp; stays as text.
        ShoutcastMetadata m = ShoutcastMetadata.parse("<HTML><BODY class=x> 7, 1 ,8,9,6,96,A, B &#233;&#x41;&lt;&gt;&quot;&apos;&nbsp;</BODY></HTML>");
        assertEquals(7, m.currentListeners);
        assertEquals(1, m.streamStatus);
        assertEquals("A, B \u00e9A<>\"'&nbsp;", m.getStreamTitle());
        // No body tags, or no closing one: the text itself is the body.
        assertEquals("Song", ShoutcastMetadata.parse("1,1,1,1,1,1,Song").getStreamTitle());
        assertEquals("Open", ShoutcastMetadata.parse("<body>1,1,1,1,1,1,Open").getStreamTitle());
        // Rejects null, only six fields, a non-numeric field, empty text and a non-status reply,
        // each with IllegalArgumentException.
        for (String bad : new String[] {null, "<body>1,1,1,1,1,Six</body>", "<body>1,x,1,1,1,1,T</body>", "", "ICY 200 OK"}) {
            try {
                ShoutcastMetadata.parse(bad);
                fail("parsed " + bad);
            } catch (IllegalArgumentException expected) {
                // malformed page
            }
        }
    }

    private Object run(TrackInfoTask task, Object source) {
        // Clears result first so the wait below ends only on this task's callback.
        result = null;
        task.execute(source);
        host.runUntil(() -> result != null);
        // Returns the data on SUCCEEDED and the result code otherwise, so a test can compare
        // against either.
        return result[0] == TrackInfoTask.Result.SUCCEEDED ? result[1] : result[0];
    }

    /**
     * Ignores the tag argument and stores the result code and data as a pair.
     */
    private final TrackInfoTask.Callback collect = (r, data, tag) -> result = new Object[] {r, data};

    @Test
    public void statusPageFetch() throws Exception {
        // Serves an empty page first, then replaces the page field case by case.
        String url = serve("");
        // Under text/html with no charset, ISO-8859-1 bytes must decode to Café. The charset
        // parameter below switches the decoding to UTF-16BE.
        page = "<body>1,1,2,3,1,32,Caf\u00e9</body>".getBytes(StandardCharsets.ISO_8859_1);
        assertEquals("Caf\u00e9", ((ShoutcastMetadata) run(new ShoutcastMetadataTask(collect), url)).getStreamTitle());
        contentType = "text/html; charset=UTF-16BE";
        page = "<body>1,1,2,3,1,32,\u65e5</body>".getBytes(StandardCharsets.UTF_16BE);
        assertEquals("\u65e5", ((ShoutcastMetadata) run(new ShoutcastMetadataTask(collect), url)).getStreamTitle());
        status = 500;
        assertEquals(TrackInfoTask.Result.FAILED, run(new ShoutcastMetadataTask(collect), url));
        status = 200;
        // A 70000-byte page must fail, just as the 500 status does.
        page = new byte[70000];
        assertEquals(TrackInfoTask.Result.FAILED, run(new ShoutcastMetadataTask(collect), url));
    }

    @Test
    public void trackTags() {
        String[] urls = {"http://127.0.0.1:9/a.mp3", "http://127.0.0.1:9/b.mp3", "http://127.0.0.1:9/c.mp3"};
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(urls[0]), METADATA_KEY_TITLE, "  Tagged ");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(urls[0]), METADATA_KEY_BITRATE, "127500");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(urls[1]), METADATA_KEY_BITRATE, "fast");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(urls[2]), new IllegalArgumentException("bad"));
        // The title is trimmed, and a bitrate of 127500 bits per second must give 128 kbps, so it
        // is rounded, not truncated.
        ShoutcastMetadata tagged = (ShoutcastMetadata) run(new UrlMetadataTask(collect), urls[0]);
        assertEquals("Tagged", tagged.getStreamTitle());
        assertEquals(128, tagged.bitrate);
        // Neither a title nor a readable bitrate: the one empty value.
        assertSame(ShoutcastMetadata.empty(), run(new UrlMetadataTask(collect), urls[1]));
        // An exception from the retriever is reported as FAILED.
        assertEquals(TrackInfoTask.Result.FAILED, run(new UrlMetadataTask(collect), urls[2]));
    }
}
