package com.dm.alanwalkermp3fulloffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files into a new AudioCacheMap, registers it with
 * AudioCacheService.registerMap under the file name and answers LOADED, FILE_NOT_FOUND, ERROR or
 * CANCELLED (when stopped meanwhile), echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.dm.alanwalkermp3fulloffline.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.dm.alanwalkermp3fulloffline.extra.MERGE_AND_DELETE";
    public static final String BROADCAST_LOADED = "com.dm.alanwalkermp3fulloffline.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.dm.alanwalkermp3fulloffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "com.dm.alanwalkermp3fulloffline.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.dm.alanwalkermp3fulloffline.AudioCacheLoader.broadcast.ERROR";

    /**
     * Set by onDestroy; a load still running then ends as CANCELLED.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads fileName from the private files of context into a new map without listeners.
     * FileNotFoundException when the file is missing.
     */
    static AudioCacheMap readFile(Context context, String fileName) throws IOException {
        File file = context.getFileStreamPath(fileName);
        if (!file.isFile()) throw new FileNotFoundException(file.getPath());
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            map.read(in);
        } finally {
            in.close();
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String result;
        if (fileName == null || fileName.length() == 0) {
            result = BROADCAST_ERROR;
        } else {
            try {
                AudioCacheMap map = readFile(this, fileName);
                if (stopped) {
                    result = BROADCAST_CANCELLED;
                } else {
                    AudioCacheService.registerMap(fileName, map);
                    result = BROADCAST_LOADED;
                }
            } catch (FileNotFoundException e) {
                result = BROADCAST_FILE_NOT_FOUND;
            } catch (IOException | RuntimeException e) {
                // Also a name with a path separator (IllegalArgumentException).
                result = stopped ? BROADCAST_CANCELLED : BROADCAST_ERROR;
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
