/*
 * A fixed device entry built with its uid and GUI type, limited to the static, system jump and
 * back button display types. It has no Modbus support and no bindings.
 */
package eu.ixmero.info;

import eu.ixmero.binding.BindingInfo;
import eu.ixmero.info.deviceinfo.DeviceInfo;
import eu.ixmero.register.DataType;

import java.util.Arrays;
import java.util.List;

public class SystemInfo extends DeviceInfo {

    public SystemInfo(String name, String uid, GuiType guiType) {
        super(name);
        setUid(uid);
        setGuiType(guiType);
    }

    /**
     * The empty override means DeviceInfo's own initialize logic does not run for these entries.
     */
    @Override
    public void initialize() {
    }



    @Override
    public List<GuiType> getSupportedGuiTypes() {
        return Arrays.asList(GuiType.STATIC, GuiType.SYSTEM_JUMP, GuiType.BACK_BUTTON);
    }

    @Override
    public boolean isCheckedReadonly() {
        // Only the STATIC type is read-only; jump and back button entries are not.
        if (getGuiType() == GuiType.STATIC) {
            return true;
        }
        return false;
    }

    @Override
    public List<DataType> getSupportedModbusDataTypes() {
        // Returns null rather than an empty list, as do the binding getters below, so callers must
        // check for null.
        return null;
    }

    @Override
    public boolean isModbusCapable() {
        return false;
    }

    @Override
    public BindingInfo getReadBinding() {
        return null;
    }

    @Override
    public BindingInfo getWriteBinding() {
        return null;
    }

    @Override
    public List<BindingInfo> getBindings() {
        return null;
    }
}
