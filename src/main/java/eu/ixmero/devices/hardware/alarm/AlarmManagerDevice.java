/*
 * Collects the alarms of one controller from a row of alarm list devices into one ordered set, and
 * offers a reset through a configured or built-in device. An analog device supplies the alarm
 * count. Its listener adds list devices up to the configured limit, refreshes the entries in
 * range, clears the rest and asks for a recollect. Recollects are debounced on one timer shared by
 * all instances, then rebuild the set under the instance monitor, which getAlarms and
 * getSortedAlarms also take. In history mode every entry is kept, otherwise only active ones;
 * attach picks the reset target and starts tracking the flag that gates applyReset.
 */
package eu.ixmero.devices.hardware.alarm;

import eu.ixmero.devices.DeviceGroup;
import eu.ixmero.devices.StateListener;
import eu.ixmero.devices.StateUpdateMode;
import eu.ixmero.devices.interfaces.StringSetter;
import eu.ixmero.devices.primitive.AnalogDevice;
import eu.ixmero.devices.primitive.BinaryDevice;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.devices.primitive.EnumDevice;
import eu.ixmero.generic.OrderedSet;
import eu.ixmero.info.TopologyInfo;
import eu.ixmero.info.controllerinfo.ClimatixJSONControllerInfo;
import eu.ixmero.info.deviceinfo.AlarmHistoryManagerInfo;
import eu.ixmero.info.deviceinfo.AlarmManagerInfo;
import eu.ixmero.info.deviceinfo.BinaryDeviceInfo;
import eu.ixmero.info.deviceinfo.EnumDeviceInfo;
import eu.ixmero.info.deviceinfo.EnumStateInfo;
import eu.ixmero.state.AlarmValue;
import eu.ixmero.state.DecimalValue;
import eu.ixmero.state.EmptyValue;
import eu.ixmero.state.LongValue;
import eu.ixmero.state.Status;
import eu.ixmero.state.Value;
import eu.ixmero.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.ObjectUtils;

public class AlarmManagerDevice extends Device {

    /**
     * Index i holds the list device for alarm slot i. Only slot 0 exists after construction;
     * countListener appends more and never removes any.
     */
    private final List<AlarmListDevice> alarmDevices = new ArrayList<>();
    private AnalogDevice analogDevice;
    private Device<?> targetDevice;
    private String resetValue;
    private Boolean alarmsActive;
    private EnumDevice orderDevice;
    /**
     * Counts sendState calls between refreshes of orderDevice in generic mapping.
     */
    private int refreshCounter = 0;
    /**
     * recollectAlarms replaces the whole set instead of changing it. Readers without the lock,
     * such as getCount, therefore see either the old set or the new one.
     */
    private volatile OrderedSet<Alarm> alarms = new OrderedSet<>();
    /**
     * Non-null while a recollect waits on TIMER. It is set under lock and cleared by the task
     * itself when the task starts.
     */
    private volatile TimerTask pendingTask;

    /**
     * One timer thread serves every manager instance, so all recollects run one after another.
     */
    private static final Timer TIMER = new Timer("AlarmManagerDevice Timer");
    private final Object lock = new Object();
    /**
     * True when built from an AlarmHistoryManagerInfo; then inactive entries are kept and the
     * history reset settings apply.
     */
    private final boolean historyMode;
    private final boolean genericMapping;

    /**
     * Given to list devices added after slot 0, so a change in their entries only schedules a
     * recollect.
     */
    private final StateListener stateListener = this::scheduleRecollect;

    /**
     * Runs when the count device or slot 0 changes. Trace: a configured count of 20 and a reported
     * count of 25 give cc 20; with one list device, slots 1 to 19 are created, all 20 are polled
     * and none are reset. If the count later drops to 5, slots 5 to 19 are reset but stay in the
     * list.
     */
    private final StateListener countListener = () -> {
        final DecimalValue sc = analogDevice.getState();

        // An unknown count leaves the list and the set as they are and only reports the connection
        // as unknown.
        if (!sc.isKnown() || sc.getValue() == null) {
            Log.warn("Unknown alarm count for " + getController().getInfo().getName());
            reportConnectionState(Status.UNKNOWN);
            return;
        }

        final int cc = Math.min(getInfo().getCount(), sc.getValue().intValue());

        // Uses the same monitor as recollectAlarms, so a running recollect does not see the list
        // grow under it.
        synchronized (AlarmManagerDevice.this) {
            if (cc > alarmDevices.size()) {
                for (int i = alarmDevices.size(); i < cc; i++) {
                    Log.info("Adding alarm on request: " + i);
                    final AlarmListDevice d = new AlarmListDevice(getInfo().getAlarmListInfo(i));
                    d.addListener(false, StateUpdateMode.CHANGE, AlarmManagerDevice.this.stateListener);
                    alarmDevices.add(d);
                }
            }
        }

        for (int i = 0; i < cc; i++) {
            AlarmListDevice d = alarmDevices.get(i);
            d.sendState(true, false);
        }

        for (int i = cc; i < alarmDevices.size(); i++) {
            AlarmListDevice d = alarmDevices.get(i);
            d.resetValues();
        }

        scheduleRecollect();
    };

