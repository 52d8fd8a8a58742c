/*
 * Represents a controller's date and time as one DateTimeValue. Writing goes through six separate
 * year, month, day, hour, minute and second devices taken from the special device database. Values
 * from JSON, simple action results and Modbus registers arrive as numbers, and DurationFormatter
 * converts them before updateValue stores them. setDateTime splits a Joda DateTime into fields,
 * sets each part device, then forces sendState, which refreshes this device and all six parts. In
 * demo mode, read from a DelegatingController's info in the constructor, getState overwrites the
 * stored value with the current time on every call.
 */
package eu.ixmero.devices.hardware;

import eu.ixmero.devices.SpecialDeviceDatabase;
import eu.ixmero.devices.interfaces.GenericParser;
import eu.ixmero.devices.interfaces.ModbusParser;
import eu.ixmero.devices.interfaces.NonGenericParser;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.climatix.connection.ActionResult;
import eu.ixmero.climatix.ClimatixJson;
import eu.ixmero.controller.climatix.DelegatingController;
import eu.ixmero.info.deviceinfo.DateTimeDeviceInfo;
import eu.ixmero.register.ValueBinding;
import eu.ixmero.state.DateTimeValue;
import eu.ixmero.state.Status;
import eu.ixmero.state.Value;
import eu.ixmero.utils.DurationFormatter;
import eu.ixmero.utils.Log;
import eu.ixmero.utils.NumberUtils;

import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateTimeDevice extends Device implements GenericParser, ModbusParser, NonGenericParser {

    /**
     * Supplies the six part devices; visibility, sending and writing all go through it.
     */
    private final SpecialDeviceDatabase db; // database of special devices
    /**
     * Set only in the constructor and never changed afterwards in this class.
     */
    private boolean demoMode;

    public DateTimeDevice(DateTimeDeviceInfo info, SpecialDeviceDatabase db) {
        super(info);
        state = new DateTimeValue();
        this.db = db;
        if(getController() instanceof DelegatingController && ((DelegatingController) getController()).getInfo().isDemoMode()) {
            demoMode = true;
        }
    }

    @Override
    protected boolean checkVisibilityRules(Set visibilities) {
        if (db.getDateTimeYearDevice().isVisibleIn(visibilities)
            && db.getDateTimeMonthDevice().isVisibleIn(visibilities)
            && db.getDateTimeDayDevice().isVisibleIn(visibilities)
            && db.getDateTimeHourDevice().isVisibleIn(visibilities)
            && db.getDateTimeMinuteDevice().isVisibleIn(visibilities)
            && db.getDateTimeSecondDevice().isVisibleIn(visibilities)) {
            return true;
        }
        return false;
    }

    @Override
    public String valueToString(Object val) {
        return null;
    }

    @Override
    public String formatState(Value state) {
        // Only a non-null value with status KNOWN is formatted, as unpadded day and month, a
        // four-digit year and 24-hour time. Every other combination returns NA.
        if (!state.isKnown() && state.getStatus() != Status.NO_CONNECTION) {
            return Value.NA;
        }
        DateTimeFormatter formatter = DateTimeFormat.forPattern("d. M. yyyy HH:mm");
        if (state.getValue() != null && state.getStatus() == Status.KNOWN) {
            return formatter.print(((DateTimeValue) state).getValue());
        } else {
            return Value.NA;
        }
    }

    @Override
    public void setState(Object val) {
        setDateTime((DateTime) val);
    }

    @Override
    public void parseJson(ClimatixJson data) {
        // A null value clears the state through updateValue(null). A value that is not a Number
        // stores nothing and marks the connection state UNKNOWN.
        if (data.getParsedValue() == null) {
            updateValue(null);
        } else if (data.getParsedValue() instanceof Number) {
            updateValue(DurationFormatter.convert((Number) data.getParsedValue()));
        } else {
            reportConnectionState(Status.UNKNOWN);
            Log.warn("Simple result is different type as Number");
        }
    }

    @Override
    public void parseWrite(Object data, ClimatixJson json) {
        Log.warn("Not implemented");
    }

    @Override
    public void parseSimpleResult(ActionResult data) {
        // Handles the response value of an action result the same way parseJson handles a parsed
        // value.
        if (data.getResponse().getValue() == null) {
            updateValue(null);
        } else if (data.getResponse().getValue() instanceof Number) {
            updateValue(DurationFormatter.convert((Number) data.getResponse().getValue()));
        } else {
            reportConnectionState(Status.UNKNOWN);
            Log.warn("Simple result is different type as Number");
        }
    }

    @Override
    public void parseModbusValue(ValueBinding binding) {
        // There is no null or type check here; the binding's number goes straight to the
        // converter.
        updateValue(DurationFormatter.convert(binding.getNumber()));
    }

    @Override
    public void parseObject(Object data) {
        Log.warn("Not implemented");
    }

    @Override
    public DateTimeValue getState() {
        // The status is saved first and written back after setKnownValue. The returned value
        // therefore keeps the stored status together with the current time.
        if (demoMode) {
            Status status = super.getState().getStatus();
            DateTimeValue value = (DateTimeValue) super.getState();
            value.setKnownValue(new DateTime());
            value.setStatus(status);
            return value;
        }

        return (DateTimeValue) super.getState();
    }

    @Override
    public DateTimeDeviceInfo getInfo() {
        return (DateTimeDeviceInfo) super.getInfo();
    }

    @Override
    public void sendState(boolean force, boolean updateStatus) {
        super.sendState(force, updateStatus);
        // Any exception, such as a part device missing from the database, skips the remaining
        // sends and is only logged.
        try {
            db.getDateTimeYearDevice().sendState(force, updateStatus);
            db.getDateTimeMonthDevice().sendState(force, updateStatus);
            db.getDateTimeDayDevice().sendState(force, updateStatus);
            db.getDateTimeHourDevice().sendState(force, updateStatus);
            db.getDateTimeMinuteDevice().sendState(force, updateStatus);
            db.getDateTimeSecondDevice().sendState(force, updateStatus);
        } catch (Exception ex) {
            Log.warn("Missing special device while refresh", ex);
        }
    }

    public void setDateTime(DateTime dt) {
        // A null date is ignored and nothing is sent.
        if (dt == null) {
            return;
        }
        try {
            db.getDateTimeYearDevice().setValue(NumberUtils.toBigDecimal(dt.getYear()));
            // Each field is read through the DateTime's own chronology; in the ISO chronology the
            // month runs 1-12 and the hour 0-23.
            db.getDateTimeMonthDevice().setValue(NumberUtils.toBigDecimal(dt.getChronology().monthOfYear().get(dt.getMillis())));
            db.getDateTimeDayDevice().setValue(NumberUtils.toBigDecimal(dt.getChronology().dayOfMonth().get(dt.getMillis())));
            db.getDateTimeHourDevice().setValue(NumberUtils.toBigDecimal(dt.getChronology().hourOfDay().get(dt.getMillis())));
            db.getDateTimeMinuteDevice().setValue(NumberUtils.toBigDecimal(dt.getChronology().minuteOfHour().get(dt.getMillis())));
            db.getDateTimeSecondDevice().setValue(NumberUtils.toBigDecimal(dt.getChronology().secondOfMinute().get(dt.getMillis())));
        } catch (Exception ex) {
            Log.warn("Cannot set time " + dt, ex);
        }
        // Runs even when setting a part failed, and forces a send of this device and all six parts
        // with updateStatus false.
        sendState(true, false);
    }

}
