/*
 * Pairs a time of day with a mode value and orders events by time alone, so sorting a day's event
 * list puts its switch points in chronological order.
 */
package eu.ixmero.devices.hardware.scheduler;

import eu.ixmero.info.deviceinfo.EnumStateInfo;

import org.joda.time.LocalTime;

public class ClimatixSchedulerEvent implements Comparable {
    private LocalTime time;
    private EnumStateInfo state;

    public ClimatixSchedulerEvent(LocalTime time, EnumStateInfo state) {
        super();
        this.time = time;
        this.state = state;
    }

    public final EnumStateInfo getState() {
        return this.state;
    }

    public final LocalTime getTime() {
        return this.time;
    }

    @Override
    public int compareTo(Object other) {
        // The argument is cast without a check, so a non-event throws ClassCastException; the
        // result is always -1, 0 or 1, e.g. 06:30 against 08:00 gives -1.
        ClimatixSchedulerEvent otherEvent = (ClimatixSchedulerEvent)other;
        if (otherEvent.time == null) {
            throw new IllegalArgumentException("Partial cannot be null");
        }
        return this.time.compareTo(otherEvent.time) < 0?-1:(this.time.compareTo(otherEvent.time) > 0?1:0);
    }
}
