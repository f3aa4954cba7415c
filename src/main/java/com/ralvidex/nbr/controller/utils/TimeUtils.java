/*
 * Formats a millisecond span as zero-padded hh:mm:ss, with hours not wrapped at 24; for example
 * 3723000 ms gives 01:02:03, and 100 hours gives 100:00:00.
 */
package com.ralvidex.nbr.controller.utils;

public class TimeUtils {
    public static String getDuration(long start, long end) {
        return prettyDuration(end - start);
    }

    public static String prettyDuration(long duration) {
        final int sec = (int) (duration / 1000L) % 60;
        final int min = (int) ((duration / (1000L * 60L)) % 60L);
        final int hr = (int) ((duration / (1000L * 60L * 60L)));

        String strsec = sec < 10 ? "0" + sec : String.valueOf(sec);
        String strmin = min < 10 ? "0" + min : String.valueOf(min);
        String strhr = hr < 10 ? "0" + hr : String.valueOf(hr);

        return strhr + ":" + strmin + ":" + strsec;
    }
}
