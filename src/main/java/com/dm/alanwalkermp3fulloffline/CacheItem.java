package com.dm.alanwalkermp3fulloffline;

/**
 * What the audio cache knows about one track uri: its state, whether its file is downloaded, the
 * name of that file inside the cache folder and a progress in percent.
 */
public class CacheItem {
    /**
     * Download states (NONE to ERROR) and the play states the screen shows for a track.
     */
    public enum State {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public State status = State.NONE;
    public boolean downloaded;
    /**
     * File name inside the cache folder (AudioCacheMap.dirFile()); "" when there is none.
     */
    public String localFilename = "";
    public int progress;

    public CacheItem() {
    }

    /**
     * A copy of other, so a caller can read it while the cache goes on changing.
     */
    public CacheItem(CacheItem other) {
        status = other.status;
        downloaded = other.downloaded;
        localFilename = other.localFilename;
        progress = other.progress;
    }

    /**
     * A new item with state NONE, not downloaded and no file.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