    /**
     * The controller info must be a ClimatixJSONControllerInfo, or the cast throws. The count
     * device and slot 0 both get countListener, so a change in either re-reads the count.
     */
    public AlarmManagerDevice(final AlarmManagerInfo info, final AnalogDevice analogDevice) {
        super(info);
        historyMode = info instanceof AlarmHistoryManagerInfo;
        state = new EmptyValue();

        genericMapping = ((ClimatixJSONControllerInfo) getController().getInfo()).hasGenericMapping();

        // Builds an internal enum device on object id 4 of the count device's bindings. Its
        // listener writes 1 back whenever it reads a known value other than 1, so that setting
        // stays pinned at 1.
        if (genericMapping) {
            final EnumDeviceInfo orderInfo = new EnumDeviceInfo("Descending Alarms Order");
            orderInfo.setOrderBased(true);
            orderInfo.setInner(true);
            orderInfo.setAutomatable(false);
            orderInfo.setControllerId(getInfo().getControllerId());
            orderInfo.addState(new EnumStateInfo("Passive"));
            orderInfo.addState(new EnumStateInfo("Active"));
            orderInfo.getReadBinding().copyFrom(analogDevice.getDeviceInfo().getReadBinding());
            orderInfo.getReadBinding().setObjectId(4);
            orderInfo.getWriteBinding().copyFrom(analogDevice.getDeviceInfo().getWriteBinding());
            orderInfo.getWriteBinding().setObjectId(4);

            orderDevice = new EnumDevice(orderInfo);
            orderDevice.addListener(false, StateUpdateMode.CHANGE, () -> {
                LongValue subState = orderDevice.getEnumValue();

                if (!subState.isKnown() ||
                        subState.getValue() == null ||
                        subState.getValue() == 1) {
                    return;
                }

                Log.info("Setting alarm descending order");
                orderDevice.setLongValue(1l);
            });
        }

        this.analogDevice = analogDevice;
        this.analogDevice.addListener(false, StateUpdateMode.CHANGE, countListener);

        alarmDevices.add(new AlarmListDevice(info.getAlarmListInfo(0)));
        alarmDevices.get(0).addListener(false, StateUpdateMode.CHANGE, countListener);
    }

