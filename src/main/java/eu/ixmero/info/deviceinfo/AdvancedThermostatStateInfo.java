/*
 * Enum state that also names a target item by uid and says whether that item appears in the
 * multi-analog list. Copying goes through the protected copy constructor, which first copies the
 * EnumStateInfo part and then the two added fields.
 */
package eu.ixmero.info.deviceinfo;

/**
 * A state of an advanced thermostat. It selects the item that is shown while the thermostat is in
 * this state. Copies keep this subclass, because makeCopy goes through the copy constructor.
 */
public class AdvancedThermostatStateInfo extends EnumStateInfo {

    private static final long serialVersionUID = -6215371938859029917L;

    /**
     * Uid of the item shown for this state.
     */
    private String targetUid;

    /**
     * Whether the target is listed among the multi-analog entries of the thermostat.
     */
    private boolean showInMultianalog;

    public AdvancedThermostatStateInfo(String label) {
        super(label);
    }

    /**
     * Copy constructor.
     */
    protected AdvancedThermostatStateInfo(AdvancedThermostatStateInfo other) {
        super(other);
        this.targetUid = other.targetUid;
        this.showInMultianalog = other.showInMultianalog;
    }

    /**
     * The covariant return type lets callers copy a state without a cast; a subclass that adds
     * fields needs its own override, or its copies will be plain AdvancedThermostatStateInfo
     * objects.
     */
    @Override
    public AdvancedThermostatStateInfo makeCopy() {
        return new AdvancedThermostatStateInfo(this);
    }

    public String getTargetUid() {
        return targetUid;
    }

    public boolean getShowInMultianalog() {
        return showInMultianalog;
    }
}
