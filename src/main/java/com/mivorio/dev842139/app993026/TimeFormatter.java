package com.mivorio.dev842139.app993026;

import java.util.Locale;

/**
 * Formats the elapsed and total times the audio screens show.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Gives "m:ss" below an hour and "h:mm:ss" from an hour on, e.g. 65000 ms gives "1:05" and
     * 3725000 ms gives "1:02:05". Negative times (an unknown position) give "0:00".
     */
    static String format(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
