package com.mivorio.dev657132.app837305;

/** Formats a time in milliseconds as m:ss. */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int millis) {
        // Integer division drops leftover milliseconds, and minutes are not capped: 125999 gives
        // 2:05, 3600000 gives 60:00.
        final int seconds = millis / 1000;
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
