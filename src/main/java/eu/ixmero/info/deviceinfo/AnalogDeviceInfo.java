/*
 * Holds the configuration of an analog device: five bindings, where its unit comes from, whether
 * each limit is read from the controller, fixed limits, precisions and display flags. Optional
 * flags are boxed Booleans, so a null field means the value was absent from the config, and the
 * getter then returns the matching static default. Setters compare old and new values with
 * ObjectUtils.equals and call notifyChange only on a real change. initializeBindings creates any
 * missing binding after the base class has run, and getBindings filters the bindings by the
 * read-only state, the limit flags and the unit source.
 */
package eu.ixmero.info.deviceinfo;

import eu.ixmero.binding.BindingInfo;
import eu.ixmero.info.TopologyInfo;
import eu.ixmero.register.DataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

/**
 * A device with one numeric value. Its limits are either fixed or read from the controller, and
 * its unit is fixed, read with the value, or read from an external binding.
 */
public class AnalogDeviceInfo extends DeviceInfo {
    private static final long serialVersionUID = -4724912026960171822L;

    /**
     * Where the unit comes from: the configured text, the controller's description of the value,
     * or a separate binding.
     */
    public enum UnitSource {
        STATIC,
        DYNAMIC,
        EXTERNAL_DYNAMIC,
    }

    /**
     * Always listed first, both by getBindings and by getAllBindings.
     */
    private BindingInfo readBinding;
    private BindingInfo writeBinding;
    /**
     * getBindings lists this binding only while hasMinLimitDynamic returns true; the max limit
     * binding follows the same rule with hasMaxLimitDynamic.
     */
    private BindingInfo minLimitBinding;
    private BindingInfo maxLimitBinding;
    /**
     * Listed by getBindings only while the unit source is EXTERNAL_DYNAMIC.
     */
    private BindingInfo externalUnitBinding;

    /**
     * Null is allowed; AnalogDevice then shows no unit.
     */
    private UnitSource unitSource;
    private String unit;
    /**
     * Null makes getTranslateUnit return true.
     */
    private Boolean translateUnit;
    private static final boolean defaultTranslateUnit = true;

    /**
     * Null makes hasMinLimitDynamic and hasMaxLimitDynamic return false, so both limit bindings
     * stay unlisted.
     */
    private Boolean minLimitDynamic;
    private Boolean maxLimitDynamic;
    private static final boolean defaultLimitDynamic = false;

    /**
     * Null means no configured limit.
     */
    private Double minValue;
    private Double maxValue;

    /**
     * Null means that AnalogDevice uses its own default precision.
     */
    private Double readPrecision;
    /**
     * Stays null until setWritePrecision is called. The setter takes a primitive, so once set, the
     * value cannot be cleared back to null through it.
     */
    private Double writePrecision;

    /**
     * Null makes isShowOutOfRange return false; showPlusSign works the same way.
     */
    private Boolean showOutOfRange;
    private static final boolean defaultShowOutOfRange = false;

    private Boolean showPlusSign;
    private static final boolean defaultShowPlusSign = false;

    public AnalogDeviceInfo(String name) {
        super(name);
    }

    @Override
    public List<TopologyInfo.GuiType> getSupportedGuiTypes() {
        return Arrays.asList(TopologyInfo.GuiType.ANALOG_DEFAULT, TopologyInfo.GuiType.ANALOG_CIRCULAR,
                TopologyInfo.GuiType.ANALOG_COLOR_HSV);
    }

    /**
     * The read binding comes first. The write binding is left out for read-only devices, and the
     * limit and unit bindings are listed only while they are in use. getAllBindings keeps all.
     */
    @Override
    public List<BindingInfo> getBindings() {
        List<BindingInfo> bindingInfos = new ArrayList<>();
        // Example: a read-only device with a dynamic max limit and an external unit yields the
        // list Read, Max limit, Unit.
        bindingInfos.add(readBinding);
        if (!isCheckedReadonly())
            bindingInfos.add(writeBinding);
        if (hasMinLimitDynamic())
            bindingInfos.add(minLimitBinding);
        if (hasMaxLimitDynamic())
            bindingInfos.add(maxLimitBinding);
        if (unitSource == UnitSource.EXTERNAL_DYNAMIC)
            bindingInfos.add(externalUnitBinding);
        return bindingInfos;
    }

    @Override
    public List<BindingInfo> getAllBindings() {
        // The fixed order is Read, Write, Min limit, Max limit, Unit, whatever the flags and the
        // read-only state are.
        List<BindingInfo> bindingInfos = new ArrayList<>();
        bindingInfos.add(readBinding);
        bindingInfos.add(writeBinding);
        bindingInfos.add(minLimitBinding);
        bindingInfos.add(maxLimitBinding);
        bindingInfos.add(externalUnitBinding);
        return bindingInfos;
    }

