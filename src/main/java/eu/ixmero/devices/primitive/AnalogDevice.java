/*
 * Numeric device whose state is a decimal value bounded by a min and max range, formatted for
 * display with precision, sign and unit. When the device is writable and a range limit is dynamic,
 * the constructor builds read-only inner AnalogDevices whose readings tighten that limit. When the
 * unit comes from an external binding, it builds an enum device and a string device on the same
 * binding and later disposes whichever one proves redundant. Incoming values from every parse
 * entry point end in updateValue, while writes go through setValue, which checks the current
 * limits first. sendState also forwards to the inner devices.
 */
package eu.ixmero.devices.primitive;

import eu.ixmero.devices.StateListener;
import eu.ixmero.devices.StateUpdateMode;
import eu.ixmero.devices.interfaces.GenericParser;
import eu.ixmero.devices.interfaces.ModbusParser;
import eu.ixmero.devices.interfaces.NonGenericParser;
import eu.ixmero.devices.interfaces.StringComparator;
import eu.ixmero.devices.interfaces.StringSetter;
import eu.ixmero.climatix.ClimatixJson;
import eu.ixmero.climatix.connection.ActionResult;
import eu.ixmero.controller.climatix.ValueType;
import eu.ixmero.function.Function;
import eu.ixmero.info.TopologyInfo;
import eu.ixmero.info.controllerinfo.ClimatixJSONControllerInfo;
import eu.ixmero.info.deviceinfo.AnalogDeviceInfo;
import eu.ixmero.info.deviceinfo.EnumDeviceInfo;
import eu.ixmero.info.deviceinfo.StringDeviceInfo;
import eu.ixmero.register.ValueBinding;
import eu.ixmero.state.DecimalValue;
import eu.ixmero.state.Status;
import eu.ixmero.state.Value;
import eu.ixmero.localization.Translator;
import eu.ixmero.utils.Log;
import eu.ixmero.utils.NumberUtils;

import java.math.BigDecimal;

import org.apache.commons.lang3.ObjectUtils;

public class AnalogDevice extends Device implements GenericParser, ModbusParser, NonGenericParser, StringComparator, StringSetter {

    /**
     * Device holding minimum value of min range if dynamic limits are used.
     */
    private AnalogDevice minLimitDevice;
    /**
     * Device holding maximum value of max range if dynamic limits are used.
     */
    private AnalogDevice maxLimitDevice;
    /**
     * Device holding information about unit at inner enum place if external unit is used.
     */
    private EnumDevice unitEnumDevice;
    /**
     * Device holding information about unit at inner string place if external unit is used.
     */
    private StringDevice unitStringDevice;
    /**
     * Min value of range loaded from controller JSON result.
     */
    private BigDecimal minLimit;
    /**
     * Max value of range loaded from controller JSON result.
     */
    private BigDecimal maxLimit;
    /**
     * Unit loaded from controller without generic mapping as descr object from JSON result.
     */
    private String unitString;
    /**
     * Lock shared by the unit device listeners so that only one of the two unit devices is disposed.
     */
    private final Object unitDisposeLock = new Object();

    /**
     * The cast relies on the info handed to the base class being the AnalogDeviceInfo passed to
     * the constructor.
     */
    @Override
    public final AnalogDeviceInfo getDeviceInfo() {
        return (AnalogDeviceInfo) super.getDeviceInfo();
    }

