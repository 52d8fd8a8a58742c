/*
 * Immutable value that unpacks the controller's number in its constructor and packs it again in
 * toLong. Validity is checked through a Joda LocalDate built from the first of the month. equals
 * and hashCode use all four fields, day of week included.
 */
package eu.ixmero.devices.hardware.calendar;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.joda.time.LocalDate;

/**
 * A date as the Climatix controller sends it. Its four fields are packed into one number, lowest
 * byte first: the year counted from 1900, the month, the day of month and the day of week (1 is
 * Monday, 7 is Sunday). Each field may be ANY.
 */
public class ClimatixDate implements Serializable {
    private static final long serialVersionUID = 2916350716543802197L;

    /**
     * Field value that matches any year, month, day or day of week
     */
    public static final int ANY = 255;

    private final int year;
    private final int month;
    private final int day;
    private final int dayOfWeek;

    /**
     * A date whose fields are all ANY.
     */
    public ClimatixDate() {
        // 0xffffffff puts 255 into every byte, so every field is ANY.
        this(0xffffffffL);
    }

    /**
     * Example: 0x0615097C is Saturday 21 September 2024 (0x7C = 124 years after 1900).
     */
    public ClimatixDate(long value) {
        // The masks keep only the low 32 bits of the value.
        this.year = (int) (value & 0xff);
        this.month = (int) ((value >> 8) & 0xff);
        this.day = (int) ((value >> 16) & 0xff);
        this.dayOfWeek = (int) ((value >> 24) & 0xff);
    }

    /**
     * Packs the fields back into the number the controller uses.
     */
    public final long toLong() {
        // The day of week is shifted as a long so that a value of 128 or more does not turn the
        // result negative. Example: all fields ANY give 4294967295, not -1.
        return year | (month << 8) | (day << 16) | ((long) dayOfWeek << 24);
    }

    /**
     * True when year, month and day are given and form an existing date. The day of week is not
     * checked.
     */
    public final boolean isValid() {
        // A month or day of ANY fails here or against the month's length below. Years 0 to 254
        // cover 1900 to 2154.
        if (year == ANY || month < 1 || month > 12 || day < 1)
            return false;
        // Example: year 124 and month 2 give February 2024 with 29 days, so day 30 is not valid.
        return day <= new LocalDate(1900 + year, month, 1).dayOfMonth().getMaximumValue();
    }

    /**
     * @return the date, or null when it is not valid
     */
    public final LocalDate getDate() {
        if (!isValid())
            return null;
        return new LocalDate(1900 + year, month, day);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The exact class is compared, so an instance of a subclass never equals a ClimatixDate.
        if ((obj == null) || (obj.getClass() != this.getClass())) {
            return false;
        }
        ClimatixDate other = (ClimatixDate) obj;

        EqualsBuilder b = new EqualsBuilder();

        b.append(this.year, other.year);
        b.append(this.month, other.month);
        b.append(this.day, other.day);
        // The same date with a different day of week is not equal.
        b.append(this.dayOfWeek, other.dayOfWeek);

        return b.isEquals();
    }

    @Override
    public int hashCode() {
        HashCodeBuilder b = new HashCodeBuilder();

        b.append(this.year);
        b.append(this.month);
        b.append(this.day);
        b.append(this.dayOfWeek);

        return b.toHashCode();
    }

    /**
     * Year-month-day, with * for a field that is ANY, e.g. "2024-9-*".
     */
    @Override
    public String toString() {
        // The day of week is not printed.
        return (year == ANY ? "*" : String.valueOf(1900 + year)) + "-" + (month == ANY ? "*" : String.valueOf(month)) + "-" + (day == ANY ? "*" : String.valueOf(day));
    }
}
