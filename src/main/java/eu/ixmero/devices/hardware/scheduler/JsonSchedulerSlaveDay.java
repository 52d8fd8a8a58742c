/*
 * Holds one scheduler day as a sorted list of time-and-mode events built from a parsed
 * StringBundle, and turns them back into six fixed slots for writing. setBundle stores a bundle
 * and rebuilds the list under the object's lock. rebuildEvents replaces the list only when every
 * slot is valid, and exportEvents only runs on a known day that rebuildEvents has left clean. Free
 * slots are written as hour 24, minute 60 and skipped when read back.
 */
package eu.ixmero.devices.hardware.scheduler;

import eu.ixmero.devices.StateUpdateMode;
import eu.ixmero.info.deviceinfo.EnumStateInfo;
import eu.ixmero.info.deviceinfo.SchedulerDeviceInfo;
import eu.ixmero.state.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalTime;

public class JsonSchedulerSlaveDay extends SchedulerDay {
    private StringBundle bundle;

    public JsonSchedulerSlaveDay(SchedulerDeviceInfo info, EnumStateInfo mode) {
        super();
        this.info = info;
        this.mode = null;
        this.events = new ArrayList<>(6);
    }

    public final void setBundle(StringBundle bundle) {
        synchronized(this) {
            this.bundle = bundle;
            this.rebuildEvents();
        }

        // Listeners are notified outside the lock, after the rebuilt events are in place.
        this.notifyListeners(StateUpdateMode.CHANGE);
    }

    @Override
    public final boolean matchesStatus(Status status) {
        // Returns true and notifies only when the known flag actually flips, so repeated unknown
        // updates cause no extra notifications.
        boolean known = status == Status.KNOWN;
        if(known != this.known) {
            this.known = known;
            this.notifyListeners(StateUpdateMode.CHANGE);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void rebuildEvents() {
        synchronized(this) {
            this.dirty = false;
            this.known = true;
            List newEvents = new ArrayList();
            if(this.bundle != null && this.bundle.events != null) {
                // A slot count other than six still parses every slot but leaves the day unknown,
                // so the old events stay.
                if(this.bundle.events.size() != 6) {
                    this.known = false;
                }

                for(StringBundle.EventStringBundle event : this.bundle.events) {
                    // A slot needs hour 0 to 24, minute 0 to 60 and a mode index within the info's
                    // modes; e.g. 6, 30, mode 1 becomes 06:30 with the second mode, while 24, 60
                    // passes the check but is skipped as empty.
                    if(event != null && event.hour >= 0 && event.hour <= 24 && event.minute >= 0 && event.minute <= 60 && event.mode >= 0 && event.mode <= 99 && this.info.getModes().size() > event.mode) {
                        // Slots with hour 24 or minute 60 are empty
                        if(event.hour != 24 && event.minute != 60) {
                            newEvents.add(new ClimatixSchedulerEvent(new LocalTime(event.hour, event.minute), (EnumStateInfo)this.info.getModes().get(event.mode)));
                        }
                        continue;
                    }

                    this.known = false;
                }
            } else {
                this.known = false;
            }

            // On any invalid slot the previous event list and the refreshing and pending flags are
            // left as they were.
            if(this.known) {
                this.events = newEvents;
                Collections.sort(this.events);
                this.setRefreshing(false);
                this.pending = false;
            }
        }

    }

    public final List<StringBundle.EventStringBundle> exportEvents() {
        // Only a known day whose dirty flag was cleared by rebuildEvents exports; otherwise it
        // marks itself refreshing and returns null.
        if(this.known && !this.dirty) {
            List events = new ArrayList(6);
            synchronized(this) {
                this.markDirty(true);

                // Always six slots: the first six sorted events, then empty 24:60 slots with mode
                // 0; events beyond the sixth are not written.
                for(int i = 0; i < 6; ++i) {
                    StringBundle.EventStringBundle event = new StringBundle.EventStringBundle();
                    if(i < this.events.size()) {
                        ClimatixSchedulerEvent climatixEvent = this.events.get(i);
                        event.minute = climatixEvent.getTime().getMinuteOfHour();
                        event.hour = climatixEvent.getTime().getHourOfDay();
                        // indexOf gives -1 for a state that is not among the info's modes.
                        event.mode = this.info.getModes().indexOf(climatixEvent.getState());
                    } else {
                        event.hour = 24;
                        event.minute = 60;
                        event.mode = 0;
                    }

                    events.add(event);
                }

                this.refreshing = false;
            }

            this.notifyListeners(StateUpdateMode.CHANGE);
            return events;
        } else {
            this.setRefreshing(true);
            return null;
        }
    }

    @Override
    public final boolean commit() {
        return false;
    }
}
