/*
 * A device for a controller calendar whose state is fixed to an EmptyValue; it parses nothing
 * itself.
 */
package eu.ixmero.devices.hardware.calendar;

import eu.ixmero.devices.primitive.Device;
import eu.ixmero.info.deviceinfo.CalendarDeviceInfo;
import eu.ixmero.state.EmptyValue;

/**
 * A controller calendar. It reads nothing itself, so its value stays an empty one.
 */
public class CalendarDevice extends Device<Void> {

    public CalendarDevice(CalendarDeviceInfo info) {
        super(info);
        state = new EmptyValue();
    }
}
