/*
 * Exercises playback end to end under Robolectric. The launch helpers open the Audio615469 screen,
 * wait for its three-row list and fetch the bound AudioService from host; tests then tap rows,
 * click buttons and menu items, and advance the main looper so the shadow media player runs.
 * Assertions compare the screen's title, time labels, seek bar and button visibility with the
 * service's state and position, both counted in whole seconds. A second group drives AudioService
 * on its own with start intents and records its local broadcasts in events.
 */
package com.dm.alanwalkermp3fulloffline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback: the screen drives AudioService; tracks are 3 s (A), 2 s (C) and 4 s (E). */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * JUnit makes a new PlaybackTest for each test, so each test gets its own Host.
     */
    private final Host host = new Host();
    private Activity activity;
    private RecyclerView list;

    /**
     * An autoPlay below zero leaves out the AutoPlayTrack extra, while zero or more asks the
     * screen to start that row's track itself. Waiting for an item count of 3 keeps tests from
     * touching rows before the adapter holds all three tracks.
     */
    private AudioService launch(int autoPlay) {
        Intent intent = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        if (autoPlay >= 0) {
            intent.putExtra("AutoPlayTrack", autoPlay);
        }
        activity = Robolectric.buildActivity(Audio615469.class, intent).setup().get();
        list = activity.findViewById(R.id.recycler);
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        return host.service(AudioService.class);
    }

    /**
     * Laying the list out first is what creates view holders; without it,
     * findViewHolderForAdapterPosition can return null for a row that was never drawn.
     */
    private View row(int index) {
        Host.layOut(list);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /**
     * Each interaction helper settles afterwards, so the click's effect reaches the service and
     * comes back to the screen before anything is asserted.
     */
    private void tap(int index) {
        row(index).performClick();
        host.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    /**
     * Moves the main looper's clock forward, running every task due within millis, then settles
     * whatever those tasks started.
     */
    private void advance(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * trackN is the Nth row, so track(2) is Tone C on the screen and B in the service tests.
     * ShadowMediaPlayer exceptions and media info registered under this path apply when the player
     * opens that file.
     */
    private static DataSource track(int n) {
        return DataSource.toDataSource(new File(Host.ASSET_FOLDER, "track" + n + ".wav").getAbsolutePath());
    }

    @Test
    public void tapRowPlaysTrackAndTimeCountsUp() {
        AudioService service = launch(-1);
        tap(0);
        assertTrue(service.isPlaying());
        assertEquals("Tone A", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // A max of 3 for the 3 s Tone A shows that progress counts whole seconds.
        assertEquals(3, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:03", text(R.id.time_total));
        // The extra 100 ms lets a tick due at exactly one second run before the label is read.
        advance(1100);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksPlayResumesStopResets() {
        AudioService service = launch(-1);
        // Tone E lasts 4 s, long enough that the pause, the resume and a further second of
        // playback all happen before it ends.
        tap(2);
        advance(1000);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // Over four 500 ms steps, two seconds in all, the current-time label must be INVISIBLE at
        // least once; OR-ing keeps a hit even if later steps show it again.
        boolean hidden = false;
        for (int i = 0; i < 4; i++) {
            advance(500);
            hidden |= activity.findViewById(R.id.time_current).getVisibility() == View.INVISIBLE;
        }
        assertTrue("time blinks", hidden);
        // The position is still 1 after two seconds paused, so it froze at the pause.
        assertEquals(1, service.getCurrentPosition());
        click(R.id.play);
        advance(1000);
        assertEquals(2, service.getCurrentPosition());
        // Stop clears the current track: the title goes empty, time and seek bar return to zero,
        // and the label is left visible.
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertTrue(shown(R.id.play));
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void nextAndPreviousChangeTrackOrHighlightedRow() {
        AudioService service = launch(-1);
        // With nothing playing, next only moves the highlight: the first press lands on row 0 and
        // the second on row 1.
        click(R.id.next);
        click(R.id.next);
        assertTrue(row(1).isActivated() && !row(0).isActivated());
        // Previous from highlighted row 1 moves the highlight to row 0 and still starts nothing.
        click(R.id.prev);
        assertTrue(service.isStopped());
        assertTrue(row(0).isActivated());
        // Once a track plays, next and previous switch the playing track: C to E, then back
        // through C to A.
        tap(1);
        click(R.id.next);
        assertTrue(service.isPlaying());
        assertEquals("Tone E", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));
    }

    @Test
    public void dragSeekBarSeeks() {
        AudioService service = launch(-1);
        tap(2);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // Measuring and laying the bar out at 400 by 48 px gives it a width, so a touch x maps to
        // a progress value.
        bar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 400, 48);
        // x sits three quarters of the way across the area between the paddings; with Tone E's max
        // of 4 that is progress 3, which the service applies as a seek to 3 s.
        float x = bar.getPaddingLeft() + (400 - bar.getPaddingLeft() - bar.getPaddingRight()) * 3f / 4f;
        // A down and an up at the same x form a tap on the bar rather than a drag along it.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 24, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 24, 0));
        host.settle();
        assertEquals(3, service.getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void trackEndFollowsRepeatAndShuffle() {
        AudioService service = launch(-1);
        tap(0);
        // 3100 ms passes the end of the 3 s Tone A; with repeat off, playback moves on to the next
        // row, Tone C.
        advance(3100);
        assertEquals("Tone C", text(R.id.track_title));
        menu(R.id.repeat_mode_single);
        // Under single repeat, the end of Tone C after 2 s starts Tone C again instead of moving
        // on.
        advance(2100);
        assertEquals("Tone C", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        menu(R.id.repeat_mode_off);
        advance(2100);
        assertEquals("Tone E", text(R.id.track_title));
        // Tone E is the last row, so its end with repeat off stops playback and brings the play
        // button back.
        advance(4100);
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));

        menu(R.id.shuffle_mode_on);
        // Fixing the shuffle order to 2, 0, 1 makes the outcome known: after row 2 (Tone E) ends,
        // the next entry is 0 (Tone A), and playback goes on even though E is the last row.
        service.getPlaylist().shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        tap(2);
        advance(4100);
        assertEquals("Tone A", text(R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void autoPlayTrackExtraPlaysOnceBound() {
        AudioService service = launch(2);
        // Playback from the extra starts after launch returns, so the test waits for it rather
        // than asserting at once.
        host.runUntil(service::isPlaying);
        assertEquals("Tone E", service.getNowPlayingText());
        assertEquals("Tone E", text(R.id.track_title));
    }

    @Test
    public void unplayableTrackShowsErrorAsTitle() {
        // Registering an IOException for track2.wav makes the player fail when given that file,
        // which is row 1, Tone C.
        ShadowMediaPlayer.addException(track(2), new IOException("bad file"));
        AudioService service = launch(-1);
        tap(1);
        // The failure leaves the service stopped and puts the error text where the title goes.
        assertTrue(service.isStopped());
        assertEquals("Unable to play Tone C", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    // ---- AudioService's rules, through its intents and broadcasts ----

    private final List<String> events = new ArrayList<>();

    /** The service playing asset files titled A, B, C; its broadcasts go to events. */
    private AudioService service(String... files) {
        // Only the four listed service broadcasts are recorded, through the local broadcast
        // manager.
        IntentFilter filter = new IntentFilter();
        for (String a : Arrays.asList("STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR")) {
            filter.addAction("com.dm.alanwalkermp3fulloffline.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // substring(42) drops the 42-character
                // "com.dm.alanwalkermp3fulloffline.broadcast." prefix. Each String extra is then
                // appended after a space, giving events such as "STATE_CHANGED Paused"; extras of
                // any other type are skipped.
                String e = i.getAction().substring(42);
                Bundle x = i.getExtras();
                for (String key : x != null ? x.keySet() : new ArrayList<String>()) {
                    e += x.get(key) instanceof String ? " " + x.get(key) : "";
                }
                events.add(e);
            }
        }, filter);
        Playlist.Builder b = new Playlist.Builder(host.app);
        b.assetPath = "Audio615469/playlist_1059213_919833_615469";
        // Titles A, B and C name the three files in order, so broadcasts and now-playing text use
        // those letters.
        b.setTracks(files, new String[]{"A", "B", "C"}, new String[3], new String[]{"asset", "asset", "asset"});
        AudioService service = host.service(AudioService.class);
        service.setPlaylist(b.build());
        return service;
    }

    /**
     * EXTRA_TRACK_INDEX carries the row; tests pass -1 when the action names no track.
     */
    private Intent intent(String action, int index) {
        return new Intent(action, null, host.app, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, index);
    }

    /**
     * send settles after startService. The bare startService in the next test does not, so a
     * second intent can arrive before the first is finished.
     */
    private void send(String action, int index) {
        host.app.startService(intent(action, index));
        host.settle();
    }

    @Test
    public void stateTransitionsWhilePreparingAndPaused() {
        AudioService service = service("track1.wav", "track2.wav", "track3.wav");
        // Not settled, so the pause below reaches the service while B is still preparing.
        host.app.startService(intent(AudioService.ACTION_PLAY, 1));
        send(AudioService.ACTION_PAUSE, -1);
        advance(1000);
        // A pause during preparation still broadcasts the title and then Paused. After a second
        // the position is 0, because playback never started.
        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED B",
                "STATE_CHANGED Paused"), events);
        assertEquals(0, service.getCurrentPosition());
        send(AudioService.ACTION_PLAY, -1);
        // Resuming adds just one event, STATE_CHANGED Playing, at index 4.
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), events.subList(4, events.size()));
        advance(1000);
        // PLAY for the track already playing changes nothing: the position keeps its 1 s and the
        // event count stays at 5.
        send(AudioService.ACTION_PLAY, 1);
        assertEquals(1, service.getCurrentPosition());
        assertEquals(5, events.size());
        // A seek while preparing is where the track starts.
        send(AudioService.ACTION_PLAY, 2);
        service.seekTo(2);
        // 500 ms is under one second, so a position of 2 comes from the seek and not from playing
        // time.
        advance(500);
        assertEquals("C", service.getNowPlayingText());
        assertEquals(2, service.getCurrentPosition());
    }

    @Test
    public void nextPreviousAndTrackEndInService() {
        AudioService service = service("track1.wav", "track2.wav", "track3.wav");
        Playlist p = service.getPlaylist();
        send(AudioService.ACTION_PLAY, 2);
        send(AudioService.ACTION_PAUSE, -1);
        // From paused C, previous starts B playing rather than leaving it paused.
        send(AudioService.ACTION_PREVIOUS, -1);
        assertTrue(service.isPlaying());
        assertEquals("B", service.getNowPlayingText());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Under repeat all, next moves to C, and once its 4 s have passed playback wraps to A with
        // the playlist's recorded state still Playing.
        send(AudioService.ACTION_NEXT, -1);
        advance(4100);
        assertEquals("A", service.getNowPlayingText());
        assertEquals(AudioService.State.Playing, p.playerState);
        // With autoAdvance and repeat both off, the end of A (3 s) stops the service and clears
        // its current item, while the playlist still points at index 0.
        p.autoAdvance = false;
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        advance(3100);
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        assertEquals(AudioService.State.Stopped, p.playerState);
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void playbackErrorsEndInErrorBroadcast() {
        AudioService service = service("missing.wav", "track2.wav", "track3.wav");
        // missing.wav fails at once, and Stopped is broadcast just before the error text.
        send(AudioService.ACTION_PLAY, 0);
        assertTrue(service.isStopped());
        assertEquals("ERROR Unable to play A", events.get(events.size() - 1));
        assertEquals("STATE_CHANGED Stopped", events.get(events.size() - 2));

        // A 2000 ms track with no preparation delay, whose player reports an error 1000 ms in;
        // after 1500 ms the error has fired, the track is dropped and ERROR names B.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
        info.scheduleErrorAtOffset(1000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(track(2), info);
        events.clear();
        send(AudioService.ACTION_PLAY, 1);
        advance(1500);
        assertFalse(service.hasCurrentTrack());
        assertEquals("ERROR Unable to play B", events.get(events.size() - 1));
    }
}
