package com.obmeren.lsdthunderclouds;

import java.util.Locale;

/**
 * Formats playback times for the player controls.
 */
public final class TimeFormat {

    /**
     * @param ms a time in milliseconds
     * @return m:ss, or h:mm:ss from one hour on; a negative time gives 0:00
     */
    public static String format(int ms) {
        int seconds = ms < 0 ? 0 : ms / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
