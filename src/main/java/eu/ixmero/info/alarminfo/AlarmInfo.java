/*
 * Base alarm settings shared by the analog and enum alarm infos: a binding that ties the settings
 * to a controller object, the uid of the target device, and replacement texts for the overridden
 * and fault alarms, each with a Passive counterpart. The class exposes these values only through
 * getters.
 */
package eu.ixmero.info.alarminfo;

import eu.ixmero.binding.BindingInfo;
import eu.ixmero.info.NamedInfo;

/**
 * Settings of the alarms of one controller object, matched by the object's reliability binding.
 * The texts replace the controller's alarm text; each may hold placeholders such as [[alarmDate]]
 * or [[targetValue]]. A null or empty text keeps the text it would replace.
 */
public class AlarmInfo extends NamedInfo {

    private static final long serialVersionUID = -3430756991315713391L;

    /**
     * Null when the alarm is not matched to any object.
     */
    private BindingInfo reliabilityBinding;

    /**
     * Uid of the device the alarm refers to.
     */
    private String target;

    /**
     * Nothing in this class assigns the texts, so a newly constructed info holds null in each of
     * them.
     */
    private String overriddenText;
    private String overriddenTextPassive;
    private String faultText;
    private String faultTextPassive;

    public AlarmInfo(String name) {
        super(name);
    }

    public BindingInfo getReliabilityBinding() {
        return reliabilityBinding;
    }

    public String getTarget() {
        return target;
    }

    public String getOverriddenText() {
        return overriddenText;
    }

    public String getOverriddenTextPassive() {
        return overriddenTextPassive;
    }

    public String getFaultText() {
        return faultText;
    }

    public String getFaultTextPassive() {
        return faultTextPassive;
    }
}
