package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Formats a time for the progress labels: "m:ss", or "h:mm:ss" from one hour. For example
     * 0 gives "0:00", 75,000 gives "1:15" and 3,725,000 gives "1:02:05".
     * @param milliseconds the time in milliseconds
     * @return the formatted time
     */
    public static String format(int milliseconds) {
        // Integer division drops the part-second, so 1,999 gives "0:01" and 59,999 gives "0:59".
        int seconds = milliseconds / 1000;
        // Hours are not wrapped, so 360,000,000 gives "100:00:00".
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
