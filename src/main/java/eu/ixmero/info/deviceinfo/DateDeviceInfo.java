/*
 * Describes a device with one date value, carried by a read binding and a write binding.
 * initializeBindings creates whichever binding is missing. getBindings hides the write binding for
 * read-only devices, while getAllBindings always returns both. The device is shown only through
 * hidden GUI types and maps over Modbus only as an unsigned long.
 */
package eu.ixmero.info.deviceinfo;

import eu.ixmero.binding.BindingInfo;
import eu.ixmero.info.TopologyInfo;
import eu.ixmero.register.DataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A device with one date value. Over Modbus it maps only as an unsigned long.
 */
public class DateDeviceInfo extends DeviceInfo {
    private static final long serialVersionUID = -4724912026960877431L;

    /**
     * Always first in both binding lists.
     */
    private BindingInfo readBinding;

    /**
     * getBindings leaves this binding out while isCheckedReadonly returns true.
     */
    private BindingInfo writeBinding;

    public DateDeviceInfo(String label) {
        super(label);
    }

    @Override
    public List<TopologyInfo.GuiType> getSupportedGuiTypes() {
        // Only hidden GUI types are offered; they differ only in whether the value is refreshed.
        return Arrays.asList(TopologyInfo.GuiType.HIDDEN_REFRESHED, TopologyInfo.GuiType.HIDDEN_NOT_REFRESHED);
    }

    @Override
    public List<BindingInfo> getBindings() {
        List<BindingInfo> bindingInfos = new ArrayList<>();
        bindingInfos.add(readBinding);
        // Read-only devices offer only the read binding, while getAllBindings keeps both.
        if (!isCheckedReadonly())
            bindingInfos.add(writeBinding);
        return bindingInfos;
    }

    @Override
    public List<BindingInfo> getAllBindings() {
        List<BindingInfo> bindingInfos = new ArrayList<>();
        bindingInfos.add(readBinding);
        bindingInfos.add(writeBinding);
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

    @Override
    protected void initializeBindings() {
        // Bindings are created only when absent, so any already set are kept.
        if (readBinding == null)
            readBinding = new BindingInfo("Read", true);
        if (writeBinding == null)
            writeBinding = new BindingInfo("Write", false);
    }

    @Override
    public List<DataType> getSupportedModbusDataTypes() {
        // A single type: a date register must be an unsigned long.
        return Arrays.asList(DataType.UNSIGNED_LONG);
    }

    @Override
    public boolean isModbusCapable() {
        return true;
    }

}
