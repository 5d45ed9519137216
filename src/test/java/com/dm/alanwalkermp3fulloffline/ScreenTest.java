/*
 * Exercises the playlist screen: the toolbar menu, the shuffle and repeat indicators, sharing, the
 * context menu and row rendering, plus the TimeFormat helper. start tears down any earlier
 * activity and builds a new Host and activity, then lays out the rows. Calling start again within
 * a test therefore stands for a fresh app run, which must restore the stored shuffle and repeat
 * choices. select and click act as a tap and then settle the host. shown reads the Playlist
 * straight from the list's adapter, and shared takes the next started activity and requires it to
 * be ACTION_SEND.
 */
package com.dm.alanwalkermp3fulloffline;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The playlist screen's jobs run through Audio615469 in the Host, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private Host host;
    private ActivityController<Audio615469> controller;
    private Audio615469 a;
    private RecyclerView list;

    /** Starts the app (a new run: new Host, new activity) and lays out the list's rows. */
    private void start() {
        // Pauses, stops and destroys the previous activity first, so only one instance is alive at
        // a time.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host = new Host();
        controller = Robolectric.buildActivity(Audio615469.class).setup();
        a = controller.get();
        list = a.findViewById(R.id.recycler);
        host.waitForRows(list);
        Host.layOut(list);
    }

    private Menu menu() {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    /** Chooses a toolbar menu item (also one in a submenu) as a tap would. */
    private void select(int id) {
        // performIdentifierAction also finds ids inside submenus; flag 0 asks for no special
        // handling.
        menu().performIdentifierAction(id, 0);
        host.settle();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        host.settle();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private Playlist shown() {
        // Uses the adapter's own playlist field, so the test sees the exact object the rows are
        // built from.
        return ((PlaylistAdapter) list.getAdapter()).playlist;
    }

    private String shared() {
        // Consumes the next started activity, so each share action needs exactly one shared()
        // read.
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertNotNull("nothing was shared", sent);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private int iconOf(int id) {
        // Gives the resource id the indicator's drawable was created from, which tells the
        // repeat-one icon from the repeat icon.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startShowsTitleRowsAndIdlePlayer() {
        start();
        assertEquals("Playlist", a.getSupportActionBar().getTitle().toString());
        // Three tracks load, shown in playlist order, each row with a title and a description.
        assertEquals(3, list.getChildCount());
        String[] rows = {"Tone A|A 3 second tone", "Tone C|A 2 second tone", "Tone E|A 4 second tone"};
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            assertEquals(rows[i], text(row, R.id.row_title) + "|" + text(row, R.id.row_description));
        }
        View screen = a.getWindow().getDecorView();
        // Nothing plays yet: no track title, a zero time and the play button visible.
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleTogglesIsStoredAndCheckedAfterRestart() {
        start();
        ImageView indicator = a.findViewById(R.id.indicator_shuffle);
        ImageView play = a.findViewById(R.id.play);
        // Shuffle starts off, with no order at all.
        assertNull(shown().shuffleOrder);
        // Off, the indicator's colour filter must differ from the play button's.
        assertNotEquals(play.getColorFilter(), indicator.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Sorting the shuffle order must give 0, 1 and 2, so it is a permutation of the three
        // rows.
        ArrayList<Integer> order = new ArrayList<>(shown().shuffleOrder);
        Collections.sort(order);
        assertEquals(Arrays.asList(0, 1, 2), order);
        // On, the indicator is lit like the other controls; off, it is dimmed.
        assertEquals(play.getColorFilter(), indicator.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertNotEquals(play.getColorFilter(), indicator.getColorFilter());

        // Choosing shuffle from the menu deals a new order each time.
        select(R.id.shuffle_mode_on);
        ArrayList<Integer> before = shown().shuffleOrder;
        select(R.id.shuffle_mode_on);
        // This is a reference comparison, so a new list object is required even if its contents
        // happen to match.
        assertTrue(before != shown().shuffleOrder);
        // A restart must restore shuffle on from storage, shown by the checked menu item. Turning
        // it off with the indicator must survive the next restart too.
        start();
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu().findItem(R.id.shuffle_mode_off).isChecked());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        start();
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void repeatCyclesWithToastsAndIconsAndMenuChoiceLasts() {
        start();
        // Off uses the plain repeat icon.
        assertEquals(R.drawable.ic_repeat_black_24dp, iconOf(R.id.indicator_repeat));
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF; only ONE_TRACK has its
        // own icon.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], iconOf(R.id.indicator_repeat));
            assertEquals(modes[i], shown().repeatMode);
        }
        select(R.id.repeat_mode_single);
        // The menu choice must reach AudioService, not only the playlist.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());
        start();
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));
        select(R.id.repeat_mode_all);
        start();
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        // After a restart in ALL_TRACKS, one tap must lead to off, so the cycle resumes from the
        // stored mode.
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsPlayingThenHighlightedThenSectionName() {
        start();
        // With nothing playing or highlighted, the share text names the section, Playlist.
        select(R.id.share);
        assertEquals("Listening to Playlist", shared());
        // Next makes Tone A the shared track. Tapping row 2 then starts playback and the share
        // text follows it.
        click(R.id.next);
        select(R.id.share);
        assertEquals("Listening to Tone A", shared());
        list.getChildAt(2).performClick();
        host.settle();
        assertTrue(host.service(AudioService.class).isPlaying());
        select(R.id.share);
        assertEquals("Listening to Tone E", shared());
    }

    @Test
    public void gotoCurrentTrackToastAndContextMenuShare() {
        start();
        select(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        // The long press opens the context menu as an AlertDialog titled with the row's track.
        assertTrue(list.getChildAt(1).performLongClick());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tone C", shadowOf(dialog).getTitle().toString());
        ListAdapter items = dialog.getListView().getAdapter();
        int share = -1;
        // Finds the Share entry by its title; if several match, the last one wins.
        for (int i = 0; i < items.getCount(); i++) {
            if ("Share".equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                share = i;
            }
        }
        shadowOf(dialog).clickOnItem(share);
        assertEquals("Listening to Tone C", shared());
    }

    @Test
    public void timeFormat() {
        // Turns seconds into minutes:seconds with two-digit seconds and no hour field. So 75 gives
        // 1:15, 3600 gives 60:00, and a negative value gives 0:00.
        assertEquals("0:00", TimeFormat.formatTime(0));
        assertEquals("0:09", TimeFormat.formatTime(9));
        assertEquals("1:00", TimeFormat.formatTime(60));
        assertEquals("1:15", TimeFormat.formatTime(75));
        assertEquals("60:00", TimeFormat.formatTime(3600));
        assertEquals("0:00", TimeFormat.formatTime(-1));
    }

    @Test
    public void adapterMarksOnlyTheCurrentRowAndHidesEmptyDescription() {
        start();
        // The first next selects row 0 and the second row 1, so only row 1 must be activated and
        // bold.
        click(R.id.next);
        click(R.id.next);
        Host.layOut(list);
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            Typeface face = ((TextView) row.findViewById(R.id.row_title)).getTypeface();
            assertEquals("row " + i, i == 1, row.isActivated());
            assertEquals("row " + i, i == 1, face != null && (face.getStyle() & Typeface.BOLD) != 0);
        }
        // An empty description must hide its view with GONE, while the other rows keep theirs
        // visible.
        shown().getItem(0).description = "";
        list.getAdapter().notifyDataSetChanged();
        Host.layOut(list);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.row_description).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.row_description).getVisibility());
    }
}
