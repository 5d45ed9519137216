package com.dm.alanwalkermp3fulloffline;

import java.util.HashMap;

/**
 * Reads a URL track's own tags; execute() takes the URL as a String.
 */
public class UrlMetadataTask extends TrackInfoTask {

    public UrlMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastMetadata fetch(Object source) {
        final String url = (String) source;
        return readTags(retriever -> retriever.setDataSource(url, new HashMap<String, String>()));
    }
}
