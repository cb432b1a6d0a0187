/*
 * Truncates to whole seconds and pads the seconds to two digits. Minutes are never carried into
 * hours, e.g. 3725000 gives "62:05".
 */
package com.mivorio.dev614087.app989456;

import java.util.Locale;

/**
 * Formats a playback time in milliseconds as minutes and seconds, e.g. 65000 as "1:05".
 */
public class TimeFormatter {

    public static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
