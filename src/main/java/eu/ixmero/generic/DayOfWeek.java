package eu.ixmero.generic;

import eu.ixmero.utils.Log;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * Days are numbered from MONDAY = 0 to SUNDAY = 6; EXCEPTION and ANY sit outside that weekly
 * cycle.
 */
public enum DayOfWeek {
    MONDAY(0),
    TUESDAY(1),
    WEDNESDAY(2),
    THURSDAY(3),
    FRIDAY(4),
    SATURDAY(5),
    SUNDAY(6),
    EXCEPTION(7),
    ANY(254);

    private int numVal;

    DayOfWeek(int numVal) {
        this.numVal = numVal;
    }

    public static DayOfWeek fromInt(int input) {
        switch (input) {
            case 0:
                return MONDAY;
            case 1:
                return TUESDAY;
            case 2:
                return WEDNESDAY;
            case 3:
                return THURSDAY;
            case 4:
                return FRIDAY;
            case 5:
                return SATURDAY;
            case 6:
                return SUNDAY;
            case 7:
                return EXCEPTION;
            case 254:
                return ANY;
        }
        // Any other number yields null.
        return null;
    }

    public final int toInt() {
        return this.numVal;
    }

    public static DayOfWeek getNextDay(DayOfWeek d) {
        // EXCEPTION stays itself; ANY gives null because 255 maps to no day.
        if (d == EXCEPTION) return EXCEPTION;
        int val = d.toInt() + 1;
        // SUNDAY (6) wraps round to MONDAY (0).
        if (val == 7) val = 0;
        return DayOfWeek.fromInt(val);
    }

    public static DayOfWeek getPreviousDay(DayOfWeek d) {
        if (d == EXCEPTION) return EXCEPTION;
        int val = d.toInt() - 1;
        // MONDAY (0) wraps back to SUNDAY (6).
        if (val == -1) val = 6;
        return DayOfWeek.fromInt(val);
    }

    public static DayOfWeek getCurrentDay() {
        // joda day of week of the current instant
        org.joda.time.base.AbstractDateTime sys = org.joda.time.DateTime.now();
        return DayOfWeek.fromJoda(sys.getChronology().dayOfWeek().get(sys.getMillis()));
    }

    /**
     * Joda numbers Monday 1 to Sunday 7, one above this enum.
     */
    public static DayOfWeek fromJoda(int input) {
        return DayOfWeek.fromInt(input - 1);
    }

    public static DayOfWeek[] getWeek() {
        return new DayOfWeek[]{MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY};
    }

    public static DayOfWeek[] getWorkingDays() {
        return new DayOfWeek[]{MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY};
    }

    public static DayOfWeek[] getWeekend() {
        return new DayOfWeek[]{SATURDAY, SUNDAY};
    }

    /**
     * Returns all days starting from specified DayOfWeek (or first day of week if not specified)
     *
     * @param firstDay day to start with
     * @return seven days in order
     */
    public static DayOfWeek[] getAllDays(DayOfWeek firstDay) {
        // EXCEPTION yields a single-element array instead of seven days.
        if(firstDay == EXCEPTION){
            return new DayOfWeek[] {EXCEPTION};
        }
        if (firstDay == null || firstDay == ANY) {
            //get first day from locale
            firstDay = getFirstDayOfWeek();
        }

        DayOfWeek[] ret = new DayOfWeek[7];
        for (int i = 0; i < 7; i++) {
            ret[i] = firstDay;
            firstDay = getNextDay(firstDay);
        }
        return ret;
    }

    public static String[] getLocalizedAllDayNames(DayOfWeek firstDay,Locale locale, boolean full){
        // ANY and EXCEPTION fall back to the locale's first day, so seven names are always
        // returned.
        if(firstDay == null || firstDay == ANY || firstDay == EXCEPTION){
            //get first day from locale
            firstDay = getFirstDayOfWeek();
        }
        DayOfWeek[] days = getAllDays(firstDay);
        String[] ret = new String[days.length];
        for(int i = 0; i < ret.length ; i++){
            ret[i] = getLocalizedDayName(days[i], locale, full);
        }
        return ret;
    }
    /**
     * @param day    day to name, current day if null
     * @param locale locale of the name, default locale if null
     * @param full   if true, the full day name is returned, otherwise the short one
     * @return localized day name
     */
    public static String getLocalizedDayName(DayOfWeek day, Locale locale, boolean full) {
        // Maps to Calendar numbering, Sunday 1 to Saturday 7, which indexes the DateFormatSymbols
        // arrays: MONDAY 0 gives (1 % 7) + 1 = 2, SUNDAY 6 gives (7 % 7) + 1 = 1.
        int weekdayId = day == null ? ((getCurrentDay().toInt() + 1) % 7) + 1 : ((day.toInt() + 1) % 7) + 1; //monday -> 2 ,....
        DateFormatSymbols dfs = locale == null ? DateFormatSymbols.getInstance() : DateFormatSymbols.getInstance(locale);
        String[] ret = full ? dfs.getWeekdays() : dfs.getShortWeekdays();

        return ret[weekdayId];
    }

    /**
     * Conversion from climatix daybase format
     *
     * @param nDate value from climatix in range 1 - 7 or 255
     * @return new DayOfWeek or null if invalid number
     */
    public static DayOfWeek fromClimatixDate(long nDate) {
        // 255 means any day; 1 to 7 map to MONDAY to SUNDAY.
        if (nDate == 255) return ANY;
        if (nDate < 1 || nDate > 7) {
            Log.warn("Invalid Climatix DayOfWeek");
            return null;
        }

        return DayOfWeek.fromInt((int) nDate - 1);
    }

    /**
     * Get first day of week according to the default locale
     *
     * @return DayOfWeek first day of week in week according to current locale
     */
    public static DayOfWeek getFirstDayOfWeek() {
        int firstDay = Calendar.getInstance().getFirstDayOfWeek();
        // Calendar uses Sunday 1 and Monday 2; (firstDay + 5) % 7 turns Monday 2 into 0 and Sunday
        // 1 into 6.
        return DayOfWeek.fromInt((firstDay + 5) % 7);
    }


}