    /**
     * Attaches the history manager first when one exists and this device is not it. The reset
     * target is then chosen: null when reset is not allowed; a new binary device on object id 1
     * with reset value 1 when no target uid is set; the device with the configured uid and value
     * when the value is non-empty; null otherwise.
     */
    @Override
    protected final void attach(DeviceGroup tree) {
        if (!historyMode && getController().getSpecialDevices().getAlarmHistoryManagerDevice() != null) {
            getController().getSpecialDevices().getAlarmHistoryManagerDevice().attach(tree);
        }

        super.attach(tree);

        Device<?> d;
        final ClimatixJSONControllerInfo i = (ClimatixJSONControllerInfo) getController().getInfo();

        if (!historyMode) {
            if (!i.getAllowAlarmsReset()) {
                d = null;
            } else if (i.getAlarmsResetTarget() == null) {
                final BinaryDeviceInfo binariInfo = new BinaryDeviceInfo("Reset Alarms") ;
                binariInfo.setOrderBased(true);
                binariInfo.setInner(true);
                binariInfo.setAutomatable(false);
                binariInfo.setReadonly(false);
                binariInfo.setControllerId(getInfo().getControllerId());
                binariInfo.addState(new EnumStateInfo("Passive"));
                binariInfo.addState(new EnumStateInfo("Active"));
                binariInfo.getReadBinding().copyFrom(analogDevice.getDeviceInfo().getReadBinding());
                binariInfo.getReadBinding().setObjectId(1);
                binariInfo.getWriteBinding().copyFrom(analogDevice.getDeviceInfo().getWriteBinding());
                binariInfo.getWriteBinding().setObjectId(1);

                d = new BinaryDevice(binariInfo);
                resetValue = "1";
            } else if (i.getAlarmsResetTargetValue() != null && !i.getAlarmsResetTargetValue().isEmpty()) {
                d = tree.findDeviceByUid(i.getAlarmsResetTarget());
                resetValue = i.getAlarmsResetTargetValue();
            } else {
                d = null;
            }
        } else {
            if (!i.getAllowAlarmHistoryReset()) {
                d = null;
            } else if (i.getAlarmHistoryResetTarget() == null) {
                final BinaryDeviceInfo binariInfo = new BinaryDeviceInfo("Reset Alarms") ;
                binariInfo.setOrderBased(true);
                binariInfo.setInner(true);
                binariInfo.setAutomatable(false);
                binariInfo.setReadonly(false);
                binariInfo.setControllerId(getInfo().getControllerId());
                binariInfo.addState(new EnumStateInfo("Passive"));
                binariInfo.addState(new EnumStateInfo("Active"));
                binariInfo.getReadBinding().copyFrom(analogDevice.getDeviceInfo().getReadBinding());
                binariInfo.getReadBinding().setObjectId(1);
                binariInfo.getWriteBinding().copyFrom(analogDevice.getDeviceInfo().getWriteBinding());
                binariInfo.getWriteBinding().setObjectId(1);

                d = new BinaryDevice(binariInfo);
                resetValue = "1";
            } else if (i.getAlarmHistoryResetTargetValue() != null && !i.getAlarmHistoryResetTargetValue().isEmpty()) {
                d = tree.findDeviceByUid(i.getAlarmHistoryResetTarget());
                resetValue = i.getAlarmHistoryResetTargetValue();
            } else {
                d = null;
            }
        }

        // A device that cannot take a string value is dropped, since applyReset casts the target
        // to StringSetter.
        if (d instanceof StringSetter) {
            targetDevice = d;
        } else{
            targetDevice = null;
        }

        // Without a target the flag is false, so applyReset returns at once and no listener is
        // added.
        if (targetDevice == null) {
            alarmsActive = false;
            return;
        }

        // A disabled target with a known state sets the flag; an enabled target or a NOT_EXISTS
        // state clears it; any other pair keeps the old value. A change in the flag schedules a
        // recollect. The listener is registered for both CHANGE and META updates.
        final StateListener targetListener = () -> {
            final Boolean previous = alarmsActive;

            final Value val = targetDevice.getState();

            if (!targetDevice.isEnabled() && val.getStatus() == Status.KNOWN) {
                this.alarmsActive = true;
            } else if (targetDevice.isEnabled() || val.getStatus() == Status.NOT_EXISTS) {
                this.alarmsActive = false;
            }

            if (!ObjectUtils.equals(this.alarmsActive, previous)) {
                stateListener.stateUpdated();
            }
        };

        targetDevice.addListener(false, StateUpdateMode.CHANGE, targetListener);
        targetDevice.addListener(false, StateUpdateMode.META, targetListener);
    }

    /**
     * Polls the count device, then polls the reset target until its listener first sets the flag.
     */
    @Override
    public final void sendState(final boolean forced, final boolean forwardProperties) {
        touch();

        analogDevice.sendState(forced, forwardProperties);

        if (alarmsActive == null && targetDevice != null) {
            targetDevice.sendState(forced, forwardProperties);
        }

        if (genericMapping) {
            // The counter runs from 0 to 11, so orderDevice is polled on every twelfth call.
            if (refreshCounter > 10) {
                refreshCounter = 0;
                orderDevice.sendState(forced, forwardProperties);
            } else {
                refreshCounter++;
            }

            final DecimalValue sc = analogDevice.getState();

            // When the count is unknown or this device already has a known state, only slot 0 is
            // polled; its listener then refreshes the other slots.
            if (!sc.isKnown() || sc.getValue() == null || getState().isKnown()) {
                alarmDevices.get(0).sendState(forced, forwardProperties);
                return;
            }

            // Not initialized state, updating all alarms
            final int cc = Math.min(getInfo().getCount(), sc.getValue().intValue());

            // Also bounded by the list size, since only countListener creates slots.
            for (int i = 0; i < cc && i < alarmDevices.size(); i++) {
                AlarmListDevice d = alarmDevices.get(i);
                AlarmValue s = d.getAlarmListState();
                if (!s.isKnown()) {
                    d.sendState(forced, forwardProperties);
                }
            }
        } else {
            // Without generic mapping, every slot is polled on each call.
            for (AlarmListDevice d : alarmDevices) {
                d.sendState(forced, forwardProperties);
            }
        }

    }

    @Override
    public final boolean setConnectionState(final Status status) {
        // Uses the non-short-circuit | so that the base, the count device and slot 0 all receive
        // the status. Returns true when any of the three calls did.
        boolean parent = super.setConnectionState(status);
        parent |= analogDevice.setConnectionState(status);
        return parent | alarmDevices.get(0).setConnectionState(status);
    }