    public AnalogDevice(AnalogDeviceInfo deviceInfo) {
        super(deviceInfo);
        // getState casts this field to DecimalValue, so it must stay a DecimalValue.
        this.state = new DecimalValue();

        // Skipped for checked read-only devices; minLimitDevice then stays null, and getMinLimit
        // returns null whenever the min limit is flagged dynamic.
        if (!this.getDeviceInfo().isCheckedReadonly() && deviceInfo.hasMinLimitDynamic()) {
            // Initialize min value inner device
            AnalogDeviceInfo info = new AnalogDeviceInfo(deviceInfo.getName() + " - minLimit");
            info.setReadonly(true);
            info.setControllerId(deviceInfo.getControllerId());
            // The inner device gets static limits and a static unit, so its own constructor builds
            // no further inner devices.
            info.setMinLimitDynamic(false);
            info.setMaxLimitDynamic(false);
            info.setUnitSource(AnalogDeviceInfo.UnitSource.STATIC);
            // The inner device polls the min-limit binding, and its value becomes this device's
            // dynamic lower bound.
            info.getReadBinding().copyFrom(deviceInfo.getMinLimitBinding());
            this.minLimitDevice =  new AnalogDevice(info);
            // A change of the limit is reported to this device's listeners as META, not as a value
            // change.
            this.minLimitDevice.addListener(false, StateUpdateMode.CHANGE, () -> this.notifyListeners(StateUpdateMode.META));
        }
        // Mirrors the min-limit setup for the upper bound, with the same read-only condition.
        if (!this.getDeviceInfo().isCheckedReadonly() && deviceInfo.hasMaxLimitDynamic()) {
            // Initialize max value inner device
            AnalogDeviceInfo info = new AnalogDeviceInfo(deviceInfo.getName() + " - maxLimit");
            info.setReadonly(true);
            info.setControllerId(deviceInfo.getControllerId());
            info.setMinLimitDynamic(false);
            info.setMaxLimitDynamic(false);
            info.setUnitSource(AnalogDeviceInfo.UnitSource.STATIC);
            info.getReadBinding().copyFrom(deviceInfo.getMaxLimitBinding());
            this.maxLimitDevice =  new AnalogDevice(info);
            this.maxLimitDevice.addListener(false, StateUpdateMode.CHANGE, () -> this.notifyListeners(StateUpdateMode.META));
        }
        // Both unit devices read the same external unit binding, one as an enum and one as a
        // string, until one of them is disposed.
        if (deviceInfo.getUnitSource() == AnalogDeviceInfo.UnitSource.EXTERNAL_DYNAMIC) {
            // Initialize string inner device
            StringDeviceInfo info = new StringDeviceInfo(deviceInfo.getName() + " - unitStringMember");
            info.setReadonly(true);
            info.setControllerId(deviceInfo.getControllerId());
            info.getReadBinding().copyFrom(deviceInfo.getExternalUnitBinding());
            info.setInner(true);
            this.unitStringDevice =  new StringDevice(info);
            // A unit change alters the formatted text, so it is reported as CHANGE.
            this.unitStringDevice.addListener(false, StateUpdateMode.CHANGE, () -> this.notifyListeners(StateUpdateMode.CHANGE));
            // An anonymous class is used instead of a lambda so that 'this' inside refers to the
            // listener itself, which removeListener needs.
            this.unitStringDevice.addListener(false, StateUpdateMode.ALWAYS, new StateListener() {
                @Override
                public void stateUpdated() {
                    // Dispose the string unit device once the enum unit device knows the unit
                    new Thread(() -> {
                        // The work runs on a new thread, and the shared lock keeps the two
                        // listeners' decisions from interleaving.
                        synchronized (unitDisposeLock) {
                            // With no state on the enum device, the string device is kept, and
                            // this listener stops watching.
                            if (!unitEnumDevice.hasState()) {
                                unitStringDevice.removeListener(StateUpdateMode.ALWAYS, this);
                            } else if (unitEnumDevice.getEnumValue().isKnown()) {
                                // The enum device already knows the unit, so the string device is
                                // redundant.
                                unitStringDevice.dispose();
                            } else if (unitStringDevice.getStringState().isKnown()) {
                                // Only the string device knows the unit, so it is kept and this
                                // listener detaches; if neither knows it yet, the listener stays
                                // for the next update.
                                unitStringDevice.removeListener(StateUpdateMode.ALWAYS, this);
                            }
                        }
                    }).start();
                }
            });
            // Initialize enum inner device
            EnumDeviceInfo einfo = new EnumDeviceInfo(deviceInfo.getName() + " - unitEnumMember");
            einfo.setReadonly(true);
            einfo.setControllerId(deviceInfo.getControllerId());
            einfo.getReadBinding().copyFrom(deviceInfo.getExternalUnitBinding());
            einfo.setInner(true);
            this.unitEnumDevice =  new EnumDevice(einfo);
            this.unitEnumDevice.addListener(false, StateUpdateMode.CHANGE, () -> this.notifyListeners(StateUpdateMode.CHANGE));
            this.unitEnumDevice.addListener(false, StateUpdateMode.ALWAYS, new StateListener() {
                @Override
                public void stateUpdated() {
                    // Dispose the enum unit device once the string unit device knows the unit
                    new Thread(() -> {
                        // Same decision as the string listener, with the roles of the two devices
                        // swapped.
                        synchronized (unitDisposeLock) {
                            if (!unitStringDevice.hasState()) {
                                unitEnumDevice.removeListener(StateUpdateMode.ALWAYS, this);
                            } else if (unitStringDevice.getStringState().isKnown()) {
                                // The string device knows the unit, so the enum device is
                                // redundant.
                                unitEnumDevice.dispose();
                            } else if (unitEnumDevice.getEnumValue().isKnown()) {
                                unitEnumDevice.removeListener(StateUpdateMode.ALWAYS, this);
                            }
                        }
                    }).start();
                }
            });
        }
    }

