/*
 * Device description for a plain string value with a read binding and a write binding, shown with
 * the default string GUI type and mapped to Modbus as STRING_20 or STRING_40. initializeBindings
 * creates each binding only while it is null. getBindings drops the write binding for read-only
 * devices, while getAllBindings returns both.
 */
package eu.ixmero.info.deviceinfo;

import eu.ixmero.binding.BindingInfo;
import eu.ixmero.info.StringSetterInfo;
import eu.ixmero.info.TopologyInfo;
import eu.ixmero.register.DataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class StringDeviceInfo extends DeviceInfo implements StringSetterInfo {
    private static final long serialVersionUID = -4724912026960876722L;

    private BindingInfo readBinding;

    private BindingInfo writeBinding;

    public StringDeviceInfo(String label) {
        super(label);
    }

    @Override
    public List<TopologyInfo.GuiType> getSupportedGuiTypes() {
        return Collections.singletonList(TopologyInfo.GuiType.STRING_DEFAULT);
    }

    @Override
    public List<BindingInfo> getBindings() {
        // A fresh list on each call, so callers can change it without touching the device's
        // fields.
        List<BindingInfo> bindingInfos = new ArrayList<>();
        bindingInfos.add(readBinding);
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
        super.initializeBindings();
        // Only missing bindings are created, so bindings that are already present are kept.
        if (readBinding == null)
            readBinding = new BindingInfo("Read", true);
        if (writeBinding == null)
            writeBinding = new BindingInfo("Write", false);
    }

    @Override
    public List<DataType> getSupportedModbusDataTypes() {
        return Arrays.asList(DataType.STRING_20, DataType.STRING_40);
    }

    @Override
    public boolean isModbusCapable() {
        return true;
    }

}
