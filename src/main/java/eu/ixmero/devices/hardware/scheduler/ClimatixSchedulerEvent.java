package eu.ixmero.devices.hardware.scheduler;

import eu.ixmero.info.deviceinfo.EnumStateInfo;

import org.joda.time.n;

public class ClimatixSchedulerEvent implements Comparable {
    private n time;
    private EnumStateInfo state;

    public ClimatixSchedulerEvent(n time, EnumStateInfo state) {
        super();
        this.time = time;
        this.state = state;
    }

    public final EnumStateInfo getState() {
        return this.state;
    }

    public final n getTime() {
        return this.time;
    }

    @Override
    public int compareTo(Object other) {
        ClimatixSchedulerEvent otherEvent = (ClimatixSchedulerEvent)other;
        if (otherEvent.time == null) {
            throw new IllegalArgumentException("Partial cannot be null");
        }
        return this.time.a(otherEvent.time) < 0?-1:(this.time.a(otherEvent.time) > 0?1:0);
    }
}
