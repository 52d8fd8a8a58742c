/*
 * Formats timestamps with fixed Joda patterns and durations with plain arithmetic. Joda formatters
 * are immutable and thread-safe, so they are shared as constants.
 */
package eu.ixmero.utils;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Formats epoch milliseconds in the default time zone. The date has no characters that file
 * names forbid, as it is used in export file names.
 */
public final class DateUtils {

    private static final DateTimeFormatter DATE = DateTimeFormat.forPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TIME = DateTimeFormat.forPattern("HH:mm");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");

    public static String formatDate(final long millis) {
        return DATE.print(millis);
    }

    public static String formatTime(final long millis) {
        return TIME.print(millis);
    }

    public static String formatDateTime(final long millis) {
        return DATE_TIME.print(millis);
    }

    /**
     * A duration as "H:MM:SS", with the whole days in front when there are any: 93784000 ms
     * gives "1d 2:03:04".
     */
    public static String formatDuration(final long millis) {
        long seconds = millis / 1000;
        long days = seconds / 86400;
        // Hours wrap at 24 because whole days are printed separately. Minutes and seconds are
        // zero-padded, hours are not. Trace: 3599999 ms is 3599 s, which gives "0:59:59" with no
        // day prefix; the leftover milliseconds are dropped.
        String time = String.format("%d:%02d:%02d", (seconds / 3600) % 24, (seconds / 60) % 60, seconds % 60);
        return days > 0 ? days + "d " + time : time;
    }
}