    @Override
    public final DecimalValue getState() {
        return (DecimalValue) super.getState();
    }

    public final void setValue(BigDecimal value) {
        // When another device is the setpoint, the value is forwarded to it and no limit check
        // happens here.
        if (this.getSetpointDevice() != this) {
            this.getSetpointDevice().setState(value);
            return;
        }

        // A null value means AUTO, which only automatable devices accept.
        if (value == null) {
            if (this.getDeviceInfo().isAutomatable()) {
                super.setState((BigDecimal) null);
            } else {
                Log.warn("Setting AUTO state on not Automatable device. No state change executed.");
            }
        } else {
            // Either limit can be null while its dynamic limit device has no known value; the
            // write is then refused.
            BigDecimal from = this.getMinLimit();
            BigDecimal to = this.getMaxLimit();

            if (from == null || to == null) {
                Log.error("Limits not known. No state change executed.");
            } else if (value.compareTo(from) < 0 || value.compareTo(to) > 0) {
                Log.error("State value to be set is out of bounds. No state change executed.");
            } else {
                super.setState(value);
            }
        }
    }

    @Override
    public final void sendState(boolean doNotify, boolean forceSend) {
        // Each limit device is sent along with this device; the unit devices are sent only while
        // they hold a state.
        super.sendState(doNotify, forceSend);
        if (minLimitDevice != null) {
            minLimitDevice.sendState(doNotify, forceSend);
        }
        if (maxLimitDevice != null) {
            maxLimitDevice.sendState(doNotify, forceSend);
        }
        if (unitEnumDevice != null && unitEnumDevice.hasState()) {
            unitEnumDevice.sendState(doNotify, forceSend);
        }
        if (unitStringDevice != null && unitStringDevice.hasState()) {
            unitStringDevice.sendState(doNotify, forceSend);
        }
    }

    public final BigDecimal getMinLimit() {
        // The result is NumberUtils.max of the dynamic reading, the JSON low limit and the
        // configured min. For example, readings 5, 0 and 2 give 5.
        if (this.getDeviceInfo().hasMinLimitDynamic()) {
            if (minLimitDevice != null && minLimitDevice.getState().isKnown()) {
                return NumberUtils.max(minLimitDevice.getState().getValue(), minLimit, NumberUtils.toDecimal(this.getDeviceInfo().getMinValue()));
            } else {
                // An unknown dynamic limit yields null, which setValue treats as "limits not
                // known" and formatState treats as unbounded.
                return null;
            }
        } else {
            return NumberUtils.max(minLimit,  NumberUtils.toDecimal(this.getDeviceInfo().getMinValue()));
        }
    }

