package com.dm.alanwalkermp3fulloffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up a track's info off the main thread and reports once to its Callback, on the main
 * thread: SUCCEEDED with a ShoutcastMetadata or FAILED with the exception. A cancelled task reports
 * nothing, since whoever cancels it has already given up on the result. The tag handed to the callback is the time the task was created, in milliseconds
 * (System.currentTimeMillis()).
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {

    public interface Callback {
        void onResult(Result result, Object data, long tag);
    }

    public enum Result { SUCCEEDED, FAILED }

    /**
     * Sets the data source of a new retriever; see readTags.
     */
    protected interface RetrieverSource {
        void setOn(MediaMetadataRetriever retriever);
    }

    private final Callback callback;
    private final long startTime;

    public TrackInfoTask(Callback callback) {
        this.callback = callback;
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Does the lookup for the single execute() argument, on the background thread. Any exception
     * ends in FAILED; null counts as ShoutcastMetadata.empty().
     */
    protected abstract ShoutcastMetadata fetch(Object source) throws Exception;

    @Override
    protected final Object doInBackground(Object... params) {
        try {
            ShoutcastMetadata metadata = fetch(params[0]);
            return metadata != null ? metadata : ShoutcastMetadata.empty();
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected final void onPostExecute(Object result) {
        if (result instanceof ShoutcastMetadata) {
            callback.onResult(Result.SUCCEEDED, result, startTime);
        } else {
            callback.onResult(Result.FAILED, result, startTime);
        }
    }

    /**
     * Reads a track's own tags with a MediaMetadataRetriever: the title becomes the stream title
     * and the bitrate (bits/s) the bitrate in kbit/s. Gives ShoutcastMetadata.empty() when the
     * track has neither. A RuntimeException from setting the data source is passed on. The
     * retriever is always released.
     */
    protected static ShoutcastMetadata readTags(RetrieverSource source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setOn(retriever);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            int bitrate = 0;
            String bitsPerSecond = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (bitsPerSecond != null) {
                try {
                    bitrate = (int) ((Long.parseLong(bitsPerSecond.trim()) + 500) / 1000);
                } catch (NumberFormatException e) {
                    // An unreadable bitrate tag counts as none.
                    bitrate = 0;
                }
            }
            if (title != null) {
                title = title.trim();
            }
            if ((title == null || title.length() == 0) && bitrate <= 0) {
                return ShoutcastMetadata.empty();
            }
            ShoutcastMetadata metadata = new ShoutcastMetadata(title);
            metadata.bitrate = Math.max(bitrate, 0);
            return metadata;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // Nothing more to free.
            }
        }
    }
}
