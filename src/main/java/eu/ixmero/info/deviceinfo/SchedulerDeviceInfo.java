/*
 * Describes a weekly scheduler device: for each day and event it holds a time binding and a mode
 * binding, plus bindings for the actual mode, the default mode and a states string, and a list of
 * EnumStateInfo modes. initializeBindings always fills 8 by 6 grids, so the exception day has
 * bindings even when disabled; getBindings exposes only the days in use, while getAllBindings
 * exposes all of them. Flag changes and mode edits fire notifyChange, with each mode's own changes
 * arriving through a ModeListener. importFrom replaces flags, bindings and modes with copies taken
 * from another scheduler.
 */
package eu.ixmero.info.deviceinfo;

import eu.ixmero.binding.BindingInfo;
import eu.ixmero.generic.Quadruple;
import eu.ixmero.info.TopologyInfo;
import eu.ixmero.register.DataType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.iterators.IteratorChain;
import org.apache.commons.collections4.iterators.SingletonIterator;
import org.apache.commons.lang3.ObjectUtils;

public class SchedulerDeviceInfo extends DeviceInfo {

    private static final long serialVersionUID = -7805419702131141190L;

    /**
     * Indexed by day index, where entry 7 is the exception day; the names form the binding ids
     * built in initializeBindings.
     */
    public static final String[] DAY_NAMES = new String[]{"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday", "Exception"};
    public static final int NUM_DAYS_WITH_EXCEPTION = 8;
    public static final int NUM_DAYS_WITHOUT_EXCEPTION = 7;
    /**
     * With the day counts above, each grid holds 8 x 6 = 48 cells.
     */
    public static final int NUM_EVENTS_IN_DAY = 6;

    /**
     * Day name plus 1-based event number; for example, Monday with event index 0 gives
     * Monday-event1.
     */
    private static final String BINDING_ID_FORMAT = "%s-event%d";

    private boolean hasException;
    /**
     * Boxed so that an unset value can be told apart; the getters map null to false for
     * dayStartsWithDefaultMode and isOrderBased, and to true for automaticStatesBinding.
     */
    private Boolean dayStartsWithDefaultMode;
    private Boolean isOrderBased;
    private Boolean automaticStatesBinding;

    private List<EnumStateInfo> modes;
    /**
     * Transient, so initialize creates a new instance and attaches it to every mode.
     */
    private transient ModeListener modeListener;

    /**
     * Both grids are indexed [day][event] and sized 8 x 6 whatever hasException is.
     */
    private BindingInfo[][] timeBindings;
    private BindingInfo[][] modeBindings;
    private BindingInfo defaultModeBinding;
    private BindingInfo actualModeBinding;
    private BindingInfo statesBinding;

    public SchedulerDeviceInfo(String handlerId) {
        super(handlerId);
        setGuiType(TopologyInfo.GuiType.SCHEDULER_DEFAULT);
    }

    @Override
    public void initialize() {
        super.initialize();
        this.modeListener = new ModeListener();

        if (this.modes == null) {
            this.modes = new ArrayList<>();
        }

        //Adding the missing listeners
        this.modes.forEach(mode -> {
            mode.initialize();
            mode.addListener(this.modeListener);
        });
    }

    public Boolean hasExceptionDay() {
        return this.hasException;
    }

    public void setException(Boolean eventException) {
        // Like the other setters here, this notifies only when the value actually changes, so
        // repeated calls with the same value stay silent.
        if (!ObjectUtils.equals(this.hasException, eventException)) {
            this.hasException = eventException;
            notifyChange();
        }
    }

    public Boolean dayStartsWithDefaultMode() {
        if (this.dayStartsWithDefaultMode == null) {
            return false;
        }
        return this.dayStartsWithDefaultMode;
    }

    public void setDayStartsWithDefaultMode(boolean defaultModeOnStart) {
        if (!ObjectUtils.equals(this.dayStartsWithDefaultMode, defaultModeOnStart)) {
            this.dayStartsWithDefaultMode = defaultModeOnStart;
            notifyChange();
        }
    }

