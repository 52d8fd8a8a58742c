/*
 * Keeps a Long state whose bits are shown as one flag per configured state. Incoming values from
 * Climatix JSON, write results, action results, plain objects and Modbus bindings are each checked
 * for type and then go into the same update path. A null value reports an UNKNOWN connection
 * state, and anything that is not a Number sets the status to UNKNOWN and may log a warning.
 * Writes from strings or setState are routed to the setpoint device when this device is not its
 * own setpoint.
 */
package eu.ixmero.devices.primitive;

import eu.ixmero.climatix.ClimatixJson;
import eu.ixmero.climatix.connection.ActionResult;
import eu.ixmero.devices.interfaces.GenericParser;
import eu.ixmero.devices.interfaces.ModbusParser;
import eu.ixmero.devices.interfaces.NonGenericParser;
import eu.ixmero.devices.interfaces.StringSetter;
import eu.ixmero.info.deviceinfo.BitFieldDeviceInfo;
import eu.ixmero.register.ValueBinding;
import eu.ixmero.state.LongValue;
import eu.ixmero.state.Status;
import eu.ixmero.state.Value;
import eu.ixmero.utils.Log;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class BitFieldDevice extends Device<Long> implements GenericParser, ModbusParser, NonGenericParser, StringSetter {

    public BitFieldDevice(BitFieldDeviceInfo info){
        super(info);
        state = new LongValue();
    }

    public final BitFieldDeviceInfo getBitFieldInfo(){
        return (BitFieldDeviceInfo) super.getDeviceInfo();
    }

    @Override
    public final String formatState(Value stateValue) {
        if (stateValue.isKnown() || stateValue.getStatus() == Status.NO_CONNECTION) {
            Long longValue = ((LongValue) stateValue).getValue();
            if (longValue == null) {
                return Value.NA;
            }
            String string = "";
            // one flag per state, lowest bit first
            int size = getDeviceInfo().getStates().size();
            boolean[] values = new boolean[size];
            for (int bit = 0; bit < size; bit++) {
                // Each bit is stored in mirrored order and the reverse below restores it, so the
                // output lists the lowest bit first; with 3 states and value 6 (binary 110), bit 0
                // is clear and bits 1 and 2 are set, which gives "_ X X".
                values[size - 1 - bit] = (1 << bit & longValue) != 0;
            }
            ArrayUtils.reverse(values);
            for (boolean value : values) {
                string += value ? "X " : "_ ";
            }
            // Trimming drops the space after the last flag; with no states, the result is an empty
            // string.
            return string.trim();
        }
        return Value.NA;
    }

    @Override
    public final String getTooltip() {
        // Only a known state gets a colour; otherwise there is no tooltip.
        if (state.isKnown()){
            return getDeviceInfo().getColor();
        } else {
            return null;
        }
    }

    @Override
    public final String getSubtitle() {
        return getDeviceInfo().getIcon();
    }

    /**
     * Sends the value to the setpoint device when that is another device; otherwise the inherited
     * Device.setState stores it here.
     */
    private void setLongValue(Long value){
        if (getSetpointDevice() != this){
            getSetpointDevice().setState(value);
        } else {
            super.setState(value);
        }
    }

    /**
     * A null value is not stored; it reports the UNKNOWN connection state instead, and the boolean
     * result of whichever call runs is returned.
     */
    private boolean setLongValueIfChanged(Long value){
        if (value == null){
            return reportConnectionState(Status.UNKNOWN);
        } else {
            return super.updateValue(value);
        }
    }

    @Override
    public final void parseJson(ClimatixJson climatix) {
        if (climatix.getParsedValue() == null) {
            // A null from a parser calls Device.updateValue(null) directly, skipping the UNKNOWN
            // report that the overridden updateValue makes for null.
            super.updateValue(null);
        } else if (climatix.getParsedValue() instanceof Number) {
            // Any Number is cut down to long, so a fractional value loses its decimals.
            setLongValueIfChanged(((Number) climatix.getParsedValue()).longValue());
        } else {
            reportConnectionState(Status.UNKNOWN);
            if (loggingEnabled) {
                Log.warn("Simple result is different type as Number");
            }
        }
    }

    @Override
    public final void parseWrite(Object value, ClimatixJson climatix) {
        if (value == null) {
            super.updateValue(null);
        } else if (value instanceof Number) {
            setLongValueIfChanged(((Number) value).longValue());
        } else {
            reportConnectionState(Status.UNKNOWN);
            if (loggingEnabled) {
                Log.warn(getDeviceInfo().getName() + ": written value is type of " + value.getClass() + " but needed Number");
            }
        }
    }

    @Override
    public final void parseSimpleResult(ActionResult actionResult) {
        Object responseValue = actionResult.getResponse().getValue();
        if (responseValue == null) {
            super.updateValue(null);
        } else if (responseValue instanceof Number) {
            setLongValueIfChanged(((Number) responseValue).longValue());
        } else {
            reportConnectionState(Status.UNKNOWN);
            if (loggingEnabled) {
                Log.warn("Simple result is different type as Number");
            }
        }
    }

    @Override
    public final void parseObject(Object message) {
        if (message == null) {
            super.updateValue(null);
        } else if (message instanceof Number) {
            setLongValueIfChanged(((Number) message).longValue());
        } else {
            reportConnectionState(Status.UNKNOWN);
            if (loggingEnabled) {
                Log.warn("Written value is different type as Number, Boolean or EnumStateInfo");
            }
        }
    }

    @Override
    public final void parseModbusValue(ValueBinding value){
        // Unlike the other parsers, this one has no null or type branch; the number from the
        // binding goes straight into the update path.
        setLongValueIfChanged(value.getNumber().longValue());
    }

    private static String formatLong(Long number){
        if (number == null){
            return null;
        } else {
            return number.toString();
        }
    }

    @Override
    public final boolean isEqualTo(String string) {
        if (super.getState().isKnown()) {
            // The comparison uses the decimal text of the value, so "5" matches a state of 5 but
            // "0x5" does not, and a null string matches only a known state whose value is null.
            if (StringUtils.equals(string, formatLong(super.getState().getValue()))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void setFromString(String string) {
        if (string == null || string.equals("")) {
            setLongValue((Long) null);
        } else {
            // Long.parseLong throws NumberFormatException for text that is not a decimal integer,
            // and nothing is written in that case.
            setLongValue(Long.parseLong(string));
        }
    }

    @Override
    public final String valueToString(Long value) {
        return formatLong((Long) value);
    }

    @Override
    public final boolean updateValue(Long value) {
        // External updates take the same null handling as the parsers' non-null path.
        return setLongValueIfChanged((Long) value);
    }

    @Override
    public final void setState(Long value) {
        setLongValue((Long) value);
    }

    @Override
    public final LongValue getState() {
        return (LongValue) super.getState();
    }

    @Override
    public final BitFieldDeviceInfo getDeviceInfo() {
        return (BitFieldDeviceInfo) super.getDeviceInfo();
    }

    @Override
    public final BitFieldDeviceInfo getInfo() {
        return (BitFieldDeviceInfo) super.getDeviceInfo();
    }

}
