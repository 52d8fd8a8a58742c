/*
 * Deprecated state type whose makeCopy goes through the protected copy constructor, so each copy
 * keeps the ThermostatStateInfo type and whatever the parent constructor copies.
 */
package eu.ixmero.info.deviceinfo;

@Deprecated
public class ThermostatStateInfo extends StateInfo {
    private static final long serialVersionUID = -6225472948859138892L;

    public ThermostatStateInfo(String label) {
        super(label);
    }

    protected ThermostatStateInfo(ThermostatStateInfo thermostatStateInfo) {
        super(thermostatStateInfo);
    }

    @Override
    public ThermostatStateInfo makeCopy() {
        return new ThermostatStateInfo(this);
    }
}
