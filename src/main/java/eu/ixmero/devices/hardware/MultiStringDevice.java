/*
 * Builds a string device for each child info and listens to each of them, so every change of a
 * part recomputes the joined value in stateUpdated. Sending, forced writes and connection states
 * are forwarded to the parts. The last update time is the oldest part's, and collectDevices
 * reports the parts after this device. The parts list fixes the join order and is filled only in
 * the constructor.
 */
package eu.ixmero.devices.hardware;

import eu.ixmero.devices.DeviceFactory;
import eu.ixmero.devices.StateListener;
import eu.ixmero.devices.StateUpdateMode;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.devices.primitive.StringDevice;
import eu.ixmero.info.deviceinfo.MultiStringDeviceInfo;
import eu.ixmero.info.deviceinfo.StringDeviceInfo;
import eu.ixmero.state.Status;
import eu.ixmero.state.StringValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One string read in parts, for example a signature split over several string registers. A
 * string device is built for each part, and its own value is the parts joined in order.
 */
public class MultiStringDevice extends Device<String> implements StateListener {

    /**
     * In the order of the info's children, holding only the parts the factory built as string
     * devices.
     */
    private List<StringDevice> devices = new ArrayList<>();

    public MultiStringDevice(MultiStringDeviceInfo info) {
        super(info);
        // Must be a StringValue, since getStringState casts to it.
        state = new StringValue();
        // Parts for which the factory returns no string device are skipped.
        for (StringDeviceInfo i : info.getChildren()) {
            Device<?> device = DeviceFactory.create(i);
            if (device instanceof StringDevice) {
                devices.add((StringDevice) device);
                device.addListener(true, StateUpdateMode.CHANGE, this);
            }
        }
    }

    /**
     * KNOWN with the joined parts once every part is known; a part without a value adds nothing.
     * Otherwise the status of the first part that is not known, without a value.
     */
    @Override
    public void stateUpdated() {
        // Example: known parts AB, null and CD give ABCD. If the second part is NO_CONNECTION, the
        // value becomes null with status NO_CONNECTION and later parts are not read. With no
        // parts, the value is a known empty string.
        StringBuilder joined = new StringBuilder();
        Status status = Status.KNOWN;
        for (StringDevice d : devices) {
            StringValue part = d.getStringState();
            if (part.getStatus() != Status.KNOWN) {
                status = part.getStatus();
                break;
            }
            if (part.getValue() != null) {
                joined.append(part.getValue());
            }
        }

        // This device's own state object is refilled and then passed to applyState.
        StringValue value = getStringState();
        if (status == Status.KNOWN) {
            value.setKnownValue(joined.toString());
        } else {
            value.setKnownValue(null);
            // The status is set after the value so that the failing part's status is the one the
            // state keeps.
            value.setStatus(status);
        }
        applyState(value);
    }

    public final StringValue getStringState() {
        return (StringValue) super.getState();
    }

    /**
     * Text of a state of this device, as in formatState.
     */
    public final String toText(StringValue value) {
        return formatState(value);
    }

    /**
     * Reports the oldest part update, 0 with no parts.
     */
    @Override
    public long getLastUpdateTime() {
        if (devices.isEmpty()) {
            return 0;
        }
        // Example: parts updated at 100, 250 and 180 report 100.
        long lowest = devices.get(0).getLastUpdateTime();
        for (StringDevice d : devices) {
            if (lowest > d.getLastUpdateTime()) {
                lowest = d.getLastUpdateTime();
            }
        }
        return lowest;
    }

    @Override
    public void sendState(boolean force, boolean updateStatus) {
        // Forwards to the parts only, since this device has no binding of its own.
        synchronized (this) {
            for (StringDevice d : devices) {
                d.sendState(force, updateStatus);
            }
        }
    }

    /**
     * Passed on to the parts, whose reads carry it.
     */
    @Override
    public void setForceWrite(boolean forceWrite) {
        super.setForceWrite(forceWrite);
        for (StringDevice d : devices) {
            d.setForceWrite(forceWrite);
        }
    }

    /**
     * The status is passed on to the parts, from which this device's state is built again.
     */
    @Override
    public boolean setConnectionState(Status status) {
        boolean changed = super.setConnectionState(status);
        for (StringDevice d : devices) {
            // The compound assignment evaluates every part, so all parts get the status even after
            // one has reported a change.
            changed |= d.setConnectionState(status);
        }
        return changed;
    }

    @Override
    public void collectDevices(Collection<Device<?>> devices) {
        super.collectDevices(devices);
        // The parameter hides the field, so this.devices is needed for the parts.
        for (StringDevice d : this.devices) {
            devices.add(d);
        }
    }
}
