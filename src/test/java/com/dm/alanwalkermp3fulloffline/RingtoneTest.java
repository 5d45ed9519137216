/*
 * Drives the playlist activity in Robolectric to set tracks as ringtone, notification or alarm
 * sound from each row's context menu, then checks what lands in Settings.System and the
 * MediaStore. launch builds the Host and the activity, waits for the rows and lays them out, and
 * registers a local receiver that records every SetRingtoneService broadcast in answers. The
 * helpers act for the user: choose picks a menu group on a row, answerDialog taps the
 * write-settings dialog, and answerStorage replies to the storage request. Each helper ends with
 * host.settle() before the test asserts. assertDefault follows a setting's URI back to its
 * MediaStore row and compares the copied file with the asset, byte for byte.
 */
package com.dm.alanwalkermp3fulloffline;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.os.Environment.*;
import static android.provider.MediaStore.Audio.Media.*;
import static android.provider.Settings.System.ALARM_ALERT;
import static android.provider.Settings.System.NOTIFICATION_SOUND;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Setting a track as ringtone, notification or alarm sound from a row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Group ids of the context menu items. menuItem matches on them, and the service test passes
     * the same numbers as EXTRA_RINGTONE_TYPE.
     */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3;
    /**
     * Fully qualified because the int field above already takes the name RINGTONE.
     */
    private static final String RINGTONE_SETTING = android.provider.Settings.System.RINGTONE;
    private Host host;
    private Audio615469 activity;
    private RecyclerView list;
    private ContentResolver resolver;
    /**
     * Holds every recorded broadcast in order of arrival. Tests that expect no service reply
     * assert that it stays empty, and the service test clears it for each case.
     */
    private final List<Intent> answers = new ArrayList<>();

    @Before
    public void launch() {
        host = new Host();
        resolver = host.app.getContentResolver();
        activity = Robolectric.buildActivity(Audio615469.class).setup().get();
        list = activity.findViewById(R.id.recycler);
        // The rows must exist and be laid out before getChildAt in menuItem can return a row view.
        host.waitForRows(list);
        Host.layOut(list);
        // Records only the two service actions in the default category.
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);
    }

    /**
     * Puts the WRITE_SETTINGS app-op for this uid and package in allowed or errored mode. The
     * tests that pass false expect the explanation dialog before anything is set.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The item of that group in the context menu that a long press on the row builds, or null. */
    private MenuItem menuItem(int row, int group) {
        // Builds the menu the way a long press would, by asking the row view to fill a fresh
        // ContextMenuBuilder.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.getChildAt(row).createContextMenu(menu);
        // The first item with the group wins. The result is null when the activity left that group
        // out, as it does for RINGTONE once the phone type is NONE.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(int row, int group) {
        // The activity must report the item as handled.
        assertTrue(activity.onContextItemSelected(menuItem(row, group)));
        host.settle();
    }

    /** Answers the showing dialog, which must ask for the write-settings permission. */
    private void answerDialog(int button) {
        // The message check makes sure the showing dialog is the write-settings request and not
        // some other dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        host.settle();
    }

    private void answerStorage(int result) {
        // Robolectric only records the request, so the test feeds back the result itself, with the
        // same request code and permissions.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        host.settle();
    }

    private String setting(String name) {
        // Null when the setting was never written. The refusal and error tests rely on this.
        return android.provider.Settings.System.getString(resolver, name);
    }

    /** The setting names a MediaStore row of only that kind whose file, in that folder, is the row's track. */
    private void assertDefault(String name, String flag, String folder, int row) throws Exception {
        // The setting holds a content URI, and querying it must yield a row whose DATA column is
        // the path of the copied file.
        try (Cursor c = resolver.query(Uri.parse(setting(name)), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            File copy = new File(c.getString(c.getColumnIndexOrThrow(DATA)));
            // For example, for NOTIFICATION_SOUND the copy must sit directly in the public
            // Notifications folder.
            assertEquals(getExternalStoragePublicDirectory(folder), copy.getParentFile());
            // Takes the track from the current playlist at the same index, so rows 0, 1 and 2 map
            // to its first three items.
            String track = Audio615469_PlaylistManager.getCurrentPlaylist().getItem(row).uri;
            assertArrayEquals(Files.readAllBytes(Paths.get(Host.ASSET_FOLDER, track)), Files.readAllBytes(copy.toPath()));
            // Only the flag passed in is 1 and the other two are 0. For IS_ALARM that gives 0, 0,
            // 1 in the order ringtone, notification, alarm.
            for (String f : new String[]{IS_RINGTONE, IS_NOTIFICATION, IS_ALARM}) {
                assertEquals(f, f.equals(flag) ? 1 : 0, c.getInt(c.getColumnIndexOrThrow(f)));
            }
        }
    }

    @Test
    public void ringtoneAsksForWriteSettingsAndStorageThenBecomesDefault() throws Exception {
        // Write settings start refused, so choosing the ringtone must first show the explanation
        // dialog.
        allowWriteSettings(false);
        choose(0, RINGTONE);
        answerDialog(BUTTON_POSITIVE);
        // OK in the dialog must open the system write-settings screen for this package, with
        // request code 50.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.dm.alanwalkermp3fulloffline", settings.intent.getDataString());
        assertEquals(50, settings.requestCode);

        // The activity gets RESULT_CANCELED and must still go on to ask for storage. So the
        // granted app-op, not the result code, decides whether the flow continues.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // grantPermissions makes the permission check pass, and answerStorage then delivers the
        // grant to onRequestPermissionsResult.
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        answerStorage(PERMISSION_GRANTED);
        assertDefault(RINGTONE_SETTING, IS_RINGTONE, DIRECTORY_RINGTONES, 0);
    }

    @Test
    public void notificationAndAlarmSoundsEachBecomeTheirOwnDefault() throws Exception {
        // No app-op is set here, and with storage granted the test expects neither choice to show
        // a dialog.
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        choose(1, NOTIFICATION);
        choose(2, ALARM);
        assertNull(ShadowDialog.getLatestDialog());
        assertDefault(NOTIFICATION_SOUND, IS_NOTIFICATION, DIRECTORY_NOTIFICATIONS, 1);
        assertDefault(ALARM_ALERT, IS_ALARM, DIRECTORY_ALARMS, 2);
        // Setting the other two kinds leaves the ringtone setting unwritten.
        assertNull(setting(RINGTONE_SETTING));
    }

    @Test
    public void refusingAPermissionSetsNothing() {
        // Write settings: Cancel in the dialog, then OK but back from the settings screen without it.
        allowWriteSettings(false);
        choose(0, RINGTONE);
        answerDialog(BUTTON_NEGATIVE);
        // Cancel must not open the settings screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        choose(0, ALARM);
        answerDialog(BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // Granted later, a stray return from the settings screen no longer carries the old choice.
        allowWriteSettings(true);
        // A second result for the same intent after the grant must not resume the earlier alarm
        // choice, so no storage request follows.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // A storage denial also ends the flow: no service broadcast, and none of the three
        // settings is written.
        choose(1, NOTIFICATION);
        answerStorage(PERMISSION_DENIED);
        assertTrue(answers.isEmpty());
        for (String name : new String[]{RINGTONE_SETTING, NOTIFICATION_SOUND, ALARM_ALERT}) {
            assertNull(name, setting(name));
        }
    }

    @Test
    public void liveStreamNoPhoneAndUnmountedStorageGiveTheirToasts() {
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Marks row 0 in the activity's private playlist field as a live stream, which must be
        // refused with a toast.
        ReflectionHelpers.<Playlist>getField(activity, "playlist").getItem(0).type = AudioItem.Type.LIVE_STREAM;
        choose(0, ALARM);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());

        assertNotNull(menuItem(1, RINGTONE));
        // With no phone radio the ringtone item drops out of the menu while the notification item
        // stays.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(menuItem(1, RINGTONE));
        assertNotNull(menuItem(1, NOTIFICATION));
        // A handmade item with the ringtone group still reaches the handler, which must answer
        // with the toast instead of setting anything.
        assertTrue(activity.onContextItemSelected(new RoboMenuItem(1) {{ setGroupId(RINGTONE); }}));
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // Read-only external storage counts as no storage for the notification case.
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED_READ_ONLY);
        choose(1, NOTIFICATION);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertTrue(answers.isEmpty());
    }

    @Test
    public void settingAgainReplacesTheEarlierCopy() throws Exception {
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        choose(0, RINGTONE);
        // Keeps the URI of the first copy so it can be queried after it is replaced.
        String first = setting(RINGTONE_SETTING);
        choose(0, RINGTONE);
        choose(0, NOTIFICATION);
        assertDefault(RINGTONE_SETTING, IS_RINGTONE, DIRECTORY_RINGTONES, 0);
        assertDefault(NOTIFICATION_SOUND, IS_NOTIFICATION, DIRECTORY_NOTIFICATIONS, 0);
        // The earlier MediaStore row must be gone. A ringtone and a notification setting for the
        // same track each still get their own row.
        try (Cursor old = resolver.query(Uri.parse(first), null, null, null, null)) {
            assertEquals(0, old.getCount());
        }
    }

    @Test
    public void serviceAnswersErrorsAndSetsNothing() {
        // Starts the service directly, without the activity, with item, folder and type extras.
        String folder = Audio615469_PlaylistManager.getCurrentPlaylist().folder;
        AudioItem track = new AudioItem("track1.wav", "Tone A", "", AudioItem.Type.ASSET);
        // Each case is item, folder, type and expected error string: an asset that does not exist,
        // type 7 rejected as a type, and a blank item uri with type 4.
        Object[][] cases = {
                {new AudioItem("missing.wav", "M", "", AudioItem.Type.ASSET), folder, 1, R.string.set_ringtone_error_copy},
                {track, folder, 7, R.string.set_ringtone_error_type},
                {new AudioItem(" ", "B", "", AudioItem.Type.ASSET), folder, 4, R.string.set_ringtone_error_no_item},
        };
        for (Object[] c : cases) {
            answers.clear();
            host.app.startService(new Intent(host.app, SetRingtoneService.class)
                    .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, (AudioItem) c[0])
                    .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, (String) c[1])
                    .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, (Integer) c[2]));
            host.settle();
            // Each case yields exactly one ACTION_ERROR broadcast, whose EXTRA_MESSAGE is the
            // expected string.
            assertEquals(1, answers.size());
            assertEquals(SetRingtoneService.ACTION_ERROR, answers.get(0).getAction());
            assertEquals(activity.getString((Integer) c[3]), answers.get(0).getStringExtra(SetRingtoneService.EXTRA_MESSAGE));
        }
        // None of the failures may leave a row in the external audio table or a ringtone or alarm
        // setting.
        try (Cursor rows = resolver.query(EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
        assertNull(setting(RINGTONE_SETTING));
        assertNull(setting(ALARM_ALERT));
    }
}