    public boolean isOrderBased() {
        if (this.isOrderBased == null) {
            return false;
        } else {
            return this.isOrderBased;
        }
    }

    public void setOrderBased(boolean orderBased) {
        if (!ObjectUtils.equals(this.isOrderBased, orderBased)) {
            this.isOrderBased = orderBased;
            notifyChange();
        }
    }

    /**
     * Defaults to true when never set, so the states binding is derived from the actual mode
     * binding unless this is turned off.
     */
    public Boolean hasAutomaticStatesBinding() {
        if (this.automaticStatesBinding == null) {
            return true;
        }
        return this.automaticStatesBinding;
    }

    public void setAutomaticStatesBinding(boolean automaticStatesBinding) {
        if (!ObjectUtils.equals(this.automaticStatesBinding, automaticStatesBinding)) {
            this.automaticStatesBinding = automaticStatesBinding;
            notifyChange();
        }
    }

    /**
     * 8 when the exception day is enabled, otherwise 7.
     */
    public int getDaysCount() {
        if (hasExceptionDay()) {
            return NUM_DAYS_WITH_EXCEPTION;
        } else {
            return NUM_DAYS_WITHOUT_EXCEPTION;
        }
    }

    /**
     * Registers the shared listener so that later edits to the mode also trigger notifyChange on
     * this scheduler.
     */
    public void addMode(EnumStateInfo state) {
        this.modes.add(state);
        state.addListener(this.modeListener);
        notifyChange();
    }

    public void removeMode(EnumStateInfo state) {
        this.modes.remove(state);
        state.removeListener(this.modeListener);
        notifyChange();
    }

    public List<EnumStateInfo> getModes() {
        // A read-only view of the live list; changes go through addMode and removeMode so
        // listeners stay attached.
        return Collections.unmodifiableList(modes);
    }

    @Override
    public List<TopologyInfo.GuiType> getSupportedGuiTypes() {
        return Collections.singletonList(TopologyInfo.GuiType.SCHEDULER_DEFAULT);
    }

    @Override
    public List<DataType> getSupportedModbusDataTypes() {
        return null;
    }

    @Override
    public List<BindingInfo> getBindings() {
        List<BindingInfo> bindings = new ArrayList<>();
        // Without the exception day, 7 days x 6 events x 2 bindings gives 84 entries, and the
        // actual and default modes bring it to 86; the states binding adds one more only when
        // scheduling is not order-based and automatic states binding is off, giving 87. With the
        // exception day the totals are 98 and 99.
        int daysCount = NUM_DAYS_WITHOUT_EXCEPTION;
        if (this.hasException) {
            daysCount = NUM_DAYS_WITH_EXCEPTION;
        }

        bindings.add(this.actualModeBinding);
        bindings.add(this.defaultModeBinding);

        if (!this.isOrderBased() && !this.hasAutomaticStatesBinding()) {
            bindings.add(this.statesBinding);
        }

        // Days follow DAY_NAMES order, and within each event the time binding comes before the
        // mode binding.
        for (int day_index = 0; day_index < daysCount; day_index++) {
            for (int event_index = 0; event_index < NUM_EVENTS_IN_DAY; event_index++) {
                bindings.add(getTimeBinding(day_index, event_index));
                bindings.add(getModeBinding(day_index, event_index));
            }
        }

        return bindings;
    }

    @Override
    public List<BindingInfo> getAllBindings() {
        // Always 3 + 8 x 6 x 2 = 99 entries, whatever the flags are.
        List<BindingInfo> bindings = new ArrayList<>();

        bindings.add(this.actualModeBinding);
        bindings.add(this.defaultModeBinding);
        bindings.add(this.statesBinding);

        for (int day_index = 0; day_index < NUM_DAYS_WITH_EXCEPTION; day_index++) {
            for (int event_index = 0; event_index < NUM_EVENTS_IN_DAY; event_index++) {
                bindings.add(getTimeBinding(day_index, event_index));
                bindings.add(getModeBinding(day_index, event_index));
            }
        }

        return bindings;
    }

