/*
 * Models a thermostat with enum states, where index 0 is the reduced temperature, 1 is comfort and
 * 2 is the scheduled mode. The constructor first aligns the comfort, reduced and scheduled read
 * and write ids. It then creates inner analog devices for the reduced and comfort setpoints when
 * their Modbus bindings have a register number. devicesByIndex keeps a slot for each index, null
 * where there is no device, while devices holds only the created ones for iteration, collection
 * and disposal.
 */
package eu.ixmero.devices.hardware;

import eu.ixmero.devices.DeviceGroup;
import eu.ixmero.devices.hardware.scheduler.Scheduler;
import eu.ixmero.devices.primitive.AnalogDevice;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.devices.primitive.StatesDevice;
import eu.ixmero.info.TopologyInfo;
import eu.ixmero.info.deviceinfo.AnalogDeviceInfo;
import eu.ixmero.info.deviceinfo.EnumStateInfo;
import eu.ixmero.info.deviceinfo.ThermostatDeviceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Thermostat extends StatesDevice<EnumStateInfo> implements Iterable<AnalogDevice> {

    /**
     * Indexové devices, určující, kdy je jaký stav aktivní
     */
    private Map<Integer, AnalogDevice> devicesByIndex = new HashMap<>();
    private List<AnalogDevice> devices = new ArrayList<>();
    private Scheduler scheduler;

    public Thermostat(ThermostatDeviceInfo info) {
        super(info);
        
        // When another device provides the setpoint, the read ids in that device's info take its
        // write ids; this requires that info to be a ThermostatDeviceInfo.
        if (getSetpointDevice() != this) {
            ThermostatDeviceInfo copy = (ThermostatDeviceInfo) getSetpointDevice().getInfo();
            copy.setReadComfortId(copy.getWriteComfortId());
            copy.setReadReducedId(copy.getWriteReducedId());
            copy.setReadScheduledId(copy.getWriteScheduledId());
        } else {
            // write ids follow the read ids
            getInfo().setWriteComfortId(getInfo().getReadComfortId());
            getInfo().setWriteReducedId(getInfo().getReadReducedId());
            getInfo().setWriteScheduledId(getInfo().getReadScheduledId());
        }
                
        //Přidám yadkému zařízení reduced temp zařízení
        if (info.getReducedBinding().getModbusRegisterNumber() != null) {
            AnalogDeviceInfo ai = new AnalogDeviceInfo(info.getReducedLabel());
            ai.setControllerId(info.getControllerId());
            ai.getReadBinding().copyFrom(info.getReducedBinding());
            ai.setInner(true);
            ai.setReadPrecision(info.getReducedReadPrecision() != null ? info.getReducedReadPrecision() : 0.1d);
            ai.setWritePrecision(info.getReducedWritePrecision() != null ? info.getReducedWritePrecision() : 0.1d);
            ai.setMaxValue(info.getReducedMaxTemp());
            ai.setMinValue(info.getReducedMinTemp());
            ai.setGuiType(TopologyInfo.GuiType.ANALOG_CIRCULAR);
            ai.setUnit(info.getUnit());
            // Index 0 holds the reduced device, matching the comfort device at 1 and the empty
            // scheduled slot at 2.
            putDevice(0, new AnalogDevice(ai));
        }
        //Confort je index 1
        if (info.getComfortBinding().getModbusRegisterNumber() != null) {
            AnalogDeviceInfo ai = new AnalogDeviceInfo(info.getComfortLabel());
            ai.setControllerId(info.getControllerId());
            ai.getReadBinding().copyFrom(info.getComfortBinding());
            ai.setInner(true);
            ai.setReadPrecision(info.getComfortReadPrecision() != null ? info.getComfortReadPrecision() : 0.1d);
            ai.setWritePrecision(info.getComfortWritePrecision() != null ? info.getComfortWritePrecision() : 0.1d);
            ai.setMaxValue(info.getComfortMaxTemp());
            ai.setMinValue(info.getComfortMinTemp());
            ai.setGuiType(TopologyInfo.GuiType.ANALOG_CIRCULAR);
            ai.setUnit(info.getUnit());
            putDevice(1, new AnalogDevice(ai));
        }
        //Pro schedule žádné zařízení není
        putDevice(2, null);
    }

    @Override
    protected void attach(DeviceGroup tree) {
        super.attach(tree);
        // The cast throws ClassCastException when the uid resolves to a device that is not a
        // Scheduler; a missing uid gives null.
        scheduler = (Scheduler) tree.findDeviceByUid(getInfo().getSchedulerUid());
    }

    /**
     * Every index gets a map entry, even a null one, but only real devices join the list, so the
     * map and the list can differ in size.
     */
    private void putDevice(int index, AnalogDevice device) {
        devicesByIndex.put(index, device);
        if (device != null) {
            devices.add(device);
        }
    }
    
    @Override
    public void collectDevices(Collection<Device<?>> devices) {
        super.collectDevices(devices);
        // The raw cast adds the inner analog devices after whatever the superclass collected.
        devices.addAll((Collection) this.devices);
    }

    @Override
    public void dispose() {
        super.dispose();
        // The inner devices are created by this object's constructor, so they are disposed
        // together with it.
        for (AnalogDevice d : devices) {
            d.dispose();
        }
    }

    @Override
    public Iterator<AnalogDevice> iterator() {
        return devices.iterator();
    }

    @Override
    public ThermostatDeviceInfo getInfo() {
        return (ThermostatDeviceInfo) super.getInfo();
    }

}
