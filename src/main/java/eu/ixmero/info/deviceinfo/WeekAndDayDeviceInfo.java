/*
 * Device description for a week-and-day value with a read binding and a write binding. getBindings
 * leaves out the write binding for read-only devices, getAllBindings returns both, and bindings
 * are created only while still null.
 */
package eu.ixmero.info.deviceinfo;

import eu.ixmero.binding.BindingInfo;
import eu.ixmero.register.DataType;

import java.util.ArrayList;
import java.util.List;

public class WeekAndDayDeviceInfo extends DeviceInfo {
    private static final long serialVersionUID = -4724912026960876722L;

    private BindingInfo readBinding;

    private BindingInfo writeBinding;

    public WeekAndDayDeviceInfo(String label) {
        super(label);
    }

    @Override
    public List<BindingInfo> getBindings() {
        // A fresh list on each call, holding the read binding and, unless read-only, the write
        // binding.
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
        // As in TimeDeviceInfo, the bindings are built without calling super.initializeBindings.
        // Bindings that already exist are kept.
        if (readBinding == null)
            readBinding = new BindingInfo("Read", true);
        if (writeBinding == null)
            writeBinding = new BindingInfo("Write", false);
    }

    @Override
    public List<DataType> getSupportedModbusDataTypes() {
        return null;
    }

    @Override
    public boolean isModbusCapable() {
        return true;
    }

}
