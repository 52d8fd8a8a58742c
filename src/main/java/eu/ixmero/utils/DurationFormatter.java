/*
 * Groups formatting and conversion helpers. Many of the names are aliases of two id formatters,
 * one giving upper-case zero-padded hex and one giving decimal. The other methods turn second
 * counts into DateTime values, and packed times or millisecond times into LocalTime values.
 * toLocalTime takes its fallback value from toTime.
 */
package eu.ixmero.utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;

/**
 * Text forms of Climatix ids, and Climatix time numbers as joda values. Object types and member
 * ids are shown as four hex digits (0x2200 gives "2200"), object ids in decimal.
 */
public final class DurationFormatter {

    /** Object type or member id. */
    public static String formatNumber(final int id) {
        // %04X pads to at least four digits but never cuts digits off, so 0x12345 prints as five
        // digits.
        return String.format("%04X", id);
    }

    /** Same as formatNumber. */
    public static String describe(final int id) {
        return formatNumber(id);
    }

    /** Same as formatNumber. */
    public static String formatCode(final int id) {
        return formatNumber(id);
    }

    /** Same as formatNumber. */
    public static String format(final int id) {
        return formatNumber(id);
    }

    /** Object id. */
    public static String formatObjectId(final int id) {
        return Integer.toString(id);
    }

    /** Same as formatObjectId. */
    public static String describeId(final int id) {
        return formatObjectId(id);
    }

    /** Same as formatObjectId. */
    public static String formatId(final int id) {
        return formatObjectId(id);
    }

    /** Same as formatObjectId. */
    public static String convert(final int id) {
        return formatObjectId(id);
    }

    /**
     * Seconds since the epoch as a date and time in the default zone; null gives null.
     */
    public static DateTime convert(final Number seconds) {
        if (seconds == null) return null;
        // Multiplying by 1000 gives milliseconds. longValue() drops any fractional seconds in the
        // Number.
        return new DateTime(seconds.longValue() * 1000L);
    }

    /**
     * Unpacks a time packed as hour + (minute << 8) + (second << 16), the form TimeDevice writes.
     * A field out of range (0xff means unspecified) gives the "any time" value,
     * toTime(0xffffffff).
     */
    public static LocalTime toLocalTime(final long packed) {
        // Trace: 0x0F1E0A unpacks to hour 10, minute 30 and second 15, giving 10:30:15. Bits above
        // the third byte are ignored.
        int hour = (int) (packed & 0xff);
        int minute = (int) ((packed >> 8) & 0xff);
        int second = (int) ((packed >> 16) & 0xff);
        if (hour > 23 || minute > 59 || second > 59) {
            return toTime(0xffffffffL);
        }
        return new LocalTime(hour, minute, second);
    }

    /**
     * Milliseconds as a time of day in UTC; null gives null.
     */
    public static LocalTime toTime(final Long millis) {
        if (millis == null) return null;
        // UTC keeps the clock time independent of the default zone. 3600000 gives 01:00, and
        // values past one day keep only the time of day.
        return new LocalTime(millis.longValue(), DateTimeZone.UTC);
    }
}
