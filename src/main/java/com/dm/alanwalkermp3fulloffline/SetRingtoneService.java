package com.dm.alanwalkermp3fulloffline;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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
 * alarm sound. The track's asset is copied into the shared folder for that kind of sound (through
 * the MediaStore from Android 10 on), added to the MediaStore and set with
 * {@link RingtoneManager#setActualDefaultRingtoneUri}. The outcome is answered with the local
 * broadcast {@link #ACTION_RINGTONE_SET} or {@link #ACTION_ERROR}.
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
        final String assetPath = (folder == null || folder.isEmpty())
                ? item.uri.trim() : folder + "/" + item.uri.trim();
        final String fileName = new File(assetPath).getName();
        final Uri uri;
        try (InputStream in = getAssets().open(assetPath)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore owns the shared folders and makes the file.
                uri = insertIntoMediaStore(in, fileName, directoryName, item, type);
            } else {
                final File directory = getSoundDirectory(directoryName);
                if (directory == null) {
                    broadcastError(type, getString(R.string.set_ringtone_error_no_storage));
                    return;
                }
                final File file = new File(directory, fileName);
                copyToFile(in, file);
                uri = addToMediaStore(file, item, type);
            }
        } catch (IOException e) {
            broadcastError(type, getString(R.string.set_ringtone_error_copy));
            return;
        } catch (SecurityException e) {
            broadcastError(type, getString(R.string.set_ringtone_error_permission));
            return;
        } catch (IllegalArgumentException e) {
            // MediaStore rejects rows it can't accept (e.g. a path it doesn't own).
            broadcastError(type, getString(R.string.set_ringtone_error_media_store));
            return;
        }
        if (uri == null) {
            broadcastError(type, getString(R.string.set_ringtone_error_media_store));
            return;
        }
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcastSet(type, uri);
        } catch (SecurityException e) {
            broadcastError(type, getString(R.string.set_ringtone_error_permission));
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
     * Android 10 and later: removes this app's earlier row for the same file in that folder, adds a
     * pending row marked for {@code type} only, writes the audio through it and publishes it.
     * Returns the row's content uri, or null when the insert fails. A failed write removes the row.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private Uri insertIntoMediaStore(InputStream in, String fileName, String directoryName,
                                     AudioItem item, int type) throws IOException {
        final Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        final ContentResolver resolver = getContentResolver();
        final String relativePath = directoryName + "/";

        // Rows are deleted one by one: MediaStore deletes only rows the app may see by id.
        try (Cursor cursor = resolver.query(contentUri, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                new String[]{relativePath, fileName}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                resolver.delete(ContentUris.withAppendedId(contentUri, cursor.getLong(0)), null, null);
            }
        }

        ContentValues values = soundValues(fileName, item, type);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = resolver.insert(contentUri, values);
        if (uri == null) {
            return null;
        }
        boolean done = false;
        try (OutputStream out = resolver.openOutputStream(uri, "w")) {
            if (out == null) {
                throw new IOException("No output stream for " + uri);
            }
            copy(in, out);
            done = true;
        } finally {
            if (!done) {
                resolver.delete(uri, null, null);
            }
        }
        ContentValues published = new ContentValues();
        published.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, published, null, null);
        return uri;
    }

    /**
     * Before Android 10: copies the audio to {@code target}, replacing an earlier copy. A partial
     * copy is removed.
     */
    private static void copyToFile(InputStream in, File target) throws IOException {
        boolean done = false;
        try (OutputStream out = new FileOutputStream(target, false)) {
            copy(in, out);
            done = true;
        } finally {
            if (!done && target.exists()) {
                target.delete();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Before Android 10: replaces any MediaStore row for the file's path with a new one marked for
     * {@code type} only. Returns the inserted row's content uri, or null when the insert fails.
     */
    private Uri addToMediaStore(File file, AudioItem item, int type) {
        final String path = file.getAbsolutePath();
        final Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        final ContentResolver resolver = getContentResolver();

        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

        ContentValues values = soundValues(file.getName(), item, type);
        values.put(MediaStore.MediaColumns.DATA, path);
        return resolver.insert(contentUri, values);
    }

    /**
     * Title, MIME type and the sound flags: only {@code type}'s flag is set, and it isn't music.
     */
    private static ContentValues soundValues(String fileName, AudioItem item, int type) {
        ContentValues values = new ContentValues();
        String title = item.title;
        if (title == null || title.trim().isEmpty()) {
            title = fileName;
        }
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        return values;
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
