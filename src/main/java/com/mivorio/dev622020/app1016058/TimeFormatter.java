package com.mivorio.dev622020.app1016058;

import java.util.Locale;

/** Formats a playback time in seconds as m:ss, or h:mm:ss from one hour on. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int time) {
        if (time < 0) {
            time = 0;
        }
        int hours = time / 3600;
        int minutes = (time / 60) % 60;
        int seconds = time % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
