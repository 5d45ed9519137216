package com.dm.alanwalkermp3fulloffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * {@link IntentService} that makes a playlist track the default ringtone, notification sound or
 * alarm sound. The track's asset is copied into the shared folder for that kind of sound, added to
 * the MediaStore and set with {@link RingtoneManager#setActualDefaultRingtoneUri}. The outcome is
 * answered with the local broadcast {@link #ACTION_RINGTONE_SET} or {@link #ACTION_ERROR}.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.dm.alanwalkermp3fulloffline.SetRingtoneService.";

    /** Start extra: the {@link AudioItem} to use. */
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /** Start extra: the playlist's asset folder; the asset path is folder + "/" + item.uri. */
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /**
     * Start and answer extra: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    /** Answer extra of RINGTONE_SET: the MediaStore content uri that became the default. */
    public static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    /** Answer extra of ERROR: a message for the user. */
    public static final String EXTRA_MESSAGE = PREFIX + "MESSAGE";

    /** Local broadcast: the sound was set. */
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    /** Local broadcast: a step failed; EXTRA_MESSAGE tells which. */
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {super("SetRingtoneService");}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);

        if (item == null || item.uri == null || item.uri.trim().isEmpty()) {
            broadcastError(type, getString(R.string.set_ringtone_error_no_item));
            return;
        }
        final String directoryName = getDirectoryName(type);
        if (directoryName == null) {
            broadcastError(type, getString(R.string.set_ringtone_error_type));
            return;
        }
        final File directory = getSoundDirectory(directoryName);
        if (directory == null) {
            broadcastError(type, getString(R.string.set_ringtone_error_no_storage));
            return;
        }

        final String assetPath = (folder == null || folder.isEmpty())
                ? item.uri.trim() : folder + "/" + item.uri.trim();
        final File file = new File(directory, new File(assetPath).getName());
        try {
            copyAsset(assetPath, file);
        } catch (IOException e) {
            broadcastError(type, getString(R.string.set_ringtone_error_copy));
            return;
        } catch (SecurityException e) {
            broadcastError(type, getString(R.string.set_ringtone_error_permission));
            return;
        }

        try {
            Uri uri = addToMediaStore(file, item, type);
            if (uri == null) {
                broadcastError(type, getString(R.string.set_ringtone_error_media_store));
                return;
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcastSet(type, uri);
        } catch (SecurityException e) {
            broadcastError(type, getString(R.string.set_ringtone_error_permission));
        } catch (IllegalArgumentException e) {
            // MediaStore rejects rows it can't accept (e.g. a path it doesn't own).
            broadcastError(type, getString(R.string.set_ringtone_error_media_store));
        }
    }

    /**
     * The Environment public directory name for the given type, or null for an unknown type.
     */
    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * The shared folder of that name, created if needed; null when external storage can't be used.
     */
    private static File getSoundDirectory(String name) {
        File directory = Environment.getExternalStoragePublicDirectory(name);
        if (directory == null) {
            return null;
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return null;
        }
        return directory;
    }

    /**
     * Copies the asset to {@code target}, replacing an earlier copy. A partial copy is removed.
     */
    private void copyAsset(String assetPath, File target) throws IOException {
        boolean done = false;
        try (InputStream in = getAssets().open(assetPath);
             OutputStream out = new FileOutputStream(target, false)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            done = true;
        } finally {
            if (!done && target.exists()) {
                target.delete();
            }
        }
    }

    /**
     * Replaces any MediaStore row for the file's path with a new one marked for {@code type} only.
     * Returns the inserted row's content uri, or null when the insert fails.
     */
    private Uri addToMediaStore(File file, AudioItem item, int type) {
        final String path = file.getAbsolutePath();
        final Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        final ContentResolver resolver = getContentResolver();

        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        String title = item.title;
        if (title == null || title.trim().isEmpty()) {
            title = file.getName();
        }
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        return resolver.insert(contentUri, values);
    }

    /**
     * MIME type from the file's extension: wav, mp3 and ogg are known, anything else is audio/*.
     */
    static String getMimeType(String fileName) {
        String name = fileName.toLowerCase(Locale.US);
        if (name.endsWith(".wav")) {
            return "audio/x-wav";
        } else if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".ogg")) {
            return "audio/ogg";
        }
        return "audio/*";
    }

    private void broadcastSet(int type, Uri uri) {
        Intent answer = new Intent(ACTION_RINGTONE_SET);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_RINGTONE_TYPE, type);
        answer.putExtra(EXTRA_RINGTONE_URI, uri.toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    private void broadcastError(int type, String message) {
        Intent answer = new Intent(ACTION_ERROR);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_RINGTONE_TYPE, type);
        answer.putExtra(EXTRA_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
