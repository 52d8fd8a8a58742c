/*
 * Thermostat device whose states are AdvancedThermostatStateInfo objects keyed by strings; it adds
 * the uids of a display device and a scheduler and pins the gui type to a single value.
 */
package eu.ixmero.info.deviceinfo;

import java.util.Collections;
import java.util.List;

/**
 * A thermostat whose states each select one target item. A display device and a scheduler can be
 * linked by uid.
 */
public class AdvancedThermostatDeviceInfo extends StringBasedStatesDeviceInfo<AdvancedThermostatStateInfo> {

    private static final long serialVersionUID = 4593362826626048633L;

    /**
     * Uid of the device whose value the thermostat displays.
     */
    private String displayDeviceUid;

    /**
     * Uid of the scheduler that drives the thermostat.
     */
    private String schedulerUid;

    public AdvancedThermostatDeviceInfo(String name) {
        super(name);
    }

    /**
     * With a single supported type, this is also what getDefaultGuiType returns, so an unset gui
     * type reads as THERMOSTAT_SWITCH_DEFAULT.
     */
    @Override
    public List<GuiType> getSupportedGuiTypes() {
        return Collections.singletonList(GuiType.THERMOSTAT_SWITCH_DEFAULT);
    }

    @Override
    public boolean hasWidgetStyle() {
        return true;
    }

    public String getDisplayDeviceUid() {
        return displayDeviceUid;
    }

    public String getSchedulerUid() {
        return schedulerUid;
    }
}
