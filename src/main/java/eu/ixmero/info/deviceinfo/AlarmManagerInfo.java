/*
 * Describes the alarm list of one controller as a number of entries, and hands out one
 * AlarmListInfo per entry index. Entries are created on first request and cached, so each index
 * always maps to the same object. Each entry takes its name, its history flag, its uid and its
 * controller id from this info at the moment it is created. The info itself has no bindings, is
 * not Modbus capable and offers only the hidden, refreshed GUI type.
 */
package eu.ixmero.info.deviceinfo;

import eu.ixmero.binding.BindingInfo;
import eu.ixmero.register.DataType;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Info about the alarm list of one controller: count entries, each described by an
 * AlarmListInfo. It has no bindings of its own.
 */
public class AlarmManagerInfo extends DeviceInfo {

    private static final long serialVersionUID = -532416278274876482L;

    /**
     * Number of entries in the alarm list.
     */
    private int count;

    /**
     * Entry infos by index, built on first request. Not serialized, so they are built again after
     * loading.
     */
    private transient Map<Integer, AlarmListInfo> alarmListInfos;

    public AlarmManagerInfo(String controllerId, int count) {
        this("Alarms", controllerId, count);
    }

    /**
     * Subclasses pass their own name here, and it becomes the prefix of every entry name built by
     * getAlarmListInfo.
     */
    protected AlarmManagerInfo(String name, String controllerId, int count) {
        super(name);
        this.count = count;
        setControllerId(controllerId);
    }

    /**
     * Whether the entries belong to the alarm history.
     */
    protected boolean isHistory() {
        // Fixed false here; a subclass may override it, and getAlarmListInfo hands the value to
        // every new entry.
        return false;
    }

    public int getCount() {
        return count;
    }

    /**
     * The info of entry index, from 0 to count - 1. Repeated calls give the same info. Its uid is
     * this info's uid followed by the index.
     */
    public synchronized AlarmListInfo getAlarmListInfo(int index) {
        // The whole lookup runs under the instance lock, so two threads asking for the same index
        // share one info. The map is also null after deserialization, and it is created again
        // here.
        if (alarmListInfos == null) {
            alarmListInfos = new HashMap<>();
        }
        AlarmListInfo info = alarmListInfos.get(index);
        if (info == null) {
            // Names count from 1 while indexes count from 0: with the default name, index 0 gives
            // the name "Alarms 1" and the uid "<this uid>-0".
            info = new AlarmListInfo(getName() + " " + (index + 1), isHistory());
            info.setUid(getUid() + "-" + index);
            info.setControllerId(getControllerId());
            alarmListInfos.put(index, info);
        }
        return info;
    }

    @Override
    public List<GuiType> getSupportedGuiTypes() {
        return Collections.singletonList(GuiType.HIDDEN_REFRESHED);
    }

    @Override
    public List<BindingInfo> getBindings() {
        return Collections.emptyList();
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
    public List<DataType> getSupportedModbusDataTypes() {
        // Null, which matches isModbusCapable returning false.
        return null;
    }

    @Override
    public boolean isModbusCapable() {
        return false;
    }
}
