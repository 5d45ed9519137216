package com.dm.alanwalkermp3fulloffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Foreground IntentService that writes the map registered under FILENAME
 * (AudioCacheService.getMap) to that file in the app's private files, through a temporary file
 * that is then renamed, and answers SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.dm.alanwalkermp3fulloffline.extra.FILENAME";
    public static final String BROADCAST_SAVED = "com.dm.alanwalkermp3fulloffline.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.dm.alanwalkermp3fulloffline.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.dm.alanwalkermp3fulloffline.AudioCacheSaver.broadcast.ERROR";
    static final String CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = 0x0ac5a7e1;

    /**
     * Serializes every write of a cache file (saver and updater).
     */
    private static final Object WRITE_LOCK = new Object();
    /**
     * Maps unloaded while their save was still pending (AudioCacheService.unloadCache).
     */
    private static final Map<String, AudioCacheMap> retained = new ConcurrentHashMap<>();

    private final AtomicInteger pending = new AtomicInteger();
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Keeps map for the pending save of fileName after it has been unregistered.
     */
    static void retain(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null) retained.put(fileName, map);
    }

    /**
     * The small notification of the cache's foreground work, on channel "audio_cache". Only
     * AudioCacheService starts the saver and the updater, and its onCreate makes that channel.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context.getApplicationContext(), CHANNEL_ID)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes map to fileName in the private files of context: a temporary file beside it is
     * written, synced and renamed over it.
     */
    static void writeFile(Context context, String fileName, AudioCacheMap map) throws IOException {
        File target = context.getFileStreamPath(fileName);
        File dir = target.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Cannot create " + dir);
        }
        synchronized (WRITE_LOCK) {
            File temp = new File(dir, fileName + ".tmp");
            try {
                FileOutputStream fileOut = new FileOutputStream(temp);
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(fileOut));
                try {
                    map.write(out);
                    out.flush();
                    fileOut.getFD().sync();
                } finally {
                    out.close();
                }
                if (!temp.renameTo(target)) {
                    // Some file systems don't rename over an existing file.
                    if (!target.delete() || !temp.renameTo(target)) {
                        throw new IOException("Cannot rename " + temp + " to " + target);
                    }
                }
            } finally {
                if (temp.exists()) temp.delete();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: go foreground at once for every request.
        pending.incrementAndGet();
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent == null) return;
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            String result;
            if (fileName == null || fileName.length() == 0) {
                result = BROADCAST_ERROR;
            } else {
                AudioCacheMap map = retained.remove(fileName);
                if (map == null) map = AudioCacheService.getMap(fileName);
                if (map == null) {
                    result = BROADCAST_ERROR;
                } else if (stopped) {
                    result = BROADCAST_CANCELLED;
                } else {
                    try {
                        writeFile(this, fileName, map);
                        result = BROADCAST_SAVED;
                    } catch (IOException | RuntimeException e) {
                        result = BROADCAST_ERROR;
                    }
                }
            }
            Intent broadcast = new Intent(result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, fileName);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
        } finally {
            if (pending.decrementAndGet() <= 0) {
                pending.set(0);
                stopForeground(true);
            }
        }
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
