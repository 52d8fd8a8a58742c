/*
 * Groups several analog devices, created from the AnalogDeviceInfo entries of its info, and
 * presents them as one item whose own value is an EmptyValue. It listens to every child and, on
 * each child change, recomputes only its own status from them. Sending, collecting, visibility and
 * disposal are delegated to the children, and the last update time is the oldest among them. It
 * reports no controller of its own, and it returns the info's color as the tooltip and the info's
 * icon as the subtitle.
 */
package eu.ixmero.devices.hardware;

import eu.ixmero.controller.Controller;
import eu.ixmero.devices.DeviceFactory;
import eu.ixmero.devices.StateListener;
import eu.ixmero.devices.StateUpdateMode;
import eu.ixmero.devices.primitive.AnalogDevice;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.info.Info;
import eu.ixmero.info.deviceinfo.AnalogDeviceInfo;
import eu.ixmero.info.deviceinfo.MultiAnalogDeviceInfo;
import eu.ixmero.state.EmptyValue;
import eu.ixmero.state.Status;
import eu.ixmero.state.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.IterableUtils;

public class MultiAnalogDevice extends Device implements StateListener, Iterable<AnalogDevice> {

    private List<AnalogDevice> devices = new ArrayList<>();

    public MultiAnalogDevice(MultiAnalogDeviceInfo info) {
        super(info);
        state = new EmptyValue();
        // Entries that are not AnalogDeviceInfo, and entries for which DeviceFactory returns null,
        // are skipped. The child list can therefore be shorter than the info.
        for (Info i : info) {
            if (i instanceof AnalogDeviceInfo) {
                AnalogDevice device = (AnalogDevice) DeviceFactory.create((AnalogDeviceInfo) i);
                if (device != null) {
                    devices.add(device);
                    device.addListener(true, StateUpdateMode.CHANGE, this);
                }
            }
        }
    }

    /**
     * True only when this device and every child have a state. With no children, the child check
     * passes trivially.
     */
    @Override
    public boolean hasState() {
        //Kontroluje pouze faktické zařízení a zařízení ukazovaná
        return super.hasState() && IterableUtils.matchesAll(devices, d -> d.hasState());
    }
    
    @Override
    public void stateUpdated() {
        // KNOWN needs at least one child with a state, and every child that has a state must hold
        // a known value. Children without a state are ignored. For example, children (known state,
        // no state) give KNOWN, while (unknown state, no state) give UNKNOWN.
        boolean hasState = IterableUtils.matchesAny(devices, d -> d.hasState());
        boolean update = IterableUtils.matchesAll(devices, d -> d.hasState() ? d.getState().isKnown() : true);
        
        Value state = getState();
        state.setStatus(hasState && update ? Status.KNOWN : Status.UNKNOWN);
        applyState(state);
    }
    
    @Override
    public long getLastUpdateTime() {
        // With no children the result is 0. Otherwise it is the lowest child time, so the group
        // counts as updated only as recently as its stalest member.
        if (devices.isEmpty()) {
            return 0;
        }
        long lowest = devices.get(0).getLastUpdateTime();
        for (AnalogDevice d : devices) {
            if(lowest > d.getLastUpdateTime()) {
                lowest = d.getLastUpdateTime();
            }
        }
        return lowest;
    }

    @Override
    public void sendState(boolean force, boolean updateStatus) {
        // Sends run under this object's lock and reach only the children; this device's own
        // superclass sendState is not called.
        synchronized (this) {
            for (AnalogDevice d : devices) {
                d.sendState(force, updateStatus);
            }
        }
    }

    @Override
    public Controller getController() {
        return null;
    }

    @Override
    public String formatState(Value state) {
        return null;
    }
    
    /**
     * The read-only wrapper shares the live list, so later changes to the children show through
     * it.
     */
    public List<AnalogDevice> getDevicesView() {
        return new org.apache.commons.collections4.list.UnmodifiableList<>(devices);
    }

    @Override
    public String getTooltip() {
        return ((MultiAnalogDeviceInfo) getInfo()).getColor();
    }
    
    @Override
    public String getSubtitle() {
        return ((MultiAnalogDeviceInfo) getInfo()).getIcon();
    }

    /**
     * The child devices are created here, so they are disposed here.
     */
    @Override
    public void dispose() {
        super.dispose();
        for (AnalogDevice d : devices) {
            d.dispose();
        }
    }

    @Override
    public Iterator<AnalogDevice> iterator() {
        return devices.iterator();
    }
    
    @Override
    public void collectDevices(Collection devices) {
        super.collectDevices(devices);
        devices.addAll(this.devices);
    }

    @Override
    protected boolean checkVisibilityRules(Set visibilities) {
        // The group is visible as soon as any child is visible. With no children it is hidden.
        for(AnalogDevice dev: devices) {
            if (dev.isVisibleIn(visibilities)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String valueToString(Object val) {
        return null;
    }
}
