/*
 * Describes a flag-set device as an ordered list of enum states, one per bit, shown only through
 * the string GUI type.
 */
package eu.ixmero.info.deviceinfo;

import java.util.Collections;
import java.util.List;

/**
 * A device whose value is a set of flags. Each state names one bit, the first state the lowest
 * bit.
 */
public class BitFieldDeviceInfo extends StatesDeviceInfo<EnumStateInfo> {

    private static final long serialVersionUID = -8529312659698303317L;

    public BitFieldDeviceInfo(String name) {
        super(name);
    }

    @Override
    public List<GuiType> getSupportedGuiTypes() {
        return Collections.singletonList(GuiType.STRING_DEFAULT);
    }
}
