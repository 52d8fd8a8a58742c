/*
 * Models a thermostat whose active state, read as an enum index, picks one of several child
 * topology items that are looked up in the device tree. The constructor registers a listener on
 * the setpoint device. attach() then resolves the display device, the target of each state and the
 * scheduler by uid, and registers the same listener on the display device and on child devices.
 * That listener re-announces any change as a CHANGE of this thermostat. childItems is filled in
 * the same order as the info's states, so getActiveDevice() and getMultiAnalogEntries() can use a
 * state position as an index into it.
 */
package eu.ixmero.devices.hardware;

import eu.ixmero.devices.DeviceGroup;
import eu.ixmero.devices.StateListener;
import eu.ixmero.devices.StateUpdateMode;
import eu.ixmero.devices.TopologyItem;
import eu.ixmero.devices.hardware.scheduler.Scheduler;
import eu.ixmero.devices.primitive.AnalogDevice;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.devices.primitive.StringBasedStatesDevice;
import eu.ixmero.generic.Pair;
import eu.ixmero.info.deviceinfo.AdvancedThermostatDeviceInfo;
import eu.ixmero.info.deviceinfo.AdvancedThermostatStateInfo;
import eu.ixmero.state.LongValue;
import eu.ixmero.localization.Translator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AdvancedThermostat extends StringBasedStatesDevice<AdvancedThermostatStateInfo> {

    private final List<TopologyItem> childItems = new ArrayList<>();
    private Device<?> displayDevice;
    private Scheduler scheduler;

    /**
     * One listener instance is registered on the setpoint, display and child devices. dispose()
     * must pass this same instance to removeListener.
     */
    private final StateListener changeListener = () -> {
        notifyListeners(StateUpdateMode.CHANGE);
    };

    public AdvancedThermostat(AdvancedThermostatDeviceInfo info) {
        super(info);
        // Registration is skipped when the setpoint device is this object, so the thermostat never
        // listens to its own changes.
        if (getSetpointDevice() != this) {
            getSetpointDevice().addListener(false,StateUpdateMode.CHANGE, changeListener);
        }
    }

    @Override
    public void collectDevices(Collection<Device<?>> devices) {
        super.collectDevices(devices);
        if (displayDevice != null) {
            devices.add(displayDevice);
        }
        for (TopologyItem item : childItems) {
            if (item != null) {
                item.collectDevices(devices);
            }
        }
    }

    @Override
    protected void attach(DeviceGroup tree) {
        super.attach(tree);
        displayDevice = tree.findDeviceByUid(getInfo().getDisplayDeviceUid());
        if(displayDevice != null) {
            displayDevice.addListener(false, StateUpdateMode.CHANGE, changeListener);
        }
        //bind child
        for (AdvancedThermostatStateInfo info : getInfo().getStates()) {
            TopologyItem item = tree.findItemByUid(info.getTargetUid());
            // An item that has a state is stored as is. An item without a state is stored as null,
            // so it can never be returned as the active device. An unresolved uid also ends up as
            // null.
            if (item == null || item.hasState()) {
                childItems.add(item);
            } else {
                childItems.add(null);
            }
            // Only Device items get the listener, and instanceof is false for a null lookup
            // result.
            if (item instanceof Device) {
                item.addListener(false, StateUpdateMode.CHANGE, changeListener);
            }
        }
        
        // The scheduler stays null when the uid resolves to nothing or to a device that is not a
        // Scheduler.
        Device d = tree.findDeviceByUid(getInfo().getSchedulerUid());
        if (d instanceof Scheduler) {
            scheduler = (Scheduler) d;
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        for (TopologyItem item : childItems) {
            if (item instanceof Device) {
                ((Device<?>) item).removeListener(StateUpdateMode.CHANGE, changeListener);
            }
        }
        if(displayDevice != null) {
            displayDevice.removeListener(StateUpdateMode.CHANGE, changeListener);
        }
        // The list is cleared only after the loop above, because listener removal iterates over
        // it.
        childItems.clear();
    }

    @Override
    public AdvancedThermostatDeviceInfo getInfo() {
        return (AdvancedThermostatDeviceInfo) super.getInfo();
    }

    public Scheduler getScheduler() {
        return scheduler;
    }



    /**
     * Returns the child at the position given by the current enum value. For example, a value of 1
     * returns childItems.get(1). The result is null when the value is unknown or missing.
     */
    public Device<?> getActiveDevice() {
        LongValue g = getEnumValue();
        if (!g.isKnown() || g.getValue() == null) {
            return null;
        }
        // An index out of range and an item that is not a Device both throw here. Either exception
        // is turned into null.
        try {
            return (Device<?>) childItems.get(g.getValue().intValue());
        } catch (Exception ex) {
            // index out of range or the item is not a device
            return null;
        }
    }

    public List<Pair<String, AnalogDevice>> getMultiAnalogEntries() {
        List<Pair<String, AnalogDevice>> childs = new ArrayList<>();
        for (int i = 0; i < getInfo().getStates().size(); i++) {
            // The index i walks the info's states and childItems together. An entry is kept only
            // when the state is flagged for multi-analog display and its child is an AnalogDevice.
            // It is paired with the translated state label.
            if (getInfo().getStateAtPosition(i).getShowInMultianalog() && childItems.get(i) instanceof AnalogDevice) {
                childs.add(new Pair<String, AnalogDevice>(Translator.translate(getInfo().getStateAtPosition(i).getLabel()), (AnalogDevice) childItems.get(i)));
            }
        }
        return childs;
    }

}
