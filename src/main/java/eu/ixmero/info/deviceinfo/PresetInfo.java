/*
 * Keeps a map from feature unique IDs to saved values for a device shown with the PRESET GUI type;
 * it has no bindings and no Modbus data types, and is not Modbus-capable. initialize must run
 * before addSavedStates, since only initialize creates the map.
 */
package eu.ixmero.info.deviceinfo;

import eu.ixmero.binding.BindingInfo;
import eu.ixmero.info.TopologyInfo;
import eu.ixmero.register.DataType;
import eu.ixmero.state.Value;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PresetInfo extends BinaryDeviceInfo {

    private static final long serialVersionUID = 5337782110129430771L;

    /**
     * Keyed by feature UID; a second put for the same key replaces the earlier value.
     */
    private Map<String, Value<? extends Object>> savedStates;

    public PresetInfo(String handlerId) {
        super(handlerId);
    }

    @Override
    public void initialize() {
        super.initialize();
        // The map is created only if missing, so states saved earlier are kept.
        if (savedStates == null) {
            savedStates = new HashMap<>();
        }
    }

    @Override
    public List<TopologyInfo.GuiType> getSupportedGuiTypes() {
        return Arrays.asList(TopologyInfo.GuiType.PRESET);
    }

    @Override
    public List<DataType> getSupportedModbusDataTypes() {
        return null;
    }

    @Override
    public List<BindingInfo> getBindings() {
        return Collections.emptyList();
    }

    @Override
    public boolean isModbusCapable() {
        return false;
    }

    /**
     * Gets saved states map.
     *
     * @return map
     */
    public Map<String, Value<? extends Object>> getSavedStates() {
        // A read-only view of the live map, so later additions show through it; before initialize
        // an empty map is returned instead of null.
        if (savedStates != null) {
            return Collections.unmodifiableMap(savedStates);
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * Adds saved state.
     *
     * @param featureUid feature unique ID
     * @param value      value
     */
    public void addSavedStates(String featureUid, Value<?> value) {
        // Needs the map that initialize creates; a repeated featureUid overwrites its previous
        // value.
        savedStates.put(featureUid, value);
    }
}
