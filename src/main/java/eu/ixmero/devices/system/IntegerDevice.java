/*
 * Base for devices whose value is a Long held in a LongValue, letting text rules set and compare
 * that value. The comparison methods and getState all read through getIntegerState, so a subclass
 * that overrides it changes what every one of them sees.
 */
package eu.ixmero.devices.system;

import eu.ixmero.devices.interfaces.StringComparator;
import eu.ixmero.devices.interfaces.StringSetter;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.function.Function;
import eu.ixmero.info.deviceinfo.DeviceInfo;
import eu.ixmero.state.LongValue;
import eu.ixmero.state.Value;
import eu.ixmero.utils.Log;

import org.apache.commons.lang3.ObjectUtils;

public abstract class IntegerDevice extends Device<Long> implements StringComparator, StringSetter {

  public IntegerDevice(DeviceInfo deviceInfo) {
    super(deviceInfo);
    this.state = new LongValue();
  }

  public LongValue getIntegerState() {
    return (LongValue) super.getState();
  }

  /**
   * STRING SETTER BINDING
   */

  @Override
  public void setFromString(String value) {
    // When another device is the setpoint device, it must be an IntegerDevice and receives the
    // same text first; this device's own state is then set as well.
    if(getSetpointDevice() != this) ((IntegerDevice) getSetpointDevice()).setFromString(value);
    // Null or empty text clears the value. "12" sets 12, while "1.5" or "abc" only logs a warning
    // and leaves the state as it was.
    if(value == null || value.equals("")) setState((Long) null);
    else {
      try {
        setState(Long.valueOf(value));
      } catch(Exception ex) {
        Log.warn( "Unable to parse string to integer: " + value);
      }
    }
  }

  /**
   * END OF STRING SETTER BINDING
   */

  /**
   * STRING COMPARATOR BINDING
   */

  @Override
  public boolean isEqualTo(String value) {
    if(!getIntegerState().isKnown()) return false;
    // Empty text matches only a missing value, and only when the info marks the device as
    // automatable.
    if(value == null || value.equals("")) return getIntegerState().getValue() == null && getDeviceInfo().isAutomatable();
    try {
      return ObjectUtils.equals(Long.valueOf(value), getIntegerState().getValue());
    } catch(Exception ex) {
      return false;
    }
  }

  @Override
  public final boolean isLessThan(String value) {
    return compareValue(value, integer -> integer < 0);
  }

  @Override
  public final boolean isLessOrEqual(String value) {
    return compareValue(value, integer -> integer <= 0);
  }

  @Override
  public final boolean isGreaterThan(String value) {
    return compareValue(value, integer -> integer > 0);
  }

  @Override
  public final boolean isGreaterOrEqual(String value) {
    return compareValue(value, integer -> integer >= 0);
  }

  private boolean compareValue(String value, Function<Integer, Boolean> check) {
    try {
      LongValue state = getIntegerState();
      if(state == null || state.getValue() == null) return false;
      Long value2 = Long.valueOf(value);
      // compareTo gives a negative, zero or positive result, so a state of 5 against "7" yields a
      // negative one and isLessThan is true. A missing value gives false, and text that is not a
      // whole number is logged and also gives false.
      return check.apply(state.getValue().compareTo(value2));
    } catch (Exception ex) {
      Log.warn( ex);
      return false;
    }
  }

  /**
   * END OF STRING COMPARATOR BINDING
   */

  @Override
  public Value getState() {
    return getIntegerState();
  }
}
