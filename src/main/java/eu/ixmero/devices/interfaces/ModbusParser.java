/*
 * Lets a device take its state from a Modbus value binding.
 */
package eu.ixmero.devices.interfaces;

import eu.ixmero.register.ValueBinding;

public interface ModbusParser {

    void parseModbusValue(ValueBinding value);
}
