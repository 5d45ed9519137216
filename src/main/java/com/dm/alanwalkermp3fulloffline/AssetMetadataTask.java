package com.dm.alanwalkermp3fulloffline;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads an asset track's own tags through the AssetFileDescriptor handed to execute(). The
 * descriptor is closed when done.
 */
public class AssetMetadataTask extends TrackInfoTask {

    public AssetMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastMetadata fetch(Object source) {
        final AssetFileDescriptor fd = (AssetFileDescriptor) source;
        try {
            return readTags(retriever ->
                    retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()));
        } finally {
            try {
                fd.close();
            } catch (IOException | RuntimeException e) {
                // Closing only frees the descriptor; the result stands.
            }
        }
    }
}