    /**
     * Builds a fresh set and swaps it in only when every slot in range is known; one unknown slot
     * aborts and keeps the previous set. For example, 3 slots and a reported count of 2 read only
     * slots 0 and 1. META listeners hear of it when an included alarm was not in the old set,
     * compared by Alarm.equals, which ignores the slot index.
     */
    private synchronized void recollectAlarms() {
        try {
            final DecimalValue sc = analogDevice.getState();

            if (!sc.isKnown() || sc.getValue() == null) {
                Log.warn("Recollecting alarms: Unknown alarm count for " + getController().getInfo().getName());
                reportConnectionState(Status.UNKNOWN);
                return;
            }

            boolean newAlarms = false;
            final int cc = Math.min(alarmDevices.size(), sc.getValue().intValue());

            Log.info("Recollecting alarms: " + cc);

            OrderedSet<Alarm> alarmSet = new OrderedSet<>();

            for (int i = 0; i < cc; i++) {
                final AlarmListDevice d = alarmDevices.get(i);
                final AlarmValue s = d.getAlarmListState();

                if (!s.isKnown()) {
                    reportConnectionState(Status.UNKNOWN);
                    return;
                }

                if (historyMode || s.getValue().isActive()) {
                    if (!alarms.contains(s.getValue())) {
                        newAlarms = true;
                    }
                    alarmSet.add(s.getValue());
                }
            }
            alarms = alarmSet;

            if (sc.getValue().intValue() > alarmDevices.size()) {
                Log.warn("More alarms that can be displayed for controller " + getController().getInfo().getName());
            }

            if (newAlarms) {
                notifyListeners(StateUpdateMode.META);
            }
            // CHANGE listeners are notified only when reportConnectionState(KNOWN) returns false.
            if(!reportConnectionState(Status.KNOWN)) {
                notifyListeners(StateUpdateMode.CHANGE);
            }
        } catch (final Exception e) {
            Log.warn("Could not get alarms for controller " + (getController() != null ? getController().getInfo().getName() : "(null)"), e);
        }
    }

    public final synchronized List<Alarm> getAlarms() {
        return new ArrayList<>(alarms);
    }

    public final int getCount() {
        return alarms.size();
    }

    /**
     * Newest first: the comparator swaps its arguments, comparing dates and then times in reverse.
     * CompareToBuilder puts null before non-null, so after the swap, alarms without a date or time
     * sort last.
     */
    public final synchronized List<Alarm> getSortedAlarms() {
        final List<Alarm> result = new ArrayList<>(alarms);
        Collections.sort(result, (alarm, alarm1) ->
                new CompareToBuilder().append(alarm1.getDateTime(), alarm.getDateTime())
                        .append(alarm1.getTime(), alarm.getTime()).toComparison()
        );
        return result;
    }

    /**
     * Does nothing unless the flag is true, which also means attach found a target; otherwise
     * writes resetValue to the target as a string.
     */
    public final void applyReset() {
        if (!isAlarmActive()) {
            return;
        }

        ((StringSetter) targetDevice).setFromString(resetValue);
    }

    public final boolean isAlarmActive() {
        return alarmsActive != null && alarmsActive;
    }

    @Override
    public final void refreshVisibility() {
        if (alarmDevices != null) {
            for (AlarmListDevice d : alarmDevices) {
                d.refreshVisibility();
            }
        }
        super.refreshVisibility();
    }

    /**
     * Debounces: the first call starts a 1500 ms delay, and later calls made before the task
     * starts join it. The task clears pendingTask before recollecting, so a trigger during the
     * recollect schedules another run. Exceptions are caught because one escaping a
     * java.util.Timer task ends the timer thread, and with it every later recollect of all
     * instances.
     */
    private void scheduleRecollect() {
        synchronized (lock) {
            if (pendingTask == null) {
                pendingTask = new TimerTask() {
                    @Override
                    public void run() {
                        pendingTask = null;
                        try {
                            recollectAlarms();
                        } catch (final Exception e) {
                            Log.warn(e);
                        }
                    }
                };

                TIMER.schedule(pendingTask, 1500l);
            }
        }
    }

    /**
     * Logs an error with a stack trace and returns null for every value.
     */
    @Override
    public final String valueToString(Object value) {
        Log.error("DO NOT USE THIS METHOD", new Exception());
        return null;
    }

    @Override
    public final AlarmManagerInfo getInfo() {
        return (AlarmManagerInfo) super.getInfo();
    }

    /**
     * Returns the same info object as getInfo, typed as TopologyInfo.
     */
    public final TopologyInfo getTopologyInfo() {
        return (AlarmManagerInfo) super.getInfo();
    }
}
