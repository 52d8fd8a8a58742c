/*
 * Holds one alarm entry read from a controller: its source, schedule date, time, list position,
 * title, icon, class and active flag, all fixed at construction. The two nested enums map numeric
 * ids and codes to constants by a linear search. Equality and hashing use only the active flag,
 * source, schedule, time, title, class and icon. toSerializableState turns an alarm into a plain
 * field holder whose subtitle and description are date texts formatted by the global alarm
 * settings.
 */
package eu.ixmero.devices.hardware.alarm;

import eu.ixmero.config.AlarmSettings;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.controller.Controller;
import eu.ixmero.devices.hardware.calendar.ClimatixDate;
import eu.ixmero.utils.DateUtils;
import eu.ixmero.utils.Log;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class Alarm implements Serializable {

    /**
     * Shared instance built by the private constructor: every field is null except active, which
     * is false.
     */
    public static final Alarm INSTANCE = new Alarm();
    private boolean active = false;
    private Controller source;
    private ClimatixDate schedule;
    private LocalTime time;
    private Integer index;
    private Integer groupId;
    private Integer subIndex;
    private String title;
    private String icon;
    private Integer classId;

    private Alarm() {
    }

    public Alarm(final Controller source, final ClimatixDate schedule, final LocalTime time, final Integer index,
                 final Integer groupId, final Integer subIndex, final String title, final String icon,
                 final Integer classId, final boolean active) {

        this.active = active;
        this.source = source;
        this.schedule = schedule;
        this.time = time;
        this.index = index;
        this.groupId = groupId;
        this.subIndex = subIndex;
        this.title = title;
        this.icon = icon;
        this.classId = classId;
    }

    public enum ObjectType{
        /**
         * Ids 8963 and 8972 appear in both constants; fromId returns the first match in
         * declaration order, so they resolve to ANALOG.
         */
        ANALOG(8704, 8707, 8710, 8960, 8961, 8963, 8970, 8972),
        ENUM(8705, 8706, 8708, 8709, 8711, 8962, 8963, 8968, 8971, 8972),
        ;

        public static final ObjectType[] VALUES = values();
        public static final List<ObjectType> VALUE_LIST = Arrays.asList(VALUES);

        public int[] ids;

        ObjectType(final int... ids) {
            this.ids = ids;
        }

        /**
         * Scans the constants in order and returns the first whose ids contain the given id, or
         * null when none does; for example, 8705 gives ENUM and 1 gives null.
         */
        public static ObjectType fromId(final int id) {
            return IterableUtils.find(VALUE_LIST , x -> ArrayUtils.contains(x.ids, id));
        }
    }

    public enum Type {
        FAULT(260),
        OFFNORMAL(323),
        HIGH_LIMIT(321),
        LOW_LIMIT(322),
        OVERRIDDEN(261),
        ;

        public static final Type[] VALUES = values();
        public static final List<Type> VALUE_LIST = Arrays.asList(VALUES);
        public int code;

        Type(int code) {
            this.code = code;
        }

        /**
         * Linear search over the constants that returns null for a code no constant carries; for
         * example, 321 gives HIGH_LIMIT and 300 gives null.
         */
        public static Type fromCode(int code) {

            Type result = IterableUtils.find(VALUE_LIST, x -> x.code == code);
            return result;
        }
    }

    public final String getTitle() {
        return title;
    }

    /**
     * Returns only the schedule's date, or null without a schedule; the time of day comes from
     * getTime.
     */
    public final LocalDate getDateTime() {
        return schedule != null ? schedule.getDate() : null;
    }

    public final LocalTime getTime() {
        return time;
    }

    public final Integer getIndex() {
        return index;
    }

    public final Integer getGroupId() {
        return groupId;
    }

    public final Integer getSubIndex() {
        return subIndex;
    }

    public final Integer getClassId() {
        return classId;
    }

    /**
     * Index, group id and sub-index are left out, so the same alarm seen in two list slots
     * compares equal. hashCode below uses the same seven fields, which keeps the two consistent.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        } else if (o != null && getClass() == o.getClass()) {
            final Alarm alarm = (Alarm) o;
            return new EqualsBuilder().append(active, alarm.active).append(source, alarm.source).append(schedule, alarm.schedule).append(time, alarm.time).append(title, alarm.title).append(classId, alarm.classId).append(icon, alarm.icon).isEquals();
        }
        return false;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(active).append(source).append(schedule).append(time).append(title).append(classId).append(icon).toHashCode();
    }

    public final boolean isActive() {
        return active;
    }

    /**
     * full always gives date and time; otherwise the settings pick date-time, date only or time
     * only, and with both flags off the result is an empty string. Returns null when there is no
     * date, or when any step throws, after logging.
     */
    private String buildDescription(final boolean full) {

        try {
            final AlarmSettings settings = GlobalContext.config.getAlarmSettings();
            final StringBuilder builder = new StringBuilder();
            final LocalDate dt ;
            if((dt = getDateTime()) == null){
                return null;
            }

            // A null zone makes Joda use the default time zone, unlike getMillis, which uses UTC.
            final long millis = dt.toDateTime(time, null).getMillis();

            if (full || (settings.isShowDate() && settings.isShowTime())) {
                builder.append(DateUtils.formatDateTime(millis));
            } else if (settings.isShowDate()) {
                builder.append(DateUtils.formatDate(millis));
            } else if (settings.isShowTime()) {
                builder.append(DateUtils.formatTime(millis));
            }
            return builder.toString();
        } catch (Exception e) {
            Log.warn("Could not get alarm description", e);
        }

        return null;
    }

    @Override
    public String toString() {
        return (isActive() ? "Active" : "Passive") +
                " - class:" + classId + " - " + schedule + " - " + time +
                " - " + title;
    }

    /**
     * Epoch millis of the date plus the time, read as UTC. Null when the schedule is missing or
     * not valid, or when the time is missing.
     */
    public final Long getMillis(){
        if(schedule != null && schedule.isValid() && time != null){
            return schedule.getDate().toDateTime(time, DateTimeZone.UTC).getMillis();
        }
        return null;
    }

    /**
     * The subtitle follows the date and time display settings, while the description is always the
     * full date-time; both are null when the alarm has no date.
     */
    public SerializableState toSerializableState() {
        final SerializableState state = new SerializableState();
        state.isActive = this.active;
        state.title = this.title;
        state.subtitle = this.buildDescription(false);
        state.description = this.buildDescription(true);
        state.icon = this.icon;
        return state;
    }

    /**
     * Public-field holder with no logic, carrying display data only: no index, class or source.
     */
    public static class SerializableState {
        public boolean isActive;
        public String title;
        public String subtitle;
        public String description;
        public String icon;
    }
}
