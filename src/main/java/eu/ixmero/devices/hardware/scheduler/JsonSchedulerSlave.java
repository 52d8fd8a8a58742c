/*
 * Represents one scheduler number (its position) on a JsonSchedulerMaster as a list of day
 * objects. Reads start in sendState, which looks the master up by its UID in
 * GlobalContext.rootGroup the first time, registers this slave and queues its position. Parsed day
 * strings come back through updateDay into the matching JsonSchedulerSlaveDay, and commitAll
 * exports every day into one write bundle for the master. Listeners on each day carry the
 * effective mode over into the following day.
 */
package eu.ixmero.devices.hardware.scheduler;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.devices.StateUpdateMode;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.generic.DayOfWeek;
import eu.ixmero.info.deviceinfo.EnumStateInfo;
import eu.ixmero.info.deviceinfo.JsonSchedulerSlaveDeviceInfo;
import eu.ixmero.info.deviceinfo.SchedulerDeviceInfo;
import eu.ixmero.state.EmptyValue;
import eu.ixmero.state.Status;
import eu.ixmero.state.Value;
import eu.ixmero.utils.Log;

import java.util.ArrayList;
import java.util.Iterator;

public class JsonSchedulerSlave extends Scheduler {
    JsonSchedulerMaster master;
    int position;

    public JsonSchedulerSlave(SchedulerDeviceInfo info) {
        super(info);
        this.state = new EmptyValue() {
            private static final long serialVersionUID = -5501273001088935734L;

            @Override
            public final boolean isKnown() {
                return this.getStatus() == Status.KNOWN;
            }

            @Override
            public final Status getStatus() {
                // Unknown until a master is linked and a position is set, and also while the
                // device info lists no modes; otherwise known.
                return JsonSchedulerSlave.this.master != null && JsonSchedulerSlave.this.position != -1?(((JsonSchedulerSlaveDeviceInfo)JsonSchedulerSlave.this.getDeviceInfo()).getModes().isEmpty()?Status.UNKNOWN:JsonSchedulerMaster.createKnownState().getStatus()):Status.UNKNOWN;
            }
        };
        JsonSchedulerSlaveDeviceInfo slaveDeviceInfo = (JsonSchedulerSlaveDeviceInfo)info;
        // A missing position becomes -1, which registerSlave ignores and sendState never queues.
        this.position = slaveDeviceInfo.getPosition() == null?-1:slaveDeviceInfo.getPosition().intValue();
        if(slaveDeviceInfo.getModes() != null && !slaveDeviceInfo.getModes().isEmpty()) {
            this.currentMode = (EnumStateInfo)slaveDeviceInfo.getModes().get(0);
        }

        // The day count comes from the device info, so it may be less than the master's eight day
        // devices; updates for higher day indexes are dropped in updateDay.
        this.daysCount = slaveDeviceInfo.getDaysCount();
        this.days = new ArrayList<>(this.daysCount);

        for(int i = 0; i < this.daysCount; ++i) {
            JsonSchedulerSlaveDay slaveDay = new JsonSchedulerSlaveDay(info, null);
            this.days.add(slaveDay);
            final int dayIndex = i;
            // On a change to day i, the next day's mode follows it: if this day has no events and
            // every day is empty, the next day takes the scheduler's current mode, otherwise this
            // day's effective mode.
            slaveDay.addListener(false, StateUpdateMode.CHANGE, () -> {
                SchedulerDay nextDay = this.getDay(DayOfWeek.getNextDay(DayOfWeek.fromInt(dayIndex)).toInt());
                SchedulerDay currentDay = this.getDay(dayIndex);
                if(nextDay != null && currentDay != null) {
                    if(currentDay.hasNoEvents() && this.allDaysEmpty()) {
                        nextDay.setMode(this.getCurrentMode());
                    } else {
                        nextDay.setMode(currentDay.getEffectiveMode());
                    }

                }
            });
        }

    }

    public final boolean isControllable() {
        return false;
    }

    public final synchronized void updateDay(int dayIndex, StringBundle updateBundle) {
        // Synchronized so that updates from the master's day listeners apply one at a time; a null
        // bundle or one for another scheduler number only marks that day unknown, and an
        // out-of-range day index leaves every day unchanged.
        if(updateBundle == null) {
            if(this.days.size() > dayIndex) {
                this.days.get(dayIndex).matchesStatus(Status.UNKNOWN);
            }

        } else if(this.position != updateBundle.index) {
            Log.error("Updating wrong scheduler number");
            if(this.days.size() > dayIndex) {
                this.days.get(dayIndex).matchesStatus(Status.UNKNOWN);
            }

        } else if(this.days.size() <= dayIndex) {
            (new StringBuilder()).append("Day ").append(dayIndex).append(" is not initialized in this scheduler");
        } else {
            ((JsonSchedulerSlaveDay)this.days.get(dayIndex)).setBundle(updateBundle);
            this.notifyListeners(StateUpdateMode.CHANGE);
        }

    }

    public final void setStatus(Status status) {
        this.state.setStatus(status);
    }

    @Override
    public final void sendState(boolean force, boolean updateAll) {
        // Every day is reset to not refreshing and passed markDirty(true) under its own lock
        // before the read is queued, so the reply's rebuildEvents decides the new state.
        this.touch();
        Iterator<SchedulerDay> dayIterator = this.days.iterator();

        while(dayIterator.hasNext()) {
            SchedulerDay day = dayIterator.next();
            synchronized(day) {
                day.setRefreshing(false);
                day.markDirty(true);
            }
        }

        // The master is found and registered only once; if the UID resolves to nothing or to
        // another device type, no read is requested.
        if(this.master == null) {
            Device device;
            if((device = GlobalContext.rootGroup.findDeviceByUid(((JsonSchedulerSlaveDeviceInfo)this.getDeviceInfo()).getMasterUid())) == null || !(device instanceof JsonSchedulerMaster)) {
                return;
            }

            this.master = (JsonSchedulerMaster)device;
            this.master.registerSlave(this.position, this);
        }

        // With force true the position goes to the head of the master's read queue.
        if (this.position != -1) this.master.requestScheduler(this.position, force);
    }

    @Override
    public final void refresh() {
    }

    @Override
    public final void commitAll() {
        // One formatted StringBundle per day, each carrying this position as its index, so the
        // master's listeners route the written strings back to this slave.
        JsonSchedulerMaster.WriteStringBundle writeSB;
        (writeSB = new JsonSchedulerMaster.WriteStringBundle()).scheduler = this.position;
        Iterator<SchedulerDay> dayIterator = this.days.iterator();

        while(dayIterator.hasNext()) {
            SchedulerDay day = dayIterator.next();
            StringBundle bundle;
            (bundle = new StringBundle()).index = this.position;
            // exportEvents returns null for a day that is unknown or not clean, leaving the bundle
            // without events for that day.
            bundle.events = ((JsonSchedulerSlaveDay)day).exportEvents();
            writeSB.days.add(bundle.format());
        }

        // Nothing is sent until sendState has linked the master.
        if(this.master != null) {
            this.master.requestWrite(writeSB);
        }

    }

    @Override
    public final boolean reportConnectionState(Status status) {
        return true;
    }

    @Override
    public final String formatState(Value<?> value) {
        return null;
    }
}
