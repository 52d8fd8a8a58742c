/*
 * Extends AlarmInfo with four text fields for the low and high limit alarms, each with a Passive
 * counterpart, read through plain getters.
 */
package eu.ixmero.info.alarminfo;

/**
 * Alarm settings of an analog object, which adds the low and high limit alarms.
 */
public class AnalogAlarmInfo extends AlarmInfo {

    private static final long serialVersionUID = -3430756991315714402L;

    /**
     * Like the inherited texts, these are never assigned in this class and start as null.
     */
    private String lowLimitText;
    private String lowLimitTextPassive;
    private String highLimitText;
    private String highLimitTextPassive;

    public AnalogAlarmInfo(String name) {
        super(name);
    }

    public String getLowLimitText() {
        return lowLimitText;
    }

    public String getLowLimitTextPassive() {
        return lowLimitTextPassive;
    }

    public String getHighLimitText() {
        return highLimitText;
    }

    public String getHighLimitTextPassive() {
        return highLimitTextPassive;
    }
}