    public final BigDecimal getMaxLimit() {
        // The result is NumberUtils.min of the dynamic reading, the JSON high limit and the
        // configured max; it is null while the dynamic reading is unknown.
        if (this.getDeviceInfo().hasMaxLimitDynamic()) {
            if (maxLimitDevice != null && maxLimitDevice.getState().isKnown()) {
                return NumberUtils.min(maxLimitDevice.getState().getValue(), maxLimit, NumberUtils.toDecimal(this.getDeviceInfo().getMaxValue()));
            } else {
                return null;
            }
        } else {
            return NumberUtils.min(maxLimit,  NumberUtils.toDecimal(this.getDeviceInfo().getMaxValue()));
        }
    }

    public final String getUnit() {
        if (this.getDeviceInfo().getUnitSource() == null) {
            return null;
        }
        switch (this.getDeviceInfo().getUnitSource()) {
            case STATIC:
                return this.getDeviceInfo().getUnit();
            case DYNAMIC:
                // Only JSON controllers without generic mapping use the descr text stored by
                // parseJson; all others use the configured unit.
                if (this.getController().getInfo() instanceof ClimatixJSONControllerInfo && !((ClimatixJSONControllerInfo) this.getController().getInfo()).hasGenericMapping())
                    return unitString;
                else
                    return this.getDeviceInfo().getUnit();
            case EXTERNAL_DYNAMIC:
                // The enum device's text is preferred when both unit devices know a value.
                if (unitEnumDevice != null && unitEnumDevice.hasState() && unitEnumDevice.state.isKnown()) {
                    return unitEnumDevice.getStateText();
                } else if (unitStringDevice != null && unitStringDevice.hasState() && unitStringDevice.state.isKnown()) {
                    return unitStringDevice.getStateText();
                } else {
                    return null;
                }
            default:
                return null;
        }
    }

    @Override
    public final String formatState(Value state) {
        return formatState(state, false);
    }

    public final String formatState(Value<?> state, boolean writing) {
        // Non-decimal states and unknown states are shown as NA; an unknown state is still
        // formatted when its status is NO_CONNECTION.
        if (!(state instanceof DecimalValue))
            return Value.NA;

        if (!state.isKnown() && state.getStatus() != Status.NO_CONNECTION)
            return Value.NA;

        // A null value is the AUTO state and shows as "Auto" only on automatable devices.
        if (state.getValue() == null) {
            if (this.getDeviceInfo().isAutomatable())
                return "Auto";
            else
                return Value.NA;
        }

        Number value = (Number) state.getValue();
        Double numberValue = value.doubleValue();

        // Unless out-of-range display is enabled, the value is rounded with the read precision,
        // checked against the limits, and shown as "-" when outside; a null limit counts as
        // unbounded.
        if (!this.getDeviceInfo().isShowOutOfRange()) {
            double min = getMinLimit() != null ? getMinLimit().doubleValue() : -Double.MAX_VALUE;
            double max = getMaxLimit() != null ? getMaxLimit().doubleValue() : Double.MAX_VALUE;

            double numberPrecisedValue = NumberUtils.round(numberValue, this.getDeviceInfo().getReadPrecision()).doubleValue();
            if (numberPrecisedValue < min || numberPrecisedValue > max) {
                return "-";
            }
        }

        Double correctPrecision;
        // Writing uses the write precision and display uses the read precision; either falls back
        // to 1.0 when unset.
        if (writing)
            correctPrecision =  this.getDeviceInfo().getWritePrecision() != null ? this.getDeviceInfo().getWritePrecision() : 1.0;
        else
            correctPrecision =  this.getDeviceInfo().getReadPrecision() != null ? this.getDeviceInfo().getReadPrecision() : 1.0;

        String valueString;
        // For HSV colors the int holds hue in the upper bits, saturation in the middle byte and
        // value in the low byte. Only the low byte is shown, as a percentage: 0x80 gives
        // 128/255*100, about 50.2, before rounding.
        if (this.getDeviceInfo().getGuiType() == TopologyInfo.GuiType.ANALOG_COLOR_HSV) {
            try {
                int rgbLong = ((Number)state.getValue()).intValue();
                float[] hsv = new float[]{(rgbLong >>> 16) / 255.0F * 360.0F,
                        (rgbLong >>> 8 & 0xff) / 255.0F, (rgbLong & 0xff) / 255.0F};
                valueString = NumberUtils.round(hsv[2] * 100, correctPrecision).toPlainString();
            } catch (Exception e) {
                Log.error("Cannot parse HSV " + e);
                return Value.NA;
            }
        } else {
            valueString = NumberUtils.round(numberValue, correctPrecision).toPlainString();
        }

        // No space is placed before a unit that is exactly a degree sign, single quote or double
        // quote. So "°" gives "21.5°", while "%" gives "21.5 %".
        String space = (this.getUnit() != null && !(this.getUnit().equals("\u00b0") ||
                this.getUnit().equals("'") ||
                this.getUnit().equals("\"")) ? " " : "");
        // The plus sign is tested on the unrounded value and also applies to zero.
        String sign = this.getDeviceInfo().isShowPlusSign() && numberValue >= 0 ? "+" : "";
        // The unit is appended only when getUnit returns non-null, and it is translated first if
        // the info asks for that.
        return sign + valueString + (this.getUnit() != null ?  space +
                (this.getDeviceInfo().getTranslateUnit() ? Translator.translate(this.getUnit(), new String[0]) : this.getUnit()) : "");
    }


