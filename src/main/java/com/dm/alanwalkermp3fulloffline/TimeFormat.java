package com.dm.alanwalkermp3fulloffline;

/**
 * Formats playback times.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Seconds as "m:ss" (75 -> "1:15", 3600 -> "60:00"); a negative time shows as "0:00".
     */
    public static String formatTime(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        int minutes = seconds / 60;
        int rest = seconds % 60;
        return minutes + (rest < 10 ? ":0" : ":") + rest;
    }
}
