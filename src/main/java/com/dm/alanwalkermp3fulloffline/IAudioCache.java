package com.dm.alanwalkermp3fulloffline;

import android.app.PendingIntent;

/**
 * The cache operations the screen calls on the audio cache (AudioCacheService).
 */
public interface IAudioCache {
    /**
     * Told about every state change of a cached uri.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.State state);
    }

    boolean download(String uri);

    boolean download(String uri, boolean forceUpdate, boolean autoplay, PendingIntent autoplayIntent);

    boolean delete(String uri);

    boolean contains(String fromUri);

    CacheItem getItem(String fromUri);

    void setDownloaded(String fromUri, boolean downloaded);

    void setState(String fromUri, CacheItem.State state);

    void setProgress(String fromUri, int progressPercents);

    String getPath(String fromUri);
}