    @Override
    public final void parseJson(ClimatixJson data) {
        // Load value to state
        if (data.getParsedValue() == null) {
            // A null parsed value is loaded as the null (AUTO) state.
            updateValue((BigDecimal) null);
        } else if (data.getParsedValue() instanceof Number) {
            updateValue(NumberUtils.toDecimal((Number) data.getParsedValue()));
        } else {
            // A non-numeric value leaves the stored value untouched here and only marks the status
            // UNKNOWN.
            reportConnectionState(Status.UNKNOWN);
            if (loggingEnabled)
                Log.error(getDisplayName() + ": ClimatixJSON result is type of " + data.getParsedValue().getClass() + " but needed BigDecimal");
        }
        // Load unit
        if (data.getRepresentation() == ValueType.REAL || data.getRepresentation() == ValueType.INTEGER) {
            // The descr text is the unit that getUnit returns in DYNAMIC mode for controllers
            // without generic mapping.
            String unit = data.getDescr();
            if (!ObjectUtils.equals(this.unitString, unit)) {
                this.unitString = unit;
                this.notifyListeners(StateUpdateMode.CHANGE);
            }

            // Load max range
            BigDecimal newMax = data.getHighDecimal();
            Number oldMax = this.maxLimit;
            // The max limits are compared by doubleValue, so 10 and 10.0 count as equal and no
            // META event fires.
            if (!(oldMax == null ? newMax == null : newMax != null && oldMax.doubleValue() == newMax.doubleValue())) {
                this.maxLimit = newMax;
                this.notifyListeners(StateUpdateMode.META);
            }
            // Load min range
            BigDecimal newMin = data.getLowDecimal();
            // The min limits use ObjectUtils.equals, which compares BigDecimal with scale, so 10
            // and 10.0 count as different and trigger META.
            if (!ObjectUtils.equals(this.minLimit, newMin)) {
                this.minLimit = newMin;
                this.notifyListeners(StateUpdateMode.META);
            }
        }
    }


    @Override
    public final void parseWrite(Object result, ClimatixJson data) {
        // Only the echoed write result is loaded; the JSON argument is not read here.
        if (result == null) {
            this.updateValue((BigDecimal) null);
        } else if (result instanceof Number) {
            this.updateValue(NumberUtils.toDecimal((Number) result));
        } else {
            this.reportConnectionState(Status.UNKNOWN);
            if (this.loggingEnabled)
                Log.error(this.getDisplayName() + ": written value is type of " + result.getClass() + " but needed Number");
        }
    }