    public BindingInfo getTimeBinding(int dayIndex, int eventIndex) {
        if (this.timeBindings == null) {
            return null;
        }

        // An index outside 0..7 for the day or 0..5 for the event makes the access throw, which is
        // caught and returned as null, the same as a missing grid.
        try {
            return this.timeBindings[dayIndex][eventIndex];
        } catch (Exception ex) {
            return null;
        }
    }

    public BindingInfo getModeBinding(int dayIndex, int eventIndex) {
        if (this.modeBindings == null) {
            return null;
        }

        try {
            return this.modeBindings[dayIndex][eventIndex];
        } catch (Exception ex) {
            return null;
        }
    }

    public BindingInfo getDefaultModeBinding() {
        return this.defaultModeBinding;
    }

    public BindingInfo getActualModeBinding() {
        return this.actualModeBinding;
    }

    @Override
    public BindingInfo getReadBinding() {
        return null;
    }

    @Override
    public BindingInfo getWriteBinding() {
        return null;
    }

    /**
     * When automatic, this call first overwrites the stored states binding with the actual mode
     * binding's object id and object type and with member id 4353, so the result follows the
     * actual mode binding.
     */
    public BindingInfo getStatesBinding() {
        if (hasAutomaticStatesBinding()) {
            this.statesBinding.setObjectId(this.actualModeBinding.getObjectId());
            this.statesBinding.setObjectType(this.actualModeBinding.getObjectType());
            this.statesBinding.setMemberId(4353);
        }

        return this.statesBinding;
    }

    @Override
    protected void initializeBindings() {
        // Only missing bindings are created, so bindings that already exist keep their values.
        super.initializeBindings();

        if (this.actualModeBinding == null) {
            this.actualModeBinding = new BindingInfo("Actual mode", true);
        }
        if (this.defaultModeBinding == null) {
            this.defaultModeBinding = new BindingInfo("Default mode", true);
        }
        if (this.statesBinding == null) {
            // Built from actualModeBinding.copy(), then given its own label and member id 4353.
            this.statesBinding = this.actualModeBinding.copy();
            this.statesBinding.setLabel("States string");
            this.statesBinding.setMemberId(4353);
        }

        // If either grid is missing, both are rebuilt; for example, cell [7][5] gets
        // Exception-event6-time and Exception-event6-mode.
        if (this.timeBindings == null || this.modeBindings == null) {

            this.timeBindings = new BindingInfo[NUM_DAYS_WITH_EXCEPTION][NUM_EVENTS_IN_DAY];
            this.modeBindings = new BindingInfo[NUM_DAYS_WITH_EXCEPTION][NUM_EVENTS_IN_DAY];

            for (int i = 0; i < NUM_DAYS_WITH_EXCEPTION; i++) {
                for (int j = 0; j < NUM_EVENTS_IN_DAY; j++) {
                    String textBindingId = String.format(BINDING_ID_FORMAT, DAY_NAMES[i], j + 1);
                    this.timeBindings[i][j] = new BindingInfo(textBindingId + "-time", false);
                    this.modeBindings[i][j] = new BindingInfo(textBindingId + "-mode", false);
                }
            }
        }
    }

    /**
     * Forwards any change to a mode's label, icon, color or read-only flag to this scheduler's
     * notifyChange.
     */
    private class ModeListener implements StateInfo.Listener {

        @Override
        public void stateInfoChanged(StateInfo info) {
            notifyChange();
        }
    }

    @Override
    public boolean isModbusCapable() {
        return false;
    }

