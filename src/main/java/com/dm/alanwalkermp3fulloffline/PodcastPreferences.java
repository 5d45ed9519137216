package com.dm.alanwalkermp3fulloffline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Settings kept in the default shared preferences.
 */
public final class PodcastPreferences {
    static final String KEY_STREAM_TYPE = "stream_type";

    private PodcastPreferences() {
    }

    /**
     * The stored stream type (the name of a StreamType); STREAM when none or an unknown one is
     * stored.
     */
    public static StreamType getStreamType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_STREAM_TYPE, null);
        if (name != null) {
            try {
                return StreamType.valueOf(name);
            } catch (IllegalArgumentException e) {
                // Not a known type.
            }
        }
        return StreamType.STREAM;
    }
}