    @Override
    public final void parseSimpleResult(ActionResult result) {
        // Same null, Number and other split as parseObject, applied to the response value.
        Object value = result.getResponse().getValue();
        if (value == null) {
            this.updateValue((BigDecimal) null);
        } else if (value instanceof Number) {
            this.updateValue(NumberUtils.toDecimal((Number) value));
        } else {
            this.reportConnectionState(Status.UNKNOWN);
            if (this.loggingEnabled)
                Log.error("Simple result is different type as BigDecimal");
        }
    }

    @Override
    public final void parseObject(Object object) {
        if (object == null) {
            this.updateValue((BigDecimal) null);
        } else if (object instanceof Number) {
            this.updateValue( NumberUtils.toDecimal((Number) object));
        } else {
            this.reportConnectionState(Status.UNKNOWN);
            if (this.loggingEnabled)
                Log.error("Written value is different type as BigDecimal");
        }
    }

    @Override
    public final void parseModbusValue(ValueBinding value) {
        // No type check is done: the binding's number is converted straight to a decimal.
        this.updateValue(NumberUtils.toDecimal(value.getNumber()));
    }

    @Override
    public final void setFromString(String value) {
        try {
            // A null text means AUTO. A text that fails to parse, or a refused write, is only
            // logged, and the state is not changed.
            if (value == null) {
                setValue((BigDecimal) null);
                return;
            }
            setValue(NumberUtils.toDecimal(value));
        } catch (Exception e) {
            Log.error("Error setting value", e);
        }
    }

    @Override
    public final boolean isEqualTo(String o) {
        DecimalValue s = this.getState();
        // An unknown state never equals anything, and text that cannot be converted compares as
        // unequal.
        if (!s.isKnown())
            return false;
        try {
            return s.equalsValue(NumberUtils.toDecimal(o));
        } catch (Exception e) {
            Log.error("Cannot compare state with " + o, e);
            return false;
        }
    }

    @Override
    public final boolean isLessThan(String o) {
        return this.evaluateCompare(o, key -> key < 0);
    }

    @Override
    public final boolean isLessOrEqual(String o) {
        return this.evaluateCompare(o, key -> key <= 0);
    }

    @Override
    public final boolean isGreaterThan(String o) {
        return this.evaluateCompare(o, key -> key > 0);
    }

    @Override
    public final boolean isGreaterOrEqual(String o) {
        return this.evaluateCompare(o, key -> key >= 0);
    }

    /**
     * The condition receives the sign from compareTo: with state 20 and o "25" it gets a negative
     * number, so isLessThan is true. A null state or value, or a parse failure, gives false.
     * Unlike isEqualTo, the known flag is not checked.
     */
    private boolean evaluateCompare(String o, Function<Integer, Boolean> condition) {
        try {
            DecimalValue state = this.getState();
            if (state == null || state.getValue() == null) {
                return false;
            }

            BigDecimal value = NumberUtils.toDecimal(o);
            return condition.apply(state.getValue().compareTo(value));
        } catch (Exception ex) {
            Log.error(ex);
            return false;
        }
    }

    @Override
    public final String getTooltip() {
        return this.getDeviceInfo().getColor();
    }

    @Override
    public final String getSubtitle() {
        return this.getDeviceInfo().getIcon();
    }

    @Override
    public final String valueToString(Object o) {
        // Throws ClassCastException for anything that is not a BigDecimal. A null value gives the
        // text "null" on automatable devices, otherwise null with a warning.
        BigDecimal value = (BigDecimal) o;
        if (value == null) {
            if (this.getDeviceInfo().isAutomatable())
                return "null";
            Log.warn("Unable to convert value to string");
            return null;
        } else {
            return value.toString();
        }
    }

    @Override
    public final void setState(Object value) {
        // Every generic state write goes through setValue, so the setpoint redirect and the limit
        // check apply.
        this.setValue((BigDecimal) value);
    }
}