    @Override
    public BindingInfo getReadBinding() {
        return readBinding;
    }

    @Override
    public BindingInfo getWriteBinding() {
        return writeBinding;
    }

    public BindingInfo getMinLimitBinding() {
        return minLimitBinding;
    }

    public BindingInfo getMaxLimitBinding() {
        return maxLimitBinding;
    }

    public BindingInfo getExternalUnitBinding() {
        return externalUnitBinding;
    }

    @Override
    protected void initializeBindings() {
        // The base runs first, and only then are the five bindings of this class filled in.
        super.initializeBindings();
        // Bindings are created only when absent, so any already set are kept.
        if (readBinding == null)
            readBinding = new BindingInfo("Read", true);
        if (writeBinding == null)
            writeBinding = new BindingInfo("Write", false);
        if (minLimitBinding == null)
            minLimitBinding = new BindingInfo("Min limit", true);
        if (maxLimitBinding == null)
            maxLimitBinding = new BindingInfo("Max limit", true);
        if (externalUnitBinding == null)
            externalUnitBinding = new BindingInfo("Unit", true);
    }

    @Override
    public List<DataType> getSupportedModbusDataTypes() {
        // Five integer or float register types are accepted, unlike DateDeviceInfo, which accepts
        // only UNSIGNED_LONG.
        return Arrays.asList(DataType.IEEE_FLOAT, DataType.SIGNED_LONG, DataType.SIGNED_WORD,
                DataType.UNSIGNED_LONG, DataType.UNSIGNED_WORD);
    }

    @Override
    public boolean isModbusCapable() {
        return true;
    }

    public UnitSource getUnitSource() {
        return unitSource;
    }

    public void setUnitSource(UnitSource unitSource) {
        // ObjectUtils.equals treats two nulls as equal, so setting null over null fires no change.
        if (!ObjectUtils.equals(this.unitSource, unitSource)) {
            this.unitSource = unitSource;
            notifyChange();
        }
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        if (!ObjectUtils.equals(this.unit, unit)) {
            this.unit = unit;
            notifyChange();
        }
    }

    public boolean getTranslateUnit() {
        if (translateUnit == null)
            return defaultTranslateUnit;
        return translateUnit;
    }

    public boolean hasMinLimitDynamic() {
        if (minLimitDynamic == null)
            return defaultLimitDynamic;
        return minLimitDynamic;
    }

    public void setMinLimitDynamic(boolean minLimitDynamic) {
        // The argument is boxed before the comparison, so a null field against false counts as a
        // change. The first explicit set therefore stores the value and notifies, even when it
        // equals the default.
        if (!ObjectUtils.equals(this.minLimitDynamic, minLimitDynamic)) {
            this.minLimitDynamic = minLimitDynamic;
            notifyChange();
        }
    }

    public boolean hasMaxLimitDynamic() {
        if (maxLimitDynamic == null)
            return defaultLimitDynamic;
        return maxLimitDynamic;
    }

    public void setMaxLimitDynamic(boolean maxLimitDynamic) {
        if (!ObjectUtils.equals(this.maxLimitDynamic, maxLimitDynamic)) {
            this.maxLimitDynamic = maxLimitDynamic;
            notifyChange();
        }
    }

    public Double getMinValue() {
        return minValue;
    }

    public void setMinValue(Double minValue) {
        if (!ObjectUtils.equals(this.minValue, minValue)) {
            this.minValue = minValue;
            notifyChange();
        }
    }

    public Double getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(Double maxValue) {
        if (!ObjectUtils.equals(this.maxValue, maxValue)) {
            this.maxValue = maxValue;
            notifyChange();
        }
    }

    public Double getReadPrecision() {
        return readPrecision;
    }

    public void setReadPrecision(double readPrecision) {
        // Double.equals compares bit patterns: setting NaN over NaN fires no change, while 0.0
        // over -0.0 does. A null field against any value always counts as a change.
        if (!ObjectUtils.equals(this.readPrecision, readPrecision)) {
            this.readPrecision = readPrecision;
            notifyChange();
        }
    }

    public Double getWritePrecision() {
        return writePrecision;
    }

    public void setWritePrecision(double writePrecision) {
        if (!ObjectUtils.equals(this.writePrecision, writePrecision)) {
            this.writePrecision = writePrecision;
            notifyChange();
        }
    }

    public boolean isShowOutOfRange() {
        if (showOutOfRange == null)
            return defaultShowOutOfRange;
        return showOutOfRange;
    }

    public boolean isShowPlusSign() {
        if (showPlusSign == null)
            return defaultShowPlusSign;
        return showPlusSign;
    }

}
