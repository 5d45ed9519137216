package com.dm.alanwalkermp3fulloffline;

/**
 * How tracks from the network are played.
 */
public enum StreamType {
    /**
     * Played as a stream while it arrives.
     */
    STREAM
}
