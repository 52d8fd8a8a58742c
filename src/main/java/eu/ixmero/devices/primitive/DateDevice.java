/*
 * Turns each source of a date value into a ClimatixDate through the packed number, storing it in a
 * DateValue state. Those sources are Climatix JSON results, written values, simple action results,
 * plain objects and Modbus bindings. Any unexpected type reports UNKNOWN instead of updating.
 * formatDate turns the state into display text, and valueToString packs it back into a number.
 */
package eu.ixmero.devices.primitive;

import eu.ixmero.climatix.connection.ActionResult;
import eu.ixmero.climatix.ClimatixJson;
import eu.ixmero.devices.hardware.calendar.ClimatixDate;
import eu.ixmero.devices.interfaces.GenericParser;
import eu.ixmero.devices.interfaces.ModbusParser;
import eu.ixmero.devices.interfaces.NonGenericParser;
import eu.ixmero.info.deviceinfo.DateDeviceInfo;
import eu.ixmero.register.ValueBinding;
import eu.ixmero.state.DateValue;
import eu.ixmero.state.Status;
import eu.ixmero.state.Value;
import eu.ixmero.utils.DateUtils;
import eu.ixmero.utils.Log;

/**
 * A device with one Climatix date, read and written as the packed number of ClimatixDate.
 */
public class DateDevice extends Device<ClimatixDate> implements GenericParser, ModbusParser, NonGenericParser {

  public DateDevice(DateDeviceInfo info) {
    super(info);
    // Must be a DateValue, since getDateState casts to it.
    state = new DateValue();
  }

  public final DateValue getDateState() {
    return (DateValue) super.getState();
  }

  private DateDeviceInfo getDateInfo() {
    return (DateDeviceInfo) super.getDeviceInfo();
  }

  /**
   * Formats a date state. A date with any field ANY prints as dashes, like TimeDevice prints
   * ANY_TIME.
   */
  public static String formatDate(DateValue state) {
    // The last date is still shown during NO_CONNECTION; any other status that is not known gives
    // NA.
    if (!state.isKnown() && state.getStatus() != Status.NO_CONNECTION) return Value.NA;

    ClimatixDate date = state.getValue();
    if (date == null) return Value.NA;
    // A date with an ANY field, or an impossible one such as 31 February, prints as dashes.
    if (!date.isValid()) return "--.--.----";
    // Converted to the start of that day in Joda's default time zone before formatting.
    return DateUtils.formatDate(date.getDate().toDateTimeAtStartOfDay().getMillis());
  }

  @Override
  public final String formatState(Value<?> state) {
    // Any other state type gives NA.
    if (!(state instanceof DateValue)) return Value.NA;
    return formatDate((DateValue) state);
  }

  /**
   * USER INTERFACE
   */

  @Override
  public final String getTooltip() {
    return getDateInfo().getColor();
  }

  @Override
  public final String getSubtitle() {
    return getDateInfo().getIcon();
  }

  /**
   * END OF USER INTERFACE
   */

  /**
   * PARSER
   */

  @Override
  public final void parseJson(ClimatixJson returnParams) {
    // Null clears the date; a non-number leaves the value untouched and reports UNKNOWN.
    if (returnParams.getParsedValue() == null) updateValue(null);
    else if(returnParams.getParsedValue() instanceof Number) updateValue(new ClimatixDate(((Number) returnParams.getParsedValue()).longValue()));
    else {
      reportConnectionState(Status.UNKNOWN);
      if(loggingEnabled)  Log.warn( "Climatix result is different type as Number");
    }
  }

  @Override
  public final void parseWrite(Object value, ClimatixJson registerData) {
    // Unlike a read result, a written value may already be a ClimatixDate.
    if(value == null) updateValue(null);
    else if(value instanceof Number) updateValue(new ClimatixDate(((Number) value).longValue()));
    else if(value instanceof ClimatixDate) updateValue((ClimatixDate) value);
    else {
      reportConnectionState(Status.UNKNOWN);
      if(loggingEnabled)  Log.warn( getDateInfo().getName() + ": written value is type of " + value.getClass() + " but needed Number or ClimatixDate");
    }
  }

  @Override
  public final void parseSimpleResult(ActionResult result) {
    // The value sits in the response of the action result.
    Object val = result.getResponse().getValue();

    if(val == null) updateValue(null);
    else if(val instanceof Number) updateValue(new ClimatixDate(((Number) val).longValue()));
    else {
      reportConnectionState(Status.UNKNOWN);
      if(loggingEnabled)  Log.warn( "Simple result is different type as Number");
    }
  }

  @Override
  public final void parseObject(Object object) {
    if(object == null) updateValue(null);
    else if(object instanceof Number) updateValue(new ClimatixDate(((Number) object).longValue()));
    else if(object instanceof ClimatixDate) updateValue((ClimatixDate) object);
    else {
      reportConnectionState(Status.UNKNOWN);
      if(loggingEnabled)  Log.warn( "Written value is different type as Number");
    }
  }

  @Override
  public final void parseModbusValue(ValueBinding binding) {
    // The binding's number is used as the packed date without a null check.
    updateValue(new ClimatixDate(binding.getNumber().longValue()));
  }

  /**
   * END OF PARSER
   */

  @Override
  protected final String valueToString(ClimatixDate value) {
    // the packed date, -1 when there is no date
    return String.valueOf(value == null ? -1 : value.toLong());
  }
}
