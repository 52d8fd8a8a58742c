/*
 * Read-only device info for one alarm list entry. It has nine bindings, one per part of the entry;
 * initializeBindings creates any that are missing, and getBindings returns them in a fixed order.
 * The generic read and write bindings are null, the history flag tells a history entry from a live
 * one, the gui type keeps the entry hidden but refreshed, and Modbus is not offered.
 */
package eu.ixmero.info.deviceinfo;

import eu.ixmero.binding.BindingInfo;
import eu.ixmero.register.DataType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Info about one entry of a controller's alarm list, live or history. Each part of the entry is
 * read through its own binding. Only read mode is available.
 */
public class AlarmListInfo extends DeviceInfo {

    private static final long serialVersionUID = -532416278274875371L;

    private Boolean history;
    private static final boolean defaultHistory = false;

    private BindingInfo dateBinding;
    private BindingInfo timeBinding;
    private BindingInfo alarmTextBinding;
    private BindingInfo objectTypeBinding;
    private BindingInfo objectIdBinding;
    private BindingInfo eventMemberBinding;
    private BindingInfo valueStateBinding;
    private BindingInfo eventStateBinding;
    private BindingInfo eventClassBinding;

    /**
     * The stored flag is also set, but isCheckedReadonly always returns true.
     */
    public AlarmListInfo(String name, boolean history) {
        super(name);
        this.history = history;
        setReadonly(true);
    }

    @Override
    public boolean isCheckedReadonly() {
        return true;
    }

    /**
     * True for an entry of the alarm history.
     */
    public boolean isHistory() {
        // Null reads as a live entry.
        if (history == null)
            return defaultHistory;
        return history;
    }

    /**
     * HIDDEN_REFRESHED keeps the entry out of the Device display while the pollers still refresh
     * it, since they skip only NONE, HIDDEN_NOT_REFRESHED and PRESET.
     */
    @Override
    public List<GuiType> getSupportedGuiTypes() {
        return Collections.singletonList(GuiType.HIDDEN_REFRESHED);
    }

    /**
     * Arrays.asList gives a fixed-size list over a new array, so callers can't add or remove
     * bindings; the order matters to TopologyInfo.findSimilarInfo, which compares bindings
     * position by position.
     */
    @Override
    public List<BindingInfo> getBindings() {
        // Before initializeBindings the list holds nulls, which makes DeviceInfo.initialize create
        // the bindings.
        return Arrays.asList(dateBinding, timeBinding, alarmTextBinding, objectTypeBinding, objectIdBinding,
                eventMemberBinding, valueStateBinding, eventStateBinding, eventClassBinding);
    }

    /**
     * The parts are reached only through their own getters.
     */
    @Override
    public BindingInfo getReadBinding() {
        return null;
    }

    @Override
    public BindingInfo getWriteBinding() {
        return null;
    }

    /**
     * Each new binding is labelled with its part, in getBindings order; adding a part means adding
     * a field, a check here, a getter and an entry in getBindings.
     */
    @Override
    protected void initializeBindings() {
        // Bindings are created only when absent, so any already set are kept.
        if (dateBinding == null)
            dateBinding = new BindingInfo("Date", true);
        if (timeBinding == null)
            timeBinding = new BindingInfo("Time", true);
        if (alarmTextBinding == null)
            alarmTextBinding = new BindingInfo("Alarm text", true);
        if (objectTypeBinding == null)
            objectTypeBinding = new BindingInfo("Object type", true);
        if (objectIdBinding == null)
            objectIdBinding = new BindingInfo("Object id", true);
        if (eventMemberBinding == null)
            eventMemberBinding = new BindingInfo("Event member", true);
        if (valueStateBinding == null)
            valueStateBinding = new BindingInfo("Value state", true);
        if (eventStateBinding == null)
            eventStateBinding = new BindingInfo("Event state", true);
        if (eventClassBinding == null)
            eventClassBinding = new BindingInfo("Event class", true);
    }

    /**
     * No Modbus data types are offered, which matches isModbusCapable returning false.
     */
    @Override
    public List<DataType> getSupportedModbusDataTypes() {
        return null;
    }

    @Override
    public boolean isModbusCapable() {
        return false;
    }

    public BindingInfo getDateBinding() {
        return dateBinding;
    }

    public BindingInfo getTimeBinding() {
        return timeBinding;
    }

    public BindingInfo getAlarmTextBinding() {
        return alarmTextBinding;
    }

    public BindingInfo getObjectTypeBinding() {
        return objectTypeBinding;
    }

    public BindingInfo getObjectIdBinding() {
        return objectIdBinding;
    }

    public BindingInfo getEventMemberBinding() {
        return eventMemberBinding;
    }

    public BindingInfo getValueStateBinding() {
        return valueStateBinding;
    }

    public BindingInfo getEventStateBinding() {
        return eventStateBinding;
    }

    public BindingInfo getEventClassBinding() {
        return eventClassBinding;
    }
}
