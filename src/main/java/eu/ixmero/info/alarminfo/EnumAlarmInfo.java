/*
 * AlarmInfo plus an off-normal text and its Passive counterpart; both are read through getters and
 * stay null unless filled from outside this class.
 */
package eu.ixmero.info.alarminfo;

/**
 * Alarm settings of an enum object, which adds the off-normal alarm.
 */
public class EnumAlarmInfo extends AlarmInfo {

    private static final long serialVersionUID = -3430756991315715513L;

    private String offNormalText;
    private String offNormalTextPassive;

    public EnumAlarmInfo(String name) {
        super(name);
    }

    public String getOffNormalText() {
        return offNormalText;
    }

    public String getOffNormalTextPassive() {
        return offNormalTextPassive;
    }
}
