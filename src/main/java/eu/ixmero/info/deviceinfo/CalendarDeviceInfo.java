/*
 * Describes a calendar device that keeps the read and write bindings of DateDeviceInfo, but offers
 * no Modbus data types and reports itself as not Modbus capable.
 */
package eu.ixmero.info.deviceinfo;

import eu.ixmero.register.DataType;

import java.util.List;

/**
 * A device for a controller calendar, read and written like a date. It cannot be mapped over
 * Modbus.
 */
public class CalendarDeviceInfo extends DateDeviceInfo {
    private static final long serialVersionUID = -4724912026960878542L;

    public CalendarDeviceInfo(String label) {
        super(label);
    }

    /**
     * Null together with isModbusCapable false, as the base contract states.
     */
    @Override
    public List<DataType> getSupportedModbusDataTypes() {
        return null;
    }

    /**
     * This overrides the true returned by DateDeviceInfo.
     */
    @Override
    public boolean isModbusCapable() {
        return false;
    }

}
