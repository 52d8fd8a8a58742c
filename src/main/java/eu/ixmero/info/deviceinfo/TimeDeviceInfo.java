/*
 * Device description for a time value with a read binding and a write binding, shown with the
 * default time GUI type and mapped to Modbus only as UNSIGNED_LONG. Bindings are created only
 * while still null and are kept once set. getBindings gives just the read binding for read-only
 * devices, while getAllBindings always has both.
 */
package eu.ixmero.info.deviceinfo;

import eu.ixmero.binding.BindingInfo;
import eu.ixmero.info.TopologyInfo;
import eu.ixmero.register.DataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TimeDeviceInfo extends DeviceInfo {
    private static final long serialVersionUID = -4724912026960876722L;

    private BindingInfo readBinding;

    private BindingInfo writeBinding;

    public TimeDeviceInfo(String label) {
        super(label);
    }

    @Override
    public List<TopologyInfo.GuiType> getSupportedGuiTypes() {
        return Collections.singletonList(TopologyInfo.GuiType.TIME_DEFAULT);
    }

    @Override
    public List<BindingInfo> getBindings() {
        // A new list on each call, so changes made by callers do not reach the device's fields.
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
        // Creates only missing bindings, and existing ones stay. Unlike StringDeviceInfo, this
        // method does not call super.initializeBindings.
        if (readBinding == null)
            readBinding = new BindingInfo("Read", true);
        if (writeBinding == null)
            writeBinding = new BindingInfo("Write", false);
    }

    @Override
    public List<DataType> getSupportedModbusDataTypes() {
        return Arrays.asList(DataType.UNSIGNED_LONG);
    }

    @Override
    public boolean isModbusCapable() {
        return true;
    }


}