    @Override
    public void importFrom(TopologyInfo info) {
        super.importFrom(info);

        // Sources that are not schedulers get only the inherited import.
        if (info instanceof SchedulerDeviceInfo) {
            this.hasException = ((SchedulerDeviceInfo) info).hasException;
            this.dayStartsWithDefaultMode = ((SchedulerDeviceInfo) info).dayStartsWithDefaultMode;
            // The listener is detached from the old modes before clearing, so they stop notifying
            // this scheduler.
            for (EnumStateInfo mode : this.modes) {
                mode.removeListener(this.modeListener);
            }
            this.modes.clear();
            this.isOrderBased = ((SchedulerDeviceInfo) info).isOrderBased;
            this.automaticStatesBinding = ((SchedulerDeviceInfo) info).automaticStatesBinding;
            // A null source binding resets the local one instead of replacing it, so the local
            // binding objects stay the same instances.
            if (((SchedulerDeviceInfo) info).defaultModeBinding == null) {
                this.defaultModeBinding.reset();
            } else {
                this.defaultModeBinding.copyFrom(((SchedulerDeviceInfo) info).defaultModeBinding);
            }
            if (((SchedulerDeviceInfo) info).actualModeBinding == null) {
                this.actualModeBinding.reset();
            } else {
                this.actualModeBinding.copyFrom(((SchedulerDeviceInfo) info).actualModeBinding);
            }
            if (((SchedulerDeviceInfo) info).statesBinding == null) {
                this.statesBinding.reset();
            } else {
                this.statesBinding.copyFrom(((SchedulerDeviceInfo) info).statesBinding);
            }

            // Each source mode is duplicated with makeCopy and added through addMode, which
            // attaches the listener and fires one notifyChange per mode.
            for (EnumStateInfo mode : ((SchedulerDeviceInfo) info).modes) {
                addMode(mode.makeCopy());
            }

            // Copies all 8 x 6 cells, including the exception day, into the existing local binding
            // objects.
            for (int i = 0; i < NUM_DAYS_WITH_EXCEPTION; i++) {
                for (int j = 0; j < NUM_EVENTS_IN_DAY; j++) {
                    this.timeBindings[i][j].copyFrom(((SchedulerDeviceInfo) info).timeBindings[i][j]);
                    this.modeBindings[i][j].copyFrom(((SchedulerDeviceInfo) info).modeBindings[i][j]);
                }
            }

            notifyChange();
        }
    }

    @Override
    public Collection<String> getResources() {
        // LinkedHashSet keeps the inherited entries first and drops repeated mode icons.
        Set<String> resources = new LinkedHashSet<>(super.getResources());
        for (EnumStateInfo mode : getModes()) {
            resources.add(mode.getIcon());
        }
        return resources;
    }

    @Override
    public Collection<String> getTexts() {
        Set<String> texts = new LinkedHashSet<>(super.getTexts());
        for (EnumStateInfo mode : getModes()) {
            texts.add(mode.getLabel());
        }
        return texts;
    }

    @Override
    public Iterator<Quadruple<String, String, String, Object>> textsIterator(String path) {
        IteratorChain<Quadruple<String, String, String, Object>> iterator = new IteratorChain<>();
        iterator.addIterator(super.textsIterator(path));
        int index = 0;
        // Mode entries go under this scheduler's path: with path root and name Sched they are
        // root/Sched with labels Mode 0, Mode 1, and so on, after the inherited entries.
        String myPath = path + "/" + getName();

        for (EnumStateInfo mode : getModes()) {
            iterator.addIterator(new SingletonIterator<>(new Quadruple<>(myPath, "Mode " + index, mode.getLabel(), mode)));
            index++;
        }

        return iterator;
    }

    @Override
    public void renameTexts(String oldText, String newText) {
        super.renameTexts(oldText, newText);

        for (EnumStateInfo mode : getModes()) {
            // Labels must match exactly, null included; setLabel trims the new text and notifies
            // through the mode listener.
            if (ObjectUtils.equals(mode.getLabel(), oldText)) {
                mode.setLabel(newText);
            }
        }
    }
}
