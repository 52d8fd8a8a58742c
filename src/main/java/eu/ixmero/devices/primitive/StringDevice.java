/*
 * Holds a text value for a device described by StringDeviceInfo, kept in a StringValue. Each
 * parser entry point (JSON reply, write echo, simple action result or plain object) turns its
 * input into a string or null and hands it to updateValue, while Modbus bindings supply their
 * string directly. valueToString renders the value as a quoted, escaped literal. isEqualTo and
 * setFromString let text rules compare and set it.
 */
package eu.ixmero.devices.primitive;

import eu.ixmero.climatix.connection.ActionResult;
import eu.ixmero.climatix.ClimatixJson;
import eu.ixmero.devices.interfaces.GenericParser;
import eu.ixmero.devices.interfaces.ModbusParser;
import eu.ixmero.devices.interfaces.NonGenericParser;
import eu.ixmero.devices.interfaces.StringSetter;
import eu.ixmero.info.deviceinfo.StringDeviceInfo;
import eu.ixmero.register.ValueBinding;
import eu.ixmero.state.StringValue;
import eu.ixmero.state.Value;

import org.apache.commons.lang3.ObjectUtils;

public class StringDevice extends Device implements GenericParser, ModbusParser, NonGenericParser, StringSetter {

  public StringDevice(StringDeviceInfo info) {
    super(info);
    state = new StringValue();
  }

  public final StringValue getStringState() {
    return (StringValue) super.getState();
  }

  public final StringDeviceInfo getStringInfo() {
    return (StringDeviceInfo) super.getDeviceInfo();
  }

  /**
   * PARSER
   */

  @Override
  public final void parseJson(ClimatixJson returnParams) {
    // Null stays null, a String is kept as is and anything else goes through String.valueOf, so an
    // Integer 42 becomes "42". The other parsers below follow the same rule.
    if (returnParams.getParsedValue() == null) updateValue(null);
    else if(returnParams.getParsedValue() instanceof String) updateValue((String) returnParams.getParsedValue());
    else updateValue(String.valueOf(returnParams.getParsedValue()));
  }

  @Override
  public final void parseWrite(Object value, ClimatixJson registerData) {
    if(value == null) updateValue(null);
    else if(value instanceof String) updateValue((String) value);
    else updateValue(String.valueOf(value));
  }

  @Override
  public final void parseSimpleResult(ActionResult result) {
    Object val = result.getResponse().getValue();
    if(val == null) updateValue(null);
    else if(val instanceof String) updateValue((String) val);
    else updateValue(String.valueOf(val));
  }

  @Override
  public final void parseObject(Object object) {
    if(object == null) updateValue(null);
    else if(object instanceof String) updateValue((String) object);
    else updateValue(String.valueOf(object));
  }

  @Override
  public final void parseModbusValue(ValueBinding binding) {
    updateValue(binding.getString());
  }

  /**
   * END OF PARSER
   */

  /**
   * USER INTERFACE
   */

  @Override
  public final String getSubtitle() {
    return getStringInfo().getIcon();
  }

  @Override
  public final String valueToString(Object value) {
    // Backslashes are doubled before quotes are escaped, because in the other order the backslash
    // added before each quote would be doubled again. Tracing a"b\ gives a"b\\, then a\"b\\, then
    // "a\"b\\" once wrapped in outer quotes.
    String str = (String) value;
    if(str == null) return null;
    str = str.replace("\\", "\\\\");
    str = str.replace("\"", "\\\"");
    return "\"" + str + "\"";
  }


  @Override
  public final String getTooltip() {
    String state = getStateText();
    // A missing, empty or Value.NA state text yields no tooltip; otherwise the info's color string
    // is returned.
    if(state == null || state.isEmpty() || state.equals(Value.NA)) return null;

    return getStringInfo().getColor();
  }

  /**
   * END OF USER INTERFACE
   */

  @Override
  public final boolean isEqualTo(String value) {
    // An unknown state never matches, not even a null argument; for a known state
    // ObjectUtils.equals treats two nulls as equal.
    return getStringState().isKnown() && ObjectUtils.equals(value, getStringState().getValue());
  }

  @Override
  public final void setFromString(String str) {
    setState(str);
  }
}
