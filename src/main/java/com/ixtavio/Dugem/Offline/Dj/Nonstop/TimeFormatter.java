package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import java.util.Locale;

/** Labels a playback position or duration. */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as minutes and seconds, "m:ss". */
    static String format(int millis) {
        // Milliseconds are truncated and minutes never roll into hours: 61999 gives "1:01",
        // 3600000 gives "60:00".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
