package com.dm.alanwalkermp3fulloffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Foreground IntentService that records a finished download in a cache file other than the
 * current one: it takes the map registered for AUDIO_CACHE_FILENAME, or reads that file (a new
 * map when there is none), marks KEY downloaded at PATH, writes the file and answers SAVED,
 * CANCELLED or ERROR echoing all the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.dm.alanwalkermp3fulloffline.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dm.alanwalkermp3fulloffline.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.dm.alanwalkermp3fulloffline.extra.KEY";
    static final String EXTRA_PATH = "com.dm.alanwalkermp3fulloffline.extra.PATH";
    public static final String BROADCAST_SAVED = "com.dm.alanwalkermp3fulloffline.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.dm.alanwalkermp3fulloffline.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.dm.alanwalkermp3fulloffline.AudioCacheUpdater.broadcast.ERROR";
    private static final int NOTIFICATION_ID = 0x0ac5a7e2;

    private final AtomicInteger pending = new AtomicInteger();
    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: go foreground at once for every request.
        pending.incrementAndGet();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent == null) return;
            Intent broadcast = FileDownloader.answer(update(intent), intent);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
        } finally {
            if (pending.decrementAndGet() <= 0) {
                pending.set(0);
                stopForeground(true);
            }
        }
    }

    /**
     * Does the update and returns the broadcast action that answers it.
     */
    private String update(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()) || fileName == null || fileName.length() == 0
                || key == null || key.length() == 0 || path == null || path.length() == 0) {
            return BROADCAST_ERROR;
        }
        try {
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.readFile(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            if (stopped) return BROADCAST_CANCELLED;
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.State.DOWNLOADED);
            AudioCacheSaver.writeFile(this, fileName, map);
            return BROADCAST_SAVED;
        } catch (IOException | RuntimeException e) {
            // An unreadable file is left as it is rather than replaced.
            return stopped ? BROADCAST_CANCELLED : BROADCAST_ERROR;
        }
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
