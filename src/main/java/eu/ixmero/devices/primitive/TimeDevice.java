/*
 * Keeps a time of day as a Joda LocalTime inside a TimeValue. Numbers arriving through JSON, write
 * echoes, action results, plain objects or Modbus are turned into a LocalTime by
 * DurationFormatter.toLocalTime before reaching updateValue, and write echoes and plain objects
 * may also pass a LocalTime directly. formatState renders the stored time for display, and
 * valueToString packs it into one number.
 */
package eu.ixmero.devices.primitive;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.climatix.connection.ActionResult;
import eu.ixmero.climatix.ClimatixJson;
import eu.ixmero.devices.interfaces.GenericParser;
import eu.ixmero.devices.interfaces.ModbusParser;
import eu.ixmero.devices.interfaces.NonGenericParser;
import eu.ixmero.info.deviceinfo.TimeDeviceInfo;
import eu.ixmero.register.ValueBinding;
import eu.ixmero.state.Status;
import eu.ixmero.state.TimeValue;
import eu.ixmero.state.Value;
import eu.ixmero.utils.DurationFormatter;
import eu.ixmero.utils.Log;

import java.util.Date;

import org.joda.time.LocalTime;

public class TimeDevice extends Device implements GenericParser, ModbusParser, NonGenericParser {

  public TimeDevice(TimeDeviceInfo info) {
    super(info);
    state = new TimeValue();
  }

  public final TimeValue getTimeState() {
    return (TimeValue) super.getState();
  }

  private TimeDeviceInfo getTimeInfo() {
    return (TimeDeviceInfo) super.getDeviceInfo();
  }

  @Override
  public final String formatState(Value state) {
    if (!(state instanceof TimeValue)) return Value.NA;
    // A state whose status is NO_CONNECTION is still formatted even when not known; every other
    // unknown state shows Value.NA.
    if(!state.isKnown() && state.getStatus() != Status.NO_CONNECTION) return Value.NA;

    // A TimeValue flagged as any time shows --:-- instead of a clock reading.
    if (((TimeValue) state).isAnyTime()) return "--" + ":" + "--";
    else {
      LocalTime time = (LocalTime) state.getValue();

      // With a configured date format, the time's milliseconds since midnight are wrapped in a
      // Date and formatted by it; otherwise the fixed HH:mm pattern is used, so 08:05:30 prints
      // 08:05.
      if (GlobalContext.dateFormat != null) {
        return GlobalContext.dateFormat.format(new Date(time.millisOfDay().get()));
      } else {
        return org.joda.time.format.DateTimeFormat.forPattern("HH:mm").print(time);
      }
    }
  }

  /**
   * USER INTERFACE
   */

  @Override
  public final String getTooltip() {
    return getTimeInfo().getColor();
  }

  @Override
  public final String getSubtitle() {
    return getTimeInfo().getIcon();
  }

  /**
   * END OF USER INTERFACE
   */

  /**
   * PARSER
   */

  @Override
  public final void parseJson(ClimatixJson returnParams) {
    if (returnParams.getParsedValue() == null) updateValue(null);
    else if(returnParams.getParsedValue() instanceof Number) updateValue(DurationFormatter.toLocalTime(((Number) returnParams.getParsedValue()).longValue()));
    else {
      // Any type other than Number leaves the value untouched and marks the connection state
      // UNKNOWN, and a warning is logged only when logging is enabled.
      reportConnectionState(Status.UNKNOWN);
      if(loggingEnabled)  Log.warn( "Simple result is different type as Number");
    }
  }

  @Override
  public final void parseWrite(Object value, ClimatixJson registerData) {
    // Unlike parseJson and parseSimpleResult, a write echo may already be a LocalTime, which is
    // stored without conversion.
    if(value == null) updateValue(null);
    else if(value instanceof Number) updateValue(DurationFormatter.toLocalTime(((Number) value).longValue()));
    else if(value instanceof LocalTime) updateValue((LocalTime) value);
    else {
      reportConnectionState(Status.UNKNOWN);
      if(loggingEnabled)  Log.warn( getTimeInfo().getName() + ": written value is type of " + value.getClass() + " but needed Number or LocalTime");
    }
  }

  @Override
  public final void parseSimpleResult(ActionResult result) {
    Object val = result.getResponse().getValue();

    if(val == null) updateValue(null);
    else if(val instanceof Number) updateValue(DurationFormatter.toLocalTime(((Number) val).longValue()));
    else {
      reportConnectionState(Status.UNKNOWN);
      if(loggingEnabled)  Log.warn( "Simple result is different type as Number");
    }
  }

  @Override
  public final void parseObject(Object object) {
    if(object == null) updateValue(null);
    else if(object instanceof Number) updateValue(DurationFormatter.toLocalTime(((Number) object).longValue()));
    else if(object instanceof LocalTime) updateValue((LocalTime) object);
    else {
      reportConnectionState(Status.UNKNOWN);
      if(loggingEnabled)  Log.warn( "Written value is different type as Number");
    }

  }

  @Override
  public final void parseModbusValue(ValueBinding binding) {
    updateValue(DurationFormatter.toLocalTime(binding.getNumber().longValue()));
  }

  /**
   * END OF PARSER
   */

  @Override
  public final String valueToString(Object value) {
    // For 08:30:15 the result is 15 << 16 = 983040 plus 30 << 8 = 7680 plus the hour 8, giving
    // 990728, so the hour sits in the low byte.
    LocalTime dateTime = (LocalTime) value;

    // packs the time fields into one number, -1 when there is no time
    return String.valueOf(dateTime == null ? -1 : (dateTime.getSecondOfMinute() << 16) + (dateTime.getMinuteOfHour() << 8) + dateTime.getHourOfDay());
  }
}
