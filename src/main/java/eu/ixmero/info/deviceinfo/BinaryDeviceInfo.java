/*
 * Describes a device with exactly two states, stored at positions 0 and 1 of the inherited state
 * list. initialize makes sure both positions exist, so getPassiveState and getActiveState can read
 * them by position. Only the enum GUI type is offered.
 */
package eu.ixmero.info.deviceinfo;

import java.util.Collections;
import java.util.List;

/**
 * A device with two states. The state at position 0 is the passive one (false) and the state at
 * position 1 the active one (true).
 */
public class BinaryDeviceInfo extends StringBasedStatesDeviceInfo<EnumStateInfo> {

    private static final long serialVersionUID = -8529312659698302215L;

    private static final int PASSIVE_POS = 0;
    private static final int ACTIVE_POS = 1;

    public BinaryDeviceInfo(String name) {
        super(name);
    }

    /**
     * A new or loaded info without its two states gets the missing ones, so both getters below
     * return a state right after construction.
     */
    @Override
    public void initialize() {
        super.initialize();
        // The passive check runs first, so an empty list gains Passive before Active. A loaded
        // list that already holds one state keeps that state as the passive one and gains only
        // Active.
        if (getStates().size() <= PASSIVE_POS)
            addState(new EnumStateInfo("Passive"));
        if (getStates().size() <= ACTIVE_POS)
            addState(new EnumStateInfo("Active"));
    }

    @Override
    public List<GuiType> getSupportedGuiTypes() {
        return Collections.singletonList(GuiType.ENUM_DEFAULT);
    }

    public EnumStateInfo getPassiveState() {
        return getStateAtPosition(PASSIVE_POS);
    }

    public EnumStateInfo getActiveState() {
        return getStateAtPosition(ACTIVE_POS);
    }
}
